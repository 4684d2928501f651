/*
 * Checks that Rasterizer2D fills and Sprite draws write only inside the current drawing area of
 * the shared pixel array.
 */
package com.bribevex.draw;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.bribevex.graphics.sprite.Sprite;

import org.junit.jupiter.api.Test;

class Rasterizer2DTest {
    @Test
    void fillsStayInsideTheDrawingArea() {
        int[] pixels = new int[4 * 3];
        Rasterizer2D.initDrawingArea(3, 4, pixels);
        // The expected array shows a 4-wide, 3-high area. The clip keeps x 1..2 and y 0..1, so the
        // oversized box fills indices 1, 2, 5 and 6 only.
        Rasterizer2D.setDrawingArea(2, 1, 3, 0);
        Rasterizer2D.drawBox(-5, -5, 20, 20, 7);
        assertArrayEquals(new int[] {0, 7, 7, 0, 0, 7, 7, 0, 0, 0, 0, 0}, pixels);
        Rasterizer2D.fillRectangle(1, 0, 1, 1, 0xff0000, 128);
        // Half alpha over the 7 already there gives red (255*128)>>8 = 0x7f and blue (7*128)>>8 =
        // 3.
        assertEquals(0x7f0003, pixels[1]);
    }

    @Test
    void spritesSkipTransparentPixelsAndClip() {
        int[] pixels = new int[3 * 2];
        Rasterizer2D.initDrawingArea(2, 3, pixels);
        Sprite sprite = new Sprite(2, 2, 0, 0, new int[] {5, 0, 6, 7});
        // Drawn at (2,1) on a 3-by-2 area, only the sprite's top-left pixel lands inside, at index
        // 5; the rest is clipped off the right and bottom.
        sprite.drawSprite(2, 1);
        assertArrayEquals(new int[] {0, 0, 0, 0, 0, 5}, pixels);
    }
}
