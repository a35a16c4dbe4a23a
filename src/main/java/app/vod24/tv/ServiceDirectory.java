/*
 * Keeps the service directory: fetches the encrypted blob that every origin of the service
 * publishes, opens it with DirectoryCipher, accepts it only when DirectoryTrust verifies its RSA
 * signature and its freshness, stores it and answers which https origins are trusted. Network work
 * runs on one background thread; listener calls come from that thread.
 */
package app.vod24.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The signed list of the service's origins, and the release it names. */
final class ServiceDirectory {
    /** Every origin of the service publishes its directory at this path. */
    static final String PATH = "/.well-known/tokenplay-directory";

    interface Listener {
        void resolved(String base);
        void unavailable();
        void changed(List<String> domains);
        void release(JSONObject update, List<String> domains);
        void updateUnavailable();
    }

    /** An accepted directory: its payload as signed, and what it says. */
    private static final class Directory {
        final String payload;
        final String source;
        final long issuedAt, expiresAt, sequence;
        final List<String> domains = new ArrayList<>();
        final JSONObject release;

        Directory(String payload, String source) throws JSONException {
            JSONObject value = new JSONObject(payload);
            this.payload = payload;
            this.source = source;
            issuedAt = value.getLong("issuedAt");
            expiresAt = value.getLong("expiresAt");
            sequence = value.getLong("sequence");
            JSONArray list = value.getJSONArray("domains");
            // Domains are kept in DirectoryTrust.origin's form, the form every comparison uses.
            for (int i = 0; i < list.length(); i++) {
                String origin = DirectoryTrust.origin(list.getString(i));
                if (origin != null && !domains.contains(origin)) domains.add(origin);
            }
            release = value.optJSONObject("release");
        }
    }

    private final SharedPreferences store;
    private final List<String> origins = new ArrayList<>();
    private final byte[] key;
    private final byte[] publicKey;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /** Read from the WebView's threads for every request, so it is swapped whole. */
    private volatile Directory kept;

    ServiceDirectory(Context context) {
        store = context.getSharedPreferences("service_directory", Context.MODE_PRIVATE);
        try (InputStream in = context.getAssets().open("service.json")) {
            JSONObject settings = new JSONObject(new String(read(in, 65536), StandardCharsets.UTF_8));
            JSONArray list = settings.getJSONArray("origins");
            for (int i = 0; i < list.length(); i++) {
                String origin = DirectoryTrust.origin(list.getString(i));
                if (origin != null) origins.add(origin);
            }
            key = Base64.decode(settings.getString("directoryKey"), Base64.DEFAULT);
            publicKey = Base64.decode(settings.getString("publicKey"), Base64.DEFAULT);
        } catch (IOException | JSONException error) {
            throw new IllegalStateException("Service settings missing", error);
        }
        String payload = store.getString("payload", null);
        try {
            if (payload != null) kept = new Directory(payload, null);
        } catch (JSONException ignored) {
            // A damaged copy counts as none; the next fetch replaces it.
        }
    }

    /** The origin in use, else the first one the settings give. */
    String preferred() {
        return store.getString("origin", origins.get(0));
    }

    boolean authorized() {
        Directory current = kept;
        return current != null && current.expiresAt > now();
    }

    boolean trusted(String url) {
        Directory current = kept;
        if (url == null || current == null || current.expiresAt <= now()) return false;
        Uri uri = Uri.parse(url);
        return current.domains.contains(
                DirectoryTrust.origin(uri.getScheme() + "://" + uri.getEncodedAuthority()));
    }

