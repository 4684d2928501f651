/*
 * Measures and draws tagged text into the Rasterizer2D target, from either smooth glyphs or a
 * one-bit set rasterised from AWT fonts at construction. getTextWidth and draw walk the text the
 * same way. A '<' with a later '>' is either an escape for one character or a tag that changes
 * colour or transparency or inserts a sprite icon. Every other character is a glyph whose advance
 * moves x, and characters with no glyph are skipped with no width.
 */
package com.bribevex.graphics;

import com.bribevex.Client;
import com.bribevex.graphics.font.AAFontRenderer;
import com.bribevex.graphics.sprite.Sprite;

/**
 * Text with inline tags: &lt;col=rrggbb&gt;...&lt;/col&gt;, &lt;shad=rrggbb&gt;, &lt;trans=0..256&gt;,
 * &lt;clan=id&gt; (Client.spriteCache sprite). Glyphs come from AAFontRenderer with -aafonts,
 * else one-bit glyphs drawn from the same font sizes (no cache font archive is read).
 */
public class RSFont {
    /**
     * Each code opens a col tag that is never closed, so its colour holds until the next col tag.
     */
    private static final String[][] OLD_CODES = {
            {"@red@", "ff0000"}, {"@gre@", "00ff00"}, {"@blu@", "0000ff"}, {"@yel@", "ffff00"},
            {"@cya@", "00ffff"}, {"@mag@", "ff00ff"}, {"@whi@", "ffffff"}, {"@bla@", "000000"},
            {"@lre@", "ff9040"}, {"@dre@", "800000"}, {"@dbl@", "000080"}, {"@or1@", "ffb000"},
            {"@or2@", "ff7000"}, {"@or3@", "ff3000"}, {"@gr1@", "c0ff00"}, {"@gr2@", "80ff00"},
            {"@gr3@", "40ff00"}};
    /** Pixels from the text baseline down to the bottom of the line. */
    private static final int DESCENT = 3;

    /** Smooth glyphs (-aafonts, Configuration.aaFonts); null = the aliased bitmap glyphs below. */
    private final AAFontRenderer aa;
    private final Bitmap bitmap;
    public final int baseCharacterHeight;

    /** name: the cache font (p11_full, p12_full, b12_full, q8_full). */
    public RSFont(String name) {
        AAFontRenderer renderer = com.bribevex.Configuration.aaFonts ? AAFontRenderer.create(name) : null;
        // When there is no smooth renderer for this name, bold names fall back to b12_full and
        // others to p11_full. p12_full gets no fallback and goes to the bitmap glyphs.
        if (renderer == null && com.bribevex.Configuration.aaFonts && !"p12_full".equals(name)) renderer = AAFontRenderer.create(name.startsWith("b") ? "b12_full" : "p11_full");
        aa = renderer;
        // Only one glyph source is kept. If Bitmap.create also returns null, text draws as nothing
        // but its icons.
        bitmap = aa == null ? Bitmap.create(name) : null;
        baseCharacterHeight = name.startsWith("b") || name.startsWith("p12") ? 12 : 11;
    }

    /** "@red@" style colour codes become &lt;col=ff0000&gt; tags. */
    public static String handleOldSyntax(String text) {
        // The replace loop is skipped when there is no '@'. For example, "@red@Hi" becomes
        // "<col=ff0000>Hi".
        if (text == null || text.indexOf('@') < 0) return text;
        for (String[] code : OLD_CODES) text = text.replace(code[0], "<col=" + code[1] + ">");
        return text;
    }

