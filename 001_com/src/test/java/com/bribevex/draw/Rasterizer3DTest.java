/*
 * Checks the Rasterizer3D triangle fillers on a 64-by-64 Rasterizer2D area. A flat fill touches
 * only pixels inside its corners, and a non-zero alpha blends over what is already there. A
 * Gouraud fill interpolates lightness between its corners.
 */
package com.bribevex.draw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

class Rasterizer3DTest {
    @Test
    void flatTriangleFillsItsPixelsOnlyAndTransparencyBlends() {
        int[] pixels = new int[64 * 64];
        Rasterizer2D.initDrawingArea(64, 64, pixels);
        Rasterizer3D.useViewport();
        // alpha is static and applies to later draws, so it is set back to 0 after the blended
        // pass.
        Rasterizer3D.alpha = 0;
        // The arguments are three ys then three xs, giving corners (10,10), (10,50) and (50,50).
        // Pixel (15,40) is inside, (40,15) lies above the diagonal and (15,60) lies below the
        // bottom edge.
        Rasterizer3D.drawFlatTriangle(10, 50, 50, 10, 10, 50, 0xff0000);
        assertEquals(0xff0000, pixels[40 * 64 + 15]);
        assertEquals(0, pixels[15 * 64 + 40]);
        assertEquals(0, pixels[60 * 64 + 15]);
        Rasterizer3D.alpha = 128;
        Rasterizer3D.drawFlatTriangle(10, 50, 50, 10, 10, 50, 0x0000ff);
        Rasterizer3D.alpha = 0;
        // Blue at alpha 128 over red leaves 0x7f in both the red and blue channels.
        assertEquals(0x7f007f, pixels[40 * 64 + 15]);
    }

    @Test
    void gouraudTriangleShadesBetweenItsCorners() {
        int[] pixels = new int[64 * 64];
        Rasterizer2D.initDrawingArea(64, 64, pixels);
        Rasterizer3D.useViewport();
        // Corner (0,0) has lightness 10 while (0,63) and (63,63) have 120, so the pixel near the
        // bottom of the left edge comes out lighter.
        Rasterizer3D.drawGouraudTriangle(0, 63, 63, 0, 0, 63, 10, 120, 120);
        int top = pixels[2 * 64 + 1], bottom = pixels[60 * 64 + 1];
        assertNotEquals(top, bottom);
        assertEquals(true, (bottom & 0xff) > (top & 0xff), "lightness rises towards the lighter corners");
    }
}
