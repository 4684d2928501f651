/*
 * Holds the static 2D target that every draw call writes into. initDrawingArea installs a pixel
 * array and its size, and setDrawingArea narrows the clip that fillRectangle and drawLine respect.
 * Boxes, outlines and lines all reduce to fillRectangle, which clips and then mixes each pixel
 * through blend. The array and its size must be installed first, because the clip is bounded by
 * width and height.
 */
package com.bribevex.draw;

/**
 * The current 2D target: a pixel array (RGB, row-major) with a clip rectangle
 * leftX..bottomX (exclusive) by topY..bottomY (exclusive).
 */
public class Rasterizer2D {
    public static int[] pixels;
    public static int width;
    public static int height;
    public static int topY;
    public static int bottomY;
    public static int leftX;
    public static int bottomX;
    public static int lastX;
    public static int viewportCenterX;
    public static int viewportCenterY;

    public static void initDrawingArea(int height, int width, int[] pixels) {
        Rasterizer2D.pixels = pixels;
        Rasterizer2D.width = width;
        Rasterizer2D.height = height;
        // This runs after width and height are stored because setDrawingArea clamps to them,
        // giving the full clip (0,0)-(width,height).
        setDrawingArea(height, 0, width, 0);
    }

    public static void defaultDrawingAreaSize() {
        setDrawingArea(height, 0, width, 0);
    }

    /** Clip to x in [leftX, rightX) and y in [topY, bottomY), kept inside the target. */
    public static void setDrawingArea(int bottomY, int leftX, int rightX, int topY) {
        Rasterizer2D.leftX = Math.max(0, leftX);
        Rasterizer2D.topY = Math.max(0, topY);
        Rasterizer2D.bottomX = Math.min(width, rightX);
        Rasterizer2D.bottomY = Math.min(height, bottomY);
        // lastX is the rightmost drawable column.
        lastX = Rasterizer2D.bottomX - 1;
        // The centre is half the right and bottom edges, not the clip's midpoint. For example, a
        // clip of x 100..300 gives viewportCenterX 150.
        viewportCenterX = Rasterizer2D.bottomX / 2;
        viewportCenterY = Rasterizer2D.bottomY / 2;
    }

    public static void clear(int color) {
        // This ignores the clip rectangle and fills at most width*height entries, or up to a
        // shorter array's end.
        if (pixels != null) java.util.Arrays.fill(pixels, 0, Math.min(pixels.length, width * height), color);
    }

    /** Filled box. */
    public static void drawBox(int x, int y, int w, int h, int color) {
        fillRectangle(x, y, w, h, color, 256);
    }

    /** Filled box blended over the target; alpha 0..256 (256 = opaque). */
    public static void fillRectangle(int x, int y, int w, int h, int color, int alpha) {
        int x0 = Math.max(x, leftX), x1 = Math.min(x + w, bottomX);
        int y0 = Math.max(y, topY), y1 = Math.min(y + h, bottomY);
        // A negative or zero w or h, a box wholly outside the clip, or alpha 0 or below draws
        // nothing.
        if (pixels == null || x0 >= x1 || y0 >= y1 || alpha <= 0) return;
        for (int row = y0; row < y1; row++) {
            int offset = row * width;
            for (int col = x0; col < x1; col++) pixels[offset + col] = blend(pixels[offset + col], color, alpha);
        }
    }

    public static void drawBoxOutline(int x, int y, int w, int h, int color) {
        drawTransparentBoxOutline(x, y, w, h, color, 256);
    }

    public static void drawTransparentBoxOutline(int x, int y, int w, int h, int color, int alpha) {
        if (w <= 0 || h <= 0) return;
        fillRectangle(x, y, w, 1, color, alpha);
        fillRectangle(x, y + h - 1, w, 1, color, alpha);
        // The sides skip the top and bottom rows so corners are not blended twice. When h is 1 or
        // 2 their height is 0 or less, so they draw nothing.
        fillRectangle(x, y + 1, 1, h - 2, color, alpha);
        fillRectangle(x + w - 1, y + 1, 1, h - 2, color, alpha);
    }

    public static void drawHorizontalLine(int x, int y, int length, int color) {
        fillRectangle(x, y, length, 1, color, 256);
    }

    public static void drawVerticalLine(int x, int y, int length, int color) {
        fillRectangle(x, y, 1, length, color, 256);
    }

    /** Any line, one pixel per step of the longer axis (clipped per pixel). */
    public static void drawLine(int x0, int y0, int x1, int y1, int color) {
        int steps = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
        for (int i = 0; i <= steps; i++) {
            // Integer division truncates. For example, (0,0) to (3,1) takes 3 steps, with y going
            // 0, 0, 0, 1.
            int x = steps == 0 ? x0 : x0 + (x1 - x0) * i / steps;
            int y = steps == 0 ? y0 : y0 + (y1 - y0) * i / steps;
            if (pixels != null && x >= leftX && x < bottomX && y >= topY && y < bottomY) pixels[x + y * width] = color;
        }
    }

    /** Mixes color over dst with alpha 0..256. */
    public static int blend(int dst, int color, int alpha) {
        if (alpha >= 256) return color;
        int inverse = 256 - alpha;
        // Red and blue share one multiply, each in its own byte, and the shift and mask drop the
        // spill. For example, white over black at alpha 128 gives 0x7f007f here and 0x7f00 for
        // green, so 0x7f7f7f.
        int rb = ((color & 0xff00ff) * alpha + (dst & 0xff00ff) * inverse) >> 8 & 0xff00ff;
        int g = ((color & 0xff00) * alpha + (dst & 0xff00) * inverse) >> 8 & 0xff00;
        return rb | g;
    }
}
