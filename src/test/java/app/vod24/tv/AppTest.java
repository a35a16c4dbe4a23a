package app.vod24.tv;

import android.net.Uri;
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
import java.util.function.Function;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** MainActivity as Android starts it, against the service stand-in over real HTTPS. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageStandIn.class)
public abstract class AppTest {
    ServiceStandIn service;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    /** How the page answers from its first load on. */
    Function<String, String> answers = PageStandIn::booted;

    @Before
    public void startService() throws Exception {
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
        page().page = answers;
        Host.await(() -> page().getLastLoadedUrl() != null);
        return activity;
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
