/*
 * Computes the intro layout: it fits a fixed design canvas uniformly into the screen minus a safe
 * inset and centers it. It also supplies the timing curves that the scene uses to animate. The
 * result is an immutable Layout, whose helpers convert design units into pixels.
 */
package app.vod24.tv;

/**
 * Pure intro layout model, kept independent from Android types.
 *
 * <p>The design canvas is 1000 x 563 (600 wide on portrait screens). It is
 * scaled uniformly into the screen minus a safe inset and centered; the
 * composition is never stretched.</p>
 */
public final class IntroGeometry {
    /** Fixed internal authoring grid, independent of the screen size. */
    public static final int DESIGN_WIDTH = 1000;
    public static final int DESIGN_HEIGHT = 563;
    /**
     * The inset is 6% of the shorter side, at least 10 dp, and capped at 45% of the shorter side.
     */
    public static final float SAFE_INSET_FRACTION = 0.06f;
    public static final float SAFE_INSET_MIN_DP = 10f;
    /** Left edge of the area in which the play mark is drawn. */
    public static final float APERTURE_X = 260f;
    public static final float PLAY_CENTER_Y = 239.25f;
    public static final float PLAY_HEIGHT = 197.2f;
    public static final float WORDMARK_WIDTH = APERTURE_X;

    private IntroGeometry() {}

    /**
     * An immutable snapshot of one computation; every pixel value is derived from scale and the
     * content origin.
     */
    public static final class Layout {
        public final int viewportWidth;
        public final int viewportHeight;
        public final float density;
        public final float safeInset;
        public final float scale;
        public final int contentLeft;
        public final int contentTop;
        public final int contentWidth;
        public final int contentHeight;
        public final int designWidth;

        Layout(int viewportWidth, int viewportHeight, float density, float safeInset,
               float scale, int contentLeft, int contentTop,
               int contentWidth, int contentHeight, int designWidth) {
            this.viewportWidth = viewportWidth;
            this.viewportHeight = viewportHeight;
            this.density = density;
            this.safeInset = safeInset;
            this.scale = scale;
            this.contentLeft = contentLeft;
            this.contentTop = contentTop;
            this.contentWidth = contentWidth;
            this.contentHeight = contentHeight;
            this.designWidth = designWidth;
        }

        /**
         * Converts a design coordinate to pixels; for example, with left 116 and scale 1.688,
         * x(100) is 116 + 169 = 285.
         */
        public int x(float designX) {
            return contentLeft + Math.round(designX * scale);
        }

        public int y(float designY) {
            return contentTop + Math.round(designY * scale);
        }

        public int size(float designSize) {
            // Sizes are clamped at 0 so a negative design size never yields a negative pixel size.
            return Math.max(0, Math.round(designSize * scale));
        }
    }

    public static float smooth(float start, float end, float time) {
        // Smoothstep: time is clamped into [start, end] and eased; at the midpoint, ratio 0.5
        // gives 0.25 × 2 = 0.5.
        float ratio = Math.max(0f, Math.min(1f, (time - start) / (end - start)));
        return ratio * ratio * (3f - 2f * ratio);
    }

    /** Horizontal position of the play mark, moving from 138 to 514 between 1.72s and 3.32s. */
    public static float playX(float seconds) {
        float progress = smooth(1.72f, 3.32f, seconds);
        // At 2.52 s, progress is 0.5, so x = 138 + 188 = 326.
        return 138f + progress * 376f;
    }

    public static Layout compute(int rawWidth, int rawHeight, float rawDensity) {
        int width = Math.max(0, rawWidth);
        int height = Math.max(0, rawHeight);
        // The density floor keeps the dp minimum inset from collapsing to 0 or going negative.
        float density = Math.max(0.1f, rawDensity);
        if (width == 0 || height == 0)
            return new Layout(width, height, density, 0,0,0,0,0,0,DESIGN_WIDTH);
        float shortest = Math.min(width, height);
        float safeInset = Math.min(
                Math.max(SAFE_INSET_MIN_DP * density, SAFE_INSET_FRACTION * shortest),
                shortest * 0.45f);
        float containerWidth = Math.max(0f, width - 2f * safeInset);
        float containerHeight = Math.max(0f, height - 2f * safeInset);
        // Portrait screens use a narrower design width.
        int designWidth = width < height ? 600 : DESIGN_WIDTH;
        // Worked example at 1920x1080 with density 2: inset 64.8, container 1790.4 x 950.4, scale
        // min(1.7904, 1.6881) = 1.6881, content 1688 x 950 at left 116, top 65.
        float scale = Math.min(
                containerWidth / designWidth,
                containerHeight / DESIGN_HEIGHT);
        int contentWidth = Math.round(designWidth * scale);
        int contentHeight = Math.round(DESIGN_HEIGHT * scale);
        // Integer halving may leave the extra pixel on the right or bottom.
        int contentLeft = Math.max(0, (width - contentWidth) / 2);
        int contentTop = Math.max(0, (height - contentHeight) / 2);
        return new Layout(width, height, density, safeInset, scale,
                contentLeft, contentTop, contentWidth, contentHeight, designWidth);
    }
}
