/*
 * Stand-in for the streaming service's servers, which can't be had here. JDK HttpsServers on the
 * loopback origins that stubs/service.json names, with the build's keytool-made certificate. It
 * builds the service directory anew for every request from its settings (origins, issue and expiry
 * times from the clock, a sequence, the release it serves), signs it with the private key kept in
 * stubs/, encrypts it with the directory key and serves it; it serves a release file for the
 * updater and a generated WAV tone under /media/, and records every request it got.
 */
package app.vod24.tv.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import app.vod24.tv.DirectoryTrust;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ServiceStandIn implements AutoCloseable {
    public static final String DIRECTORY_PATH = "/.well-known/tokenplay-directory";
    private static final byte[] HEADER = "TOKENPLAY-DIRECTORY-1\n".getBytes(StandardCharsets.US_ASCII);

    /** The origins it serves, and the first of them. */
    public final List<String> origins = new ArrayList<>();
    public final String origin;
    /** What the next directories say; tests change these to play the service's changes. */
    public volatile List<String> domains;
    public volatile JSONObject release;
    public volatile PrivateKey signingKey;
    /** 0: the clock's seconds. */
    public volatile long sequence;
    /** Seconds added to the issue and expiry times. */
    public volatile long clockShift;
    /** Serves a release file other than the one whose SHA-256 it signs. */
    public volatile boolean tamperRelease;
    /** "METHOD path" of every request, with " cookie=..." when it carried cookies. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private final long validity;
    private final byte[] directoryKey;
    private final List<HttpsServer> servers = new ArrayList<>();
    private final ExecutorService threads = Executors.newCachedThreadPool();

    private ServiceStandIn(JSONObject settings) throws Exception {
        JSONArray list = settings.getJSONArray("origins");
        for (int i = 0; i < list.length(); i++) origins.add(list.getString(i));
        origin = origins.get(0);
        domains = new ArrayList<>(origins);
        release = settings.optJSONObject("release");
        validity = settings.getLong("validitySeconds");
        directoryKey = Base64.getDecoder().decode(settings.getString("directoryKey"));
        String pem = Files.readString(Path.of("stubs", settings.getString("signingKey")));
        signingKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(
                Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""))));

        char[] password = System.getProperty("stub.password").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("stub.store"))) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        for (String each : origins) {
            URI address = URI.create(each);
            HttpsServer server = HttpsServer.create(new InetSocketAddress(address.getHost(), address.getPort()), 16);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            server.createContext("/", this::handle);
            server.setExecutor(threads);
            server.start();
            servers.add(server);
        }
    }

    /** Starts on the origins of stubs/service.json. */
    public static ServiceStandIn start() throws Exception {
        return new ServiceStandIn(new JSONObject(Files.readString(Path.of("stubs", "service.json"))));
    }

    @Override public void close() {
        for (HttpsServer server : servers) server.stop(0);
        threads.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        requests.add(exchange.getRequestMethod() + " " + path + (cookie == null ? "" : " cookie=" + cookie));
        byte[] body;
        String type = "application/octet-stream";
        try {
            JSONObject current = release;
            if (path.equals(DIRECTORY_PATH)) body = directory();
            else if (current != null && path.equals(current.getString("path")))
                body = tamperRelease ? releaseFile(current.getString("versionName") + " altered")
                        : releaseFile(current.getString("versionName"));
            else if (path.startsWith("/media/")) {
                body = tone();
                type = "audio/wav";
            } else body = null;
        } catch (Exception error) {
            throw new IOException(error);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        // No kept-alive connection outlives close(), so a closed stand-in is unreachable at once.
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        exchange.close();
    }

    /** The directory as published: header, nonce, AES-GCM of {payload, signature}. */
    private byte[] directory() throws Exception {
        long now = System.currentTimeMillis() / 1000 + clockShift;
        JSONObject payload = new JSONObject().put("issuedAt", now).put("expiresAt", now + validity)
                .put("sequence", sequence > 0 ? sequence : System.currentTimeMillis() / 1000)
                .put("domains", new JSONArray(domains));
        JSONObject current = release;
        if (current != null) payload.put("release", new JSONObject(current.toString()).put("sha256",
                DirectoryTrust.hex(MessageDigest.getInstance("SHA-256").digest(releaseFile(current.getString("versionName"))))));
        byte[] signed = payload.toString().getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(signingKey);
        signer.update(signed);
        byte[] plain = new JSONObject()
                .put("payload", Base64.getEncoder().encodeToString(signed))
                .put("signature", Base64.getEncoder().encodeToString(signer.sign()))
                .toString().getBytes(StandardCharsets.UTF_8);
        byte[] nonce = new byte[12];
        new SecureRandom().nextBytes(nonce);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(directoryKey, "AES"), new GCMParameterSpec(128, nonce));
        cipher.updateAAD(HEADER);
        byte[] sealed = cipher.doFinal(plain);
        return ByteBuffer.allocate(HEADER.length + 12 + sealed.length).put(HEADER).put(nonce).put(sealed).array();
    }

    /** A stand-in package file: Robolectric's installer doesn't read it. */
    private static byte[] releaseFile(String version) {
        return ("TokenPlay " + version + " stand-in release\n").repeat(1024).getBytes(StandardCharsets.UTF_8);
    }

    /** Two seconds of a 440 Hz tone, 8 kHz mono 16-bit PCM in a WAV file. */
    private static byte[] tone() {
        int samples = 16_000;
        ByteBuffer wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16_000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int i = 0; i < samples; i++) wav.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000)));
        return wav.array();
    }
}
