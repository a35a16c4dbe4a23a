/*
 * Drives MainActivity's update flow through the page bridge and the service's release: the offer
 * once the page is idle, the manual check's three answers, reuse of a kept download across
 * restarts, and waiting for the permission to install from this app. Dialogs are read through
 * Host.dialog as title and message joined by ": ", and answered by clicking their buttons.
 */
package app.vod24.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import app.vod24.tv.stubs.Host;
import app.vod24.tv.stubs.PageStandIn;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The update, the manual check, a kept download, and the install permission. */
public final class UpdateJobsTest extends AppTest {
    private boolean announced() {
        // True once the app has evaluated a script calling VOD24NativeUpdates.ready with "1.2".
        return page().scripts.stream().anyMatch(script -> script.contains("VOD24NativeUpdates.ready(\"1.2\")"));
    }

    private boolean dialog(String title) {
        String shown = Host.dialog();
        // A title prefix is enough, since Host.dialog joins title and message with ": ".
        return shown != null && shown.startsWith(title + ": ");
    }

    private void answer(boolean update) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(update ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        // The 100 ms of looper time lets the work posted by the click run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private long downloads() {
        // Release downloads show up as logged requests under /releases/.
        return service.requests.stream().filter(request -> request.contains("/releases/")).count();
    }

    @Test
    public void aNewerReleaseIsOfferedWhenNothingPlaysAndInstalled() throws Exception {
        // While the page answers true to the share-receiver query, no offer may appear, even two
        // seconds after boot.
        PageStandIn.answers = script -> script.contains("share-receiver") ? "true" : PageStandIn.booted(script);
        launch();
        assertTrue(Host.await(() -> announced() && intro().getVisibility() == View.GONE));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(Host.dialog());

        // Back to booted answers, the page's offerUpdate call must raise the offer dialog.
        page().page = PageStandIn::booted;
        bridge("offerUpdate");
        assertTrue(Host.await(() -> dialog("Actualización disponible")));
        // Granting the permission first sends the yes answer straight to the installer.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        answer(true);
        assertTrue(Host.await(this::installerAnswered));
    }

    /** Robolectric's installer answers a committed session at once, without a status: a failure. */
    private boolean installerAnswered() {
        return "Android no pudo completar la actualización. Reintenta desde TokenPlay."
                .equals(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aManualCheckAnswersCurrentUncheckedOrUnreachable() throws Exception {
        JSONObject release = service.release;
        // With no release published, the manual check answers that 1.1 is current.
        service.release = null;
        launch();
        bridge("openUpdates");
        assertTrue(Host.await(() -> "Tu aplicación está actualizada: Tienes instalada TokenPlay 1.1.".equals(Host.dialog())));
        answer(true);

        service.release = release;
        service.tamperRelease = true;
        bridge("openUpdates");
        assertTrue(Host.await(() -> dialog("No pudimos comprobar la actualización")));
        // An empty files directory shows the tampered download was not kept.
        assertEquals(0, activity.getFilesDir().list().length);
        answer(true);

        service.close();
        bridge("openUpdates");
        assertTrue(Host.await(() -> dialog("No pudimos conectar")));
    }

    @Test
    public void aCheckedDownloadIsOfferedAgainWithoutDownloadingIt() {
        launch();
        assertTrue(Host.await(this::announced));
        long downloads = downloads();
        // After each of two restarts the download count must equal the one after the first launch,
        // so each offer uses the kept file.
        for (int start = 0; start < 2; start++) {
            controller.pause().stop().destroy();
            // The second start has no service at all: only the kept download can be offered.
            if (start == 1) service.close();
            launch();
            assertTrue(Host.await(this::announced));
            Host.await(() -> Host.dialog() != null);
            assertEquals(downloads, downloads());
        }
    }

    @Test
    public void installWaitsForThePermissionToInstallFromThisApp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
        launch();
        assertTrue(Host.await(() -> dialog("Actualización disponible")));
        answer(true);
        // Without the permission, yes opens the unknown-sources settings for this package instead
        // of installing.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:app.vod24.tv", settings.getDataString());
        settle(() -> false);
        assertFalse(installerAnswered());
        // Granting while paused and then resuming lets the held install go on to the installer.
        controller.pause();
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        controller.resume();
        assertTrue(Host.await(this::installerAnswered));
    }
}
