/*
 * Distorts a packed-RGB frame buffer in place for effect levels 10–14. apply() maps the level to
 * one of five kinds, remembers when that kind began and eases strength in over 0.65 time units
 * before calling render(). render() copies the frame into a shared scratch buffer and, row by row,
 * computes a wave offset, a vertical row shift, zoom and shear. It then steps across the copy in
 * 16.16 fixed point, optionally splitting channels and blending a ghost sample, and writes each
 * pixel through tint lookup tables. The scratch buffer, the tables and the fade state are static
 * and shared between calls.
 */
package com.bribevex.expansion;

public final class JointHigh609 {
    /**
     * These arrays are indexed by kind 0–4. AMPLITUDE is the peak horizontal wave in pixels before
     * scaling by force and resolution.
     */
    private static final double[] AMPLITUDE = {2, 4, 6, 9, 12};
    private static final int[] TINT =
            {0x85AD55, 0xD8A45C, 0x99D5EB, 0xA385CC, 0x9EACF0};
    private static final int[] TINT_AMOUNT = {6, 10, 14, 20, 26};

    /**
     * Holds an unmodified copy of the frame so that sampling reads original pixels while pixels is
     * overwritten. It is reallocated only when the pixel count changes.
     */
    private static int[] source = new int[0];
    private static final int[] red = new int[256];
    private static final int[] green = new int[256];
    private static final int[] blue = new int[256];
    /**
     * active is −1 when no effect is running. began is the animationTime at which the current kind
     * started fading in.
     */
    private static int active = -1;
    private static double began;

    private JointHigh609() {
    }

    public static void apply(int[] pixels, int width, int height,
                             double animationTime, int power) {
        // A power of 10–14 maps to kinds 0–4. Any other value resets active, so the next valid
        // level restarts the fade-in.
        int kind = power - 10;
        if (kind < 0 || kind >= AMPLITUDE.length) {
            active = -1;
            return;
        }
        // The fade restarts when the kind changes or when time runs backwards.
        if (active != kind || animationTime < began) {
            active = kind;
            began = animationTime;
        }
        // Smoothstep over 0.65 time units. For example, 0.325 units after the start gives value
        // 0.5 and strength 0.5.
        double value = Math.min(1.0D, Math.max(0.0D,
                (animationTime - began) / 0.65D));
        render(pixels, width, height, animationTime, kind,
                value * value * (3.0D - 2.0D * value));
    }

