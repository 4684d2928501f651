package com.bribevex.cache.def;

/** Floor (underlay/overlay) colours; the HSL values are derived from rgb by generateHsl. */
public class FloorDefinition {
    /** No floor data is read from a cache (no config archive reader); the floor hooks of loadDefinitions grow them. */
    public static FloorDefinition[] underlays = new FloorDefinition[0];
    public static FloorDefinition[] overlays = new FloorDefinition[0];

    public int rgb;
    /** Second colour (minimap/blend) of an overlay; -1 = none. */
    public int anotherRgb = -1;
    public int texture = -1;
    public boolean occlude = true;
    public int hue;
    public int saturation;
    public int luminance;
    /** Hue weighted for blending neighbouring underlays, and its weight. */
    public int blendHue;
    public int blendHueMultiplier;
    /** rgb as a 16-bit HSL colour (6 bits hue, 3 saturation, 7 lightness). */
    public int hsl16;
    public int anotherHue;
    public int anotherSaturation;
    public int anotherLuminance;

    private FloorDefinition() {
    }

    private void generateHsl() {
        if (anotherRgb != -1) {
            int[] other = hsl(anotherRgb);
            anotherHue = other[0];
            anotherSaturation = other[1];
            anotherLuminance = other[2];
        }
        int[] v = hsl(rgb);
        hue = v[0];
        saturation = v[1];
        luminance = v[2];
        double s = v[1] / 256D, l = v[2] / 256D;
        blendHueMultiplier = Math.max(1, (int) ((l > 0.5 ? 1 - l : l) * s * 512));
        blendHue = (int) (v[0] / 256D * blendHueMultiplier);
        hsl16 = (hue >> 2) << 10 | (saturation >> 5) << 7 | (luminance >> 1);
    }

    /** {hue, saturation, lightness}, each 0..255, of an RGB colour. */
    private static int[] hsl(int rgb) {
        double r = (rgb >> 16 & 0xff) / 256D, g = (rgb >> 8 & 0xff) / 256D, b = (rgb & 0xff) / 256D;
        double min = Math.min(r, Math.min(g, b)), max = Math.max(r, Math.max(g, b));
        double h = 0, s = 0, l = (min + max) / 2;
        if (max != min) {
            s = l < 0.5 ? (max - min) / (max + min) : (max - min) / (2 - max - min);
            if (r == max) h = (g - b) / (max - min);
            else if (g == max) h = 2 + (b - r) / (max - min);
            else h = 4 + (r - g) / (max - min);
        }
        h /= 6;
        if (h < 0) h += 1;
        return new int[] {clamp((int) (h * 256)), clamp((int) (s * 256)), clamp((int) (l * 256))};
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }
}
