package app.vod24.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import app.vod24.tv.stubs.Host;
import app.vod24.tv.stubs.PageStandIn;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;


/** The intro, keys, fullscreen, page bridge, native playback, lifecycle, dump. */
public final class ActivityJobsTest extends AppTest {
    /** Lets the clock run in 16 ms frames, as a display would. */
    private static void idle(long millis) {
        for (long frame = 0; frame < millis; frame += 16)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    private boolean key(int code) {
        return activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code))
                & activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    private String dump() {
        StringWriter out = new StringWriter();
        activity.dump("", null, new PrintWriter(out, true), new String[0]);
        return out.toString();
    }

    private boolean said(String... parts) {
        return page().scripts.stream().anyMatch(script -> {
            for (String part : parts) if (!script.contains(part)) return false;
            return true;
        });
    }

    @Test
    public void theIntroCoversThePageUntilItsSequenceAndTheBootAreOver() {
        restart();
        assertTrue(intro().isShown());
        assertTrue(key(KeyEvent.KEYCODE_DPAD_CENTER) && key(KeyEvent.KEYCODE_ENTER) && key(KeyEvent.KEYCODE_DPAD_LEFT));
        idle(5800);
        assertTrue(intro().isShown());
        assertTrue(dump(), dump().contains("played=true"));
        idle(800);
        assertFalse(intro().isShown());
        assertFalse(key(KeyEvent.KEYCODE_DPAD_CENTER));

        // A page that never reports boot: the intro leaves 7 s after the page finished.
        PageStandIn.answers = script -> script.contains("TokenPlayBootReady") ? "false" : PageStandIn.booted(script);
        restart();
        idle(6800);
        assertTrue(intro().isShown());
        idle(700);
        assertFalse(intro().isShown());

        // Muted, the sound says so and stays silent; its 350 ms deadline doesn't turn that into late.
        ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle(1000);
        assertTrue(dump(), dump().contains("played=false active=false") && dump().contains(" state=muted "));

        // With animations off the launch sound stays silent.
        ValueAnimator.setDurationScale(0);
        restart();
        idle(8000);
        assertTrue(dump(), dump().contains("played=false"));
        ValueAnimator.setDurationScale(1);
    }

