/*
 * Plays a timed opening animation over a black full-screen container, then fades out and hands
 * control back through a callback. The sequence starts only once the view is attached, has a
 * positive size and is ready to start; otherwise the size fallback starts it after 700 ms. A frame
 * loop pushes the elapsed time into the scene child, which draws everything in design units scaled
 * by the layout from IntroGeometry. The exit needs both the end of the 6080 ms sequence and a call
 * to ready(), in either order. stop() is final: `stopped` is never cleared, so nothing restarts or
 * delivers a callback afterwards.
 */
package app.vod24.tv;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;

/**
 * First-launch animated opening.
 *
 * <p>Geometry is shared through {@link IntroGeometry}. The view only leaves
 * once both the sequence has finished and {@link #ready(Runnable)} was called.</p>
 */
final class CinematicIntro extends FrameLayout {
    /**
     * Total length of the sequence; the scene's last keyed transition ends at 3.73 s, so the rest
     * of the time holds the final frame.
     */
    private static final long SEQUENCE_MS = 6080L;
    private static final long SIZE_WAIT_MS = 700L;
    private static final long EXIT_MS = 320L;

    private final SceneView scene;
    private Runnable completion;
    private boolean resolved;
    private boolean sequenceComplete;
    private boolean leaving;
    private boolean completionDelivered;
    private boolean started;
    private boolean animated;
    private boolean stopped;
    private boolean startReady = true;
    private boolean sequenceStartNotified;
    private Runnable onSequenceStart;
    private long created;
    private IntroGeometry.Layout geometry;

    /**
     * Normal start path: it needs a positive size and waits while startReady is false.
     */
    private final Runnable startCheck = () -> startSequenceIfPossible(false);
    /**
     * Runs once, after SIZE_WAIT_MS, and starts the sequence even with no size or without ready.
     */
    private final Runnable sizeFallback = () -> startSequenceIfPossible(true);
    private final Runnable sequenceDone = this::finishSequence;
    /**
     * Redraws on each animation frame using uptime since `created`, and stops rescheduling once
     * SEQUENCE_MS has passed; sequenceDone separately pins the final frame.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (stopped || sequenceComplete) return;
            long elapsed = SystemClock.uptimeMillis() - created;
            scene.setElapsed(elapsed);
            if (elapsed < SEQUENCE_MS) postOnAnimation(this);
        }
    };

    CinematicIntro(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
        setFocusable(true);
        setFocusableInTouchMode(true);
        // The scene is excluded from accessibility below, so this container carries the spoken
        // description.
        setContentDescription("TokenPlay. Abriendo tu sala.");
        scene = new SceneView(context);
        scene.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Starts at 0x0; configure() later sets the real size and margins from the geometry.
        addView(scene, new LayoutParams(0, 0));
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!stopped && !started) {
            postOnAnimation(startCheck);
            // Both paths are armed; whichever one starts the sequence first cancels the other.
            postDelayed(sizeFallback, SIZE_WAIT_MS);
        }
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        if (width <= 0 || height <= 0) return;
        // The scene is laid out again even after the start, so a later resize keeps the
        // composition centered.
        configure(width, height);
        if (!stopped && !started) {
            removeCallbacks(startCheck);
            // A fresh size may be enough to start, so the check is retried on the next frame.
            postOnAnimation(startCheck);
        }
    }

    @Override protected void onDetachedFromWindow() {
        // Cancels every pending callback so a detached view never fades or calls back.
        stop();
        super.onDetachedFromWindow();
    }

    void setOnSequenceStart(Runnable callback) {
        // Has an effect only before the start: the callback is consumed once by
        // notifySequenceStart.
        if (!stopped) onSequenceStart = callback;
    }

    /**
     * Holds the start of the sequence until the caller reports it is ready;
     * the size fallback still starts it regardless.
     */
    void setStartReady(boolean ready) {
        if (stopped || started) return;
        startReady = ready;
        if (ready && isAttachedToWindow()) {
            removeCallbacks(startCheck);
            postOnAnimation(startCheck);
        }
    }

