/*
 * Builds the Grow House mural as a flat mesh in two passes. compose draws the border, dotted
 * field, leaf fan, two lines of lettering, bars and sparkles into a scratch mesh through rect,
 * disk, stroke, leaf, fan, text and star. build rasterises that mesh's faces into a 224 by 600
 * paint image and hands it to GrowMuralFlower611 to blend in the flower. It then rebuilds each
 * image row as flat-colour triangles on the caller's mesh. The image is the only state the passes
 * share, so the flower has to be painted after the faces and before any row is read.
 */
package com.bribevex.expansion;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * The Grow House mural: a textured background with a flower at its centre.
 */
public final class GrowMural610 {

	private GrowMural610() {
	}

	private static int colour(final int rgb) {
		return SkatePark554.colour(rgb);
	}

	private static void rect(final SkatePark554.Mesh mesh, final double x, final double z, final double width,
			final double depth, final int rgb, final double y) {
		// Axis-aligned rectangle lying flat at height y, spanning x to x + width and z to z +
		// depth.
		mesh.quad(x, y, z, x + width, y, z, x + width, y, z + depth, x, y, z + depth, colour(rgb));
	}

	private static void disk(final SkatePark554.Mesh mesh, final double x, final double z, final double radiusX,
			final double radiusZ, final int rgb, final double y) {
		// Each segment covers PI / 20 radians (9 degrees), and each quad repeats the centre as its
		// fourth corner, so it is really a triangle.
		final int segments = 40;

		for (int index = 0; index < segments; index++) {
			final double a0 = Math.PI * index / (segments / 2.0);
			final double a1 = Math.PI * (index + 1) / (segments / 2.0);
			mesh.quad(x, y, z, x + radiusX * Math.cos(a0), y, z + radiusZ * Math.sin(a0),
					x + radiusX * Math.cos(a1), y, z + radiusZ * Math.sin(a1), x, y, z, colour(rgb));
		}
	}

	/** A four-point sparkle. */
	private static void star(final SkatePark554.Mesh mesh, final double x, final double z, final double size,
			final int rgb) {
		// Two overlapping diamonds, one twice as tall as wide and one twice as wide as tall.
		final double y = 5.0;
		mesh.quad(x - size, y, z, x, y, z - size * 2.0, x + size, y, z, x, y, z + size * 2.0, colour(rgb));
		mesh.quad(x - size * 2.0, y, z, x, y, z - size, x + size * 2.0, y, z, x, y, z + size, colour(rgb));
	}

	/** A filled line segment, offset by width on each side. */
	private static void stroke(final SkatePark554.Mesh mesh, final double fromX, final double fromZ,
			final double toX, final double toZ, final double width, final int rgb, final double y) {
		final double deltaX = toX - fromX;
		final double deltaZ = toZ - fromZ;
		final double length = Math.hypot(deltaX, deltaZ);
		// The unit perpendicular scaled by width, so the band is 2 * width thick in total.
		final double normalX = -deltaZ / length * width;
		final double normalZ = deltaX / length * width;
		mesh.quad(fromX + normalX, y, fromZ + normalZ, toX + normalX, y, toZ + normalZ, toX - normalX,
				y, toZ - normalZ, fromX - normalX, y, fromZ - normalZ, colour(rgb));
	}

