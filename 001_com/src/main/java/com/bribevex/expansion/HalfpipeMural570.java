/*
 * Draws three 224x480 mural images with Java2D, caches each one, and turns one of them into
 * coloured triangles appended to a halfpipe mesh. paint picks a theme image and scans each pixel
 * row for the columns where the colour changes. It builds two vertex rows per pixel row, using cut
 * columns shared with the neighbouring rows, and stitches them into triangles in mesh.f. paint
 * records the mesh face count in a static field before adding faces; finish then copies colours
 * into the per-vertex HSL arrays of every later face and remembers that start per model. layers
 * splits a model into two copies at that start, so calls must run paint, then finish, then layers.
 * Image building and layers are synchronized, but paint and finish share static state without
 * locking.
 */
package com.bribevex.expansion;

import com.bribevex.entity.model.Model;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.WeakHashMap;

/**
 * Hand-authored Java2D mural artwork, painted onto a halfpipe mesh as
 * coloured faces. Planet themed: rounded corners, stars, clean shapes and a
 * simple shaded outline for orbits.
 */
public final class HalfpipeMural570 {

    /**
     * Theme 0 image, built on the first call to artwork() and returned on every later call.
     */
    private static BufferedImage artwork;
    /**
     * Face count of the mesh when paint last began. It is one value shared by all meshes, so
     * another paint call overwrites it before finish(Model) reads it.
     */
    private static int paintStart;

    /**
     * First mural face index per model, recorded by finish and read by layers. WeakHashMap keys do
     * not keep a model reachable.
     */
    private static final Map<Model, Integer> STARTS =
            new WeakHashMap<Model, Integer>();
    /**
     * Slots 1 and 2 hold cached theme images. Slot 0 stays null because theme 0 uses the artwork
     * field.
     */
    private static final BufferedImage[] THEMES = new BufferedImage[3];

    private HalfpipeMural570() {
    }

    /**
     * Antialiasing is off so shape edges get no blended colours; every extra colour on a row would
     * become another cut and more triangles in paint.
     */
    public static synchronized BufferedImage artwork() {
        if (artwork != null) return artwork;
        BufferedImage end = new BufferedImage(224, 480,
                BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = end.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_OFF);

        // The panel leaves its rounded corners at the image's initial zero pixels, which pixel()
        // later reads as 0xb78b5b.
        graphics.setColor(new Color(0x101c39));
        graphics.fillRoundRect(6, 8, 212, 464, 24, 24);
        graphics.setColor(new Color(0x252951));
        graphics.fillOval(12, 25, 175, 190);
        graphics.fillOval(35, 260, 180, 200);
        graphics.setColor(new Color(0x283b65));
        graphics.fillOval(48, 45, 140, 125);
        graphics.fillOval(8, 310, 140, 120);
        graphics.setColor(new Color(0x4f3978));
        graphics.setStroke(new BasicStroke(8));
        graphics.drawArc(24, 24, 180, 180, 80, 220);
        graphics.drawArc(5, 275, 190, 180, 210, 190);

        // The fixed seed places the 95 dots the same way on every build. Every third dot (i = 0,
        // 3, 6…) is cyan, and every ninth dot (11 of them) is 2x2 instead of 1x1.
        Random field = new Random(570L);
        for (int i = 0; i < 95; i++) {
            int x = 14 + field.nextInt(196);
            int y = 18 + field.nextInt(444);
            graphics.setColor(new Color(i % 3 == 0 ? 0x85dfe2 : 0xe6eafa));
            graphics.fillRect(x, y, 1 + (i % 9 == 0 ? 1 : 0),
                    1 + (i % 9 == 0 ? 1 : 0));
        }

        // Arguments are centre x and y, radius, body, shade and ring colours, and whether a ring
        // arc is drawn. The two small planets pass their body colour as the unused ring colour.
        planet(graphics, 74, 105, 43, 0x35b9d0, 0x3474a9, 0xf6d08a, true);
        planet(graphics, 157, 359, 39, 0x925de0, 0x553ca0, 0x77dce6, true);
        planet(graphics, 174, 45, 13, 0xf9b948, 0xd76636, 0xf9b948, false);
        planet(graphics, 44, 421, 17, 0xec886c, 0xb74568, 0xec886c, false);
        star(graphics, 169, 155, 8); star(graphics, 36, 305, 7);
        star(graphics, 52, 45, 5); star(graphics, 191, 427, 5);
        star(graphics, 119, 394, 4);

        // The wordmark outline is stretched to fill the box at (12, 220), 200 wide and 34 high.
        lettering(graphics, "DravaTra", 12, 220, 200, 34);
        graphics.setColor(new Color(0x83dce9));
        graphics.setFont(new Font("SansSerif", Font.BOLD, 10));
        String footer = "SKATE AMONG THE STARS";
        // Centres the footer horizontally: x = (224 − text width) / 2, using the 10pt bold font
        // set just above.
        graphics.drawString(footer,
                (224 - graphics.getFontMetrics().stringWidth(footer)) / 2, 274);
        graphics.dispose();
        // Cached only after dispose, so later calls reuse the finished image.
        artwork = end;
        return end;
    }

