/*
 * Builds brick-faced stair geometry and painted lettering as coloured quads on a
 * SkatePark554.Mesh. stairs lays an inset mortar core for each step, then tiles the tread, riser
 * and both sides through surface. surface splits each brick into a coloured face and the mortar
 * strips around it, and hands every rectangle to patch, which emits one quad. paint rasterises a
 * text outline into a small image with Java2D, then turns each horizontal run of same-coloured
 * drawn pixels into one quad scaled onto a rectangle on a chosen plane. stairs uses paint on both
 * sides of the flight, and plaza uses it on one horizontal panel.
 */
package com.bribevex.expansion;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/** Brick/mortar stairs and painted park lettering. */
public final class SkateParkArt556 {
    private SkateParkArt556() {}

    /**
     * Joint colour, also used for the inset core boxes and for brick pieces too thin to hold a
     * brick face.
     */
    private static final int MORTAR = SkatePark554.colour(0x6b514b);
    /**
     * Shades are picked by (column + row) mod 5, so horizontally adjacent bricks in one course
     * never share a shade.
     */
    private static final int[] BRICK = {
        SkatePark554.colour(0x9e3e2c),
        SkatePark554.colour(0xb24b35),
        SkatePark554.colour(0x913728),
        SkatePark554.colour(0xb6553c),
        SkatePark554.colour(0xa94732)
    };

    /**
     * Step i rises to (i + 1) * 16. Except with 12 steps, it covers length / steps of the run.
     * With 12 steps the run is fixed: six 64-unit steps from 0 to 384, a landing from 384 to 640,
     * then six more from 640. For example, i = 7 spans 704 to 768 with its top at 128.
     */
    public static void stairs(SkatePark554.Mesh mesh, int width, int length, int steps) {
        for (int i = 0; i < steps; i++) {
            int from = steps == 12 ? (i < 6 ? i * 64 : 640 + (i - 6) * 64) : i * length / steps;
            int to = steps == 12 ? from + 64 : (i + 1) * length / steps;
            int top = (i + 1) * 16;
            // The mortar core is inset by 4 on each side, so joints between bricks show mortar
            // rather than empty space.
            mesh.box(4, 0, from + 4, width - 4, top - 4, to - 4, MORTAR);
            top(mesh, width, from, to, top);
            // The riser sits at the step's start and covers only the 16 units this step adds above
            // the previous one.
            front(mesh, width, from, top - 16, top);
            side(mesh, 0, from, to, top);
            side(mesh, width, from, to, top);
        }
        if (steps == 12) {
            // The landing keeps the height 96 of step 5, which ends at 384, so no riser is needed
            // where they meet; step 6 then rises from 96 to 112.
            mesh.box(4, 0, 388, width - 4, 92, 636, MORTAR);
            top(mesh, width, 384, 640, 96);
            side(mesh, 0, 384, 640, 96);
            side(mesh, width, 384, 640, 96);
        }
        // Back face of the whole flight.
        surface(mesh, 1, length, 0, 0, width, steps * 16, 48, 16);
        // Lettering runs from a quarter (4 steps) or three eighths (any other count) of the length
        // plus 4, to 136 short of the end; for example, length 768 with 12 steps gives 292 to 632.
        double from = length * (steps == 4 ? 0.25 : 0.375) + 4;
        double to = length - 136;
        // Letter height is 92 for 12 steps, 28 for 4, and 60 otherwise.
        double width2 = (steps == 12 ? 96 : steps == 4 ? 32 : 64) - 4;
        // Both sides get the same 224x28 raster, placed 2 units outside the side planes x = 0 and
        // x = width and starting at y = 2. Sign -1 reverses the column direction on the x = 0
        // side.
        paint(mesh, "Harborline", 224, 28, 0, -2, from, 2, to - from,
            width2, -1);
        paint(mesh, "Harborline", 224, 28, 0, width + 2, from, 2, to - from,
            width2, 1);
    }