	/**
	 * A single long-pointed leaf with a serrated edge, a central vein and side
	 * ribs.
	 */
	private static void leaf(final SkatePark554.Mesh mesh, final double baseX, final double baseZ,
			final double angle, final double length) {
		final double sinA = Math.sin(angle);
		final double cosA = Math.cos(angle);
		// (px, pz) is perpendicular to the leaf axis (sinA, cosA), so offsets push the edge
		// sideways from the axis.
		final double px = cosA;
		final double pz = -sinA;
		final int steps = 18;

		for (int side : new int[] { -1, 1 }) {
			double previousX = baseX;
			double previousZ = baseZ;

			for (int index = 1; index <= steps; index++) {
				final double t = index / (double) steps;
				// Odd steps bulge to 1.05 and even steps pull in to 0.72, which alternates the
				// edge in and out to make the serration.
				final double offset = Math.sin(Math.PI * t) * length * 0.145
						* (index % 2 == 0 ? 0.72 : 1.05) * side;
				final double currentX = baseX + sinA * length * t + px * offset;
				final double currentZ = baseZ + cosA * length * t + pz * offset;
				// Each quad fans from the base through two edge points to the tip, so one side of
				// the blade is filled without gaps.
				mesh.quad(baseX, 6.0, baseZ, previousX, 6.0, previousZ, currentX, 6.0, currentZ,
						baseX + sinA * length, 6.0, baseZ + cosA * length,
						colour(side < 0 ? 0x3d925b : 0x72b85e));
				previousX = currentX;
				previousZ = currentZ;
			}
		}

		// Vein stops at 96% of the length so the tip stays pointed.
		stroke(mesh, baseX, baseZ, baseX + sinA * length * 0.96, baseZ + cosA * length * 0.96,
				1.8, 0xb4d184, 7.0);

		for (int rib = 3; rib <= 7; rib++) {
			for (int side : new int[] { -1, 1 }) {
				// Ribs sit at t = 3/9 up to 7/9, each starting on the vein 0.10 of the length
				// further down and angling out towards the edge.
				final double t = rib / 9.0;
				final double offset = Math.sin(Math.PI * t) * length * 0.11 * side;
				stroke(mesh, baseX + sinA * length * (t - 0.10), baseZ + cosA * length * (t - 0.10),
						baseX + sinA * length * t + px * offset, baseZ + cosA * length * t + pz * offset,
						1.0, 0x92c276, 7.0);
			}
		}
	}

	private static void fan(final SkatePark554.Mesh mesh, final double centreX, final double centreZ,
			final double scale) {
		// Stem runs from 68 units above the centre to 18 units below it, scaled.
		stroke(mesh, centreX, centreZ - 68.0 * scale, centreX, centreZ + 18.0 * scale, 4.0 * scale,
				0x4a995f, 5.0);
		// Angles are in degrees and mirror about zero, with lengths matched so the fan is
		// symmetric and the middle leaf is longest.
		final double[] angles = { -78.0, -52.0, -26.0, 0.0, 26.0, 52.0, 78.0 };
		final double[] lengths = { 108.0, 172.0, 218.0, 254.0, 218.0, 172.0, 108.0 };

		for (int index = 0; index < angles.length; index++) {
			leaf(mesh, centreX, centreZ, angles[index] * Math.PI / 180.0, lengths[index] * scale);
		}
	}

	private static void text(final SkatePark554.Mesh mesh, final String value, final double z, final int rgb) {
		final int width = 320;
		final int height = 44;
		final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		final Graphics2D graphics = image.createGraphics();
		graphics.setFont(new Font("SansSerif", Font.BOLD, 38));
		graphics.setColor(Color.WHITE);
		final int advance = graphics.getFontMetrics().stringWidth(value);
		// Squeezes or stretches the text horizontally so it spans about 300 of the 320 pixels
		// whatever its natural width.
		graphics.scale(300.0 / advance, 1.0);
		graphics.drawString(value, 1, 36);
		graphics.dispose();

		for (int row = 0; row < height; row++) {
			int start = 0;
			while (start < width) {
				if ((image.getRGB(start, row) & 0xffffff) == 0) {
					start++;
					continue;
				}

				int end = start + 1;
				while (end < width && (image.getRGB(end, row) & 0xffffff) != 0) {
					end++;
				}

				// Maps image columns 0..320 onto x -208..336, so each pixel is 1.7 units wide.
				final double x = -208.0 + start * 544.0 / width;
				// Rows run upward in z: row 0 lands at z + 176 and each row is 4 units tall.
				final double rowZ = z + (height - row) * 4.0;
				final double spanWidth = (end - start) * 544.0 / width;
				/* A dark offset shadow beneath each lit span. */
				rect(mesh, x + 5.0, rowZ - 7.0, spanWidth, 4.0, 0x030d1c, 8.0);
				rect(mesh, x, rowZ, spanWidth, 4.0, rgb, 9.0);
				start = end;
			}
		}
	}

