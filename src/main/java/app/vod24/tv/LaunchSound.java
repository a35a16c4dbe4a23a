package app.vod24.tv;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;

/**
 * Plays the bundled launch identity sound once through a preloaded MediaPlayer, holding
 * transient audio focus while it plays.
 */
final class LaunchSound implements AutoCloseable {
    /**
     * Time allowed between play() and an audible start. play() posts a check at this delay, and
     * tryPlay refuses to start once more time has passed. For example, if preparation finishes 400
     * ms after the request, the state becomes "late".
     */
    private static final int SYSTEM_AUDIBILITY_TIMEOUT_MILLIS = 350;
    /**
     * After a start, a stop is posted at this delay, so the player is paused at this point even if
     * completion has not fired yet.
     */
    private static final int IDENTITY_DURATION_MILLIS = 6580;

    /**
     * Bound to the main looper. It runs the late check and the timed stop, and on O and later it
     * also delivers focus callbacks, so all of them run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final AudioManager manager;
    private final AudioAttributes attributes;
    private final MediaPlayer player;
    /**
     * The focus-loss constants are negative, so any loss of focus stops playback, while gains are
     * ignored.
     */
    private final AudioManager.OnAudioFocusChangeListener focusListener =
            focusChange -> {
                if (focusChange < 0) stop();
            };
    private AudioFocusRequest focusRequest;
    private Runnable ready;
    /**
     * loaded means preparation succeeded and requested means a play call is waiting. played means
     * a start has happened, which blocks any further start. active means the player is currently
     * sounding, and focusHeld means granted focus that must still be abandoned.
     */
    private boolean loaded, active, played, requested, failed, closed, focusHeld;
    private long requestedAt, playedAt, startDelay;
    /**
     * state and profile are read only by diagnostics().
     */
    private String state = "preparing";
    private String profile = "full_range";

    LaunchSound(Context context) {
        manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
        player = new MediaPlayer();
        player.setAudioAttributes(attributes);
        player.setVolume(1f, 1f);
        // Preparation is asynchronous, so play() may arrive first; calling tryPlay here starts a
        // request that is already waiting, if it is still within the timeout.
        player.setOnPreparedListener(mediaPlayer -> {
            if (closed) return;
            loaded = true;
            state = "prepared";
            notifyReady();
            tryPlay();
        });
        player.setOnCompletionListener(mediaPlayer -> {
            stop();
            state = "completed";
        });
        // Returning true marks the error as handled, so the completion listener is not called for
        // it.
        player.setOnErrorListener((mediaPlayer, what, extra) -> {
            failed = true;
            loaded = false;
            stop();
            state = "unavailable";
            notifyReady();
            return true;
        });
        // The descriptor is closed once the data source is set. Any exception leaves failed set,
        // so whenReady reports at once and play() returns without doing anything.
        try (AssetFileDescriptor descriptor = preferPhoneSpeaker(context)
                ? openMobileIdentity(context)
                : context.getAssets().openFd("tokenplay-ident.mp3")) {
            player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            player.prepareAsync();
        } catch (Exception ignored) {
            failed = true;
            state = "unavailable";
        }
    }

    /**
     * Falls back to the full-range asset when the mobile asset cannot be opened, and records which
     * path was taken in profile. An IOException from the fallback open reaches the constructor's
     * catch.
     */
    private AssetFileDescriptor openMobileIdentity(Context context) throws IOException {
        try {
            AssetFileDescriptor descriptor = context.getAssets().openFd("tokenplay-ident-mobile.mp3");
            profile = "phone_speaker";
            return descriptor;
        } catch (IOException ignored) {
            profile = "full_range_fallback";
            return context.getAssets().openFd("tokenplay-ident.mp3");
        }
    }

    /**
     * Returns true only when the UI mode is not television, the audio manager exists, and no
     * listed external output is present. A RuntimeException while listing devices selects the
     * full-range asset.
     */
    private boolean preferPhoneSpeaker(Context context) {
        if ((context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK)
                == Configuration.UI_MODE_TYPE_TELEVISION) return false;
        if (manager == null) return false;
        try {
            for (AudioDeviceInfo output : manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                switch (output.getType()) {
                    // Any external output present keeps the full-range asset.
                    case AudioDeviceInfo.TYPE_WIRED_HEADSET,
                         AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                         AudioDeviceInfo.TYPE_LINE_ANALOG,
                         AudioDeviceInfo.TYPE_LINE_DIGITAL,
                         AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
                         AudioDeviceInfo.TYPE_HDMI,
                         AudioDeviceInfo.TYPE_HDMI_ARC,
                         AudioDeviceInfo.TYPE_USB_DEVICE,
                         AudioDeviceInfo.TYPE_USB_ACCESSORY,
                         AudioDeviceInfo.TYPE_DOCK,
                         AudioDeviceInfo.TYPE_AUX_LINE,
                         AudioDeviceInfo.TYPE_IP,
                         AudioDeviceInfo.TYPE_BUS,
                         AudioDeviceInfo.TYPE_USB_HEADSET,
                         AudioDeviceInfo.TYPE_HEARING_AID,
                         AudioDeviceInfo.TYPE_BLE_HEADSET,
                         AudioDeviceInfo.TYPE_BLE_SPEAKER,
                         AudioDeviceInfo.TYPE_HDMI_EARC,
                         AudioDeviceInfo.TYPE_BLE_BROADCAST -> { return false; }
                    default -> {}
                }
            }
        } catch (RuntimeException ignored) {
            return false;
        }
        return true;
    }

