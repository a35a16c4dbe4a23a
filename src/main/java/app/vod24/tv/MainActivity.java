/*
 * Hosts a full-screen WebView that loads a service page from an origin chosen by ServiceDirectory,
 * and lets through only https requests that pass the directory's trust check. When the main page
 * fails, it recovers to another origin, carrying the session cookies across. A CinematicIntro with
 * a LaunchSound covers the page until the page reports it has booted, or until seven seconds after
 * it finishes loading. ServiceDirectory and AppUpdater report through two listeners that drive
 * reloads, error screens and update dialogs. A JavaScript bridge lets the page read the version,
 * drive native playback and start update checks. The foreground flag gates dialogs, recovery and
 * the one-minute directory refresh loop that onResume starts and onPause stops.
 */
package app.vod24.tv;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * Single activity whose whole UI is one FrameLayout: the WebView at the bottom, then the intro,
 * the update button and, once built, the error overlay, each drawn above the ones added before it.
 */
public final class MainActivity extends Activity {
    private FrameLayout root;
    private WebView web;
    /**
     * Error overlay, built lazily by the first showError call; null until then, so every use
     * checks for null.
     */
    private LinearLayout error;
    private Button updateButton;
    /**
     * The one dialog allowed at a time, whether an update offer or a plain message; while
     * non-null, both show methods return early, and the dismiss listeners reset it to null.
     */
    private AlertDialog updateDialog;
    private WebChromeClient.CustomViewCallback customCallback;
    private View customView;
    private ServiceDirectory directory;
    private AppUpdater updater;
    private NativePlayback nativePlayback;
    /**
     * Full page URL, meaning the origin plus "/tv/" or "/"; its scheme and authority also serve as
     * the old origin for cookie transfer and recovery.
     */
    private String home;
    /**
     * Version that AppUpdater reported as ready to install, or null when the app is current.
     */
    private String availableUpdate;
    /**
     * Last version already shown in a dialog, so the automatic offer asks only once per version.
     */
    private String promptedUpdate;
    private boolean foreground;
    /**
     * True while the main frame has failed, or when no load was started because the directory was
     * not authorized; it blocks intro completion and causes recovery on resume and on directory
     * changes.
     */
    private boolean mainFailed;
    private boolean autoUpdateAttempted;
    /**
     * Set by openUpdates and consumed by whichever updater or directory callback reports first, so
     * only a user-started check shows a result message.
     */
    private boolean manualUpdateCheck;
    private boolean television;
    /**
     * Guards against overlapping recoveries; the connection listener clears it on resolved or
     * unavailable.
     */
    private boolean recovering;
    /**
     * elapsedRealtime value before which a new recovery is deferred, giving a 30-second spacing.
     */
    private long nextRecovery;
    private final Handler timer = new Handler(Looper.getMainLooper());
    private final Runnable periodic = this::checkDirectory;
    /**
     * The ready and current callbacks touch views directly, while error hops to the UI thread
     * itself.
     */
    private final AppUpdater.Listener updateEvents = new AppUpdater.Listener() {
        @Override
        public void ready(String version) {
            if (isFinishing() || isDestroyed()) return;
            availableUpdate = version;
            updateButton.setText("Actualizar · " + version);
            // The fallback button stays hidden; the native dialog offers the update.
            updateButton.setVisibility(View.GONE);
            announceUpdate();
            // A user-started check opens the dialog at once; an automatic result goes through
            // offerUpdate, which first asks the page whether anything is playing.
            if (manualUpdateCheck) {
                manualUpdateCheck = false;
                showUpdateDialog();
            } else {
                offerUpdate();
            }
        }

        @Override
        public void current() {
            if (isFinishing() || isDestroyed()) return;
            availableUpdate = null;
            updateButton.setVisibility(View.GONE);
            announceUpdate();
            if (manualUpdateCheck) {
                manualUpdateCheck = false;
                showUpdateMessage("Tu aplicación está actualizada",
                        "Tienes instalada TokenPlay " + installedVersion() + ".");
            }
        }

        @Override
        public void error(String detail) {
            runOnUiThread(() -> {
                if (manualUpdateCheck) {
                    manualUpdateCheck = false;
                    showUpdateMessage("No pudimos comprobar la actualización",
                            detail + " Puedes volver a buscar desde Mi acceso.");
                }
            });
        }
    };
    private final Runnable retryConnection = this::recoverConnection;
    private CinematicIntro launch;
    private LaunchSound launchSound;
    /**
     * uptimeMillis of the last onPageFinished; the seven-second intro fallback counts from here.
     */
    private long pageFinishedAt;
    private final Runnable introCheck = this::checkIntroReady;
    /**
     * Directory callbacks are moved onto the UI thread before they touch views or state, except
     * release, which goes straight to the updater.
     */
    private final ServiceDirectory.Listener connection = new ServiceDirectory.Listener() {
        @Override
        public void resolved(String base) {
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                recovering = false;
                // Rebuilds the current origin from home by dropping its path, so it can be
                // compared with the resolved base, which carries no path.
                String old = Uri.parse(home).getScheme() + "://" + Uri.parse(home).getAuthority();
                // Cookies are copied only when the origin really changed, so the session survives
                // a move to a new domain.
                if (!old.equals(base)) transferCookies(old, base);
                home = base + (television ? "/tv/" : "/");
                web.loadUrl(home);
            });
        }

        @Override
        public void unavailable() {
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                recovering = false;
                showError();
                // Removing first keeps at most one pending retry; the retry runs again in one
                // minute.
                timer.removeCallbacks(retryConnection);
                timer.postDelayed(retryConnection, 60_000L);
            });
        }

        @Override
        public void changed(List<String> domains) {
            // Only a failed or no longer trusted page triggers recovery.
            runOnUiThread(() -> {
                if (mainFailed || !directory.trusted(home)) recoverConnection();
            });
        }

        @Override
        public void release(JSONObject update, List<String> domains) {
            // The updater answers later through updateEvents with ready, current or error.
            updater.prepare(update, domains, updateEvents);
        }

        @Override
        public void updateUnavailable() {
            runOnUiThread(() -> {
                if (manualUpdateCheck) {
                    manualUpdateCheck = false;
                    showUpdateMessage("No pudimos conectar",
                            "Comprueba tu conexión y vuelve a buscar actualizaciones. La recuperación de conexión sigue disponible aunque no cargue la sala.");
                }
            });
        }
    };

    /**
     * Refreshes the directory and schedules itself again every 60 seconds; onPause and onDestroy
     * remove it, and it stops once directory is null.
     */
    private void checkDirectory() {
        if (directory != null) {
            directory.refresh(connection, false);
            timer.postDelayed(periodic, 60_000L);
        }
    }

    /**
     * Allows a URI only if it is non-null, uses https, has no user-info part and is accepted by
     * the directory; a null directory rejects everything.
     */
    private boolean trusted(Uri uri) {
        return uri != null && directory != null
                && "https".equalsIgnoreCase(uri.getScheme()) && uri.getUserInfo() == null
                && directory.trusted(uri.toString());
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // FLAG_SECURE blocks screenshots and keeps the window off non-secure displays.
        getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE,
                android.view.WindowManager.LayoutParams.FLAG_SECURE);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        UiModeManager manager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        // Television mode decides the page path, landscape lock, immersive mode, the user agent
        // suffix and the Menu key handling.
        television = manager != null && manager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
        directory = new ServiceDirectory(this);
        updater = new AppUpdater(this);
        // The first page uses the directory's preferred origin before any refresh has run.
        home = directory.preferred() + (television ? "/tv/" : "/");
        if (television) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        if (television) getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(8, 12, 18));
        // Only non-TV devices keep room for system bars; TV hides them through immersive flags
        // instead.
        if (!television) root.setFitsSystemWindows(true);
        web = new WebView(this);
        web.setBackgroundColor(Color.rgb(8, 12, 18));
        web.setFocusable(true);
        web.setFocusableInTouchMode(true);
        web.requestFocus();
        root.addView(web, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
        launchSound = new LaunchSound(this);
        launch = new CinematicIntro(this);
        // The intro may only start once the launch sound is ready.
        launch.setStartReady(false);
        // Once the sound is ready, the intro is allowed to begin.
        launchSound.whenReady(() -> launch.setStartReady(true));
        launch.setOnSequenceStart(() -> {
            // Stay silent when the system has animations turned off.
            if (!foreground) return;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                    || ValueAnimator.areAnimatorsEnabled()) {
                launchSound.play();
            }
        });
        // Added after the WebView, so the intro draws over it and takes focus until it finishes.
        root.addView(launch, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
        launch.requestFocus();
        // The page is hidden from accessibility services while the intro covers it;
        // checkIntroReady and showError restore it.
        web.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        WebView.setWebContentsDebuggingEnabled(false);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setSupportZoom(false);
        // Appends a suffix to the default agent so the server can tell TV clients from others.
        settings.setUserAgentString(settings.getUserAgentString() + (television ? " VOD24TV/1.1" : " VOD24/1.1"));
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        // Exposes Host to page scripts as window.VOD24Host.
        web.addJavascriptInterface(new Host(), "VOD24Host");
        // Native playback receives the same trust check that filters WebView requests.
        nativePlayback = new NativePlayback(this, web, root, this::trusted);

        web.setWebViewClient(new WebViewClient() {
            // Returning true cancels the navigation, so links to untrusted URLs simply go nowhere.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return !trusted(request.getUrl());
            }
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return !trusted(Uri.parse(url));
            }
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Subresources from untrusted hosts get an empty 403 response instead of being
                // fetched.
                if (!trusted(request.getUrl())) {
                    return new WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden",
                            Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
                }
                // Null lets the WebView load the trusted request normally.
                return null;
            }
            @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Each new page starts as not failed and hides the error overlay.
                mainFailed = false;
                if (error != null) error.setVisibility(View.GONE);
            }
            @Override public void onPageFinished(WebView view, String url) {
                // Flush keeps session cookies on disk even if the process is killed.
                CookieManager.getInstance().flush();
                pageFinishedAt = SystemClock.uptimeMillis();
                if (!mainFailed) {
                    // The first readiness check waits until the loaded content is ready to draw,
                    // then polling continues from checkIntroReady.
                    view.postVisualStateCallback(0, new WebView.VisualStateCallback() {
                        @Override
                        public void onComplete(long requestId) {
                            checkIntroReady();
                        }
                    });
                    if (error != null) error.setVisibility(View.GONE);
                }
                // Each finished page learns the current update state and gets a chance to show the
                // offer.
                announceUpdate();
                offerUpdate();
            }
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only main-frame errors count; failed images or scripts leave the page as it is.
                if (request.isForMainFrame()) { mainFailed = true; showError(); recoverConnection(); }
            }
            @Override public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                // Only 404 and 5xx responses of the main frame count as failures; other statuses
                // are shown as loaded.
                if (request.isForMainFrame() && (response.getStatusCode() >= 500 || response.getStatusCode() == 404)) {
                    mainFailed = true; showError(); recoverConnection();
                }
            }
            @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Certificate errors are never bypassed; the load is cancelled and treated as a
                // failure.
                handler.cancel(); mainFailed = true; showError(); recoverConnection();
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onPermissionRequest(PermissionRequest request) {
                // Every web permission request is denied.
                request.deny();
            }
            @Override public void onShowCustomView(View view, CustomViewCallback callback) {
                // Only one full-screen view at a time; a second request is dismissed at once
                // through its callback.
                if (customView != null) { callback.onCustomViewHidden(); return; }
                customView = view; customCallback = callback;
                root.addView(view, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
                // The WebView is hidden while the full-screen view sits on top; hideCustom shows
                // it again.
                web.setVisibility(View.GONE);
            }
            @Override public void onHideCustomView() {hideCustom();}
        });
        updateButton = new Button(this);
        updateButton.setText("Actualizar");
        updateButton.setVisibility(View.GONE);
        updateButton.setFocusable(true);
        updateButton.setFocusableInTouchMode(true);
        FrameLayout.LayoutParams button = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT,
                android.view.Gravity.BOTTOM | android.view.Gravity.END);
        // Margins are in pixels, not density-independent units.
        button.setMargins(24,24,24,24);
        root.addView(updateButton,button);
        updateButton.setOnClickListener(view -> showUpdateDialog());
        // Lets the updater report an update it prepared earlier through the same listener.
        updater.restore(updateEvents);

        // Without authorization no page loads and the state counts as failed, so the refresh below
        // or the next onResume starts recovery.
        if (directory.authorized()) web.loadUrl(home); else mainFailed = true;
        // Passes true here and in openUpdates, while the periodic and resume refreshes pass false.
        directory.refresh(connection, true);
    }

    /**
     * Polls every 100 ms until the page sets window.TokenPlayBootReady to true, or until 7000 ms
     * have passed since pageFinishedAt. For example, a page finished at 1000 and polled at 8050
     * gives 7050, so the intro ends anyway. The callback receives the result as JSON text, hence
     * the comparison with "true".
     */
    private void checkIntroReady() {
        if (isFinishing() || isDestroyed() || mainFailed || launch == null || launch.getVisibility() != View.VISIBLE) return;
        web.evaluateJavascript("window.TokenPlayBootReady===true", result -> {
            if (isFinishing() || isDestroyed() || mainFailed) return;
            if ("true".equals(result) || SystemClock.uptimeMillis() - pageFinishedAt >= 7_000L) {
                // When the intro finishes, it stops the sound, hands accessibility and focus to
                // the page, and may offer an update.
                launch.ready(() -> {
                    if (launchSound != null) launchSound.stop();
                    web.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
                    web.requestFocus();
                    offerUpdate();
                });
            } else {
                // Removing first keeps a single pending poll.
                timer.removeCallbacks(introCheck);
                timer.postDelayed(introCheck, 100);
            }
        });
    }

    /**
     * Tells the page the version as a JSON string literal, or null, calling the page hook only if
     * it exists; quote escapes the version so it cannot break the script.
     */
    private void announceUpdate() {
        if (web == null || isFinishing() || isDestroyed()) return;
        String version = availableUpdate == null ? "null" : JSONObject.quote(availableUpdate);
        web.evaluateJavascript("(function(){if(window.VOD24NativeUpdates)window.VOD24NativeUpdates.ready(" + version + ");})()", null);
    }

    /**
     * Automatic offer: it waits for the intro to end, for the activity to be in the foreground and
     * for no other dialog to be open.
     */
    private void offerUpdate() {
        if (launch != null && launch.getVisibility() == View.VISIBLE) return;
        if (!foreground || availableUpdate == null || updateDialog != null
                || isFinishing() || isDestroyed()) return;
        // Captured because the page answers asynchronously and availableUpdate may change
        // meanwhile.
        final String offered = availableUpdate;
        // Ask the page whether something is playing first; the dialog only
        // appears when the page answers that nothing is being watched.
        web.evaluateJavascript(
                "(function(){var w=document.getElementById('watch');"
                        + "return !!(w&&!w.hidden||document.querySelector('.share-receiver.live-active'));"
                        + "})()",
                resultText -> {
                    // Only an exact "false" answer, meaning nothing is playing, lets the dialog
                    // through; "true", null or a script error keeps it hidden. A version already
                    // prompted is never offered automatically again.
                    if (!foreground || !offered.equals(availableUpdate)
                            || !"false".equals(resultText) || updateDialog != null
                            || offered.equals(promptedUpdate)) return;
                    promptedUpdate = offered;
                    showUpdateDialog();
                });
    }

    /**
     * Manual entry point; unlike offerUpdate it does not check promptedUpdate or playback, but it
     * marks the version as prompted so no automatic offer follows.
     */
    private void showUpdateDialog() {
        if (availableUpdate == null || !foreground || isFinishing() || isDestroyed() || updateDialog != null) return;
        promptedUpdate = availableUpdate;
        updateDialog = new AlertDialog.Builder(this)
                .setTitle("Actualización disponible")
                .setMessage("TokenPlay " + availableUpdate + " está lista para instalar.\nVersión instalada: "
                        + installedVersion() + ".\n\n"
                        + "Tu acceso y tus preferencias se conservarán. Android puede pedirte permiso "
                        + "o confirmación. Si estás reproduciendo, el video se interrumpirá al instalar.")
                .setPositiveButton("Actualizar ahora", (dialog, which) -> updater.install())
                .setNegativeButton("Más tarde", null)
                .create();
        // Clearing the field lets the next dialog open, and focus returns to the page for D-pad
        // navigation.
        updateDialog.setOnDismissListener(dialog -> {
            updateDialog = null;
            if (foreground && web != null) web.requestFocus();
        });
        // Styling waits for the show listener because the buttons and text views exist only after
        // the dialog is shown.
        updateDialog.setOnShowListener(dialog -> styleUpdateDialog());
        updateDialog.show();
    }

    /**
     * Any failure to read package info gives a fixed placeholder text instead of an exception.
     */
    private String installedVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception discard) {
            return "No disponible";
        }
    }

    private void styleUpdateDialog() {
        if (updateDialog == null) return;
        Window window = updateDialog.getWindow();
        if (window != null) {
            GradientDrawable card = new GradientDrawable();
            card.setColor(Color.rgb(22, 25, 32));
            card.setCornerRadius(18 * getResources().getDisplayMetrics().density);
            window.setBackgroundDrawable(card);
            window.setGravity(android.view.Gravity.CENTER);
            // Width is the smaller of 90% of the screen and 560 dp; for example, 1080 px at
            // density 3 gives min(972, 1680) = 972 px.
            window.setLayout(Math.min((int) (getResources().getDisplayMetrics().widthPixels * 0.9f),
                            (int) (560 * getResources().getDisplayMetrics().density)),
                    android.view.WindowManager.LayoutParams.WRAP_CONTENT);
        }
        TextView message = updateDialog.findViewById(android.R.id.message);
        if (message != null) { message.setTextColor(Color.rgb(205, 210, 219)); message.setTextSize(16f); }
        // Looks up the framework's title view id by name; 0 means it was not found, and the title
        // stays unstyled.
        int titleId = getResources().getIdentifier("alertTitle", "id", "android");
        TextView title = titleId == 0 ? null : updateDialog.findViewById(titleId);
        if (title != null) { title.setTextColor(Color.WHITE); title.setTextSize(22f); }
        Button positive = updateDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (positive != null) {
            positive.setTextColor(Color.rgb(184, 239, 201));
            positive.setFocusable(true);
            // Focusing the install button first lets a remote's center key confirm at once.
            positive.requestFocus();
        }
        Button negative = updateDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (negative != null) negative.setTextColor(Color.LTGRAY);
    }

    /**
     * A result message is dropped, not queued, when another dialog is open or the activity is in
     * the background.
     */
    private void showUpdateMessage(String title, String message) {
        if (!foreground || isFinishing() || isDestroyed() || updateDialog != null) return;
        updateDialog = new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton("Aceptar", null).create();
        updateDialog.setOnDismissListener(dialog -> {
            updateDialog = null;
            if (foreground && web != null) web.requestFocus();
        });
        updateDialog.setOnShowListener(dialog -> styleUpdateDialog());
        updateDialog.show();
    }

    /**
     * A known update is shown directly; otherwise it starts a directory refresh whose outcome
     * arrives through ready, current, error or updateUnavailable, each of which clears
     * manualUpdateCheck.
     */
    private void openUpdates() {
        if (availableUpdate != null) {
            showUpdateDialog();
            return;
        }
        manualUpdateCheck = true;
        Toast.makeText(this, "Buscando actualizaciones…", Toast.LENGTH_SHORT).show();
        directory.refresh(connection, true);
    }

    /**
     * getCookie returns "a=1; b=2" pairs; each pair is trimmed and split at its first "=" to get
     * the name. Only the two named cookies are copied, each rewritten with host-only attributes,
     * and any others are left behind.
     */
    private void transferCookies(String oldOrigin, String newOrigin) {
        // Carry the session and profile cookies over to the new origin.
        String cookies = CookieManager.getInstance().getCookie(oldOrigin);
        if (cookies == null) return;
        for (String pair : cookies.split(";")) {
            pair = pair.trim(); String name = pair.split("=",2)[0];
            if (name.equals("__Host-vod_session") || name.equals("__Host-vod_profile")) {
                CookieManager.getInstance().setCookie(newOrigin, pair + "; Path=/; Secure; HttpOnly; SameSite=Strict");
            }
        }
        CookieManager.getInstance().flush();
    }

    /**
     * Throttled recovery run on the UI thread. If called within 30 seconds of the last attempt, it
     * reschedules for the rest of the wait: for example, nextRecovery 130000 and now 112000 post a
     * retry in 18000 ms. It does nothing in the background or while a recovery is already running.
     */
    private void recoverConnection() {
        runOnUiThread(() -> {
        if (recovering || !foreground || isFinishing() || isDestroyed() || directory == null) return;
        recovering = true;
        long waitMs = nextRecovery - SystemClock.elapsedRealtime();
        if (waitMs > 0) {
            recovering = false;
            timer.removeCallbacks(retryConnection); timer.postDelayed(retryConnection, waitMs); return;
        }
        // Set before the call, so even a recovery that fails at once respects the 30-second
        // spacing.
        nextRecovery = SystemClock.elapsedRealtime() + 30_000L;
        String old = Uri.parse(home).getScheme() + "://" + Uri.parse(home).getAuthority();
        directory.recover(old, connection);
        });
    }

    /**
     * Ends the intro and sound, builds the overlay once with retry, manual address, and update
     * buttons, then shows it.
     */
    private void showError() {
        runOnUiThread(() -> {
            if (launchSound != null) launchSound.stop();
            if (launch != null) {launch.stop(); launch.setVisibility(View.GONE); web.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);}
            if (error == null) {
                error = new LinearLayout(this); error.setOrientation(LinearLayout.VERTICAL);
                error.setGravity(android.view.Gravity.CENTER); error.setPadding(48,48,48,48);
                error.setBackgroundColor(Color.rgb(8,12,18));
                TextView text = new TextView(this);
                text.setText("TokenPlay " + installedVersion() + "\nNo pudimos conectar con tu sala. Comprueba la conexión e inténtalo de nuevo.");
                text.setTextColor(Color.WHITE); text.setTextSize(24); text.setGravity(android.view.Gravity.CENTER);
                Button retry = new Button(this); retry.setText("Reintentar");
                retry.setOnClickListener(view -> recoverConnection());
                error.addView(text); error.addView(retry);
                Button recover = new Button(this); recover.setText("Recuperar conexión");
                recover.setOnClickListener(view -> {
                    EditText input = new EditText(this);
                    input.setSingleLine(true);
                    input.setHint("https://dirección compartida por administración");
                    input.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_URI);
                    new AlertDialog.Builder(this).setTitle("Recuperar conexión")
                            .setMessage("Introduce la nueva dirección que te compartió administración. Se comprobará la identidad del servicio antes de conectar.")
                            .setView(input)
                            .setPositiveButton("Conectar", (dialog, which) -> { recovering = true; directory.rescue(input.getText().toString().trim(), connection); })
                            .setNegativeButton("Cancelar", null).show();
                });
                error.addView(recover);
                Button updates = new Button(this); updates.setText("Actualizaciones de la aplicación");
                updates.setOnClickListener(view -> openUpdates());
                error.addView(updates);
                root.addView(error, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
            }
            // Child 1 is the retry button, because the text view is child 0.
            error.setVisibility(View.VISIBLE); error.getChildAt(1).requestFocus();
            // Keeps the update button above the overlay in drawing order.
            if (updateButton != null) updateButton.bringToFront();
        });
    }

    /**
     * Removes the full-screen view, shows the page again and tells the WebView the view is gone;
     * it does nothing when none is shown.
     */
    private void hideCustom() {
        if (customView != null) {
            root.removeView(customView); customView = null; web.setVisibility(View.VISIBLE);
            if (customCallback != null) customCallback.onCustomViewHidden(); customCallback = null;
        }
    }

    /**
     * During the intro, the arrow, center and Enter keys (the range covers the four arrows and
     * center) are swallowed. On TV with an update, Menu is consumed on both press and release, but
     * the dialog opens only on release, so it opens once per press.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        int code = event.getKeyCode();
        if (launch != null && launch.getVisibility() == View.VISIBLE
                && ((code >= KeyEvent.KEYCODE_DPAD_UP && code <= KeyEvent.KEYCODE_DPAD_CENTER)
                || code == KeyEvent.KEYCODE_ENTER)) return true;
        if (!television || availableUpdate == null || code != KeyEvent.KEYCODE_MENU) {
            return super.dispatchKeyEvent(event);
        }
        if (event.getAction() == KeyEvent.ACTION_UP) showUpdateDialog();
        // Menu opens the update dialog and never reaches the WebView.
        return true;
    }

    /**
     * Diagnostic output for dumpsys: update state, dialog and button focus, plus the intro and
     * sound diagnostics.
     */
    @Override
    public void dump(String prefix, FileDescriptor fd,
            PrintWriter writer, String[] args) {
        super.dump(prefix, fd, writer, args);
        // Only reports whether an update exists, never its version.
        boolean dialogVisible = updateDialog != null && updateDialog.isShowing();
        Button action = dialogVisible
                ? updateDialog.getButton(AlertDialog.BUTTON_POSITIVE) : null;
        writer.println(prefix + "VOD24_UPDATE television=" + television
                + " available=" + (availableUpdate != null)
                + " dialogVisible=" + dialogVisible
                + " actionFocused=" + (action != null && action.hasFocus())
                + " actionEnabled=" + (action != null && action.isEnabled()));
        if (launch != null) writer.println(prefix + "TOKENPLAY_INTRO " + launch.diagnostics());
        if (launchSound != null) writer.println(prefix + "TOKENPLAY_LAUNCH_SOUND " + launchSound.diagnostics());
    }

    /**
     * Order of back handling: the intro closes the app, then a full-screen view is closed. Next,
     * the page gets its own TV handler, then closes an open dialog element, then leaves the player
     * through its back button. Only when the script answers something other than "true" does the
     * WebView go back in history or finish.
     */
    @Override public void onBackPressed() {
        if (launch != null && launch.getVisibility() == View.VISIBLE) { finish(); return; }
        if (customView != null) { hideCustom(); return; }
        web.evaluateJavascript("(function(){if(window.VOD24TV)return window.VOD24TV.handleBack();"
                + "var d=document.querySelector('dialog[open]');if(d){d.close();return true;}"
                + "var w=document.getElementById('watch'),b=document.getElementById('back-library');"
                + "if(w&&!w.hidden&&b&&!b.hidden){b.click();return true;}"
                + "return false;})()", value -> {
            if (!"true".equals(value)) {
                if (web.canGoBack()) web.goBack(); else finish();
            }
        });
    }

    /**
     * Going to the background stops sound, native and page video, both timers and dialog prompts,
     * and saves cookies before the WebView pauses.
     */
    @Override protected void onPause() {
        if (launchSound != null) launchSound.stop();
        if (nativePlayback != null) nativePlayback.pause();
        foreground = false; timer.removeCallbacks(periodic); timer.removeCallbacks(retryConnection);
        web.evaluateJavascript("(function(){var v=document.querySelector('video');if(v)v.pause();})()", null);
        CookieManager.getInstance().flush(); web.onPause(); super.onPause();
    }
    /**
     * Coming back refreshes the directory at once and restarts the one-minute loop; removing first
     * avoids running two loops. A failed page retries recovery, and a pending update may be
     * offered.
     */
    @Override protected void onResume() {
        super.onResume(); foreground = true;
        if (web != null) web.onResume();
        if (updater != null) updater.resume();
        if (mainFailed) recoverConnection();
        if (directory != null) {directory.refresh(connection, false); timer.removeCallbacks(periodic); timer.postDelayed(periodic, 60_000L);}
        offerUpdate();
    }
    /**
     * Timers are cleared before the helpers close so no queued callback runs on released objects,
     * and the bridge is removed before the WebView is destroyed.
     */
    @Override protected void onDestroy() {
        if (launchSound != null) launchSound.close();
        if (nativePlayback != null) nativePlayback.destroy();
        foreground = false; timer.removeCallbacksAndMessages(null);
        if (launch != null) launch.stop();
        if (updateDialog != null) updateDialog.dismiss();
        if (directory != null) directory.close(); if (updater != null) updater.close();
        if (web != null) {
            web.removeJavascriptInterface("VOD24Host"); web.stopLoading(); root.removeView(web); web.destroy();
        }
        super.onDestroy();
    }

    /**
     * Methods called by page scripts on the WebView's bridge thread; anything that touches views
     * or activity state is posted to the UI thread.
     */
    private final class Host {
        @JavascriptInterface public String appVersion() {return installedVersion();}
        @JavascriptInterface public void offerUpdate() {runOnUiThread(MainActivity.this::offerUpdate);}
        /**
         * Returns a fixed string that no other code here computes.
         */
        @JavascriptInterface public String nativePlayerVersion() {return "media3/1.11.1";}

        @JavascriptInterface public void nativeOpen(String request) {
            // Requests of 12000 characters or more, or null, are dropped without any reply.
            if (request == null || request.length() >= 12_000) return;
            runOnUiThread(() -> nativePlayback.open(request));
        }

        @JavascriptInterface public void nativeCommand(String request) {
            // Commands are capped lower, at under 4000 characters; longer ones are ignored.
            if (request == null || request.length() >= 4_000) return;
            runOnUiThread(() -> nativePlayback.command(request));
        }

        @JavascriptInterface public void exit() {runOnUiThread(MainActivity.this::finish);}
        @JavascriptInterface public void openUpdates() {runOnUiThread(MainActivity.this::openUpdates);}
    }
}
