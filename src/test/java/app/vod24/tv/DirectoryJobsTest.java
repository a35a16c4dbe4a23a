/*
 * Exercises MainActivity and ServiceDirectory against ServiceStandIn, whose request log, origin
 * list, signing key, clock shift and sequence the tests change between steps. Launch checks read
 * the first URL handed to the WebView. Trust checks call the WebView client and chrome client
 * directly. Directory checks drive refresh through a recording listener. Recovery and rescue
 * checks fail a page or type an address, then run the main looper with Host.await until the
 * expected page or screen appears. Tests that restart the service reassign the shared service
 * field, so later steps read the new instance's logs and origins.
 */
package app.vod24.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.net.http.SslError;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebViewClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;
import android.widget.EditText;

import app.vod24.tv.stubs.Host;
import app.vod24.tv.stubs.ServiceStandIn;

import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Launch, trust, the service directory, connection recovery and rescue. */
public final class DirectoryJobsTest extends AppTest {
    /**
     * The request log holds method plus path, so this string in service.requests shows the
     * directory was fetched.
     */
    private static final String DIRECTORY = "GET " + ServiceStandIn.DIRECTORY_PATH;

    @Test
    public void aNewInstallFetchesTheDirectoryAndLoadsItsHome() {
        // A fresh install has no kept directory, so launch must fetch one and load the root of one
        // of the origins it lists.
        launch();
        assertTrue(service.requests.contains(DIRECTORY));
        assertTrue(service.origins.contains(loadedOrigin()));
        assertEquals(loadedOrigin() + "/", page().getLastLoadedUrl());
    }