    /**
     * Forced, it always fetches; otherwise only when no directory is kept or half of its validity
     * has passed.
     */
    void refresh(Listener listener, boolean force) {
        run(() -> {
            Directory before = kept;
            if (!force && before != null
                    && now() < before.issuedAt + (before.expiresAt - before.issuedAt) / 2) return;
            List<String> candidates = listed();
            String preferred = preferred();
            candidates.remove(preferred);
            candidates.add(0, preferred);
            Directory found = first(candidates);
            if (found == null) {
                listener.updateUnavailable();
                return;
            }
            keep(found);
            if (!found.domains.equals(before == null ? origins : before.domains))
                listener.changed(Collections.unmodifiableList(found.domains));
            // Always handed on, so that the updater answers a manual check even without a release.
            listener.release(found.release, Collections.unmodifiableList(found.domains));
        });
    }

    /** Moves to the first listed origin that serves a directory that counts, the failed one last. */
    void recover(String oldOrigin, Listener listener) {
        run(() -> {
            List<String> candidates = listed();
            if (candidates.remove(oldOrigin)) candidates.add(oldOrigin);
            use(first(candidates), listener);
        });
    }

    /** Connects through an address given by the service's administration, once it proves itself. */
    void rescue(String address, Listener listener) {
        run(() -> {
            String origin = DirectoryTrust.origin(address);
            use(origin == null ? null : fetch(origin), listener);
        });
    }

    void close() {
        worker.shutdownNow();
    }

    private void run(Runnable task) {
        if (!worker.isShutdown()) worker.execute(task);
    }

    /** The kept directory's domains, or the settings' origins before any is kept. */
    private List<String> listed() {
        Directory current = kept;
        return new ArrayList<>(current == null ? origins : current.domains);
    }

    private Directory first(List<String> candidates) {
        Directory[] found = new Directory[1];
        return DirectoryTrust.firstReachable(candidates,
                origin -> (found[0] = fetch(origin)) != null) == null ? null : found[0];
    }

    private void keep(Directory directory) {
        kept = directory;
        store.edit().putString("payload", directory.payload).apply();
    }

    /**
     * Keeps a found directory and moves to an origin that it lists: the one that served it, else the
     * first listed one that answers. The one that served it may be no longer listed.
     */
    private void use(Directory found, Listener listener) {
        if (found == null) {
            listener.unavailable();
            return;
        }
        keep(found);
        Directory answering = found.domains.contains(found.source) ? found : first(found.domains);
        if (answering == null) {
            listener.unavailable();
            return;
        }
        store.edit().putString("origin", answering.source).apply();
        listener.resolved(answering.source);
    }

    /** The directory that origin serves, when it opens, is signed by the service and is fresh. */
    private Directory fetch(String origin) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(origin + PATH).openConnection();
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(15_000);
            connection.setInstanceFollowRedirects(false);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
                byte[] blob;
                try (InputStream in = connection.getInputStream()) {
                    // One byte over DirectoryCipher's limit is enough for it to refuse the blob.
                    blob = read(in, 65537);
                }
                JSONObject sealed = new JSONObject(
                        new String(DirectoryCipher.open(blob, key), StandardCharsets.UTF_8));
                byte[] payload = Base64.decode(sealed.getString("payload"), Base64.DEFAULT);
                if (!DirectoryTrust.verify(payload,
                        Base64.decode(sealed.getString("signature"), Base64.DEFAULT), publicKey))
                    return null;
                Directory directory = new Directory(new String(payload, StandardCharsets.UTF_8), origin);
                Directory current = kept;
                return !directory.domains.isEmpty() && DirectoryTrust.fresh(directory.issuedAt,
                        directory.expiresAt, directory.sequence,
                        current == null ? 0 : current.sequence, now()) ? directory : null;
            } finally {
                connection.disconnect();
            }
        } catch (Exception error) {
            // Unreachable, malformed, undecryptable or unsigned all mean "serves none".
            return null;
        }
    }

    private static byte[] read(InputStream in, int limit) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int count; out.size() < limit
                && (count = in.read(buffer, 0, Math.min(buffer.length, limit - out.size()))) != -1; )
            out.write(buffer, 0, count);
        return out.toByteArray();
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
