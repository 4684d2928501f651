/*
 * Keeps a per-pixel 1/z depth buffer and per-pixel lists of translucent glow layers over
 * Rasterizer2D.pixels, so that faces drawn out of order still layer correctly. begin starts a
 * frame, and enter binds a kind (0 means off) to the current pixel buffer. before or terrain then
 * fits the next triangle's plane, and the rasterizer sends each pixel through pixel or spanPixel,
 * which interpolate depth and composite. A stamp equal to the current frame marks a pixel's
 * entries as valid. All of this state is static and shared by every caller.
 */
package com.bribevex.entity.model;

import com.bribevex.FastRows6;
import com.bribevex.draw.Rasterizer2D;
import com.bribevex.draw.Rasterizer3D;
import com.bribevex.scene.SceneGraph;

import java.util.Arrays;

public final class SceneDepth326 {
	private static int kind;
	/**
	 * Starts at 1 so that a stamp of 0 means unwritten; stamps may also hold -frame.
	 */
	private static int frame = 1;
	private static int width;
	private static boolean face;
	private static boolean opaque;
	private static int[] target;
	private static int[] stamp = new int[0];
	private static int[] railStamp = new int[0];
	private static int[] base = new int[0];
	private static short[] transmission = new short[0];
	private static float[] depth = new float[0];
	private static int[] glowStamp = new int[0];
	private static int[] glowHead = new int[0];
	private static int[] glowBase = new int[0];
	/**
	 * Glow nodes live in these parallel pools, which double when full; node 0 ends a list.
	 */
	private static int[] glowNext = new int[8192];
	private static int[] glowColour = new int[8192];
	private static short[] glowAlpha = new short[8192];
	private static float[] glowDepth = new float[8192];
	private static int glowUsed;
	private static int alpha;
	private static double dx;
	private static double dy;
	private static double origin;
	private static double spanYContribution;
	private static double minDepth;
	private static double maxDepth;

	private SceneDepth326() {
	}

	public static void begin() {
		kind = 0;
		face = false;
		glowUsed = 0;
		// Raising frame invalidates every stamp at once; at Integer.MAX_VALUE the stamps are
		// cleared so that old values cannot match.
		if (++frame == Integer.MAX_VALUE) {
			Arrays.fill(stamp, 0);
			Arrays.fill(railStamp, 0);
			Arrays.fill(glowStamp, 0);
			frame = 1;
		}
	}

	public static void enter(int kind) {
		SceneDepth326.kind = kind;
		face = false;
		if (kind == 0)
			return;
		int pixels[] = Rasterizer2D.pixels;
		if (pixels == null) {
			SceneDepth326.kind = 0;
			return;
		}
		width = Rasterizer2D.width;
		// Stored depths mean nothing for another buffer, so the arrays are reallocated when the
		// size changes and the stamps are cleared otherwise.
		if (target != pixels) {
			target = pixels;
			if (stamp.length != pixels.length) {
				stamp = new int[pixels.length];
				railStamp = new int[pixels.length];
				depth = new float[pixels.length];
				glowStamp = new int[pixels.length];
				glowHead = new int[pixels.length];
				glowBase = new int[pixels.length];
				base = new int[pixels.length];
				transmission = new short[pixels.length];
			} else {
				Arrays.fill(stamp, 0);
				Arrays.fill(railStamp, 0);
				Arrays.fill(glowStamp, 0);
			}
		}
	}

	public static void leave() {
		kind = 0;
		face = false;
	}

	public static boolean active() {
		return kind != 0;
	}

	public static void after() {
		face = false;
	}

	public static void before(Model model, int face_num) {
		face = false;
		if (kind == 0)
			return;
		// The rasterizer gets the raw face alpha, while the compositor keeps its low 8 bits; 0
		// means opaque.
		Rasterizer3D.alpha = model.face_alpha == null ? 0 : model.face_alpha[face_num];
		int a = model.facePointA[face_num];
		int b = model.facePointB[face_num];
		int c = model.facePointC[face_num];
		double ax = Model.camera_vertex_x[a];
		double ay = Model.camera_vertex_y[a];
		double az = Model.camera_vertex_z[a];
		plane(ax, ay, az, Model.camera_vertex_x[b] - ax, Model.camera_vertex_y[b] - ay,
				Model.camera_vertex_z[b] - az, Model.camera_vertex_x[c] - ax, Model.camera_vertex_y[c] - ay,
				Model.camera_vertex_z[c] - az);
		alpha = model.face_alpha == null ? 0 : model.face_alpha[face_num] & 255;
		opaque = alpha == 0;
	}

	public static void terrain(int x0, int y0, int z0, int x1, int y1, int z1, int x2, int y2, int z2) {
		// Floor triangles are opaque kind 2; floorGouraud or floorTextured must follow, and their
		// finally blocks reset the kind even if drawing throws.
		enter(2);
		alpha = 0;
		opaque = true;
		Rasterizer3D.alpha = 0;
		plane(x0, y0, z0, x1 - (double) x0, y1 - (double) y0, z1 - (double) z0, x2 - (double) x0, y2 - (double) y0,
				z2 - (double) z0);
	}

