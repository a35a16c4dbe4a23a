/*
 * Feeds InstallResult PackageInstaller status broadcasts built by hand and checks what it starts
 * or toasts. A pending-user-action status must start the attached confirmation intent in a new
 * task without a toast, success must stay silent, and each failure status must show its own toast.
 */
package app.vod24.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public final class InstallResultTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Puts the status under EXTRA_STATUS and, when given, the follow-up intent under EXTRA_INTENT,
     * then delivers it to a new receiver.
     */
    private void receive(int status, Intent extra) {
        Intent intent = new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status);
        if (extra != null) intent.putExtra(Intent.EXTRA_INTENT, extra);
        new InstallResult().onReceive(app, intent);
    }

    @Test
    public void pendingUserActionOpensAndroidsConfirmationInANewTask() {
        receive(PackageInstaller.STATUS_PENDING_USER_ACTION, new Intent("android.content.pm.action.CONFIRM_INSTALL"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", started.getAction());
        // NEW_TASK is needed because the activity is started from the application context, not an
        // activity.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachFailureKindShowsItsOwnToastAndSuccessNone() {
        receive(PackageInstaller.STATUS_SUCCESS, null);
        assertNull(ShadowToast.getTextOfLatestToast());
        Set<String> texts = new HashSet<>();
        int[] failures = {PackageInstaller.STATUS_FAILURE_BLOCKED, PackageInstaller.STATUS_FAILURE_STORAGE,
                PackageInstaller.STATUS_FAILURE_ABORTED, PackageInstaller.STATUS_FAILURE_CONFLICT,
                PackageInstaller.STATUS_FAILURE_INVALID};
        for (int status : failures) {
            receive(status, null);
            texts.add(ShadowToast.getTextOfLatestToast());
        }
        // Five failure statuses giving five distinct texts and five toasts means none is skipped
        // or shares a message; success added none.
        assertEquals(failures.length, texts.size());
        assertEquals(failures.length, ShadowToast.shownToastCount());
        assertTrue(texts.contains("No hay espacio suficiente para actualizar. Libera espacio y vuelve a intentarlo."));
    }
}