    @Test
    public void aTelevisionLoadsTheTvHomeInLandscape() {
        // Television mode is set on the UiModeManager before launch so the very first load already
        // sees it.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UiModeManager.class))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        launch();
        assertEquals(loadedOrigin() + "/tv/", page().getLastLoadedUrl());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void withoutTheServiceTheErrorScreenShowsAndNothingLoads() {
        // Closing the service before launch means no directory can be fetched; the null last URL
        // shows nothing was ever handed to the WebView.
        service.close();
        controller = Host.launch();
        activity = controller.get();
        assertTrue(Host.await(() -> shown("Recuperar conexión")));
        assertTrue(shown("Reintentar"));
        assertTrue(shown("Actualizaciones de la aplicación"));
        assertNull(page().getLastLoadedUrl());
    }

    @Test
    public void onlyListedHttpsOriginsLoadAndCertificateErrorsCancel() throws Exception {
        launch();
        String origin = loadedOrigin();
        // A null from shouldInterceptRequest lets the WebView fetch the subresource itself, and
        // false from shouldOverrideUrlLoading lets the navigation go on.
        assertNull(client().shouldInterceptRequest(web(), request(origin + "/app.js", false)));
        assertFalse(client().shouldOverrideUrlLoading(web(), request(origin + "/tv/", true)));
        // Three refused forms: an HTTPS address not in the directory, the listed origin downgraded
        // to http, and the listed origin with user info. Each must get a 403 with an empty body
        // (read returns -1) and have its navigation stopped.
        for (String refused : new String[] {"https://127.0.0.4:47443/app.js",
                origin.replace("https:", "http:") + "/app.js", origin.replace("https://", "https://user@") + "/"}) {
            WebResourceResponse blocked = client().shouldInterceptRequest(web(), request(refused, false));
            assertEquals(refused, 403, blocked.getStatusCode());
            assertEquals(-1, blocked.getData().read());
            assertTrue(client().shouldOverrideUrlLoading(web(), request(refused, true)));
        }
        // Index 0 records cancel and index 1 proceed. The array is reused below: after the SSL
        // error it holds {true, false}, and only deny (resetting 0) with no grant (setting 1)
        // leaves both false.
        boolean[] answered = new boolean[2];
        client().onReceivedSslError(web(), new SslErrorHandler() {
            @Override public void cancel() { answered[0] = true; }
            @Override public void proceed() { answered[1] = true; }
        }, new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, origin + "/"));
        assertTrue(answered[0]);
        assertFalse(answered[1]);
        // A camera request from the loaded origin itself must still be denied.
        page().getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(origin); }
            @Override public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
            @Override public void grant(String[] resources) { answered[1] = true; }
            @Override public void deny() { answered[0] = false; }
        });
        assertFalse(answered[0] || answered[1]);
    }

    /** Records what ServiceDirectory tells its listener. */
    private static final class Calls implements ServiceDirectory.Listener {
        final List<String> calls = Collections.synchronizedList(new ArrayList<>());
        @Override public void resolved(String base) { calls.add("resolved " + base); }
        @Override public void unavailable() { calls.add("unavailable"); }
        @Override public void changed(List<String> domains) { calls.add("changed " + domains); }
        @Override public void release(JSONObject update, List<String> domains) { calls.add("release"); }
        @Override public void updateUnavailable() { calls.add("updateUnavailable"); }

        /**
         * Marks the list size, runs one refresh, and waits until a newer call ends in release or
         * updateUnavailable, the end of a refresh. Returns just those calls joined, e.g. "changed
         * [a, b], release".
         */
        String next(ServiceDirectory directory, boolean force) {
            int before = calls.size();
            directory.refresh(this, force);
            Host.await(() -> calls.size() > before
                    && calls.get(calls.size() - 1).matches("release|updateUnavailable"));
            return String.join(", ", calls.subList(before, calls.size()));
        }
    }

    @Test
    public void onlyASignedFreshNewerDirectoryReplacesTheKeptOne() throws Exception {
        // A new ServiceDirectory is unauthorized; the first forced refresh reports the whole
        // origin list as changed, then release.
        ServiceDirectory directory = new ServiceDirectory(RuntimeEnvironment.getApplication());
        Calls listener = new Calls();
        assertFalse(directory.authorized());
        assertEquals("changed " + service.origins + ", release", listener.next(directory, true));
        String second = service.origins.get(1);
        // Trust covers every listed origin, here a path under the second one.
        assertTrue(directory.authorized() && directory.trusted(second + "/tv/"));
        // Unforced, a kept directory that isn't due for renewal is not fetched again; the forced
        // refresh behind it on the same thread fetches once.
        int fetched = service.requests.size();
        directory.refresh(listener, false);
        listener.next(directory, true);
        assertEquals(fetched + 1, service.requests.size());

        // The service now publishes only its own origin, yet each of the next three answers is
        // refused: signed by a fresh unrelated RSA key, issued 3 × 86400 = 259200 seconds back,
        // and with sequence 1. Each yields only updateUnavailable, and the kept directory still
        // trusts the second origin.
        service.domains = List.of(service.origin);
        PrivateKey serviceKey = service.signingKey;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        service.signingKey = generator.generateKeyPair().getPrivate();
        assertEquals("updateUnavailable", listener.next(directory, true));
        service.signingKey = serviceKey;
        service.clockShift = -3 * 86400;
        assertEquals("updateUnavailable", listener.next(directory, true));
        service.clockShift = 0;
        service.sequence = 1;
        assertEquals("updateUnavailable", listener.next(directory, true));
        assertTrue(directory.authorized() && directory.trusted(second + "/"));

        service.sequence = 0;
        // The accepted answer narrows trust to service.origin, and a newly built ServiceDirectory
        // trusting it shows the directory was persisted, not only held in memory.
        assertEquals("changed [" + service.origin + "], release", listener.next(directory, true));
        assertFalse(directory.trusted(second + "/"));
        assertTrue(new ServiceDirectory(RuntimeEnvironment.getApplication()).trusted(service.origin + "/"));
    }

    @Test
    public void aFailedPageRecoversToAnotherOriginWithTheSessionCookies() throws Exception {
        launch();
        String first = loadedOrigin();
        // Picks whichever of the first two listed origins is not the loaded one: index 1 when the
        // first sits at 0, else index 0.
        String other = service.origins.get(service.origins.indexOf(first) == 0 ? 1 : 0);
        CookieManager cookies = CookieManager.getInstance();
        // Two __Host-vod_ cookies must move to the recovered origin while the plain theme cookie
        // stays behind.
        cookies.setCookie(first, "__Host-vod_session=s1");
        cookies.setCookie(first, "__Host-vod_profile=p2");
        cookies.setCookie(first, "theme=dark");
        // The error screen shows at once, then recovery loads the other origin and hides it again.
        fail(first);
        assertTrue(shown("Reintentar"));
        assertTrue(Host.await(() -> other.equals(loadedOrigin())));
        String moved = cookies.getCookie(other);
        assertTrue(moved, moved.contains("__Host-vod_session=s1") && moved.contains("__Host-vod_profile=p2"));
        assertFalse(moved.contains("theme"));
        assertFalse(shown("Reintentar"));

        // With nothing reachable the error screen stays, and a later retry connects.
        service.close();
        fail(other);
        assertTrue(Host.await(() -> shown("Reintentar")));
        // start returns a new instance, so the field is reassigned for the assertions and requests
        // that follow.
        service = ServiceStandIn.start();
        assertTrue(Host.await(() -> first.equals(loadedOrigin())));

        // The origin that answers first no longer lists itself: the page goes where the list says.
        service.domains = List.of(first);
        fail(first);
        // Recovery finishes with the error screen gone and the page on the one origin the list
        // still names.
        assertTrue(Host.await(() -> !shown("Reintentar")));
        assertEquals(first, loadedOrigin());
    }

    /**
     * Reports a connection-refused error on the origin's root as a main-frame request, the path a
     * failed page load takes.
     */
    private void fail(String origin) {
        client().onReceivedError(web(), request(origin + "/", true), new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            @Override public CharSequence getDescription() { return "net::ERR_CONNECTION_REFUSED"; }
        });
    }

    @Test
    public void rescueConnectsOnlyWhereTheServiceProvesItsIdentity() throws Exception {
        // A fresh key before launch makes every directory answer fail verification, so the app
        // opens on the rescue screen.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        service.signingKey = generator.generateKeyPair().getPrivate();
        controller = Host.launch();
        activity = controller.get();
        assertTrue(Host.await(() -> shown("Recuperar conexión")));
        // Empty text, a scheme with no host, and a listed origin whose answers carry the wrong
        // signature: each must leave the error screen up, no page loaded and the directory
        // unauthorized.
        for (String address : new String[] {"", "https://", service.origins.get(1)}) {
            int asked = service.requests.size();
            rescue(address);
            // Only a well-formed address is asked for its directory.
            settle(() -> !address.contains("127.") || service.requests.size() > asked);
            assertTrue(shown("Reintentar"));
            assertNull(page().getLastLoadedUrl());
            assertFalse(new ServiceDirectory(activity).authorized());
        }
        // A stand-in signing with the service's key again; an answer still on its way is cut.
        service.close();
        // The new instance signs with the service's key again, so rescuing to its origin loads
        // that origin's root.
        service = ServiceStandIn.start();
        rescue(service.origin);
        assertTrue(Host.await(() -> page().getLastLoadedUrl() != null));
        assertEquals(service.origin + "/", page().getLastLoadedUrl());
    }

    /**
     * Opens the rescue dialog from its button, types the address into the dialog's EditText,
     * confirms, and runs the looper 100 ms so the click's posted work runs.
     */
    private void rescue(String address) {
        showing(activity.getWindow().getDecorView(), "Recuperar conexión").performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) Host.find(dialog.getWindow().getDecorView(), EditText.class)).setText(address);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
