/*
 * Draws a small booster-box icon into a Graphics2D by painting flat rectangles, polygons and
 * bitmap glyphs on a 32-unit grid scaled to the requested pixel size. The public draw method works
 * on a copy of the caller's graphics, layers the shapes back to front, and relies on three private
 * helpers that each set a colour and fill one shape. Later fills cover earlier ones, so the front
 * face hides the lower halves of the card rows painted before it.
 */
package com.bribevex.cards;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

/** Vector icon for a booster display box, drawn on a 32x32 grid. */
public final class BoosterBox623 {
    private BoosterBox623() {
    }

    /**
     * Scales the 32-unit grid to size pixels, so size 48 gives a unit of 1.5 and the 20-unit-wide
     * lid becomes 30 pixels wide.
     */
    public static void draw(Graphics2D source, int size) {
        // Works on a copy, so the scale and rendering hint never reach the caller's graphics; the
        // copy is disposed at the end.
        Graphics2D g = (Graphics2D) source.create();
        double unit = size / 32.0;
        g.scale(unit, unit);
        // Antialiasing is off so the unit-aligned blocks keep hard edges instead of blurring into
        // each other when scaled.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);

        // Body, lid and isometric side planes.
        fill(g, 0x0C1119, 10, 1, 20, 12);
        fill(g, 0xD5B56F, 11, 2, 18, 10);
        fill(g, 0x1C3647, 12, 3, 16, 8);
        fill(g, 0x36576A, 13, 4, 14, 1);
        polygon(g, 0xF6DFA0, new int[]{20, 23, 20, 17}, new int[]{4, 6, 9, 6});
        polygon(g, 0x223B51, new int[]{20, 21, 20, 19}, new int[]{5, 6, 8, 6});
        polygon(g, 0x0B141F, new int[]{1, 25, 31, 7}, new int[]{14, 14, 9, 9});

        // The six cards are painted before the front face, which starts at y 13, so the front face
        // covers their lower rows and they appear to stand inside the box.
        drawFaceCard(g, 8, 7, 0x52629B, 0xAEB9ED);
        drawFaceCard(g, 15, 7, 0x337984, 0x94D1C6);
        drawFaceCard(g, 22, 7, 0x765398, 0xD1ACE2);
        drawFaceCard(g, 4, 10, 0x345982, 0xA3CAE3);
        drawFaceCard(g, 11, 10, 0x65539A, 0xBFB5ED);
        drawFaceCard(g, 18, 10, 0x287C7B, 0x92D4C7);

        // Right side panel.
        polygon(g, 0x0B141E, new int[]{25, 31, 31, 25}, new int[]{14, 9, 26, 31});
        polygon(g, 0x2A5261, new int[]{26, 30, 30, 26}, new int[]{15, 12, 25, 29});
        polygon(g, 0xB08C4B, new int[]{26, 31, 31, 26}, new int[]{14, 9, 11, 16});
        fill(g, 0x537D83, 27, 17, 1, 9);
        fill(g, 0x182A39, 29, 15, 1, 9);

        // Front face and bold logo.
        fill(g, 0x0B111B, 1, 13, 25, 19);
        fill(g, 0xC3A35F, 2, 14, 23, 17);
        g.setPaint(new GradientPaint(3, 15, new Color(0x253E51), 24, 30, new Color(0x102031)));
        g.fillRect(3, 15, 21, 15);
        fill(g, 0xF3D799, 2, 14, 23, 1);
        fill(g, 0x36566B, 4, 16, 1, 8);
        g.setColor(new Color(0xFFF4CF));
        glyph(g, new String[]{"111", "001", "111", "100", "111"}, 7, 15, 2); // 2
        glyph(g, new String[]{"101", "101", "111", "001", "001"}, 15, 15, 2); // 4

        // Small bitmap lettering spelling "PACKS".
        g.setColor(new Color(0xF1D69A));
        glyph(g, new String[]{"110", "101", "110", "100", "100"}, 4, 25, 1);
        glyph(g, new String[]{"010", "101", "111", "101", "101"}, 8, 25, 1);
        glyph(g, new String[]{"011", "100", "100", "100", "011"}, 12, 25, 1);
        glyph(g, new String[]{"101", "101", "110", "101", "101"}, 16, 25, 1);
        glyph(g, new String[]{"011", "100", "010", "001", "110"}, 20, 25, 1);
        g.dispose();
    }

    /**
     * Paints one 7x8-unit card at (x, y): a dark frame, a paper fill inset by one unit, a light
     * top band, three dots along the second row, a light strip down the left and a small pale mark
     * near the centre.
     */
    private static void drawFaceCard(
        Graphics2D g,
        int x,
        int y,
        int paper,
        int light
    ) {
        fill(g, 0x0E1725, x, y, 7, 8);
        fill(g, paper, x + 1, y + 1, 5, 7);
        fill(g, light, x + 1, y, 5, 1);
        fill(g, 0xE8D59C, x + 1, y + 1, 1, 1);
        fill(g, 0xE8D59C, x + 3, y + 1, 1, 1);
        fill(g, 0xE8D59C, x + 5, y + 1, 1, 1);
        fill(g, light, x + 1, y + 2, 1, 4);
        fill(g, 0xF6E5B4, x + 3, y + 3, 1, 2);
    }

    private static void fill(
        Graphics2D g,
        int rgb,
        int x,
        int y,
        int width,
        int height
    ) {
        g.setColor(new Color(rgb));
        g.fillRect(x, y, width, height);
    }

    private static void polygon(
        Graphics2D g,
        int rgb,
        int[] xs,
        int[] ys
    ) {
        g.setColor(new Color(rgb));
        g.fillPolygon(xs, ys, xs.length);
    }

    /**
     * Fills one scale-by-scale square for every '1' in the rows, reading rows top to bottom and
     * characters left to right; any other character leaves a gap, so scale 2 turns a 3x5 pattern
     * into a 6x10-unit block.
     */
    private static void glyph(
        Graphics2D g,
        String[] rows,
        int x,
        int y,
        int scale
    ) {
        for (int row = 0; row < rows.length; row++) {
            for (int column = 0; column < rows[row].length(); column++) {
                if (rows[row].charAt(column) == '1') {
                    g.fillRect(
                        x + column * scale,
                        y + row * scale,
                        scale,
                        scale
                    );
                }
            }
        }
    }
}
