/*
 * Shows a native Media3 player beneath a WebView and lets page script drive it through JSON
 * strings. open checks the request against the page origin and the Trust callback. It then builds
 * a black stage with a TextureView behind the WebView and starts a 250 ms main-thread tick.
 * command sends later actions to that player only when their id matches the session. Player,
 * analytics and tick callbacks all go through emit, which sends a JSON snapshot to the page's
 * receiver via evaluateJavascript. close clears the player, views, id and origin so events stop;
 * destroy also cancels network work.
 */
package app.vod24.tv;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.TextureView;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;

final class NativePlayback {
    /**
     * open checks the page URL with this callback, and safe checks every stream and redirect URL
     * with it.
     */
    interface Trust { boolean allowed(Uri uri); }
    private final Activity activity; private final WebView web; private final FrameLayout root; private final Trust trust; private final OkHttpClient client;
    private final Handler timer = new Handler(Looper.getMainLooper());
    /**
     * Per-session state: open sets it, and close clears it or open replaces it. A null id stops
     * both emit and command.
     */
    private ExoPlayer player; private FrameLayout stage; private TextureView surface; private String id; private String origin; private boolean live; private long dropped; private long rendered;
    private int videoWidth; private int videoHeight; private DefaultTrackSelector selector;
    /**
     * Long.MIN_VALUE means no live anchor yet; emit fixes it at the first absolute live time so
     * later live positions count from that moment.
     */
    private long liveBase = Long.MIN_VALUE;
    private String decoder = "";
    /**
     * Re-posts itself every 250 ms while a player exists, giving the page regular time snapshots;
     * close removes it from the handler.
     */
    private final Runnable tick = new Runnable() { public void run() { if (player == null) return; emit("time", null); timer.postDelayed(this, 250); } };

    NativePlayback(Activity activity, WebView web, FrameLayout root, Trust trust) {
        this.activity = activity;
        this.web = web;
        this.root = root;
        this.trust = trust;
        // One client serves every session; redirects from https to http are not followed, and each
        // hop passes the network interceptor.
        client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(45, TimeUnit.SECONDS)
                .followRedirects(true)
                .followSslRedirects(false)
                .addNetworkInterceptor(chain -> {
                    // Network interceptors run for every hop, redirects included, so each URL
                    // actually fetched must pass safe or loading fails with an IOException.
                    Uri uri = Uri.parse(chain.request().url().toString());
                    if (!safe(uri)) {
                        throw new IOException("Untrusted media redirect");
                    }
                    // Any incoming Cookie header is dropped and replaced by the WebView cookies
                    // for this exact URL; with none stored, the request goes without cookies.
                    String cookie = CookieManager.getInstance().getCookie(uri.toString());
                    Request.Builder request =
                            chain.request().newBuilder().removeHeader("Cookie");
                    if (cookie != null) {
                        request.header("Cookie", cookie);
                    }
                    return chain.proceed(request.build());
                })
                .build();
    }

