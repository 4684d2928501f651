/*
 * Checks the Configuration.aaFonts switch by drawing white text on a zeroed buffer and looking for
 * pixels that are neither 0 nor white.
 */
package com.bribevex.graphics;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bribevex.Configuration;
import com.bribevex.draw.Rasterizer2D;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** -aafonts draws smooth (blended) glyph edges; without it text is one-bit (text colour or background only). */
class RSFontTest {
    /**
     * Returns true when the text left any in-between (blended) pixel. The earlier flag value is
     * restored in finally so other tests are unaffected.
     */
    private static boolean blended(boolean aa) {
        boolean saved = Configuration.aaFonts;
        Configuration.aaFonts = aa;
        try {
            int[] pixels = new int[120 * 30];
            Rasterizer2D.initDrawingArea(30, 120, pixels);
            new RSFont("p12_full").drawBasicString("Wag @ 8", 4, 20, 0xffffff, -1);
            assertTrue(Arrays.stream(pixels).anyMatch(p -> p == 0xffffff), "text drawn");
            return Arrays.stream(pixels).anyMatch(p -> p != 0 && p != 0xffffff);
        } finally {
            Configuration.aaFonts = saved;
        }
    }

    @Test
    void aaFontsFlagSwitchesBetweenSmoothAndBitmapGlyphs() {
        assertTrue(blended(true));
        assertFalse(blended(false));
    }
}
