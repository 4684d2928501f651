/*
 * Builds graffiti decals on the two side walls of a ramp mesh. tag renders each of four names once
 * into a cached RGB image. paint scans each image into single-colour rectangles, and rectangle
 * turns each rectangle into quads whose x follows the wall through sideX. paint stores the mesh
 * face count in shared state before it adds quads, and layers later uses that index to split a
 * model into a copy without the graffiti faces and a copy with only those faces, cached per model.
 */
package com.bribevex.expansion;

import com.bribevex.entity.model.Model;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.WeakHashMap;

public final class MegaRampGraffiti568 {

	public static final String[] NAMES = {"NovaTagger", "Marigold", "Sable Dune", "Orbit Vale"};

	/**
	 * Per tag, in world units: the bottom y of the decal, its length along z, and its height in y.
	 */
	private static final double[] BASE = {282, 205, 130, 45};
	private static final double[] WIDTH = {370, 452, 530, 640};
	private static final double[] HEIGHT = {70, 62, 60, 60};

	/**
	 * Filled lazily by tag. Pixels that are never drawn stay 0, and paint treats 0 as empty.
	 */
	private static final BufferedImage[] tags = new BufferedImage[4];
	private static final java.util.Map<Model, Model[]> layers = new WeakHashMap<>();
	/**
	 * First graffiti face index. paint writes it and layers reads it, so paint must run before
	 * layers is first called for a model.
	 */
	private static int paintStart;

	private MegaRampGraffiti568() {
	}