    public int getTextWidth(String text) {
        if (text == null) return 0;
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A '<' with no later '>' is measured as a plain character.
            int end = c == '<' ? text.indexOf('>', i) : -1;
            // Non-escape tags add nothing unless they name a sprite icon, which adds its maxWidth.
            // <lt> and <gt> fall through and count as one character each.
            if (end > i && escaped(text, i, end) == 0) {
                Sprite icon = icon(text.substring(i + 1, end));
                if (icon != null) width += icon.maxWidth;
                i = end;
                continue;
            }
            if (end > i) {
                c = escaped(text, i, end);
                i = end;
            }
            if (aa != null && aa.hasGlyph(c)) width += aa.advance(c);
            else if (bitmap != null && bitmap.has(c)) width += bitmap.advances[c];
        }
        return width;
    }

    /** shadow: -1 none, else the shadow colour drawn one pixel down-right. */
    public void drawBasicString(String text, int x, int y, int color, int shadow) {
        if (text == null) return;
        text = handleOldSyntax(text);
        // The shadow pass runs first so the main text covers it. It ignores col tags so all of it
        // keeps the shadow colour, and it steps over icons without drawing them so both passes
        // stay aligned.
        if (shadow >= 0) draw(text, x + 1, y + 1, shadow, true);
        draw(text, x, y, color, false);
    }

    public void drawCenteredString(String text, int x, int y, int color, int shadow) {
        if (text == null) return;
        text = handleOldSyntax(text);
        // Converting before measuring keeps the old codes out of the width, and the conversion
        // inside drawBasicString then finds none left.
        drawBasicString(text, x - getTextWidth(text) / 2, y, color, shadow);
    }

    private void draw(String text, int x, int y, int color, boolean shadowPass) {
        // alpha runs from 0 to 256, where 256 writes the colour outright, and </col> returns rgb
        // to the call's colour.
        int alpha = 256, rgb = color;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int end = c == '<' ? text.indexOf('>', i) : -1;
            if (end > i && escaped(text, i, end) == 0) {
                String tag = text.substring(i + 1, end);
                i = end;
                // A bad hex value, as in <col=zz>, falls back to the base colour.
                if (!shadowPass && tag.startsWith("col=")) rgb = hex(tag.substring(4), color);
                else if (!shadowPass && tag.equals("/col")) rgb = color;
                else if (tag.startsWith("trans=")) alpha = Math.max(0, Math.min(256, parse(tag.substring(6), 256)));
                else if (tag.equals("/trans")) alpha = 256;
                else {
                    Sprite icon = icon(tag);
                    if (icon != null) {
                        // This sits the icon's bottom on the line bottom, DESCENT below the
                        // baseline y.
                        if (!shadowPass) icon.drawAdvancedSprite(x, y - icon.myHeight + DESCENT);
                        x += icon.maxWidth;
                    }
                }
                continue;
            }
            if (end > i) {
                c = escaped(text, i, end);
                i = end;
            }
            if (aa != null && aa.hasGlyph(c)) {
                // Glyph drawers take the bottom of the line, not the baseline, hence y + DESCENT.
                aa.drawGlyph(c, x, y + DESCENT, rgb, alpha);
                x += aa.advance(c);
            } else if (bitmap != null && bitmap.has(c)) {
                bitmap.draw(c, x, y + DESCENT, rgb, alpha);
                x += bitmap.advances[c];
            }
        }
    }

    /** One-bit glyphs (no anti-aliasing) of the same sizes as the smooth set, printable ASCII. */
    private static final class Bitmap {
        /**
         * These arrays are indexed directly by char. Only 32..126 are filled, and has() keeps
         * lookups inside that range.
         */
        final int[] advances = new int[127];
        final boolean[][] masks = new boolean[127][];
        final int[] widths = new int[127];
        int ascent, height;

        static Bitmap create(String name) {
            // q8_full shares the 11-point plain font, and names matching none of these get no
            // bitmap glyphs.
            java.awt.Font font = name.equals("p11_full") || name.equals("q8_full") ? new java.awt.Font("SansSerif", java.awt.Font.PLAIN, 11)
                    : name.equals("p12_full") ? new java.awt.Font("SansSerif", java.awt.Font.PLAIN, 12)
                    : name.startsWith("b") ? new java.awt.Font("SansSerif", java.awt.Font.BOLD, 13) : null;
            if (font == null) return null;
            try {
                Bitmap b = new Bitmap();
                // Each glyph is drawn into one reused 32x32 image, which is why the height and
                // every glyph width are capped at 32.
                java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(32, 32, java.awt.image.BufferedImage.TYPE_INT_ARGB);
                java.awt.Graphics2D g = image.createGraphics();
                g.setRenderingHint(java.awt.RenderingHints.KEY_TEXT_ANTIALIASING, java.awt.RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
                g.setFont(font);
                java.awt.FontMetrics metrics = g.getFontMetrics();
                b.ascent = metrics.getAscent();
                b.height = Math.min(32, b.ascent + metrics.getDescent());
                for (char c = 32; c < 127; c++) {
                    b.advances[c] = Math.max(1, metrics.charWidth(c));
                    int w = Math.min(32, b.advances[c] + 1);
                    // Clearing to transparent first keeps the previous glyph's pixels out of this
                    // mask.
                    g.setComposite(java.awt.AlphaComposite.Clear);
                    g.fillRect(0, 0, 32, 32);
                    g.setComposite(java.awt.AlphaComposite.SrcOver);
                    g.setColor(java.awt.Color.WHITE);
                    g.drawString(String.valueOf(c), 0, b.ascent);
                    boolean[] mask = new boolean[w * b.height];
                    // The mask is row-major and w pixels wide, and a pixel is set when its alpha
                    // is at least 128.
                    for (int i = 0; i < mask.length; i++) mask[i] = image.getRGB(i % w, i / w) >>> 24 >= 128;
                    b.masks[c] = mask;
                    b.widths[c] = w;
                }
                g.dispose();
                return b;
            } catch (Throwable headless) {
                return null;
            }
        }

        boolean has(char c) {
            return c >= 32 && c < 127 && masks[c] != null;
        }

        void draw(char c, int x, int lineBottomY, int rgb, int alpha) {
            int[] pixels = com.bribevex.draw.Rasterizer2D.pixels;
            if (pixels == null) return;
            boolean[] mask = masks[c];
            int w = widths[c], top = lineBottomY - height;
            for (int i = 0; i < mask.length; i++) {
                int px = x + i % w, py = top + i / w;
                // Each set pixel is clipped to the Rasterizer2D bounds and then to the pixel array
                // itself.
                if (!mask[i] || px < com.bribevex.draw.Rasterizer2D.leftX || px >= com.bribevex.draw.Rasterizer2D.bottomX
                        || py < com.bribevex.draw.Rasterizer2D.topY || py >= com.bribevex.draw.Rasterizer2D.bottomY) continue;
                int at = px + py * com.bribevex.draw.Rasterizer2D.width;
                if (at < 0 || at >= pixels.length) continue;
                if (alpha >= 256) pixels[at] = rgb;
                else {
                    int d = pixels[at];
                    // Red and blue blend together in one int and green on its own, each weighted
                    // alpha/256. At alpha 128, 0xff0000 over 0x0000ff gives 0x7f007f, and the
                    // result has no alpha byte.
                    pixels[at] = ((rgb & 0xff00ff) * alpha + (d & 0xff00ff) * (256 - alpha) >> 8 & 0xff00ff)
                            | ((rgb & 0xff00) * alpha + (d & 0xff00) * (256 - alpha) >> 8 & 0xff00);
                }
            }
        }
    }

    /** The character of an escape tag (&lt;lt&gt; or &lt;gt&gt;) between start and end, else 0. */
    private static char escaped(String text, int start, int end) {
        // A tag counts as an escape only when exactly two letters sit between '<' and '>', so <lt>
        // gives '<' while <ltx> is an ordinary tag.
        return end == start + 3 && text.startsWith("lt", start + 1) ? '<' : end == start + 3 && text.startsWith("gt", start + 1) ? '>' : 0;
    }

    private static Sprite icon(String tag) {
        // Only clan= and img= tags name icons. The id after '=' must parse as a non-negative
        // number, or there is no icon.
        if (!tag.startsWith("clan=") && !tag.startsWith("img=") || Client.spriteCache == null) return null;
        int id = parse(tag.substring(tag.indexOf('=') + 1), -1);
        return id < 0 ? null : Client.spriteCache.lookup(id);
    }

    private static int hex(String value, int fallback) {
        try {
            return Integer.parseInt(value.trim(), 16);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static int parse(String value, int fallback) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
