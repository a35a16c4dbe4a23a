/*
 * The app's start on this machine, where Robolectric stands in for Android: it starts the service
 * stand-in, creates, starts and resumes MainActivity as Android would, plays only the host's and the
 * page's part (Host, PageStandIn), lets the intro run out and prints what a person would see.
 * Run by the README's start command; surefire's default test run leaves it out.
 */
package app.vod24.tv.stubs;

import android.view.View;

import app.vod24.tv.MainActivity;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageStandIn.class)
public final class Start {
    @Test
    public void start() throws Exception {
        try (ServiceStandIn service = ServiceStandIn.start()) {
            ActivityController<MainActivity> controller = Host.launch();
            MainActivity activity = controller.get();
            PageStandIn page = Host.page(activity);
            View intro = Host.find(activity.getWindow().getDecorView(),
                    Class.forName("app.vod24.tv.CinematicIntro"));
            Host.await(() -> page.getLastLoadedUrl() != null);
            System.out.println("TokenPlay abrió " + page.getLastLoadedUrl() + " (servicio en " + service.origins + ")");
            // The intro's sequence, its fade and the update offer that follows it.
            Host.await(() -> intro.getVisibility() == View.GONE && Host.dialog() != null);
            System.out.println("Intro " + (intro.getVisibility() == View.GONE ? "terminada" : "aún visible"));
            StringWriter dump = new StringWriter();
            activity.dump("", FileDescriptor.out, new PrintWriter(dump, true), new String[0]);
            for (String line : dump.toString().split("\n"))
                if (line.startsWith("VOD24_UPDATE") || line.startsWith("TOKENPLAY_")) System.out.println(line);
            if (Host.dialog() != null) System.out.println("Diálogo: " + Host.dialog());
            if (ShadowToast.getTextOfLatestToast() != null)
                System.out.println("Aviso: " + ShadowToast.getTextOfLatestToast());
            controller.pause().stop().destroy();
        }
    }
}