	/**
	 * Returns the columns where the colour changes, plus 0 and the image width as sentinels. A row
	 * outside the image yields only those two, so the first and last rows have no neighbour cuts.
	 */
	private static SortedSet<Integer> cuts(final BufferedImage image, final int row) {
		final SortedSet<Integer> result = new TreeSet<>();
		result.add(0);
		result.add(image.getWidth());

		if (row < 0 || row >= image.getHeight()) {
			return result;
		}

		for (int x = 1; x < image.getWidth(); x++) {
			if (image.getRGB(x, row) != image.getRGB(x - 1, row)) {
				result.add(x);
			}
		}

		return result;
	}

	/**
	 * Rasterises the composed mural into a low-resolution paint image, blends in
	 * the flower, and rebuilds each row as flat-colour spans whose edges are joined
	 * to the cuts of the neighbouring rows by triangles.
	 */
	public static void build(final SkatePark554.Mesh mesh) {
		// Shapes are drawn into a scratch mesh first because only their rasterised colours reach
		// the caller's mesh.
		final SkatePark554.Mesh background = new SkatePark554.Mesh();
		compose(background);

		final int displayWidth = 224;
		final int displayHeight = 600;
		final BufferedImage paint = new BufferedImage(displayWidth, displayHeight,
				BufferedImage.TYPE_INT_ARGB);
		final Graphics2D graphics = paint.createGraphics();

		for (int[] face : background.f) {
			final int[] x = new int[3];
			final int[] y = new int[3];

			for (int corner = 0; corner < 3; corner++) {
				final int[] vertex = background.v.get(face[corner]);
				// Only x and z are used and faces are filled in insertion order, so later shapes
				// cover earlier ones regardless of height. x -242..370 maps to columns 0..224, and
				// z 845 down to -805 maps to rows 0..600, so each row is 2.75 units tall.
				x[corner] = (int) Math.round((vertex[0] + 242) * displayWidth / 612.0);
				y[corner] = (int) Math.round((845 - vertex[2]) * displayHeight / 1650.0);
			}

			// The face's fourth entry is stored as an opaque pixel, so any untouched pixel keeps
			// alpha 0.
			graphics.setColor(new Color(0xff000000 | face[3], true));
			graphics.fillPolygon(x, y, 3);
		}

		graphics.dispose();
		// The flower is blended after the faces so it overwrites them, and before the rows are
		// read so its colours are meshed.
		GrowMuralFlower611.paint(paint);

		for (int row = 0; row < displayHeight; row++) {
			final SortedSet<Integer> currentCuts = cuts(paint, row);
			// Adding the neighbour rows' cuts means shared edges get vertices at the same columns
			// from both rows, so no edge vertex sits on the middle of another triangle's side.
			final SortedSet<Integer> visibleTopCuts = new TreeSet<>(currentCuts);
			final SortedSet<Integer> visibleBottomCuts = new TreeSet<>(currentCuts);
			visibleTopCuts.addAll(cuts(paint, row - 1));
			visibleBottomCuts.addAll(cuts(paint, row + 1));
			final Integer[] currentArray = currentCuts.toArray(new Integer[currentCuts.size()]);
			final double topZ = 845.0 - row * 1650.0 / displayHeight;
			final double bottomZ = 845.0 - (row + 1) * 1650.0 / displayHeight;

			for (int index = 0; index < currentArray.length - 1; index++) {
				final int leftCut = currentArray[index];
				final int rightCut = currentArray[index + 1];
				// The span is one colour between consecutive cuts of this row, so its left pixel
				// stands for all of it.
				final int argb = paint.getRGB(leftCut, row);

				// Alpha 0 means no face covered this pixel, so nothing is emitted there.
				if (argb >>> 24 == 0) {
					continue;
				}

				// Only the low 16 bits go back into the face, matching the packed value the flower
				// blending decodes.
				final int pixel = argb & 0xffff;
				final List<Integer> topVertices = new ArrayList<Integer>();
				final List<Integer> bottomVertices = new ArrayList<Integer>();
				final List<Integer> topCutColumns = new ArrayList<Integer>();
				final List<Integer> bottomCutColumns = new ArrayList<Integer>();

				for (int cut : visibleTopCuts) {
					if (cut >= leftCut && cut <= rightCut) {
						topVertices.add(mesh.vertex(cut * 612.0 / displayWidth - 242.0, 3.0, topZ));
						topCutColumns.add(cut);
					}
				}

				for (int cut : visibleBottomCuts) {
					if (cut >= leftCut && cut <= rightCut) {
						bottomVertices.add(mesh.vertex(cut * 612.0 / displayWidth - 242.0, 3.0, bottomZ));
						bottomCutColumns.add(cut);
					}
				}

				int topAt = 0;
				int bottomAt = 0;

				/*
				 * Advance along the top and bottom cut rows together, always stepping the
				 * side whose next cut lies further left, emitting one triangle per step.
				 */
				while (topAt < topVertices.size() - 1 || bottomAt < bottomVertices.size() - 1) {
					// Example: top cuts {0, 5, 10} and bottom cuts {0, 10}. Since 5 <= 10, emit
					// (t0, b0, t5). Since 10 <= 10, emit (t5, b0, t10). The top is then exhausted,
					// so emit (t10, b0, b10), giving three triangles.
					if (topAt < topVertices.size() - 1
							&& (bottomAt == bottomVertices.size() - 1
									|| topCutColumns.get(topAt + 1) <= bottomCutColumns.get(bottomAt + 1))) {
						mesh.f.add(new int[] { topVertices.get(topAt), bottomVertices.get(bottomAt),
								topVertices.get(topAt + 1), pixel });
						topAt++;
					} else {
						mesh.f.add(new int[] { topVertices.get(topAt), bottomVertices.get(bottomAt),
								bottomVertices.get(bottomAt + 1), pixel });
						bottomAt++;
					}
				}
			}
		}
	}