    /**
     * Mural theme selector. 0 = the deep-space night, 1 = solar day with
     * sun rays, 2 = the street mural. Each theme is drawn once and cached.
     */
    public static synchronized BufferedImage artwork(int theme) {
        // Any theme below 0 or above 2 reaches the THEMES index and throws
        // ArrayIndexOutOfBoundsException.
        if (theme == 0) return artwork();
        if (THEMES[theme] != null) return THEMES[theme];
        // The assignment expression caches the street mural and returns it in one step.
        if (theme == 2) return THEMES[theme] = streetMural();
        // Only theme 1 gets this far, because 0 and 2 have already returned.
        BufferedImage end = new BufferedImage(224, 480,
                BufferedImage.TYPE_INT_RGB);
        Graphics2D g = end.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_OFF);
        // Background and glints.
        g.setColor(new Color(theme == 1 ? 0x251032 : 0x081f34));
        g.fillRoundRect(6, 8, 212, 464, 24, 24);
        // Seed 578 + theme gives 579 for this theme. Every eighth glint is 2 pixels wide.
        Random field = new Random(578 + theme);
        for (int i = 0; i < 80; i++) {
            g.setColor(new Color(i % 3 == 0 ? 0xffd392 : 0xa2f0e9));
            g.fillRect(14 + field.nextInt(196), 18 + field.nextInt(444),
                    i % 8 == 0 ? 2 : 1, 1);
        }
        if (theme == 1) {
            // Sun with a stepped ray fan, a ringed planet and a small body
            // on a streak.
            for (int r = 0; r < 12; r++) {
                // Twelve thin triangles, one every 30 degrees, each spanning 0.20 radians out from
                // the sun centre to an ellipse with radii 110 by 100. For r = 3, a = π/2, so the
                // first tip lands at (112, 200).
                double a = r * Math.PI / 6;
                g.setColor(new Color(r % 2 == 0 ? 0xe96a34 : 0xa22e58));
                Path2D ray = new Path2D.Double();
                ray.moveTo(112, 100);
                ray.lineTo(112 + 110 * Math.cos(a), 100 + 100 * Math.sin(a));
                ray.lineTo(112 + 110 * Math.cos(a + 0.20),
                        100 + 100 * Math.sin(a + 0.20));
                ray.closePath();
                g.fill(ray);
            }
            // The sun is drawn after the rays, so its disc covers their inner ends.
            planet(g, 112, 100, 51, 0xffca59, 0xe36d32, 0xffe6a6, true);
            planet(g, 72, 361, 39, 0xc96be8, 0x703da4, 0xffd77b, true);
            // The same line is drawn 10px red and then 4px yellow, giving a streak with a 3px red
            // edge. The small body is then placed on its lower end.
            g.setStroke(new BasicStroke(10));
            g.setColor(new Color(0xe55a65));
            g.drawLine(138, 340, 190, 299);
            g.setStroke(new BasicStroke(4));
            g.setColor(new Color(0xffdc83));
            g.drawLine(138, 340, 190, 299);
            planet(g, 138, 340, 13, 0xffe3a1, 0xe37d43, 0xffe3a1, false);
            lettering(g, "DravaTra", 12, 216, 200, 34);
            g.setColor(new Color(0xffd485));
            g.setFont(new Font("SansSerif", Font.BOLD, 10));
            g.drawString("SOLAR SESSION", 68, 270);
        }
        // Four stars drawn on top of the theme 1 artwork.
        for (int[] s : new int[][] { {32, 190, 7}, {184, 287, 8}, {56, 306, 5},
                {173, 439, 5} }) {
            star(g, s[0], s[1], s[2]);
        }
        g.dispose();
        // Cached like theme 2, so the drawing code runs once per theme.
        return THEMES[theme] = end;
    }

    /** Street mural: flat angular panels, starbursts, a checker band and a
     * bold chunky wordmark. */
    private static BufferedImage streetMural() {
        // Starts from the same zeroed RGB image as the other themes.
        BufferedImage e = new BufferedImage(224, 480,
                BufferedImage.TYPE_INT_RGB);
        Graphics2D g = e.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_OFF);
        // Cream wall, soft-cornered like a painted panel.
        g.setColor(new Color(0xeee4c9));
        g.fillRoundRect(6, 8, 212, 464, 16, 16);
        // This clip is never reset. Every later panel, star and the tag text is trimmed to the
        // inner rounded rectangle, so polygons can run out to x = 214 without covering the cream
        // border.
        g.setClip(new RoundRectangle2D.Double(10, 12, 204, 456,
                12, 12));
        // Angular dark top panel with diagonal lime and pink faces.
        polygon(g, 0x202027, new int[] {10, 214, 214, 42, 10},
                new int[] {12, 12, 147, 197, 148});
        polygon(g, 0xc7f43b, new int[] {10, 93, 72, 10},
                new int[] {112, 127, 150, 137});
        polygon(g, 0xff4f91, new int[] {142, 214, 214, 94},
                new int[] {150, 122, 158, 204});
        // Two scratch marks.
        g.setStroke(new BasicStroke(6));
        g.setColor(new Color(0xc7f43b));
        g.drawLine(160, 42, 202, 24);
        g.drawLine(171, 57, 210, 40);
        // Ringed planet and starbursts.
        planet(g, 78, 92, 48, 0xff4f91, 0xb82e69, 0xc7f43b, true);
        // A pink star, offset 5 right and 3 down, over a larger cream one leaves an uneven cream
        // halo.
        starColour(g, 175, 100, 20, 0xeee4c9);
        starColour(g, 180, 103, 11, 0xff4f91);
        starColour(g, 29, 166, 10, 0x202027);
        g.setColor(new Color(0x202027));
        g.setStroke(new BasicStroke(5));
        g.drawLine(31, 182, 84, 164);
        g.drawLine(39, 193, 67, 184);
        // Two ribbons carrying the "PLANET" and "PROGRESS" wordmark.
        polygon(g, 0xc7f43b, new int[] {10, 207, 214, 17},
                new int[] {202, 195, 237, 246});
        polygon(g, 0xff4f91, new int[] {10, 205, 214, 15},
                new int[] {239, 232, 276, 282});
        // Each word is stretched into its own box on a ribbon. "PROGRESS" gets the wider box (190
        // against 166) because it is longer.
        streetLetters(g, "PLANET", 30, 205, 166, 27, 0xeee4c9);
        streetLetters(g, "PROGRESS", 17, 241, 190, 27, 0xeee4c9);
        // Bottom panel with a checker tile band.
        polygon(g, 0x202027, new int[] {10, 214, 214, 72, 10},
                new int[] {299, 281, 468, 468, 421});
        // A 5x4 grid of 12px squares covering x 15–63 and y 304–364. The (r + c) parity alternates
        // colours, so the top-left square is cream.
        for (int r = 0; r < 5; r++) {
            for (int c = 0; c < 4; c++) {
                g.setColor(new Color((r + c) % 2 == 0 ? 0xeee4c9 : 0x202027));
                g.fillRect(15 + c * 12, 304 + r * 12, 12, 12);
            }
        }
        // Diagonal bolts across the bottom panel.
        polygon(g, 0xff4f91, new int[] {58, 207, 207, 91},
                new int[] {409, 293, 325, 433});
        polygon(g, 0xc7f43b, new int[] {96, 210, 210, 123},
                new int[] {405, 329, 348, 422});
        // Layered starburst centrepiece + street tag.
        starColour(g, 92, 391, 47, 0xeee4c9);
        // Three concentric starbursts drawn from largest to smallest, so each shows as a band
        // around the next.
        starColour(g, 92, 391, 34, 0xff4f91);
        starColour(g, 92, 391, 20, 0xc7f43b);
        starColour(g, 177, 433, 13, 0xc7f43b);
        starColour(g, 190, 368, 7, 0xeee4c9);
        g.setColor(new Color(0xeee4c9));
        g.setFont(new Font("SansSerif", Font.BOLD, 11));
        String tag = "COSMIC STREET";
        // Centres the tag on x = 112, the middle of the 224px image.
        g.drawString(tag,
                112 - g.getFontMetrics().stringWidth(tag) / 2, 456);
        // Small paint flicks.
        g.setColor(new Color(0xc7f43b)); g.fillRect(17, 373, 5, 16);
        g.fillRect(25, 374, 4, 9);
        g.setColor(new Color(0x202027)); g.fillRect(203, 178, 4, 13);
        g.fillRect(196, 180, 3, 6);
        g.dispose();
        return e;
    }

    /**
     * Uses x.length as the point count, so y must have at least as many entries as x.
     */
    private static void polygon(Graphics2D g, int rgb, int[] x, int[] y) {
        g.setColor(new Color(rgb));
        g.fillPolygon(x, y, x.length);
    }

    /**
     * Builds a ten-point path that alternates between the outer radius r and an inner radius of
     * 0.42r. It starts straight up at −π/2 and turns π/5 (36°) per point; for r = 20 the inner
     * points sit 8.4 from the centre.
     */
    private static void starColour(Graphics2D g, int cx, int cy, int r,
            int rgb) {
        Path2D s = new Path2D.Double();
        for (int i = 0; i < 10; i++) {
            double a = -Math.PI / 2 + i * Math.PI / 5;
            double rr = i % 2 == 0 ? r : r * 0.42;
            double px = cx + rr * Math.cos(a), py = cy + rr * Math.sin(a);
            if (i == 0) {
                s.moveTo(px, py);
            } else {
                s.lineTo(px, py);
            }
        }
        s.closePath();
        g.setColor(new Color(rgb));
        g.fill(s);
    }

    /** Chunky lettering: bold italic glyph outline fitted to the box, a dark
     * drop shadow, a 5px dark outline and the given fill colour. */
    private static void streetLetters(Graphics2D g, String s, int x, int y,
            int w, int h, int ink) {
        // The three transform steps apply to points in reverse order: shift the outline's bounds
        // corner to the origin, scale, then move to (x, y). The bounds therefore fill the box
        // exactly, without keeping the glyphs' aspect ratio.
        Font f = new Font("SansSerif", Font.BOLD | Font.ITALIC, 40);
        Shape raw = f.createGlyphVector(g.getFontRenderContext(), s)
                .getOutline();
        Rectangle2D b = raw.getBounds2D();
        AffineTransform fit = new AffineTransform();
        fit.translate(x, y);
        fit.scale(w / b.getWidth(), h / b.getHeight());
        fit.translate(-b.getX(), -b.getY());
        Shape glyphs = fit.createTransformedShape(raw);
        // Shadow: dark copy offset down-right so it sits beneath stroke+fill.
        Shape shadow = AffineTransform.getTranslateInstance(2, 4)
                .createTransformedShape(glyphs);
        // The 5px stroke is drawn in the same dark colour as the shadow, so it forms the outline.
        // The fill then covers the inner half of that stroke, leaving about 2.5px of dark edge
        // outside the letters.
        g.setColor(new Color(0x202027));
        g.fill(shadow);
        g.setStroke(new BasicStroke(5, BasicStroke.CAP_ROUND,
                BasicStroke.JOIN_ROUND));
        g.draw(glyphs);
        g.setColor(new Color(ink));
        g.fill(glyphs);
    }

    /**
     * A four-pointed star: tips lie size pixels from the centre along the axes, with waist points
     * at ±2 on the diagonals.
     */
    private static void star(Graphics2D graphics, int x, int y, int size) {
        graphics.setColor(new Color(0xf5e3a3));
        Path2D star = new Path2D.Double();
        star.moveTo(x, y - size); star.lineTo(x + 2, y - 2);
        star.lineTo(x + size, y); star.lineTo(x + 2, y + 2);
        star.lineTo(x, y + size); star.lineTo(x - 2, y + 2);
        star.lineTo(x - size, y); star.lineTo(x - 2, y - 2);
        star.closePath(); graphics.fill(star);
    }

    /**
     * Outlined shaded sphere with an optional tilted ring arc, drawn as a
     * dark outline stroke under a thinner coloured stroke.
     */
    private static void planet(Graphics2D graphics, int cx, int cy, int r,
            int body, int shade, int ring, boolean hasRing) {
        // A dark disc 3px larger in radius than the body shows as a 3px outline.
        graphics.setColor(new Color(0x0b142c));
        graphics.fillOval(cx - r - 3, cy - r - 3, 2 * r + 6, 2 * r + 6);
        graphics.setColor(new Color(body));
        graphics.fillOval(cx - r, cy - r, 2 * r, 2 * r);
        // The clip is intersected with the body circle so the shade oval and band stay inside the
        // sphere. The old clip is restored afterwards, so later drawing is not affected.
        Shape oldClip = graphics.getClip();
        graphics.clip(new Ellipse2D.Double(cx - r, cy - r, 2 * r, 2 * r));
        graphics.setColor(new Color(shade));
        // The shade oval is shifted 12 right and 7 up, so only a crescent of the body colour stays
        // visible on the left.
        graphics.fillOval(cx - r + 12, cy - r - 7, 2 * r, 2 * r + 13);
        graphics.setColor(new Color(body));
        graphics.setStroke(new BasicStroke(4));
        graphics.drawArc(cx - r - 10, cy - r + 11,
                2 * r + 20, r, 185, 150);
        graphics.setClip(oldClip);
        if (hasRing) {
            AffineTransform oldTransform =
                    graphics.getTransform();
            // Rotates about the planet centre; the saved transform is restored after both arcs.
            // The 3px coloured arc over the 7px dark one leaves a 2px dark edge on each side. The
            // sweep runs from 175° for 190°, passing under the sphere.
            graphics.rotate(-0.32, cx, cy);
            graphics.setColor(new Color(0x0b142c));
            graphics.setStroke(new BasicStroke(7));
            graphics.drawArc(cx - r - 14, cy - 13,
                    2 * r + 28, 26, 175, 190);
            graphics.setColor(new Color(ring));
            graphics.setStroke(new BasicStroke(3));
            graphics.drawArc(cx - r - 14, cy - 13,
                    2 * r + 28, 26, 175, 190);
            graphics.setTransform(oldTransform);
        }
    }

    /**
     * Fits the text outline into the box with the same transform steps as streetLetters. It then
     * draws a 7px dark stroke and a 4px cyan stroke, which leave a 1.5px dark rim outside the
     * cyan, before the gold fill.
     */
    private static void lettering(Graphics2D graphics, String text, int x,
            int y, int width, int height) {
        Font font = new Font("SansSerif", Font.BOLD | Font.ITALIC, 40);
        Shape raw = font.createGlyphVector(graphics.getFontRenderContext(),
                text).getOutline();
        Rectangle2D bounds = raw.getBounds2D();
        AffineTransform fit = new AffineTransform();
        fit.translate(x, y);
        fit.scale(width / bounds.getWidth(), height / bounds.getHeight());
        fit.translate(-bounds.getX(), -bounds.getY());
        Shape logo = fit.createTransformedShape(raw);

        graphics.setColor(new Color(0x080f24));
        graphics.setStroke(new BasicStroke(7, BasicStroke.CAP_ROUND,
                BasicStroke.JOIN_ROUND));
        graphics.draw(logo);
        graphics.setColor(new Color(0x55d7e8));
        graphics.setStroke(new BasicStroke(4, BasicStroke.CAP_ROUND,
                BasicStroke.JOIN_ROUND));
        graphics.draw(logo);
        graphics.setColor(new Color(0xffce69));
        graphics.fill(logo);
        Shape oldClip = graphics.getClip();
        // Clipping to the glyphs limits the lighter rectangle to the letters, giving them a
        // two-tone top half.
        graphics.clip(logo);
        graphics.setColor(new Color(0xfff4cf));
        // Covers the top half of the box; for height 34 that is 17 pixels.
        graphics.fillRect(x, y, width, height / 2);
        graphics.setClip(oldClip);
    }

    /**
     * Drops the alpha byte. Pure black, including the untouched image corners, is swapped for
     * 0xb78b5b, and both cuts and paint see the swapped colour.
     */
    private static int pixel(BufferedImage image, int x, int y) {
        int colour = image.getRGB(x, y) & 0x00ffffff;
        return colour == 0 ? 0xb78b5b : colour;
    }

    /**
     * Returns the columns where colour runs start, always including 0 and the image width. A row
     * outside the image returns just those two. For a 5-pixel row coloured A A A B B, the result
     * is {0, 3, 5}.
     */
    private static SortedSet<Integer> cuts(BufferedImage image, int y) {
        SortedSet<Integer> out = new TreeSet<Integer>();
        out.add(0); out.add(image.getWidth());
        if (y < 0 || y >= image.getHeight()) return out;
        for (int x = 1; x < image.getWidth(); x++) {
            if (pixel(image, x, y) != pixel(image, x - 1, y)) out.add(x);
        }
        return out;
    }

    public static void paint(SkatePark554.Mesh mesh) { paint(mesh, 0); }

    public static void paint(SkatePark554.Mesh mesh, int theme) {
        // Stored before any faces are added, so finish(Model) can tell mural faces from earlier
        // ones.
        paintStart = mesh.f.size();
        BufferedImage artwork = artwork(theme);
        for (int y = 0; y < artwork.getHeight(); y++) {
            SortedSet<Integer> sameRun = cuts(artwork, y);
            // The upper vertex row uses this row's cuts plus the row above, and the lower row uses
            // this row's plus the row below. Row y's upper edge and row y−1's lower edge then get
            // the same column set at the same V, so adjacent strips share vertex positions.
            SortedSet<Integer> upperRun = new TreeSet<Integer>(sameRun);
            SortedSet<Integer> lowerRun = new TreeSet<Integer>(sameRun);
            upperRun.addAll(cuts(artwork, y - 1));
            lowerRun.addAll(cuts(artwork, y + 1));
            Integer[] boundaries = sameRun.toArray(new Integer[0]);
            // Each pixel row is 4 units tall, with image row 0 at the top (V 1920 down to 1916)
            // and row 479 at the bottom (V 4 down to 0). Z comes from meshHeight at 15 + V/128,
            // rounded; for y = 0 that is meshHeight(30).
            double upperV = (480 - y) * 4;
            double lowerV = upperV - 4;
            double upperZ = Math.round(MiniHalfpipe567.meshHeight(
                    15 + upperV / 128.0));
            double lowerZ = Math.round(MiniHalfpipe567.meshHeight(
                    15 + lowerV / 128.0));
            // Each run from one cut to the next is a single colour, taken from its leftmost pixel
            // and converted by SkatePark554.colour.
            for (int i = 0; i < boundaries.length - 1; i++) {
                int left = boundaries[i], right = boundaries[i + 1];
                int colour = SkatePark554.colour(pixel(artwork, left, y));
                List<Integer> upper = new ArrayList<Integer>();
                List<Integer> lower = new ArrayList<Integer>();
                List<Integer> upperU = new ArrayList<Integer>();
                List<Integer> lowerU = new ArrayList<Integer>();
                // Both ends of the run are cut columns, so each vertex list holds at least two
                // vertices. Image x is scaled by 4, matching the 4-unit rows.
                for (int x : upperRun) if (x >= left && x <= right) {
                    upper.add(mesh.vertex(x * 4, upperZ, upperV));
                    upperU.add(x);
                }
                for (int x : lowerRun) if (x >= left && x <= right) {
                    lower.add(mesh.vertex(x * 4, lowerZ, lowerV));
                    lowerU.add(x);
                }
                // Stitch the two vertex rows into triangles, advancing along
                // whichever row has the nearer next cut.
                int upperPoint = 0, lowerPoint = 0;
                // Each pass emits one triangle, so a run gives (upper count − 1) + (lower count −
                // 1) faces. With upper cuts {0, 3, 5} and lower {0, 5}, it emits (u0, l0, u3),
                // (u3, l0, u5), then (u5, l0, l5).
                while (upperPoint < upper.size() - 1
                        || lowerPoint < lower.size() - 1) {
                    // Advances along the upper row when the lower row is used up, or when the next
                    // upper cut is no further right; ties go to the upper row.
                    if (upperPoint < upper.size() - 1 && (lowerPoint
                            == lower.size() - 1 || upperU.get(upperPoint + 1)
                            <= lowerU.get(lowerPoint + 1))) {
                        // A face is three vertex indexes followed by the colour.
                        mesh.f.add(new int[] {upper.get(upperPoint),
                                lower.get(lowerPoint), upper.get(++upperPoint),
                                colour});
                    } else {
                        mesh.f.add(new int[] {upper.get(upperPoint),
                                lower.get(lowerPoint), lower.get(++lowerPoint),
                                colour});
                    }
                }
            }
        }
    }

    /**
     * Relies on the shared paintStart, so it must follow paint of this model's mesh with no other
     * paint call in between.
     */
    public static void finish(Model model) {
        finish(model, paintStart);
    }

    /**
     * Faces before start keep their HSL values. For each face from start up to numTriangles, the
     * low 16 bits of triangleColours go into all three vertex arrays, giving flat-coloured faces.
     * A start at or past numTriangles changes nothing.
     */
    public static void finish(Model model, int start) {
        STARTS.put(model, start);
        for (int i = start; i < model.numTriangles; i++) {
            int hsl = model.triangleColours[i] & 0xffff;
            model.faceHslA[i] = hsl;
            model.faceHslB[i] = hsl;
            model.faceHslC[i] = hsl;
        }
    }

    /** Per model: [0] keeps the faces before the mural, [1] the mural faces. */
    private static final Map<Model, Model[]> CACHE =
            new WeakHashMap<Model, Model[]>();

    /**
     * The split point is looked up before the cache. Once a model's layers are cached, a later
     * finish for that model does not change them.
     */
    public static synchronized Model[] layers(Model model) {
        int start = STARTS.containsKey(model)
                ? STARTS.get(model) : paintStart;
        Model[] cached = CACHE.get(model);
        if (cached != null) return cached;
        // Both copies get their own faceDrawType array, either cloned or, if the source has none,
        // all zeros, so the edits below do not touch the source model.
        Model[] layers = {new Model(false, false, model),
                new Model(false, false, model)};
        for (int layer = 0; layer < 2; layer++) {
            layers[layer].faceDrawType = model.faceDrawType == null
                    ? new int[model.numTriangles]
                    : model.faceDrawType.clone();
            for (int i = 0; i < model.numTriangles; i++) {
                // Layer 0 keeps faces below start and layer 1 keeps faces from start on; every
                // other face is set to −1.
                boolean keep = (i < start) == (layer == 0);
                if (!keep) layers[layer].faceDrawType[i] = -1;
            }
        }
        CACHE.put(model, layers);
        return layers;
    }
}
