/*
 * Holds a picture as int pixels where 0 means transparent. It is built blank, from a pixel array
 * or by decoding image bytes, and it can be recoloured in place or drawn into the Rasterizer2D
 * target. Every draw overload goes through one private routine that applies the draw offsets and
 * clips to the target bounds. That routine blends each non-zero pixel at a fixed opacity, or at
 * the pixel's own alpha scaled by the opacity.
 */
package com.bribevex.graphics.sprite;

import com.bribevex.draw.Rasterizer2D;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

/**
 * A picture of int pixels (0 = transparent; RGB, or ARGB for drawAdvancedSprite) drawn into the
 * Rasterizer2D target at its offset.
 */
public class Sprite {
    public int[] myPixels;
    public int myWidth;
    public int myHeight;
    /** Reached by reflection (CollectionLogClient). */
    public int drawOffsetX;
    public int drawOffsetY;
    /**
     * maxWidth is the advance RSFont uses when a sprite stands in text as an icon.
     */
    public int maxWidth;
    public int maxHeight;

    public Sprite(int width, int height) {
        this(width, height, 0, 0, new int[width * height]);
    }

    public Sprite(int width, int height, int offsetX, int offsetY, int[] pixels) {
        myWidth = maxWidth = width;
        myHeight = maxHeight = height;
        drawOffsetX = offsetX;
        drawOffsetY = offsetY;
        myPixels = pixels;
    }

    /** Decodes image bytes (PNG, GIF, JPEG); fully transparent pixels become 0. */
    public Sprite(byte[] data, com.bribevex.Client client) {
        BufferedImage image;
        try {
            image = ImageIO.read(new ByteArrayInputStream(data));
        } catch (Exception e) {
            throw new IllegalArgumentException("Unreadable sprite image", e);
        }
        if (image == null) throw new IllegalArgumentException("Unknown sprite image format");
        myWidth = maxWidth = image.getWidth();
        myHeight = maxHeight = image.getHeight();
        myPixels = image.getRGB(0, 0, myWidth, myHeight, null, 0, myWidth);
        // Zero marks transparency for the drawers, so fully transparent pixels are cleared
        // whatever their colour bytes held.
        for (int i = 0; i < myPixels.length; i++) if (myPixels[i] >>> 24 == 0) myPixels[i] = 0;
    }

    /** Pixels of exactly this colour become transparent. */
    public void setTransparency(int red, int green, int blue) {
        int rgb = red << 16 | green << 8 | blue;
        // Only the low 24 bits are compared, so the pixel's alpha byte does not matter.
        for (int i = 0; i < myPixels.length; i++) if ((myPixels[i] & 0xffffff) == rgb) myPixels[i] = 0;
    }

    /** Transparent pixels next to (left, right, above, below) a drawn pixel get the colour. */
    public void outline(int color) {
        // Reading from a copy keeps newly coloured pixels from counting as drawn, so the outline
        // stays one pixel wide.
        int[] source = myPixels.clone();
        for (int y = 0; y < myHeight; y++) {
            for (int x = 0; x < myWidth; x++) {
                int i = x + y * myWidth;
                if (source[i] != 0) continue;
                if (x > 0 && source[i - 1] != 0 || x < myWidth - 1 && source[i + 1] != 0
                        || y > 0 && source[i - myWidth] != 0 || y < myHeight - 1 && source[i + myWidth] != 0)
                    myPixels[i] = color;
            }
        }
    }

    /** Transparent pixels down-right of a drawn pixel get the colour. */
    public void shadow(int color) {
        // Walking from bottom-right toward top-left means the up-left neighbour being checked is
        // not yet changed, so the shadow is one pixel wide and does not smear. Row 0 and column 0
        // have no such neighbour and are skipped.
        for (int y = myHeight - 1; y > 0; y--) {
            for (int x = myWidth - 1; x > 0; x--) {
                int i = x + y * myWidth;
                if (myPixels[i] == 0 && myPixels[i - 1 - myWidth] != 0) myPixels[i] = color;
            }
        }
    }

    public void drawSprite(int x, int y) {
        draw(x, y, 256, false);
    }

    /** Drawn with opacity 0..256. */
    public void drawSprite(int x, int y, int opacity) {
        draw(x, y, opacity, false);
    }

    /** Half transparent. */
    public void drawSprite1(int x, int y) {
        draw(x, y, 128, false);
    }

    public void drawSprite1(int x, int y, int opacity) {
        draw(x, y, opacity, false);
    }

    /** Uses each pixel's own alpha byte. */
    public void drawAdvancedSprite(int x, int y) {
        draw(x, y, 256, true);
    }

    public void drawAdvancedSprite(int x, int y, int opacity) {
        draw(x, y, opacity, true);
    }

    private void draw(int x, int y, int opacity, boolean pixelAlpha) {
        int[] target = Rasterizer2D.pixels;
        if (target == null || myPixels == null || opacity <= 0) return;
        x += drawOffsetX;
        y += drawOffsetY;
        int x0 = Math.max(x, Rasterizer2D.leftX), x1 = Math.min(x + myWidth, Rasterizer2D.bottomX);
        int y0 = Math.max(y, Rasterizer2D.topY), y1 = Math.min(y + myHeight, Rasterizer2D.bottomY);
        for (int row = y0; row < y1; row++) {
            // src + col is the pixel's index in myPixels. For example, with x = 5, col 7 reads
            // column 2 of the sprite row.
            int src = (row - y) * myWidth - x, dst = row * Rasterizer2D.width;
            for (int col = x0; col < x1; col++) {
                int pixel = myPixels[src + col];
                if (pixel == 0) continue;
                // Per-pixel alpha is scaled by opacity/256, so alpha 128 at opacity 128 gives 64.
                int alpha = pixelAlpha ? (pixel >>> 24) * opacity >> 8 : opacity;
                // A fully opaque pixel would give 255 * 256 >> 8 = 255, one short of 256, so it
                // takes the opacity directly.
                if (pixelAlpha && pixel >>> 24 == 255) alpha = opacity;
                if (alpha > 0) target[dst + col] = Rasterizer2D.blend(target[dst + col], pixel & 0xffffff, alpha);
            }
        }
    }
}