	private static void compose(final SkatePark554.Mesh mesh) {
		/*
		 * An earth-coloured border around a dark field, both rounded at each end.
		 */
		rect(mesh, -242.0, -710.0, 612.0, 1460.0, 0xb88b4e, 2.0);
		// Call order sets overlap in build, so the border goes first and the dark field on top of
		// it.
		disk(mesh, 64.0, -710.0, 306.0, 95.0, 0xb88b4e, 2.0);
		disk(mesh, 64.0, 750.0, 306.0, 95.0, 0xb88b4e, 2.0);
		rect(mesh, -231.0, -710.0, 590.0, 1460.0, 0x142e2a, 3.0);
		disk(mesh, 64.0, -710.0, 295.0, 84.0, 0x142e2a, 3.0);
		disk(mesh, 64.0, 750.0, 295.0, 84.0, 0x142e2a, 3.0);

		// A fixed seed gives the same 90 dot positions, sizes and colours on every build.
		final Random rng = new Random(610L);

		for (int index = 0; index < 90; index++) {
			final double x = -204 + rng.nextInt(536);
			final double z = -722 + rng.nextInt(1450);
			// Dots whose z falls between -240 and 270 are dropped, leaving the band between the
			// two bars clear for the lettering.
			if (z > -240.0 && z < 270.0) {
				continue;
			}
			disk(mesh, x, z, 2 + rng.nextInt(5), 2 + rng.nextInt(4), index % 3 == 0 ? 0x7e557f : 0x336e51,
					4.0);
		}

		disk(mesh, 64.0, 530.0, 230.0, 212.0, 0x203e37, 4.0);
		fan(mesh, 64.0, 355.0, 1.45);

		// Each line's z is the bottom of its 176-unit-tall row block.
		text(mesh, "PLANET", 40.0, 0xb6edc5);
		text(mesh, "PROGRESS", -175.0, 0xf4d69b);

		rect(mesh, -176.0, -219.0, 480.0, 5.0, 0x94618c, 5.0);
		rect(mesh, -176.0, 249.0, 480.0, 5.0, 0x94618c, 5.0);

		star(mesh, -206.0, 23.0, 8.0, 0xd9b974);
		star(mesh, 334.0, 23.0, 8.0, 0xd9b974);
	}
}
