/*
 * Stand-in for the service's web app inside Robolectric's WebView, which loads nothing and runs no
 * script: a load runs the client's started and finished callbacks, every script the app evaluates
 * is recorded and answered the way the page would answer it, and a visual-state callback completes.
 */
package app.vod24.tv.stubs;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class PageStandIn extends ShadowWebView {
    @RealObject private WebView real;
    public final List<String> scripts = new ArrayList<>();
    /** How a new page answers scripts; a test sets it before the WebView exists. */
    public static Function<String, String> answers = PageStandIn::booted;
    /** This page's answer to a script; a test sets it to play another state of the page. */
    public Function<String, String> page = answers;

    /** A booted page where nothing plays and Back has nothing of its own to close. */
    public static String booted(String script) {
        if (script.equals("window.TokenPlayBootReady===true")) return "true";
        if (script.contains("share-receiver") || script.contains("handleBack")) return "false";
        return "null";
    }

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        later(() -> {
            getWebViewClient().onPageStarted(real, url, null);
            getWebViewClient().onPageFinished(real, url);
        });
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        scripts.add(script);
        if (callback != null) later(() -> callback.onReceiveValue(page.apply(script)));
    }

    @Implementation
    protected void postVisualStateCallback(long requestId, WebView.VisualStateCallback callback) {
        later(() -> callback.onComplete(requestId));
    }

    private static void later(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