	/**
	 * tag must be 0 to 3. Layers are drawn in order: a dark shadow stroke shifted by 2,2, a
	 * coloured stroke, a thin dark edge, the skin fill, then a gleam clipped to the letters over
	 * the upper rows.
	 */
	public static synchronized BufferedImage tag(int tag) {
		if (tags[tag] != null) return tags[tag];
		int width = tag == 3 ? 272 : 240;
		BufferedImage image = new BufferedImage(width, 48, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		// With antialiasing off, edges produce few distinct colours, which lets paint merge longer
		// runs.
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		java.awt.Font font = new java.awt.Font(
			tag == 1 ? "Serif" : tag == 2 ? "Monospaced" : "SansSerif",
			java.awt.Font.BOLD | (tag < 2 ? java.awt.Font.ITALIC : 0),
			40
		);
		java.awt.font.GlyphVector vector = font.createGlyphVector(g.getFontRenderContext(), NAMES[tag]);
		Shape outline = vector.getOutline();
		Rectangle2D bounds = outline.getBounds2D();
		// Tag 0 starts its text at x 40 to leave room for the star drawn at x 6 to 37.
		int left = tag == 0 ? 40 : 6;
		AffineTransform transform = new AffineTransform();
		transform.translate(left, 7);
		// The outline is stretched to fill exactly width minus left minus 8 by 31 pixels. For tag
		// 3 that is 258 pixels wide, covering rows 7 to 38.
		transform.scale((width - left - 8) / bounds.getWidth(), 31 / bounds.getHeight());
		transform.translate(-bounds.getX(), -bounds.getY());
		outline = transform.createTransformedShape(outline);
		int[] inks = new int[] {0xffd06a, 0x68f2e3, 0xa78cf5, 0xff9a30};
		int[] gleams = new int[] {0xfff0b0, 0xf1c8ff, 0xf9ffff, 0xe8ff8c};
		int[] skins = new int[] {0xf05c39, 0xa76bdf, 0x83b5cd, 0x65c745};
		g.setColor(new Color(0x101821));
		g.setStroke(new BasicStroke(tag == 3 ? 9 : 7, tag == 2 ? BasicStroke.CAP_SQUARE : BasicStroke.CAP_ROUND, tag == 2 ? BasicStroke.JOIN_MITER : BasicStroke.JOIN_ROUND));
		g.draw(AffineTransform.getTranslateInstance(2, 2).createTransformedShape(outline));
		g.setColor(new Color(inks[tag]));
		g.setStroke(new BasicStroke(tag == 3 ? 6 : 4, BasicStroke.CAP_ROUND, tag == 2 ? BasicStroke.JOIN_BEVEL : BasicStroke.JOIN_ROUND));
		g.draw(outline);
		g.setColor(new Color(0x192132));
		g.setStroke(new BasicStroke(2));
		g.draw(outline);
		g.setColor(new Color(skins[tag]));
		g.fill(outline);
		Shape clip = g.getClip();
		g.clip(outline);
		g.setColor(new Color(gleams[tag]));
		g.fillRect(0, 0, width, tag == 2 ? 22 : 24);
		g.setClip(clip);
		if (tag == 2) {
			g.setColor(new Color(0x192132));
			for (int x = 12; x < width - 4; x += 25) {
				g.fillRect(x, 12, 1, 21);
			}
		}
		if (tag == 0) {
			Path2D star = new Path2D.Double();
			star.moveTo(6, 15);
			star.lineTo(13, 22);
			star.lineTo(17, 10);
			star.lineTo(22, 20);
			star.lineTo(28, 7);
			star.lineTo(31, 22);
			star.lineTo(37, 15);
			star.lineTo(33, 34);
			star.lineTo(10, 34);
			star.closePath();
			g.setColor(new Color(0x151a22));
			g.setStroke(new BasicStroke(5, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			g.draw(star);
			g.setColor(new Color(0xf6bd36));
			g.fill(star);
			g.setColor(new Color(0xffec92));
			g.setStroke(new BasicStroke(1));
			g.draw(star);
			g.fillRect(11, 29, 22, 2);
			g.setColor(new Color(0xba6b15));
			g.fillRect(12, 33, 20, 3);
			g.setColor(new Color(0xfff2b3));
			g.fillRect(20, 23, 3, 4);
		}
		if (tag == 1) {
			g.setColor(new Color(0x68f2e3));
			g.drawLine(width - 8, 1, width - 8, 5);
			g.drawLine(width - 10, 3, width - 6, 3);
		}
		g.dispose();
		tags[tag] = image;
		return image;
	}

	/**
	 * The wall heights at the two neighbouring 128-wide cells, rounded to multiples of 8, are
	 * blended by the fraction of the way into the cell to give t. Example: at local 0 with y equal
	 * to a/2, t is 0.5, so side 0 gives x of -69 and side 1 gives 709.
	 */
	public static double sideX(int side, double y, double z) {
		double cell = 14 + z / 128;
		double local = cell - Math.floor(cell);
		double a = Math.rint(SkatePark554.megaHeight(Math.floor(cell)) / 8) * 8;
		double b = Math.rint(SkatePark554.megaHeight(Math.floor(cell) + 1) / 8) * 8;
		double t = side == 0 ? (y <= a * (1 - local) ? y / a : (y - (1 - local) * (a - b)) / b) :
			(y <= b * local ? y / b : (y - local * (b - a)) / a);
		return side == 0 ? -5 - 128 * (1 - t) : 640 + 128 * (1 - t) + 5;
	}

	private static void rectangle(SkatePark554.Mesh mesh, int side, int tag, int firstX, int endX, int firstY, int endY, int ink) {
		BufferedImage image = tag(tag);
		double firstU = firstX * WIDTH[tag] / image.getWidth();
		double endU = endX * WIDTH[tag] / image.getWidth();
		// Side 0 mirrors u so the text runs the other way along z. For tag 0, pixels 0 to 120 give
		// u 0 to 185, which on side 0 becomes z 209 to 394.
		double firstZ = 24 + (side == 0 ? WIDTH[tag] - endU : firstU);
		double endZ = 24 + (side == 0 ? WIDTH[tag] - firstU : endU);
		// Image rows count downward, so y is flipped: row 0 maps to BASE plus HEIGHT.
		double firstYv = BASE[tag] + (image.getHeight() - endY) * HEIGHT[tag] / image.getHeight();
		double endYv = BASE[tag] + (image.getHeight() - firstY) * HEIGHT[tag] / image.getHeight();
		// Rejects a decal whose top comes within 6 of the lower wall height at either end.
		if (endYv > Math.min(SkatePark554.megaHeight(14 + firstZ / 128), SkatePark554.megaHeight(14 + endZ / 128)) - 6) {
			throw new IllegalStateException("Mega graffiti outside side wall");
		}
		for (double z = firstZ; z < endZ; ) {
			// Pieces are at most 16 long in z and 12 tall in y, and are cut at multiples of 128
			// where sideX switches neighbour heights, so each quad follows the wall.
			double zEnd = Math.min(endZ, Math.min(z + 16, (Math.floor(z / 128) + 1) * 128));
			for (double y = firstYv; y < endYv; ) {
				double yEnd = Math.min(endYv, y + 12);
				mesh.quad(
					sideX(side, y, z), y, z,
					sideX(side, y, zEnd), y, zEnd,
					sideX(side, yEnd, zEnd), yEnd, zEnd,
					sideX(side, yEnd, z), yEnd, z,
					SkatePark554.colour(ink)
				);
				y = yEnd;
			}
			z = zEnd;
		}
	}

	/**
	 * Copy 0 marks faces from paintStart on with -1, and copy 1 marks the faces before it. Cached
	 * results keep the paintStart that was in force when they were built.
	 */
	public static synchronized Model[] layers(Model model) {
		Model[] cached = layers.get(model);
		if (cached != null) return cached;
		Model[] result = new Model[] {
			new Model(false, false, model),
			new Model(false, false, model)
		};
		for (int i = 0; i < 2; i++) {
			result[i].faceDrawType = model.faceDrawType == null ? new int[model.numTriangles] : model.faceDrawType.clone();
			for (int face = 0; face < model.numTriangles; face++) {
				if ((face < paintStart) != (i == 0)) result[i].faceDrawType[face] = -1;
			}
		}
		layers.put(model, result);
		return result;
	}

	public static void paint(SkatePark554.Mesh mesh) {
		// Every quad added below gets a face index at or above this value.
		paintStart = mesh.f.size();
		for (int side = 0; side < 2; side++) {
			for (int tag = 0; tag < 4; tag++) {
				BufferedImage image = tag(tag);
				int width = image.getWidth();
				int height = image.getHeight();
				// Runs of equal colour that repeat on following rows are merged into one rectangle.
				java.util.Map<String, int[]> active = new HashMap<>();
				// The extra pass at y equal to height has an empty next, so it flushes every open
				// span.
				for (int y = 0; y <= height; y++) {
					java.util.Map<String, int[]> next = new HashMap<>();
					if (y < height) {
						for (int x = 0; x < width; ) {
							int ink = image.getRGB(x, y) & 0xffffff;
							int endX = x + 1;
							while (endX < width && (image.getRGB(endX, y) & 0xffffff) == ink) endX++;
							if (ink != 0) {
								String key = x + ":" + endX + ":" + ink;
								// A run with the same x range and colour as a run on the row above
								// continues that span and keeps its first row. For example, 10 to
								// 14 in one colour on rows 5 to 7 becomes one rectangle.
								int[] span = active.remove(key);
								next.put(key, span == null ? new int[] {x, endX, y, ink} : span);
							}
							x = endX;
						}
					}
					// Spans not continued on this row close here, with y as their end row, which
					// is excluded.
					for (int[] span : active.values()) rectangle(mesh, side, tag, span[0], span[1], span[2], y, span[3]);
					active = next;
				}
			}
		}
	}

}