	public static void floorGouraud(int y1, int y2, int y3, int x1, int x2, int x3, int hsl1, int hsl2, int hsl3) {
		try {
			Rasterizer3D.drawGouraudTriangle(y1, y2, y3, x1, x2, x3, hsl1, hsl2, hsl3);
		} finally {
			leave();
		}
	}

	public static void floorTextured(int y1, int y2, int y3, int x1, int x2, int x3, int l1, int l2, int l3, int tx1,
			int tx2, int tx3, int ty1, int ty2, int ty3, int tz1, int tz2, int tz3, int textureId) {
		try {
			Rasterizer3D.drawTexturedTriangle(y1, y2, y3, x1, x2, x3, l1, l2, l3, tx1, tx2, tx3, ty1, ty2, ty3, tz1, tz2, tz3,
					textureId);
		} finally {
			leave();
		}
	}

	/**
	 * Sets up a screen-space linear interpolation of 1/z for the triangle's plane.
	 */
	private static void plane(double ox, double oy, double oz, double e1x, double e1y, double e1z, double e2x,
			double e2y, double e2z) {
		// Clamping z to at least 50 keeps 1/z finite for near vertices; the min and max later
		// clamp interpolated values to this triangle's range.
		double invZ0 = 1.0D / Math.max(50.0D, oz);
		double invZ1 = 1.0D / Math.max(50.0D, oz + e1z);
		double invZ2 = 1.0D / Math.max(50.0D, oz + e2z);
		minDepth = Math.min(invZ0, Math.min(invZ1, invZ2));
		maxDepth = Math.max(invZ0, Math.max(invZ1, invZ2));
		// With n = e1 x e2 and det = n·o, 1/z = (nx*(x - originViewX) + ny*(y - originViewY)) /
		// (det*scale) + nz/det, which is folded into dx, dy and origin.
		double nx = e1y * e2z - e1z * e2y;
		double ny = e1z * e2x - e1x * e2z;
		double nz = e1x * e2y - e1y * e2x;
		double det = nx * ox + ny * oy + nz * oz;
		// For an edge-on plane, or one through the camera, face stays false and the face's writes
		// to the bound buffer are dropped.
		if (Math.abs(det) < 1.0E-8D) {
			face = false;
		} else {
			double scale = 1 << SceneGraph.viewDistance;
			dx = nx / (det * scale);
			dy = ny / (det * scale);
			origin = nz / det - dx * Rasterizer3D.originViewX - dy * Rasterizer3D.originViewY;
			face = true;
		}
	}

	public static void pixel(int[] pixels, int index, int colour) {
		// While inactive, or when drawing elsewhere, the colour is written directly and the
		// pixel's stamps are reset so that later faces skip depth tests against it.
		if (kind == 0 || face || pixels != target) {
			if (kind == 0 || !face || pixels != target) {
				pixels[index] = colour;
				if (pixels == target) {
					stamp[index] = 0;
					glowStamp[index] = 0;
				}
			} else {
				int row = index / width;
				int col = index - row * width;
				composite(pixels, index, colour, Math.max(minDepth, Math.min(maxDepth, origin + dx * col + dy * row)));
			}
		}
	}

	private static void composite(int[] pixels, int index, int colour, double depth) {
		// Depth is 1/z, so a larger value is nearer.
		if (!(depth <= 0.0D)) {
			boolean hadGlow = glowStamp[index] == frame;
			int existing = pixels[index];
			// Translucent kind-4 faces become glow layers repainted over glowBase, which holds the
			// pixel's colour from before any glow.
			if (kind == 4 && !opaque) {
				if (!hadGlow) {
					glowStamp[index] = frame;
					glowHead[index] = 0;
					glowBase[index] = existing;
				}
				addGlow(index, colour, existing, depth);
				paintGlow(pixels, index);
			} else {
				// A translucent colour was blended against the glowing pixel, so rebase moves it
				// onto the glow-free base; the glow is then repainted on top.
				if (hadGlow) {
					if (!opaque)
						colour = rebase(colour, existing, glowBase[index], alpha);
					pixels[index] = glowBase[index];
				}
				solidPixel(pixels, index, colour, depth);
				if (hadGlow) {
					glowBase[index] = pixels[index];
					paintGlow(pixels, index);
				}
			}
		} else {
			pixels[index] = colour;
			glowStamp[index] = 0;
		}
	}

