/*
 * Provides pure checks for a signed directory: RSA/SHA-256 signature verification, https origin
 * normalization, picking the first usable endpoint, hex encoding, and a freshness test on issue
 * time, expiry and sequence.
 */
package app.vod24.tv;

import java.net.URI;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Verification and endpoint-selection rules for the signed directory,
 * using the platform RSA/SHA-256 signature APIs.
 */
public final class DirectoryTrust {
    public interface Probe { boolean reachable(String url); }

    public static boolean verify(byte[] payload, byte[] signature, byte[] x509Key) {
        try {
            Signature verifier = Signature.getInstance("SHA256withRSA");
            KeyFactory factory = KeyFactory.getInstance("RSA");
            verifier.initVerify(factory.generatePublic(new X509EncodedKeySpec(x509Key)));
            verifier.update(payload);
            return verifier.verify(signature);
        } catch (Exception error) {
            // Any malformed key, unknown algorithm or bad signature is reported as a plain false.
            return false;
        }
    }

    public static String origin(String raw) {
        try {
            URI uri = new URI(raw);
            String host = uri.getHost();
            int port = uri.getPort();
            // Accepts only a bare https host with an optional port and an empty or "/" path;
            // loopback names, user info, query, fragment and percent-escaped authorities yield
            // null.
            if (!"https".equals(uri.getScheme()) || host == null || uri.getUserInfo() != null
                    || uri.getRawQuery() != null || uri.getRawFragment() != null
                    || (!uri.getRawPath().isEmpty() && !"/".equals(uri.getRawPath()))
                    || host.equalsIgnoreCase("localhost") || host.equals("127.0.0.1")
                    || host.equals("[::1]") || port == 0 || port > 65535
                    || uri.getRawAuthority().contains("%")) return null;
            return "https://" + host.toLowerCase(Locale.ROOT)
                    + (port == -1 || port == 443 ? "" : ":" + port);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Returns the first candidate, in list order, that has a valid origin and
     * that the probe reports as reachable.
     */
    public static String firstReachable(List<String> candidates, Probe probe) {
        // Iterates over a copy of the list and stops at the first hit, so the probe is not called
        // for the rest.
        for (String candidate : new ArrayList<>(candidates)) {
            if (origin(candidate) != null && probe.reachable(candidate)) return candidate;
        }
        return null;
    }

    public static String hex(byte[] value) {
        StringBuilder out = new StringBuilder();
        // Masking with 255 maps a signed byte into 0..255, so −1 becomes "ff".
        for (byte item : value) out.append(String.format(Locale.ROOT, "%02x", item & 255));
        return out.toString();
    }

    public static boolean fresh(long issuedAt, long expiresAt, long sequence,
                                long currentSequence, long now) {
        // Sequence must not go backwards; issue time may be up to 5 minutes ahead
        // and the validity window is at most 31 days.
        return sequence >= currentSequence && sequence > 0
                && issuedAt <= now + 300 && expiresAt > now && expiresAt > issuedAt
                && expiresAt - issuedAt <= 31 * 24 * 60 * 60;
    }
}