    /**
     * Only one listener is held, and a later call replaces one that has not run yet. If
     * preparation has already ended, whether it succeeded or failed, the listener runs
     * immediately.
     */
    void whenReady(Runnable listener) {
        if (closed) return;
        ready = listener;
        if (loaded || failed) notifyReady();
    }

    /**
     * ready is cleared before the listener runs, so each listener fires at most once even when
     * readiness is signalled again.
     */
    private void notifyReady() {
        Runnable current = ready;
        ready = null;
        if (current != null && !closed) current.run();
    }

    /**
     * Only one request is allowed per instance. While a request waits or after a start, further
     * calls return without effect.
     */
    void play() {
        if (closed || played || requested || failed) return;
        requested = true;
        requestedAt = SystemClock.uptimeMillis();
        tryPlay();
        // Only a request still waiting turns late; muted or refused outcomes stay as they are.
        handler.postDelayed(() -> {
            if (requested) {
                requested = false;
                state = "late";
            }
        }, SYSTEM_AUDIBILITY_TIMEOUT_MILLIS);
    }

    private void tryPlay() {
        // Returns quietly while the player is still unprepared; the prepared listener calls this
        // method again once loading ends.
        if (closed || !requested || played || !loaded || manager == null) return;
        if (SystemClock.uptimeMillis() - requestedAt > SYSTEM_AUDIBILITY_TIMEOUT_MILLIS) {
            requested = false; state = "late"; return;
        }
        // A zero media volume is reported as "muted" and no focus is requested.
        if (manager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
            requested = false; state = "muted"; return;
        }
        int result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(attributes)
                    .setAcceptsDelayedFocusGain(false)
                    .setOnAudioFocusChangeListener(focusListener, handler)
                    .build();
            result = manager.requestAudioFocus(focusRequest);
        } else {
            result = manager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
        }
        // Delayed gain is disabled, so only an immediate grant counts; any other result ends in
        // "focus_unavailable".
        focusHeld = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        if (!focusHeld || !requested) {
            requested = false; state = "focus_unavailable"; abandonFocus(); return;
        }
        try {
            player.start();
            active = true; played = true; playedAt = SystemClock.uptimeMillis();
            // For example, a request at 1000 ms and a start at 1120 ms give a startDelay of 120.
            startDelay = playedAt - requestedAt;
            requested = false; state = "playing";
            // This timed stop is cancelled by stop(), which clears every pending callback on the
            // handler.
            handler.postDelayed(this::stop, IDENTITY_DURATION_MILLIS);
        } catch (IllegalStateException ignored) {
            requested = false; state = "unavailable"; abandonFocus();
        }
    }

    private void abandonFocus() {
        if (!focusHeld || manager == null) return;
        focusHeld = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && focusRequest != null)
            manager.abandonAudioFocusRequest(focusRequest);
        else
            manager.abandonAudioFocus(focusListener);
    }

    void stop() {
        requested = false;
        // Clearing with null removes every pending callback and message, including the late check
        // and the timed stop. A request that is still waiting therefore never turns "late" after
        // stop().
        handler.removeCallbacksAndMessages(null);
        if (active) {
            // pause throws IllegalStateException in invalid player states, and that exception is
            // ignored so focus is still abandoned below.
            try { player.pause(); } catch (IllegalStateException ignored) {}
            active = false; state = "stopped";
        }
        abandonFocus();
    }

    @Override
    public void close() {
        if (closed) return;
        stop();
        // closed is set before release, so listeners and whenReady calls that arrive later see it
        // and return.
        closed = true; ready = null; player.release();
    }

    /**
     * routed is 0 before Android P, when no routed device is reported, or when the lookup throws.
     */
    String diagnostics() {
        int routed = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                AudioDeviceInfo device = player.getRoutedDevice();
                routed = device == null ? 0 : device.getType();
            } catch (RuntimeException ignored) {}
        }
        // playedAt stays 0 until a start, so elapsedMs reads 0 before playback.
        long elapsed = playedAt == 0 ? 0 : SystemClock.uptimeMillis() - playedAt;
        return "loaded=" + loaded + " played=" + played + " active=" + active
                + " elapsedMs=" + elapsed + " startDelayMs=" + startDelay
                + " engine=MediaPlayer state=" + state
                + " profile=" + profile + " routedDevice=" + routed;
    }
}