    // Only HTTPS media paths on the page's own trusted origin are allowed.
    private boolean safe(Uri uri) {
        // origin is null before open and after close, so every request outside a session fails; a
        // differing port or host breaks the origin match, and the path must start with one of four
        // prefixes.
        return uri != null && origin != null && uri.getUserInfo() == null && "https".equals(uri.getScheme())
                && origin.equals(uri.getScheme() + "://" + uri.getAuthority()) && trust.allowed(uri)
                && (uri.getPath().startsWith("/event-hls/") || uri.getPath().startsWith("/delivery/")
                || uri.getPath().startsWith("/media/") || uri.getPath().startsWith("/stream/"));
    }
    void open(String raw) {
        try {
            JSONObject source = new JSONObject(raw);
            String candidateId = source.getString("id");
            // Id must be 8 to 64 letters, digits, underscores or hyphens. A rejection happens
            // before close, so the catch reports the failure under the id still open, if any, and
            // then closes that session.
            if (!candidateId.matches("[A-Za-z0-9_-]{8,64}") || !trust.allowed(Uri.parse(web.getUrl())))
                throw new IOException();
            // Releases any previous player and stage so only one session exists.
            close();
            id = candidateId;
            Uri stream = Uri.parse(source.getString("url"));
            // Must be set before safe(stream), which fails while origin is null.
            origin = Uri.parse(web.getUrl()).getScheme() + "://" + Uri.parse(web.getUrl()).getAuthority();
            if (!safe(stream)) throw new IOException();
            live = source.optBoolean("live");
            // Clears counters and the live anchor so a new session does not report the last one's
            // metrics.
            videoWidth = 0; videoHeight = 0; dropped = 0; rendered = 0; liveBase = Long.MIN_VALUE;
            stage = new FrameLayout(activity); stage.setBackgroundColor(Color.BLACK); stage.setClickable(false); stage.setFocusable(false);
            surface = new TextureView(activity); surface.setOpaque(true); stage.addView(surface, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            // Index 0 puts the stage under the WebView, and the transparent WebView background
            // lets the video show through.
            root.addView(stage, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)); web.setBackgroundColor(Color.TRANSPARENT);
            selector = new DefaultTrackSelector(activity);
            int height = source.optInt("maxHeight", 2160);
            // Width cap is height * 16 / 9 in integer math: maxHeight 1080 gives 1920, 720 gives
            // 1280, and the default 2160 gives 3840.
            selector.setParameters(selector.buildUponParameters().setMaxVideoSize(height * 16 / 9, height).setPreferredAudioLanguage("es"));
            OkHttpDataSource.Factory http = new OkHttpDataSource.Factory(client).setUserAgent("TokenPlayNative/1.0 Media3/1.11.1");
            // Live streams buffer 24–40 s and need 2.5 s to start, or 6 s after a rebuffer;
            // on-demand streams buffer 30–60 s and need 1.5 s, or 3.5 s after a rebuffer. Decoder
            // fallback lets another decoder be tried if one fails.
            player = new ExoPlayer.Builder(activity, new DefaultRenderersFactory(activity).setEnableDecoderFallback(true))
                    .setTrackSelector(selector)
                    .setMediaSourceFactory(new DefaultMediaSourceFactory(activity).setDataSourceFactory(http))
                    .setLoadControl(new DefaultLoadControl.Builder()
                            .setBufferDurationsMs(live ? 24_000 : 30_000, live ? 40_000 : 60_000, live ? 2_500 : 1_500, live ? 6_000 : 3_500).build()).build();
            player.setVideoTextureView(surface); player.setHandleAudioBecomingNoisy(true);
            player.addListener(new Player.Listener() {
                @Override public void onPlaybackStateChanged(int state) { emit("state", null); }
                @Override public void onIsPlayingChanged(boolean playing) { emit("state", null); }
                @Override public void onRenderedFirstFrame() { emit("frame", null); }
                @Override public void onVideoSizeChanged(VideoSize size) {
                    // fit needs the new size to letterbox the surface; metadata then tells the
                    // page the dimensions.
                    videoWidth = size.width; videoHeight = size.height; fit(); emit("metadata", null);
                }
                @Override public void onPlayerError(PlaybackException error) {
                    emit("error", error.getErrorCodeName());
                }
            });
            player.addAnalyticsListener(new AnalyticsListener() {
                // Accumulates over the whole session; open resets it.
                @Override public void onDroppedVideoFrames(EventTime eventTime, int count, long ms) { dropped += count; }
                @Override public void onVideoDecoderInitialized(EventTime eventTime, String name,
                                                               long initializedMs,
                                                               long durationMs) {
                    decoder = name;
                }
            });
            MediaItem.Builder item = new MediaItem.Builder().setUri(stream);
            // Holds playback 20 s behind the live edge, with speed fixed at 1x so no speed-up
            // catch-up happens.
            if (live) item.setLiveConfiguration(new MediaItem.LiveConfiguration.Builder()
                    .setTargetOffsetMs(20_000).setMinPlaybackSpeed(1f).setMaxPlaybackSpeed(1f).build());
            player.setMediaItem(item.build());
            // start is in seconds: 12.5 becomes 12500 ms, and negatives clamp to 0. Live items
            // ignore it.
            if (!live) player.seekTo(Math.max(0, (long) (source.optDouble("start", 0) * 1000)));
            player.setPlayWhenReady(!source.optBoolean("paused")); player.prepare();
            // Posting the tick instead of running it sends the first time snapshot on the next
            // main-loop pass.
            layout(source.optJSONObject("rect")); timer.post(tick);
        } catch (Exception ignored) { emit("error", "NATIVE_OPEN_FAILED"); close(); }
    }
    private void emit(String event, String code) {
        // Listener callbacks after close find id null and send nothing.
        if (id == null) return;
        try {
            JSONObject value = new JSONObject(); value.put("id", id); value.put("event", event);
            if (player != null) {
                long duration = player.getDuration(), position = player.getCurrentPosition(), buffered = player.getBufferedPosition();
                // For live streams, position and buffered become milliseconds since liveBase.
                // Example: window start 1000000 plus position 5000 gives absolute 1005000, which
                // becomes the anchor, so position reads 0. Later absolute 1010000, with 2000 ms
                // buffered ahead, reports position 5.0 s and buffered 7.0 s.
                if (live && !player.getCurrentTimeline().isEmpty()) {
                    Timeline.Window window = new Timeline.Window();
                    player.getCurrentTimeline().getWindow(player.getCurrentMediaItemIndex(), window);
                    if (window.windowStartTimeMs != C.TIME_UNSET) {
                        long absolute = window.windowStartTimeMs + position;
                        if (liveBase == Long.MIN_VALUE) liveBase = absolute;
                        buffered = Math.max(0, buffered - position) + (absolute - liveBase);
                        position = absolute - liveBase;
                    }
                }
                // Times go out in seconds; an unknown duration is sent as 0.
                value.put("position", Math.max(0, position) / 1000.0)
                        .put("duration", duration == C.TIME_UNSET ? 0 : duration / 1000.0)
                        .put("buffered", Math.max(0, buffered) / 1000.0)
                        .put("paused", !player.getPlayWhenReady())
                        .put("state", player.getPlaybackState()).put("playing", player.isPlaying())
                        .put("width", videoWidth).put("height", videoHeight).put("drop", dropped).put("decoder", decoder);
                // Counters exist only while a video decoder is enabled; total adds rendered and
                // dropped output buffers.
                DecoderCounters counters = player.getVideoDecoderCounters();
                if (counters != null) {
                    counters.ensureUpdated();
                    rendered = counters.renderedOutputBufferCount;
                    value.put("total", counters.renderedOutputBufferCount + counters.droppedBufferCount);
                }
            }
            if (code != null) value.put("error", code);
            // The snapshot is embedded as a JSON object literal; the guard makes the call a no-op
            // if the page defines no receiver.
            web.evaluateJavascript("window.TokenPlayNativePlayer&&window.TokenPlayNativePlayer.receive(" + value + ")", null);
        } catch (Exception ignored) {}
    }
    void command(String raw) {
        try {
            JSONObject value = new JSONObject(raw);
            // Commands with no session or a different id, such as ones left over from a closed
            // session, are ignored.
            if (player == null || !value.optString("id").equals(id)) return;
            switch (value.optString("action")) {
                case "play": player.play(); break;
                case "pause": player.pause(); break;
                // Seeking is skipped for live streams; value is in seconds.
                case "seek": if (!live) player.seekTo(Math.max(0, (long) (value.optDouble("value") * 1000))); break;
                // Volume is clamped to the 0..1 range the player accepts.
                case "volume": player.setVolume((float) Math.max(0, Math.min(1, value.optDouble("value")))); break;
                case "layout": layout(value.optJSONObject("rect")); break;
                // Same cap rule as open, with 2160 when no value is given.
                case "height": int h = value.optInt("value", 2160);
                    selector.setParameters(selector.buildUponParameters().setMaxVideoSize(h * 16 / 9, h)); break;
                case "credits": credits(value.optDouble("position")); break;
                case "close": close(); break;
            }
        } catch (Exception ignored) {}
    }
    // Scores how much the current frame looks like rolling credits: a mostly dark
    // picture with several thin bands of short light text runs.
    private void credits(double position) {
        // Runs only for on-demand playback with a surface present.
        if (surface == null || player == null || live) return;
        Bitmap bitmap = null;
        try {
            // The frame is sampled at 320x180, 57600 pixels, which is the divisor used below.
            bitmap = surface.getBitmap(320, 180);
            if (bitmap == null) return;
            int[] argb = new int[320 * 180]; bitmap.getPixels(argb, 0, 320, 0, 0, 320, 180);
            int dark = 0, bright = 0; boolean[] line = new boolean[180];
            for (int y = 0; y < 180; y++) {
                int lit = 0, runs = 0, longest = 0, current = 0;
                for (int x = 0; x < 320; x++) {
                    int p = argb[y * 320 + x], r = (p >> 16) & 255, g = (p >> 8) & 255, b = p & 255;
                    int min = Math.min(r, Math.min(g, b)), max = Math.max(r, Math.max(g, b));
                    // A pixel is dark when its brightest channel is under 65, and white when every
                    // channel is over 165 with a spread under 75.
                    if (max < 65) dark++;
                    boolean white = min > 165 && max - min < 75;
                    if (white) bright++;
                    // Only white pixels roughly between x 26 and 294, the middle 84% of the width,
                    // count toward text runs.
                    if (white && x > 320 * .08 && x < 320 * .92) {
                        lit++; if (current == 0) runs++; current++; longest = Math.max(longest, current);
                    } else current = 0;
                }
                // A text row has at least 5 lit pixels, fewer than 208, at least 3 separate runs
                // and no run of 52 pixels or more.
                line[y] = lit >= 5 && lit < 320 * .65 && runs >= 3 && longest < 320 * .16;
            }
            double darkRatio = dark / 57600.0, brightRatio = bright / 57600.0, score = 0;
            // The frame must be at least 75% dark with 0.2% to 18% white pixels.
            if (darkRatio >= .75 && brightRatio >= .002 && brightRatio <= .18) {
                int first = -1, last = -1, bands = 0, height = 0;
                // Running to y == 180 closes a band that touches the bottom row; a band counts
                // only if 13 rows or fewer.
                for (int y = 0; y <= 180; y++) {
                    if (y < 180 && line[y]) { if (first < 0) first = y; height++; last = y; }
                    else if (height > 0) { if (height <= 180 * .075) bands++; height = 0; }
                }
                // Example: 5 bands spanning at least 27 rows with darkRatio 0.8 score 0.45 + 0.30
                // + 0.12 = 0.87, capped at 1.
                if (bands >= 4 && last - first >= 180 * .15)
                    score = Math.min(1, .45 + bands * .06 + darkRatio * .15);
            }
            // Sent even when score is 0, echoing the position the page supplied.
            JSONObject value = new JSONObject(); value.put("id", id); value.put("event", "credits");
            value.put("score", score); value.put("position", position);
            web.evaluateJavascript("window.TokenPlayNativePlayer&&window.TokenPlayNativePlayer.receive(" + value + ")", null);
        } catch (Exception ignored) {} finally { if (bitmap != null) bitmap.recycle(); }
    }
    void layout(JSONObject rect) {
        if (stage == null || rect == null) return;
        // The rect is in page units scaled by the WebView scale; w and h are clamped to between 1
        // and the root size, x and y are not.
        float scale = web.getScale();
        int x = (int) (rect.optDouble("x") * scale), y = (int) (rect.optDouble("y") * scale);
        int w = Math.min(root.getWidth(), Math.max(1, (int) (rect.optDouble("w") * scale)));
        int h = Math.min(root.getHeight(), Math.max(1, (int) (rect.optDouble("h") * scale)));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h);
        // fit is posted so it runs after the new layout params take effect and the stage size
        // reflects them.
        params.leftMargin = x; params.topMargin = y; stage.setLayoutParams(params); stage.post(this::fit);
    }
    private void fit() {
        if (stage == null || videoWidth <= 0 || videoHeight <= 0) return;
        int frameWidth = stage.getWidth(), frameHeight = stage.getHeight();
        float videoRatio = (float) videoWidth / videoHeight;
        // Example: stage 1920x1200 with 1920x1080 video; 1.6 is below 1.78, so height becomes 1080
        // and the surface is 1920x1080, centered.
        if ((float) frameWidth / Math.max(1, frameHeight) > videoRatio) frameWidth = (int) (frameHeight * videoRatio);
        else frameHeight = (int) (frameWidth / videoRatio);
        surface.setLayoutParams(new FrameLayout.LayoutParams(frameWidth, frameHeight, Gravity.CENTER));
    }
    void pause() { if (player != null) player.pause(); }
    void close() {
        // Removing every callback stops the tick.
        timer.removeCallbacksAndMessages(null);
        if (player != null) { player.release(); player = null; }
        if (stage != null) { root.removeView(stage); stage = null; surface = null; }
        // Restores an opaque dark background once no video sits behind the page.
        web.setBackgroundColor(Color.rgb(8, 12, 18)); id = null; origin = null;
    }
    void destroy() {
        close();
        // Runs on its own thread so cancelling calls and closing pooled connections stays off the
        // caller's thread.
        new Thread(() -> {
            client.dispatcher().cancelAll();
            client.connectionPool().evictAll();
        }, "TokenPlayNetworkCleanup").start();
    }
}
