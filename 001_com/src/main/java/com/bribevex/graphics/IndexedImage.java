/*
 * Draws a palette-indexed image into the Rasterizer2D target, copying the palette colour for each
 * non-zero index and clipping to the target's bounds.
 */
package com.bribevex.graphics;

import com.bribevex.draw.Rasterizer2D;

/** A palette image: palettePixels index palette (index 0 = transparent). */
public class IndexedImage {
    public int width;
    public int height;
    public int[] palette;
    public int[] palettePixels;

    public IndexedImage(int width, int height, int[] palette, int[] palettePixels) {
        this.width = width;
        this.height = height;
        this.palette = palette;
        this.palettePixels = palettePixels;
    }

    public void draw(int x, int y) {
        int x0 = Math.max(x, Rasterizer2D.leftX), x1 = Math.min(x + width, Rasterizer2D.bottomX);
        int y0 = Math.max(y, Rasterizer2D.topY), y1 = Math.min(y + height, Rasterizer2D.bottomY);
        for (int row = y0; row < y1; row++) {
            for (int col = x0; col < x1; col++) {
                // The source index is relative to the image origin: drawn at x = 10 with leftX =
                // 12, column 12 reads column 2 of the image row.
                int index = palettePixels[(row - y) * width + col - x];
                if (index != 0) Rasterizer2D.pixels[row * Rasterizer2D.width + col] = palette[index];
            }
        }
    }
}