    private void startSequenceIfPossible(boolean allowFallback) {
        if (stopped || started) return;
        if (!startReady && !allowFallback) {
            // Poll again on the next frame until the start is allowed.
            removeCallbacks(startCheck);
            // Polls about once per 16 ms frame.
            postDelayed(startCheck, 16L);
            return;
        }
        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0) {
            // Without the fallback it waits for onSizeChanged, which posts the check again.
            if (!allowFallback) return;
            width = getResources().getDisplayMetrics().widthPixels;
            height = getResources().getDisplayMetrics().heightPixels;
            if (width <= 0 || height <= 0) {
                // Used only when both the view and the display report no size.
                width = 1920;
                height = 1080;
            }
        }
        started = true;
        removeCallbacks(startCheck);
        removeCallbacks(sizeFallback);
        configure(width, height);
        created = SystemClock.uptimeMillis();
        animated = animationsEnabled();
        // With animations off, the scene jumps straight to its final frame.
        scene.setElapsed(animated ? 0L : SEQUENCE_MS);
        notifySequenceStart();
        // The start callback may call stop(); this keeps anything from being scheduled afterwards.
        if (stopped) return;

        if (animated) {
            postOnAnimation(tick);
            postDelayed(sequenceDone, SEQUENCE_MS);
        } else {
            sequenceComplete = true;
            // Completes at once, so the view leaves as soon as ready() has also been called.
            leaveIfReady();
        }
    }

    private boolean animationsEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) return ValueAnimator.areAnimatorsEnabled();
        try {
            // Before API 26, a global animator duration scale of 0 means animations are off; if
            // the read fails, they are assumed on.
            return Settings.Global.getFloat(getContext().getContentResolver(),
                    Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f;
        } catch (RuntimeException ignored) {
            return true;
        }
    }

    private void configure(int width, int height) {
        geometry = IntroGeometry.compute(width, height, getResources().getDisplayMetrics().density);
        scene.designWidth = geometry.designWidth;
        // The cast holds because the scene was added to this FrameLayout in the constructor.
        LayoutParams params = (LayoutParams) scene.getLayoutParams();
        params.width = geometry.contentWidth;
        params.height = geometry.contentHeight;
        params.leftMargin = geometry.contentLeft;
        params.topMargin = geometry.contentTop;
        scene.setLayoutParams(params);
    }

    private void notifySequenceStart() {
        if (sequenceStartNotified) return;
        sequenceStartNotified = true;
        Runnable callback = onSequenceStart;
        // The reference is cleared before running, so the callback runs at most once even if it
        // triggers this path again.
        onSequenceStart = null;
        if (callback != null) {
            try {
                callback.run();
            } catch (RuntimeException ignored) {
                // Callback failures must never block the visual opening.
            }
        }
    }

    private void finishSequence() {
        removeCallbacks(tick);
        // Forces the exact final frame even if the last tick landed earlier.
        scene.setElapsed(SEQUENCE_MS);
        sequenceComplete = true;
        leaveIfReady();
    }

    void ready(Runnable done) {
        // Only the first call counts; a later `done` is dropped.
        if (stopped || resolved) return;
        resolved = true;
        completion = done;
        leaveIfReady();
    }

    private void leaveIfReady() {
        // Called both at the sequence end and from ready(); only the second of the two passes this
        // check, and `leaving` stops a second fade.
        if (stopped || leaving || !resolved || !sequenceComplete) return;
        leaving = true;
        if (animated) {
            animate()
                    .alpha(0f)
                    .setDuration(EXIT_MS)
                    .setInterpolator(new AccelerateInterpolator())
                    .withEndAction(this::finishExit)
                    .start();
        } else {
            finishExit();
        }
    }

    private void finishExit() {
        // The fade's end action can arrive after stop(), and this guard drops it then.
        if (stopped || completionDelivered) return;
        setVisibility(GONE);
        completionDelivered = true;
        Runnable callback = completion;
        completion = null;
        if (callback != null) callback.run();
    }

    void stop() {
        stopped = true;
        removeCallbacks(sequenceDone);
        removeCallbacks(tick);
        removeCallbacks(startCheck);
        removeCallbacks(sizeFallback);
        // Stops an exit fade in progress; completion is also cleared so it can never run.
        animate().cancel();
        completion = null;
        onSequenceStart = null;
    }

    String diagnostics() {
        return "visible=" + (getVisibility() == VISIBLE) + " resolved=" + resolved
                + " started=" + started + " animated=" + animated
                + " sequenceStartNotified=" + sequenceStartNotified
                + " sequenceComplete=" + sequenceComplete
                + " design=vertical-aperture"
                + " elapsedMs=" + (started ? SystemClock.uptimeMillis() - created : 0L)
                + " size=" + getWidth() + "x" + getHeight()
                + " content=" + (geometry == null ? "0x0"
                : geometry.contentWidth + "x" + geometry.contentHeight);
    }

    /**
     * Draws the scene in design units: a play triangle that slides out from behind a clipping
     * edge, two thin bars at that edge, and a wordmark.
     */
    private static final class SceneView extends View {
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path triangle = new Path();
        private final Shader face;
        private long elapsed;
        private int designWidth = IntroGeometry.DESIGN_WIDTH;

        SceneView(Context context) {
            super(context);
            // Centered on the origin with a height of 197.2 (PLAY_HEIGHT), so translating to playX
            // and PLAY_CENTER_Y positions it directly.
            triangle.moveTo(-73.1f, -98.6f);
            triangle.lineTo(105.4f, 0f);
            triangle.lineTo(-73.1f, 98.6f);
            triangle.close();
            // Gradient coordinates are in the same design units as the triangle, so the shading
            // moves with it.
            face = new LinearGradient(
                    -73f, -99f, 105f, 99f,
                    new int[]{0xFFC7F1DB, 0xFFA8D6BE, 0xFF91BAA7},
                    null, Shader.TileMode.CLAMP);
            fill.setDither(true);
            edge.setStyle(Paint.Style.STROKE);
            edge.setStrokeJoin(Paint.Join.ROUND);
            edge.setStrokeWidth(1f);
            text.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            text.setTextSize(29f);
            text.setLetterSpacing(0.18f);
            text.setTextAlign(Paint.Align.CENTER);
            text.setColor(0xFFC5DBD0);
        }

        void setElapsed(long value) {
            elapsed = value;
            invalidate();
        }

        @Override protected void onDraw(Canvas canvas) {
            // Uniform scale: the smaller ratio wins, so the composition is never stretched.
            float scale = Math.min(
                    getWidth() / (float) designWidth,
                    getHeight() / (float) IntroGeometry.DESIGN_HEIGHT);
            if (scale <= 0f) return;
            float seconds = elapsed / 1000f;

            float beam = IntroGeometry.smooth(0.24f, 1.13f, seconds);
            float barmark = IntroGeometry.smooth(2.72f, 3.31f, seconds);
            // The bars grow with the beam (0.24–1.13 s) and fade out between 2.72 and 3.31 s; for
            // example, with beam 1 and barmark 0.5, life is 0.5 and the half height is 117 × 0.59
            // = 69.03.
            float barmarkLife = (1f - barmark) * beam;
            float barmarkHalf = 117f * beam * (1f - barmark * 0.82f);

            canvas.save();
            canvas.scale(scale, scale);
            // Center the narrower design width inside the full design canvas.
            canvas.translate(-(IntroGeometry.DESIGN_WIDTH - designWidth) * 0.5f, 0f);
            canvas.save();
            // The mark is only visible to the right of the aperture.
            canvas.clipRect(
                    IntroGeometry.APERTURE_X,
                    0f,
                    IntroGeometry.DESIGN_WIDTH,
                    IntroGeometry.DESIGN_HEIGHT);
            canvas.translate(IntroGeometry.playX(seconds), IntroGeometry.PLAY_CENTER_Y);
            fill.setShader(face);
            fill.setAlpha(255);
            canvas.drawPath(triangle, fill);
            // The shader is removed so the bars below are drawn in a solid color.
            fill.setShader(null);
            edge.setColor(0x85D1F7E1);
            canvas.drawPath(triangle, edge);
            canvas.restore();

            fill.setColor(0xFF9EDCBE);
            // setAlpha comes after setColor because setColor also replaces the alpha.
            fill.setAlpha(Math.round(255f * barmarkLife));
            canvas.drawRect(258f, IntroGeometry.PLAY_CENTER_Y - barmarkHalf,
                    260f, IntroGeometry.PLAY_CENTER_Y + barmarkHalf, fill);
            fill.setAlpha(Math.round(95f * barmarkLife));
            canvas.drawRect(263.5f, IntroGeometry.PLAY_CENTER_Y - barmarkHalf,
                    265f, IntroGeometry.PLAY_CENTER_Y + barmarkHalf, fill);

            // The wordmark fades in between 3.04 and 3.73 s.
            text.setAlpha(Math.round(255f * IntroGeometry.smooth(3.04f, 3.73f, seconds)));
            canvas.drawText("TOKENPLAY", 500f, 408f, text);
            canvas.restore();
        }
    }
}