	/**
	 * Inserts a glow node into the pixel's list, kept sorted by ascending depth.
	 */
	private static void addGlow(int index, int colour, int existing, double depth) {
		int node = ++glowUsed;
		if (node >= glowNext.length) {
			int newLength = glowNext.length * 2;
			glowNext = Arrays.copyOf(glowNext, newLength);
			glowColour = Arrays.copyOf(glowColour, newLength);
			glowAlpha = Arrays.copyOf(glowAlpha, newLength);
			glowDepth = Arrays.copyOf(glowDepth, newLength);
		}
		// Only the face's addition over the background is stored: with existing red 200, colour
		// 150 and alpha 128, the stored value is 150 - 100 = 50, and paintGlow rebuilds 50 + 100 =
		// 150.
		int r = Math.max(0, ((colour >> 16 & 255) - ((existing >> 16 & 255) * alpha >> 8)));
		int g = Math.max(0, ((colour >> 8 & 255) - ((existing >> 8 & 255) * alpha >> 8)));
		int b = Math.max(0, ((colour & 255) - ((existing & 255) * alpha >> 8)));
		glowColour[node] = r << 16 | g << 8 | b;
		glowAlpha[node] = (short) alpha;
		glowDepth[node] = (float) depth;
		int next = glowHead[index];
		int prev = 0;
		// Ascending 1/z puts the farthest layer first, so layers paint back to front.
		for (; next != 0 && glowDepth[next] <= depth; next = glowNext[next])
			prev = next;
		glowNext[node] = next;
		if (prev == 0)
			glowHead[index] = node;
		else
			glowNext[prev] = node;
	}

	private static void paintGlow(int[] pixels, int index) {
		int result = glowBase[index];
		// Layers behind this frame's solid surface are skipped.
		double surfaceDepth = Math.abs(stamp[index]) == frame ? depth[index] : 0.0D;
		for (int node = glowHead[index]; node != 0; node = glowNext[node]) {
			if (glowDepth[node] + 1.0E-7D < surfaceDepth)
				continue;
			int a = glowAlpha[node];
			int glow = glowColour[node];
			result = Math.min(255, ((glow >> 16 & 255) + ((result >> 16 & 255) * a >> 8))) << 16
					| Math.min(255, ((glow >> 8 & 255) + ((result >> 8 & 255) * a >> 8))) << 8
					| Math.min(255, ((glow & 255) + ((result & 255) * a >> 8)));
		}
		pixels[index] = result;
	}

	/**
	 * The stamp's sign records whether the pixel was written in kind 1 (positive) or another kind (negative).
	 */
	private static void solidPixel(int[] pixels, int index, int colour, double depth) {
		int stampValue = kind == 1 ? frame : -frame;
		// A fragment is tested against a pixel written this frame by the other stamp sign, or when
		// kind 3+ is involved; otherwise, for example kind 1 over kind 1, it overwrites in draw
		// order.
		if ((stamp[index] == -stampValue
				|| Math.abs(stamp[index]) == frame && (kind >= 3 || railStamp[index] == frame))
				&& depth + 1.0E-7D < SceneDepth326.depth[index]) {
			// A hidden fragment still shows through a translucent front: its colour replaces the
			// stored background, and the pixel shifts by the difference scaled by t.
			int t = transmission[index];
			if (t != 0) {
				int current = pixels[index];
				int oldBase = base[index];
				int newBase = opaque ? colour : rebase(colour, current, oldBase, alpha);
				pixels[index] = rebase(current, oldBase, newBase, t);
				base[index] = newBase;
			}
		} else {
			int a = opaque ? 0 : alpha;
			// Stacking over a same-sign write multiplies transmissions (128 then 128 gives 64);
			// otherwise the current pixel becomes the background.
			if (stamp[index] == stampValue)
				a = transmission[index] * a >> 8;
			else
				base[index] = pixels[index];
			pixels[index] = colour;
			transmission[index] = (short) a;
			stamp[index] = stampValue;
			railStamp[index] = kind >= 3 ? frame : 0;
			SceneDepth326.depth[index] = (float) depth;
		}
	}

	/**
	 * For example, src 100, from 50, to 150 and amount 128 give 100 + (100*128 >> 8) = 150.
	 */
	private static int rebase(int src, int from, int to, int amount) {
		return Math.max(0, Math.min(255, (src >> 16 & 255) + (((to >> 16 & 255) - (from >> 16 & 255)) * amount >> 8)))
				<< 16
				| Math.max(0, Math.min(255, (src >> 8 & 255) + (((to >> 8 & 255) - (from >> 8 & 255)) * amount >> 8)))
						<< 8
				| Math.max(0, Math.min(255, (src & 255) + (((to & 255) - (from & 255)) * amount >> 8)));
	}

	public static void beginSpan(int y) {
		spanYContribution = dy * y;
	}

	public static void spanPixel(int[] pixels, int index, int colour) {
		if (kind == 0 || face || pixels != target) {
			if (kind == 0 || !face || pixels != target) {
				pixels[index] = colour;
				if (pixels == target) {
					stamp[index] = 0;
					glowStamp[index] = 0;
				}
			} else {
				// The offset from FastRows6.scanStart plays the column role that col has in pixel,
				// and beginSpan supplies the row term.
				int offset = index - FastRows6.scanStart;
				composite(pixels, index, colour,
						Math.max(minDepth, Math.min(maxDepth, origin + dx * offset + spanYContribution)));
			}
		}
	}
}
