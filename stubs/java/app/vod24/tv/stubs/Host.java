/*
 * Android's part around the app under Robolectric, for the start and the tests: media decoding and
 * audio output stand-ins, the main looper driven while the app's background threads work, and what
 * the screen shows.
 */
package app.vod24.tv.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.vod24.tv.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

public final class Host {
    private Host() {}

    /** The identity sound decodes to its 6.58 s, and the music volume is up. */
    public static void prepare() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(6580, 0));
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 8, 0);
    }

    /** Creates, starts and resumes MainActivity as Android would. */
    public static ActivityController<MainActivity> launch() {
        prepare();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Runs the main looper, 100 ms of its clock a step, while the app's threads work, until the
     * condition holds (150 s of the clock at most).
     */
    public static boolean await(BooleanSupplier condition) {
        for (int step = 0; step < 1500; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(5);
            } catch (InterruptedException stop) {
                return false;
            }
        }
        return false;
    }

    public static WebView web(Activity activity) {
        return (WebView) find(activity.getWindow().getDecorView(), WebView.class);
    }

    public static PageStandIn page(Activity activity) {
        return Shadow.extract(web(activity));
    }

    public static View find(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /** Title and message of the dialog on screen, or null. */
    public static String dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || !dialog.isShowing()) return null;
        ShadowAlertDialog shown = Shadow.extract(dialog);
        return shown.getTitle() + ": " + shown.getMessage();
    }
}