    /**
     * Tread on the plane y, using 48x32 bricks over x 0..width and the run from..to.
     */
    private static void top(SkatePark554.Mesh m, int width, int from, int to, int y) {
        surface(m, 0, y, 0, from, width, to, 48, 32);
    }

    /**
     * Face on the plane at run position from, covering heights y0 to y1.
     */
    private static void front(SkatePark554.Mesh m, int width, int from, int y0, int y1) {
        surface(m, 1, from, 0, y0, width, y1, 48, 16);
    }

    /**
     * Side wall on the plane x, from the ground up to height along the run.
     */
    private static void side(SkatePark554.Mesh m, int x, int from, int to, int height) {
        surface(m, 2, x, from, 0, to, height, 48, 16);
    }

    /** Staggered brick tiling with one-unit mortar joints over a rectangle on one axis plane. */
    private static void surface(SkatePark554.Mesh m, int axis, int fixed, int aFrom, int bFrom, int aTo, int bTo, int aTile, int bTile) {
        // Courses of bTile start at the one containing bFrom and stop once a course begins at or
        // past bTo; floorDiv keeps negative starts in the right course.
        for (int b = Math.floorDiv(bFrom, bTile); b * bTile < bTo; b++) {
            int by = b * bTile;
            // Odd courses shift by half a tile to stagger the joints, which is 24 for 48-wide
            // bricks.
            int offset = (b & 1) * aTile / 2;
            // The first column is the one whose shifted tile contains aFrom, so the first piece
            // may be clipped. For example, an odd course with aFrom 0 gives a = 0 and ax = -24,
            // which yields a half brick from 0 to 23 and mortar from 23 to 24.
            for (int a = Math.floorDiv(aFrom + offset, aTile); a * aTile - offset < aTo; a++) {
                int ax = a * aTile - offset;
                int x0 = Math.max(aFrom, ax), x1 = Math.min(aTo, ax + aTile);
                int y0 = Math.max(bFrom, by), y1 = Math.min(bTo, by + bTile);
                // The brick face is the tile inset by the one-unit gap on each tile edge; a
                // clipped edge gets no inset because the clip already lies inside.
                int gap = 1, c0 = Math.max(x0, ax + gap), c1 = Math.min(x1, ax + aTile - gap);
                int d0 = Math.max(y0, by + gap), d1 = Math.min(y1, by + bTile - gap);
                // A piece too thin to hold any face becomes solid mortar.
                if (c0 >= c1 || d0 >= d1) {
                    patch(m, axis, fixed, x0, y0, x1, y1, MORTAR);
                    continue;
                }
                // floorMod keeps the shade index in 0..4 even when a or b is negative.
                patch(m, axis, fixed, c0, d0, c1, d1, BRICK[Math.floorMod(a + b, BRICK.length)]);
                // The four strips are a full-width bottom and top, then left and right between
                // them, so they never overlap; patch drops any empty strip.
                patch(m, axis, fixed, x0, y0, x1, d0, MORTAR);
                patch(m, axis, fixed, x0, d1, x1, y1, MORTAR);
                patch(m, axis, fixed, x0, d0, c0, d1, MORTAR);
                patch(m, axis, fixed, c1, d0, x1, d1, MORTAR);
            }
        }
    }

    /**
     * Emits one quad for the rectangle on the plane where one coordinate equals fixed. Axis 0
     * fixes y with a on x and b on z. Axis 1 fixes z with a on x and b on y. Any other axis fixes
     * x with a on z and b on y.
     */
    private static void patch(SkatePark554.Mesh m, int axis, int fixed, int ax, int ay, int bx, int by, int colour) {
        if (ax >= bx || ay >= by) {
            return;
        } else if (axis == 0) {
            m.quad(ax, fixed, ay, bx, fixed, ay, bx, fixed, by, ax, fixed, by, colour);
        } else if (axis == 1) {
            m.quad(ax, ay, fixed, bx, ay, fixed, bx, by, fixed, ax, by, fixed, colour);
        } else {
            m.quad(fixed, ay, ax, fixed, ay, bx, fixed, by, bx, fixed, by, ax, colour);
        }
    }

