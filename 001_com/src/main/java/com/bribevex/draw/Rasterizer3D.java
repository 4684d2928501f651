package com.bribevex.draw;

import com.bribevex.Configuration;
import com.bribevex.FastRows6;
import com.bribevex.entity.model.CapeDepthBuffer;
import com.bribevex.entity.model.SceneDepth326;
import com.bribevex.expansion.NpcTextures443;
import com.bribevex.gpu.SceneCapture;
import com.bribevex.graphics.IndexedImage;

/**
 * Software triangle rasteriser drawing into Rasterizer2D's pixels. Angles use 2048 steps a turn
 * (SINE/COSINE scaled by 65536); colours are 16-bit HSL (6 bits hue, 3 saturation, 7 lightness)
 * turned into RGB through hslToRgb. alpha is the face's transparency (0 opaque, 255 invisible).
 */
public class Rasterizer3D {
    public static final int[] SINE = new int[2048];
    public static final int[] COSINE = new int[2048];
    /** true = Gouraud shading is drawn; false draws each triangle in its first corner's colour. */
    public static boolean gouraudShading = true;
    public static int alpha;
    public static int[] hslToRgb = new int[65536];
    public static boolean lowMem;
    public static int originViewX;
    public static int originViewY;
    public static int[] scanOffsets = new int[0];
    /** true when a corner may lie outside the clip box, so every span is clipped. */
    public static boolean textureOutOfDrawingBounds;
    /** Texture images by id (IndexedImage), filled from the cache's texture archive; ids ≥256 come from NpcTextures443. */
    public static Object[] textures = new Object[50];
    public static boolean[] textureIsTransparant = new boolean[50];
    private static final int[] averageTexture = new int[8192];
    private static double brightness = 0.8;

    static {
        for (int i = 0; i < 2048; i++) {
            SINE[i] = (int) (65536.0 * Math.sin(i * Math.PI / 1024.0));
            COSINE[i] = (int) (65536.0 * Math.cos(i * Math.PI / 1024.0));
        }
        setBrightness(0.8);
    }

    /** Centres the 3D origin in the current Rasterizer2D area and rebuilds the row offsets. */
    public static void useViewport() {
        reposition(Rasterizer2D.width, Rasterizer2D.height);
    }

    public static void reposition(int width, int height) {
        scanOffsets = new int[Math.max(0, height)];
        for (int y = 0; y < height; y++) scanOffsets[y] = y * width;
        originViewX = width / 2;
        originViewY = height / 2;
    }

    /** Rebuilds hslToRgb with the given gamma (lower is brighter, 0.6 to 0.9 in practice). */
    public static void setBrightness(double value) {
        brightness = value;
        int index = 0;
        for (int h = 0; h < 512; h++) {
            double hue = (h >> 3) / 64.0 + 0.0078125;
            double saturation = (h & 7) / 8.0 + 0.0625;
            for (int l = 0; l < 128; l++) {
                double light = l / 128.0;
                double r = light, g = light, b = light;
                if (saturation != 0) {
                    double q = light < 0.5 ? light * (1 + saturation) : light + saturation - light * saturation;
                    double p = 2 * light - q;
                    r = hue(p, q, hue + 1 / 3.0);
                    g = hue(p, q, hue);
                    b = hue(p, q, hue - 1 / 3.0);
                }
                int rgb = (int) (Math.pow(r, value) * 256.0) << 16 | (int) (Math.pow(g, value) * 256.0) << 8
                        | (int) (Math.pow(b, value) * 256.0);
                hslToRgb[index++] = rgb == 0 ? 1 : rgb & 0xffffff;
            }
        }
        java.util.Arrays.fill(averageTexture, 0);
        NpcTextures443.brightness(value);
    }

    private static double hue(double p, double q, double t) {
        if (t < 0) t += 1;
        if (t > 1) t -= 1;
        if (6 * t < 1) return p + (q - p) * 6 * t;
        if (2 * t < 1) return q;
        if (3 * t < 2) return p + (q - p) * (2 / 3.0 - t) * 6;
        return p;
    }

    public static void drawFlatTriangle(int y1, int y2, int y3, int x1, int x2, int x3, int rgb) {
        if (Configuration.gpuHdScene && SceneCapture.captureFlat(y1, y2, y3, x1, x2, x3, rgb)) return;
        fill(y1, y2, y3, x1, x2, x3, rgb, rgb, rgb, false);
    }

    /** Corners carry HSL colours; lightness is interpolated across the triangle. */
    public static void drawGouraudTriangle(int y1, int y2, int y3, int x1, int x2, int x3, int hsl1, int hsl2, int hsl3) {
        if (Configuration.gpuHdScene && SceneCapture.captureGouraud(y1, y2, y3, x1, x2, x3, hsl1, hsl2, hsl3)) return;
        if (!gouraudShading) hsl2 = hsl3 = hsl1;
        fill(y1, y2, y3, x1, x2, x3, hsl1, hsl2, hsl3, true);
    }

    /**
     * Textured faces are drawn in the texture's average colour, shaded by the corner lights
     * (0..127 lightness values as Model.light leaves them); the texture coordinates are not sampled.
     */
    public static void drawTexturedTriangle(int y1, int y2, int y3, int x1, int x2, int x3, int l1, int l2, int l3,
            int tx1, int tx2, int tx3, int ty1, int ty2, int ty3, int tz1, int tz2, int tz3, int textureId) {
        if (Configuration.gpuHdScene && SceneCapture.captureTextured(y1, y2, y3, x1, x2, x3, l1, l2, l3, tx1, tx2, tx3,
                ty1, ty2, ty3, tz1, tz2, tz3, textureId)) return;
        int rgb = averageColour(textureId);
        int saved = alpha;
        fillShaded(y1, y2, y3, x1, x2, x3, rgb, l1, l2, l3);
        alpha = saved;
    }

