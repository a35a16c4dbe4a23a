/*
 * Handles the result broadcasts from a package installer session. When the status needs user
 * action, it launches the bundled confirmation activity; success is ignored, and any other status
 * is logged and shown as a long toast chosen by failure type.
 */
package app.vod24.tv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.util.Log;
import android.widget.Toast;

/**
 * Receives installer session statuses, asks for user confirmation when needed
 * and reports failures to the user.
 */
public final class InstallResult extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        // A missing status defaults to STATUS_FAILURE, which is neither success nor pending, so it
        // is reported as a failure.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirmation = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirmation != null) {
                try {
                    // A receiver has no activity task, so a new task is required to start the
                    // confirmation screen.
                    confirmation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(confirmation);
                } catch (Exception ignored) {
                    // If the launch fails, the user is asked to open the app and confirm there.
                    Toast.makeText(context, "Abre TokenPlay para confirmar la actualización.",
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (status != PackageInstaller.STATUS_SUCCESS) {
            String message;
            if (status == PackageInstaller.STATUS_FAILURE_BLOCKED)
                message = "Android bloqueó la instalación. Revisa el permiso para instalar aplicaciones desde TokenPlay.";
            else if (status == PackageInstaller.STATUS_FAILURE_STORAGE)
                message = "No hay espacio suficiente para actualizar. Libera espacio y vuelve a intentarlo.";
            else if (status == PackageInstaller.STATUS_FAILURE_ABORTED)
                message = "La instalación se canceló. Puedes iniciarla de nuevo desde TokenPlay.";
            else if (status == PackageInstaller.STATUS_FAILURE_CONFLICT)
                message = "Android detectó otra firma o versión. Instala únicamente el APK oficial; no borres tus datos.";
            else message = "Android no pudo completar la actualización. Reintenta desde TokenPlay.";
            // Only the status code is logged; the user-facing text is kept out of the log.
            Log.w("TokenPlayUpdate", "Installer status=" + status);
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }
}