    public static void render(int[] pixels, int width, int height,
                              double animationTime, int kind, double strength) {
        // Rejects any input that could index out of bounds or produce NaN, leaving pixels
        // unchanged. The long product avoids int overflow in the size check.
        if (pixels == null || width < 1 || height < 1
                || (long) width * height > pixels.length
                || kind < 0 || kind >= AMPLITUDE.length
                || !Double.isFinite(animationTime)
                || !Double.isFinite(strength) || strength <= 0.0D)
            return;

        double force = Math.min(1.0D, strength);
        int length = width * height;
        if (source.length != length)
            source = new int[length];
        System.arraycopy(pixels, 0, source, 0, length);

        // Scales the effect relative to a 512 × 334 frame, clamped to 0.5–1.6. For example, 765 ×
        // 503 gives min(1.494, 1.506) = 1.494.
        double resolution = Math.max(0.5D, Math.min(1.6D,
                Math.min(width / 512.0D, height / 334.0D)));
        double wave = AMPLITUDE[kind] * force * resolution;
        double centreX = (width - 1) * 0.5D;
        double centreY = (height - 1) * 0.5D;
        // Only kinds 2 and 4 zoom, and zoom never drops below 1. invZoom is therefore at most 1,
        // so the sampling step shrinks and the image is magnified about its centre.
        double zoom = kind == 2
                ? 1.0D + 0.004D * force * (1.0D + Math.sin(animationTime * 0.85D))
                : kind == 4
                ? 1.0D + 0.008D * force * (1.0D + Math.sin(animationTime * 0.62D))
                : 1.0D;
        // Only kinds 3 and 4 shear. The shear shifts each row's start in proportion to its
        // distance from the centre row.
        double shear = kind >= 3
                ? Math.sin(animationTime * 0.48D) * (kind == 3 ? 0.004D : 0.008D) * force
                : 0.0D;
        double invZoom = 1.0D / zoom;
        // Each table entry is (i·(256 − t) + c·t) >> 8, pre-shifted into its channel. For example,
        // with t = 26 and a tint channel of 240, i = 0 gives 24 and i = 255 gives 253.
        int tint = (int) Math.round(TINT_AMOUNT[kind] * force);
        for (int i = 0; i < 256; i++) {
            red[i] = (i * (256 - tint) + ((TINT[kind] >> 16) & 0xFF) * tint >> 8) << 16;
            green[i] = (i * (256 - tint) + ((TINT[kind] >> 8) & 0xFF) * tint >> 8) << 8;
            blue[i] = i * (256 - tint) + (TINT[kind] & 0xFF) * tint >> 8;
        }
        // The ghost weight out of 256 is 22 or 34 at full force, and only kinds 3 and 4 use it.
        int ghost = kind < 3 ? 0
                : (int) Math.round((kind == 3 ? 22 : 34) * force);
        // Only kind 4 separates channels, by about 2 pixels at resolution 1 and full force.
        int split = kind == 4 ? (int) Math.round(2.0D * resolution * force) : 0;
        // invZoom in 16.16 fixed point. At zoom 1 this is 65536, which advances exactly one source
        // pixel per output pixel.
        long step = Math.round(invZoom * 65536.0D);

        for (int y = 0; y < height; y++) {
            // Dividing by resolution stretches the wave period with screen size.
            double ripple = y / resolution;
            double vertical = 0.0D;
            double value;
            switch (kind) {
                case 0:
                    value = Math.sin(ripple * 0.038D + animationTime * 1.15D)
                            + 0.25D * Math.sin(ripple * 0.013D
                            - animationTime * 0.6D);
                    break;
                case 1:
                    value = Math.sin(ripple * 0.065D - animationTime * 1.55D)
                            + 0.3D * Math.sin(ripple * 0.021D
                            + animationTime * 0.8D);
                    vertical = Math.sin(ripple * 0.027D
                            + animationTime * 0.7D) * force * resolution;
                    break;
                case 2:
                    value = Math.sin(ripple * 0.024D + animationTime * 0.75D)
                            + 0.3D * Math.cos(ripple * 0.051D
                            - animationTime * 0.55D);
                    vertical = Math.sin(ripple * 0.018D
                            - animationTime * 0.65D) * 2.0D * force
                            * resolution;
                    break;
                case 3:
                    value = Math.sin(ripple * 0.031D - animationTime * 1.1D)
                            + 0.3D * Math.sin(ripple * 0.017D
                            + animationTime * 0.85D);
                    vertical = Math.sin(ripple * 0.022D
                            + animationTime * 0.8D) * 3.0D * force
                            * resolution;
                    break;
                default:
                    value = Math.sin(ripple * 0.029D + animationTime * 1.2D)
                            + 0.35D * Math.cos(ripple * 0.057D
                            - animationTime * 0.75D);
                    vertical = Math.sin(ripple * 0.019D
                            - animationTime * 0.9D) * 4.0D * force
                            * resolution;
                    break;
            }

            double dy = y - centreY;
            // Source x of column 0, combining the zoom-centring term, the shear for this row and
            // the wave offset. At zoom 1 the centring term is 0.
            double fixed = centreX - centreX * invZoom - dy * shear
                    + value * wave;
            // Maps this row through the zoom about the centre row, adds the vertical wobble and
            // clamps to a valid row.
            int rowOffset = clamp((int) Math.round(centreY + dy * invZoom
                    + vertical), height) * width;
            // Horizontal offset of the ghost sample. It oscillates with time and y and can be
            // negative.
            int blend = (int) Math.round((5 + kind * 2) * resolution * force
                    * Math.sin(animationTime * 0.6D + y * 0.003D));
            // Adding 32768 (one half in 16.16) makes the later >> 16 round to the nearest pixel.
            long sample = Math.round(fixed * 65536.0D) + 32768L;
            int out = y * width;

            for (int x = 0; x < width; x++) {
                // Clamping means samples past either edge repeat the border pixel.
                int index = clamp((int) (sample >> 16), width);
                int rgb = source[rowOffset + index];
                // Green comes from index, red from index + split and blue from index − split.
                if (split != 0)
                    rgb = rgb & 0xFF00
                            | (source[rowOffset + clamp(index + split, width)]
                            & 0xFF0000)
                            | source[rowOffset + clamp(index - split, width)]
                            & 0xFF;
                if (ghost != 0)
                    rgb = blend(rgb, source[rowOffset
                            + clamp(index + blend, width)], ghost);
                // The alpha byte is dropped, so the written pixels have a top byte of 0.
                pixels[out] = red[(rgb >> 16) & 0xFF]
                        | green[(rgb >> 8) & 0xFF] | blue[rgb & 0xFF];
                out++;
                sample += step;
            }
        }
    }

    private static int clamp(int value, int limit) {
        return Math.max(0, Math.min(limit - 1, value));
    }

    /**
     * Mixes amount/256 of b into a. Red and blue are computed together in the 0x00FF00FF lanes and
     * green separately, then all are shifted down 8. For example, green 255 at amount 34 gives
     * 8670 >> 8 = 33.
     */
    private static int blend(int a, int b, int amount) {
        int rate = 256 - amount;
        return ((((a & 0x00FF00FF) * rate + (b & 0x00FF00FF) * amount)
                & 0xFF00FF00)
                | (((a & 0x0000FF00) * rate + (b & 0x0000FF00) * amount)
                & 0x00FF0000)) >>> 8;
    }
}
