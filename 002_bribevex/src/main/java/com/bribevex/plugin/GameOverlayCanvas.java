package com.bribevex.plugin;

import com.bribevex.Client;
import com.bribevex.draw.Rasterizer2D;
import com.bribevex.graphics.RSFont;
import com.bribevex.plugin.api.OverlayCanvas;

/**
 * The canvas plugins draw on: the game view of the frame being composed, through Rasterizer2D and the
 * client's small font. Coordinates are relative to the game view's top left corner and clipped to it.
 */
public final class GameOverlayCanvas implements OverlayCanvas {
    private final Client client;
    private int originX, originY, viewWidth, viewHeight;

    public GameOverlayCanvas(Client client) {
        this.client = client;
    }

    /** Places the canvas over the game view at (x, y) of the current raster, size width x height. */
    public void bind(int x, int y, int width, int height) {
        originX = x;
        originY = y;
        viewWidth = width;
        viewHeight = height;
    }

    /** Posts the overlay event with the raster clipped to the game view, then restores the clip. */
    public void fire(PluginManager manager) {
        int top = Rasterizer2D.topY, bottom = Rasterizer2D.bottomY, left = Rasterizer2D.leftX, right = Rasterizer2D.bottomX;
        Rasterizer2D.setDrawingArea(Math.min(bottom, originY + viewHeight), Math.max(left, originX),
                Math.min(right, originX + viewWidth), Math.max(top, originY));
        try {
            manager.fireOverlay(this);
        } finally {
            Rasterizer2D.setDrawingArea(bottom, left, right, top);
        }
    }

    private RSFont font() {
        return client.newSmallFont != null ? client.newSmallFont : client.newRegularFont;
    }

    @Override
    public void drawText(String text, int x, int y, int color, boolean shadow) {
        RSFont font = font();
        if (font != null && text != null) {
            font.drawBasicString(text, originX + x, originY + y, color & 0xffffff, shadow ? 0 : -1);
        }
    }

    @Override
    public int textWidth(String text) {
        RSFont font = font();
        return font == null || text == null ? 0 : font.getTextWidth(text);
    }

    @Override
    public void fillRect(int x, int y, int width, int height, int color, int alpha) {
        if (width <= 0 || height <= 0 || alpha <= 0) {
            return;
        }
        if (alpha >= 255) {
            Rasterizer2D.drawBox(originX + x, originY + y, width, height, color & 0xffffff);
        } else {
            Rasterizer2D.fillRectangle(originX + x, originY + y, width, height, color & 0xffffff, alpha);
        }
    }

    @Override
    public void outlineRect(int x, int y, int width, int height, int color) {
        Rasterizer2D.drawBoxOutline(originX + x, originY + y, width, height, color & 0xffffff);
    }

    @Override
    public int width() {
        return viewWidth;
    }

    @Override
    public int height() {
        return viewHeight;
    }
}