    /** Average RGB of a texture: NpcTextures443 for ids ≥256, else the loaded IndexedImage; grey when none. */
    public static int averageColour(int id) {
        if (id < 0 || id >= averageTexture.length) return 0x808080;
        if (averageTexture[id] != 0) return averageTexture[id];
        int rgb = 0x808080;
        if (id >= 256) {
            try {
                int average = NpcTextures443.average(id);
                if (average >= 0) rgb = average;
            } catch (IllegalStateException missing) {
                // No imported texture: the face keeps the grey default.
            }
        } else if (id < textures.length && textures[id] instanceof IndexedImage image && image.palettePixels != null) {
            long r = 0, g = 0, b = 0, n = 0;
            for (int p : image.palettePixels) {
                if (p == 0) continue;
                int c = image.palette[p];
                r += c >> 16 & 255; g += c >> 8 & 255; b += c & 255; n++;
            }
            if (n > 0) rgb = (int) (r / n) << 16 | (int) (g / n) << 8 | (int) (b / n);
        }
        return averageTexture[id] = rgb == 0 ? 1 : rgb;
    }

    private static void fillShaded(int y1, int y2, int y3, int x1, int x2, int x3, int rgb, int l1, int l2, int l3) {
        fillMode = 2;
        shadeBase = rgb;
        fill(y1, y2, y3, x1, x2, x3, l1, l2, l3, true);
        fillMode = 0;
    }

    private static int fillMode;
    private static int shadeBase;

    /**
     * Scan-converts the triangle row by row; values c1..c3 are interpolated when {@code interpolate}.
     * Each row sets FastRows6.scanStart and begins the depth spans; each pixel goes through
     * CapeDepthBuffer.spanPixel (which writes through SceneDepth326).
     */
    private static void fill(int y1, int y2, int y3, int x1, int x2, int x3, int c1, int c2, int c3, boolean interpolate) {
        int[] pixels = Rasterizer2D.pixels;
        if (pixels == null) return;
        // Sort corners by y.
        if (y2 < y1) { int t = y1; y1 = y2; y2 = t; t = x1; x1 = x2; x2 = t; t = c1; c1 = c2; c2 = t; }
        if (y3 < y1) { int t = y1; y1 = y3; y3 = t; t = x1; x1 = x3; x3 = t; t = c1; c1 = c3; c3 = t; }
        if (y3 < y2) { int t = y2; y2 = y3; y3 = t; t = x2; x2 = x3; x3 = t; t = c2; c2 = c3; c3 = t; }
        if (y3 == y1) return;
        int top = Math.max(y1, Rasterizer2D.topY), bottom = Math.min(y3, Rasterizer2D.bottomY);
        int width = Rasterizer2D.width;
        for (int y = top; y < bottom; y++) {
            // Long edge 1->3 and the short edge (1->2 above y2, 2->3 below), sampled at the row.
            double t = (y - y1) / (double) (y3 - y1);
            double xa = x1 + (x3 - x1) * t, ca = c1 + (c3 - c1) * t;
            double xb, cb;
            if (y < y2) {
                double u = (y - y1) / (double) (y2 - y1);
                xb = x1 + (x2 - x1) * u; cb = c1 + (c2 - c1) * u;
            } else if (y3 != y2) {
                double u = (y - y2) / (double) (y3 - y2);
                xb = x2 + (x3 - x2) * u; cb = c2 + (c3 - c2) * u;
            } else {
                xb = x2; cb = c2;
            }
            if (xb < xa) { double s = xa; xa = xb; xb = s; s = ca; ca = cb; cb = s; }
            int start = (int) Math.ceil(xa), end = (int) Math.ceil(xb);
            double step = end > start ? (cb - ca) / (xb - xa) : 0;
            double c = ca + (start - xa) * step;
            if (start < Rasterizer2D.leftX) { c += (Rasterizer2D.leftX - start) * step; start = Rasterizer2D.leftX; }
            if (end > Rasterizer2D.bottomX) end = Rasterizer2D.bottomX;
            if (start >= end) continue;
            int row = y < scanOffsets.length ? scanOffsets[y] : y * width;
            FastRows6.scanStart = row;
            CapeDepthBuffer.beginSpan(y);
            SceneDepth326.beginSpan(y);
            for (int x = start; x < end; x++, c += step) {
                int colour;
                if (!interpolate) colour = c1;
                else if (fillMode == 2) colour = shade(shadeBase, (int) c);
                else colour = hslToRgb[(int) c & 0xffff];
                int index = row + x;
                if (alpha != 0) colour = blend(pixels[index], colour, alpha & 255);
                CapeDepthBuffer.spanPixel(pixels, index, colour);
            }
        }
    }

    private static int shade(int rgb, int light) {
        light = Math.max(0, Math.min(127, light)) * 2;
        return ((rgb >> 16 & 255) * light >> 8) << 16 | ((rgb >> 8 & 255) * light >> 8) << 8 | (rgb & 255) * light >> 8;
    }

    /** transparency 0 keeps the new colour, 255 keeps the old one. */
    private static int blend(int old, int colour, int transparency) {
        int keep = 256 - transparency;
        return (((colour & 0xff00ff) * keep + (old & 0xff00ff) * transparency & 0xff00ff00)
                + ((colour & 0xff00) * keep + (old & 0xff00) * transparency & 0xff0000)) >>> 8;
    }
}
