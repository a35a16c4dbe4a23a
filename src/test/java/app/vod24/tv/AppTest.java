package app.vod24.tv;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import app.vod24.tv.stubs.Host;
import app.vod24.tv.stubs.PageStandIn;
import app.vod24.tv.stubs.ServiceStandIn;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

/** MainActivity as Android starts it, against the service stand-in over real HTTPS. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageStandIn.class)
public abstract class AppTest {
    ServiceStandIn service;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void startService() throws Exception {
        PageStandIn.answers = PageStandIn::booted;
        // Frames follow the clock, so the intro's timing is the test's to drive.
        ShadowChoreographer.setPaused(true);
        service = ServiceStandIn.start();
    }

    @After
    public void stopService() {
        if (service != null) service.close();
        if (controller != null && !activity.isDestroyed()) controller.pause().stop().destroy();
    }

    /** Starts the app and waits until it loaded a page. */
    MainActivity launch() {
        controller = Host.launch();
        activity = controller.get();
        Host.await(() -> page().getLastLoadedUrl() != null);
        return activity;
    }

    /** Lets the app's threads work while the clock stands still, until the condition holds (10 s at most). */
    static void settle(BooleanSupplier condition) throws InterruptedException {
        for (int step = 0; step < 200 && !condition.getAsBoolean(); step++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A later start: the directory is kept, so the page loads as the activity starts. */
    MainActivity restart() {
        if (controller == null) launch();
        controller.pause().stop().destroy();
        controller = Host.launch();
        return activity = controller.get();
    }

    /** The origin of the page the WebView loaded last, or null. */
    String loadedOrigin() {
        String url = page().getLastLoadedUrl();
        return url == null ? null : Uri.parse(url).getScheme() + "://" + Uri.parse(url).getAuthority();
    }

    WebView web() {
        return Host.web(activity);
    }

    PageStandIn page() {
        return Host.page(activity);
    }

    WebViewClient client() {
        return page().getWebViewClient();
    }

    CinematicIntro intro() {
        return (CinematicIntro) Host.find(activity.getWindow().getDecorView(), CinematicIntro.class);
    }

    /** Calls the page bridge VOD24Host as the page's script would. */
    Object bridge(String name, String... arguments) throws Exception {
        Object host = page().getJavascriptInterface("VOD24Host");
        for (Method method : host.getClass().getDeclaredMethods())
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(host, (Object[]) arguments);
            }
        throw new NoSuchMethodException(name);
    }

    /** The view on screen that shows exactly this text, or null. */
    static TextView showing(View view, String text) {
        if (view instanceof TextView shown && text.contentEquals(shown.getText())) return view.isShown() ? shown : null;
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = showing(group.getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    boolean shown(String text) {
        return showing(activity.getWindow().getDecorView(), text) != null;
    }

    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