    /**
     * Stretches a 288x26 raster over a 3248 by 290 panel on the plane y = 2, starting at x 40 and
     * z 26, so each pixel covers about 11.3 by 11.2 units.
     */
    public static void plaza(SkatePark554.Mesh mesh) {
        paint(mesh, "Harborline ScapePark", 288, 26, 1, 40, 26, 2,
            3248, 290, 1);
    }

    /**
     * With normalAxis 1, the text lies on y = normalOffset, with columns along x from left and
     * rows along z from top. Any other value puts it on x = left, with rows along y from
     * normalOffset and columns along z from top, mirrored unless sign is positive. The on
     * parameter is the extent of the image width, and across is the extent of its height.
     */
    private static void paint(SkatePark554.Mesh mesh, String text, int width, int height, int normalAxis, double left, double top, double normalOffset, double on, double across, int sign) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        // Antialiasing is off to keep the number of colours low, so rows break into few runs and
        // therefore few quads.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        Shape glyph = new Font("SansSerif", Font.BOLD + Font.ITALIC, 32)
            .createGlyphVector(g.getFontRenderContext(), text).getOutline();
        Rectangle2D box = glyph.getBounds2D();
        AffineTransform t = new AffineTransform();
        // Fits the outline into the box from (4, 3) to (width - 6, height - 6), leaving room for
        // the strokes. The transforms apply last to first: the outline is moved to the origin,
        // then scaled, then offset.
        t.translate(4, 3);
        t.scale((width - 10) / box.getWidth(), (height - 9) / box.getHeight());
        t.translate(-box.getX(), -box.getY());
        glyph = t.createTransformedShape(glyph);
        // Three passes draw over one another: a wide stroke shifted by (2, 1), then a narrower
        // stroke in place, then the fill.
        g.setColor(new Color(0xda408c));
        g.setStroke(new BasicStroke(5.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.draw(AffineTransform.getTranslateInstance(2, 1).createTransformedShape(glyph));
        g.setColor(new Color(0x171b27));
        g.setStroke(new BasicStroke(3.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.draw(glyph);
        // Both gradient points share x = 0, so the fill colour changes between rows but not along
        // a row.
        g.setPaint(new GradientPaint(0, 3, new Color(0xfff2a6), 0, height - 6,
            new Color(0xf4a437)));
        g.fill(glyph);
        g.dispose();
        for (int row = 0; row < height; row++) {
            for (int column = 0; column < width; ) {
                int argb = image.getRGB(column, row) & 0xffffff, end = column + 1;
                while (end < width && (image.getRGB(end, row) & 0xffffff) == argb) end++;
                // Zero is the untouched background, so only drawn pixels become geometry.
                if (argb != 0) {
                    double from = column * on / width;
                    double to = end * on / width;
                    // Row 0 maps to the far end of across and the last row to 0, flipping the
                    // image's downward rows. For example, with height 28 and across 92, row 0
                    // covers 88.7 to 92.
                    double down0 = (height - row - 1) * across / height;
                    double down1 = (height - row) * across / height;
                    if (normalAxis == 1) {
                        mesh.quad(left + from, normalOffset, top + down0,
                            left + to, normalOffset, top + down0,
                            left + to, normalOffset, top + down1,
                            left + from, normalOffset, top + down1,
                            SkatePark554.colour(argb));
                    } else {
                        // With a positive sign, runs go from top upward; otherwise they are
                        // mirrored within the on span.
                        double right0 = sign > 0 ? top + from : top + on - to;
                        double right1 = sign > 0 ? top + to : top + on - from;
                        mesh.quad(left, normalOffset + down0, right0,
                            left, normalOffset + down0, right1,
                            left, normalOffset + down1, right1,
                            left, normalOffset + down1, right0,
                            SkatePark554.colour(argb));
                    }
                }
                column = end;
            }
        }
    }
}
