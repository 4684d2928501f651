/*
 * Declares text drawing and measuring, filled and outlined rectangles, and the width and height of
 * the drawing surface.
 */
package com.bribevex.plugin.api;

/**
 * Direct 2D rendering hooks used by DrawOverlayEvent.
 */
public interface OverlayCanvas {
    void drawText(String text, int x, int y, int color, boolean shadow);

    int textWidth(String text);

    /**
     * Alpha is passed apart from color here, while outlineRect takes only a color.
     */
    void fillRect(int x, int y, int width, int height, int color, int alpha);

    void outlineRect(int x, int y, int width, int height, int color);

    int width();

    int height();
}