    @Test
    public void backLeavesTheIntroThenGoesToThePageThenHistoryThenTheApp() {
        restart();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        String[] back = {"true"};
        PageStandIn.answers = script -> script.contains("handleBack") ? back[0] : PageStandIn.booted(script);
        restart();
        idle(8000);
        activity.onBackPressed();
        idle(100);
        assertFalse(activity.isFinishing());
        back[0] = "false";
        page().setCanGoBack(true);
        activity.onBackPressed();
        idle(100);
        assertEquals(1, page().getGoBackInvocations());
        assertFalse(activity.isFinishing());
        page().setCanGoBack(false);
        activity.onBackPressed();
        idle(100);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void menuOnATelevisionWithAnUpdateWaitingOpensTheDialog() {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UiModeManager.class))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        PageStandIn.answers = script -> script.contains("share-receiver") ? "true" : PageStandIn.booted(script);
        restart();
        idle(8000);
        assertEquals(null, Host.dialog());
        assertTrue(key(KeyEvent.KEYCODE_MENU));
        idle(100);
        assertTrue(Host.dialog(), Host.dialog().startsWith("Actualización disponible: "));
    }

    @Test
    public void aFullscreenViewCoversThePageOneAtATimeUntilBack() {
        restart();
        idle(8000);
        WebChromeClient chrome = page().getWebChromeClient();
        View video = new View(activity);
        boolean[] hidden = new boolean[2];
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        assertTrue(video.isShown());
        assertEquals(View.GONE, web().getVisibility());
        chrome.onShowCustomView(new View(activity), () -> hidden[1] = true);
        assertTrue(hidden[1] && !hidden[0]);
        activity.onBackPressed();
        assertTrue(hidden[0]);
        assertEquals(null, video.getParent());
        assertEquals(View.VISIBLE, web().getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theBridgeAnswersVersionsAndExits() throws Exception {
        restart();
        assertEquals("1.1", bridge("appVersion"));
        assertEquals("media3/1.11.1", bridge("nativePlayerVersion"));
        bridge("exit");
        assertTrue(activity.isFinishing());
    }

    private String stream(String id, String url) {
        return "{\"id\":\"" + id + "\",\"url\":\"" + url + "\"}";
    }

    /** The request padded to exactly length characters. */
    private static String pad(String request, int length) {
        return request.substring(0, request.length() - 1) + ",\"pad\":\""
                + "x".repeat(length - request.length() - 9) + "\"}";
    }

    private boolean playerOpen() {
        return ((ViewGroup) web().getParent()).getChildAt(0) != web();
    }

    @Test
    public void nativePlaybackPlaysOnlyThePagesOwnMediaUnderThePage() throws Exception {
        restart();
        String media = loadedOrigin() + "/media/tone.wav";
        CookieManager.getInstance().setCookie(loadedOrigin(), "__Host-vod_session=s1");
        bridge("nativeOpen", pad(stream("stream_01", media), 12_000));
        assertFalse(playerOpen());
        bridge("nativeOpen", pad(stream("stream_01", media), 11_999));
        assertTrue(playerOpen());
        assertEquals(Color.TRANSPARENT, page().getBackgroundColor());
        assertTrue(Host.await(() -> said("\"id\":\"stream_01\"", "\"event\":\"state\"")
                && said("\"event\":\"time\"") && service.requests.contains("GET /media/tone.wav cookie=__Host-vod_session=s1")));

        String close = "{\"id\":\"stream_01\",\"action\":\"close\"}";
        bridge("nativeCommand", close.replace("stream_01", "stream_02"));
        bridge("nativeCommand", pad(close, 4_000));
        assertTrue(playerOpen());
        bridge("nativeCommand", pad(close, 3_999));
        assertFalse(playerOpen());
        assertEquals(Color.rgb(8, 12, 18), page().getBackgroundColor());

        String host = Uri.parse(media).getAuthority();
        for (String refused : new String[] {"https://127.0.0.4:47443/media/a.wav", "http://" + host + "/media/a.wav",
                loadedOrigin() + "/files/a.wav"}) {
            bridge("nativeOpen", stream("refused_1", refused));
            assertTrue(refused, said("\"id\":\"refused_1\"", "\"error\":\"NATIVE_OPEN_FAILED\""));
            assertFalse(playerOpen());
            page().scripts.clear();
        }
        bridge("nativeOpen", stream("stream_01", media));
        bridge("nativeOpen", stream("bad id", media));
        assertTrue(said("\"id\":\"stream_01\"", "\"error\":\"NATIVE_OPEN_FAILED\""));
        assertFalse(playerOpen());
    }

    private long polls() {
        return service.requests.stream().filter(request -> request.contains("directory")).count();
    }

    /** Runs the clock for that many seconds while the app's threads answer. */
    private static void run(int seconds) throws InterruptedException {
        for (int second = 0; second < seconds; second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(20);
        }
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pauseStopsSoundVideoAndPollResumeRestartsThePollOnceAndDumpTells() throws Exception {
        // Directories due for renewal, so that every poll fetches.
        service.clockShift = -86_400 / 2 - 60;
        restart();
        idle(500);
        assertTrue(dump().contains("VOD24_UPDATE television=false available=true dialogVisible=false"
                + " actionFocused=false actionEnabled=false\n"));
        assertTrue(dump().contains("TOKENPLAY_INTRO visible=true resolved=true started=true animated=true"));
        assertTrue(dump().contains("TOKENPLAY_LAUNCH_SOUND loaded=true played=true active=true"));
        assertTrue(dump().contains(" state=playing "));
        bridge("nativeOpen", stream("stream_01", loadedOrigin() + "/media/tone.wav"));
        assertTrue(Host.await(() -> said("\"event\":\"time\"", "\"paused\":false")));
        run(2);

        controller.pause();
        assertTrue(dump().contains(" state=stopped "));
        assertTrue(said("v.pause()"));
        page().scripts.clear();
        long polled = polls();
        run(130);
        assertTrue(said("\"event\":\"time\"", "\"paused\":true"));
        assertEquals(polled, polls());
        controller.resume();
        run(125);
        assertEquals(polled + 3, polls());
    }
}
