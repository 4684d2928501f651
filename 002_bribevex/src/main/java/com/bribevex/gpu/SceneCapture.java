package com.bribevex.gpu;

import com.bribevex.Configuration;
import com.bribevex.draw.Rasterizer2D;
import com.bribevex.draw.Rasterizer3D;
import com.bribevex.scene.SceneGraph;

import java.util.Arrays;

/**
 * Captures the 3D world scene's triangles (screen-space, 6 floats each) plus their
 * vertex colors and optional texture planes, so a GPU pass can re-draw them.
 *
 * <p>A scene is bracketed by {@link #beginScene()} and {@link #endScene()}; in between,
 * each triangle is recorded through {@link #captureGouraud}, {@link #captureFlat} or
 * {@link #captureTextured}. Outside a capture those calls return false.
 */
public final class SceneCapture {

	/**
	 * Static-only holder; all state is shared by the render thread and the GPU thread.
	 */
	private SceneCapture() {}

	/**
	 * Runtime flag. Capturing only starts when this, Configuration.gpuHdScene and an
	 * active GPU renderer are all set.
	 */
	public static volatile boolean enabled = false;

	/**
	 * The raster is flooded with this colour at the start of a captured scene, so any
	 * pixel still holding it afterwards was not covered by a scene triangle.
	 */
	public static final int KEY_COLOR = 0xFE01FE;

	private static final int INITIAL_TRIANGLES = 16384;

	private static boolean capturing;

	// Render-thread live capture buffers (only written while `capturing`).
	private static int[] sceneRaster;
	// Width/height of the raster at beginScene.
	private static int sceneWidth, sceneHeight;
	/**
	 * Six floats per triangle: x1, y1, x2, y2, x3, y3 in screen pixels.
	 */
	private static float[] verts = new float[INITIAL_TRIANGLES * 6];
	/**
	 * Three ints per triangle, one ARGB colour per vertex in the same order as verts.
	 */
	private static int[] colors = new int[INITIAL_TRIANGLES * 3];
	// Texture support: per-triangle texture id (-1 = untextured) and, for textured
	// triangles, 9 floats (the a, b and d plane values at each of the three vertices)
	// linking screen coordinates back to texture space.
	private static int[] texIds = new int[INITIAL_TRIANGLES];
	private static float[] texABC = new float[INITIAL_TRIANGLES * 9];
	private static int triCount;

	// Texture info for the triangle currently being added by captureTextured.
	private static int pendingTexId = -1;  // -1 = untextured
	private static final float[] pendingABC = new float[9];

	// Published snapshot handed to the GPU thread.
	private static final Object frameLock = new Object();
	private static float[] frameVerts = new float[0];
	private static int[] frameColors = new int[0];
	private static int[] frameTexIds = new int[0];
	private static float[] frameTexABC = new float[0];
	private static int frameTriCount;
	private static int[] frameRaster;

	/** Starts capturing a scene into the current 2D raster. No-op unless enabled and the GPU is active. */
	public static void beginScene() {
		if (!enabled || !Configuration.gpuHdScene || !GpuRenderer.get().isActive()) {
			return;
		}
		sceneRaster = Rasterizer2D.pixels;
		sceneWidth = Rasterizer2D.width;
		sceneHeight = Rasterizer2D.height;
		if (sceneRaster == null) {
			return; // no raster to capture into
		}
		// Flood the target with the key colour so pixels the 3D scene does not cover
		// can be told apart afterwards.
		Arrays.fill(sceneRaster, KEY_COLOR);
		triCount = 0;
		capturing = true;
	}

	/** Ends the current capture and publishes it as the latest frame snapshot. */
	public static void endScene() {
		if (!capturing) {
			return;
		}
		capturing = false;
		// Each published frame gets arrays of its own, sized to its triangles, so a reader still
		// drawing the previous frame is never written over.
		float[] publishedVerts = Arrays.copyOf(verts, triCount * 6);
		int[] publishedColors = Arrays.copyOf(colors, triCount * 3);
		int[] publishedTexIds = Arrays.copyOf(texIds, triCount);
		// texABC slots of untextured triangles hold whatever was there before; readers must
		// check texIds for -1 first.
		float[] publishedTexABC = Arrays.copyOf(texABC, triCount * 9);
		synchronized (frameLock) {
			frameVerts = publishedVerts;
			frameColors = publishedColors;
			frameTexIds = publishedTexIds;
			frameTexABC = publishedTexABC;
			frameTriCount = triCount;
			// This is the live raster reference, not a copy, so isSceneRaster can match it by
			// identity.
			frameRaster = sceneRaster;
		}
	}

	/**
	 * Capture one Gouraud-shaded triangle; the three HSL values are converted to RGB
	 * through Rasterizer3D.hslToRgb.
	 *
	 * @return true if captured (the caller must SKIP its CPU fill).
	 */
	public static boolean captureGouraud(int y1, int y2, int y3,
			int x1, int x2, int x3,
			int hsl1, int hsl2, int hsl3) {
		if (!capturing) {
			return false;
		}
		final int[] c = Rasterizer3D.hslToRgb;
		// Only the low 16 bits index the colour table.
		add(x1, y1, x2, y2, x3, y3,
				c[hsl1 & 0xffff], c[hsl2 & 0xffff], c[hsl3 & 0xffff]);
		return true;
	}

	/**
	 * Capture one flat-shaded triangle: the same rgb at all three vertices.
	 *
	 * @return true if captured.
	 */
	public static boolean captureFlat(int y1, int y2, int y3,
			int x1, int x2, int x3, int rgb) {
		if (!capturing) {
			return false;
		}
		add(x1, y1, x2, y2, x3, y3, rgb, rgb, rgb);
		return true;
	}

	/**
	 * Capture one textured triangle. Each vertex gets a gray light of
	 * (127 - rgbLight) << 1, and the 9 a/b/d floats define the screen-to-texture plane
	 * evaluated at the three vertices (see fields).
	 *
	 * @return true if captured (the caller must SKIP its software textured fill).
	 */
	public static boolean captureTextured(int y1, int y2, int y3,
			int x1, int x2, int x3,
			int rgbLight1, int rgbLight2, int rgbLight3,
			int texX1, int texX2, int texX3,
			int texY1, int texY2, int texY3,
			int texZ1, int texZ2, int texZ3, int textureId) {
		if (!capturing) {
			return false;
		}
		// Face light per vertex, clamped to [0,255].
		int l1 = clampLight((127 - rgbLight1) << 1);
		int l2 = clampLight((127 - rgbLight2) << 1);
		int l3 = clampLight((127 - rgbLight3) << 1);

		// Texture plane setup.
		int vDx1 = texX1 - texX2;
		int vDy1 = texY1 - texY2;
		int vDz1 = texZ1 - texZ2;
		int vDx2 = texX3 - texX1;
		int vDy2 = texY3 - texY1;
		int vDz2 = texZ3 - texZ1;
		// With viewDistance 9 the origin terms a0, b0 and d0 get one bit less shift, halving them
		// against the step terms.
		int shift = SceneGraph.viewDistance == 9 ? 14 : 15;
		int a0 = (vDx2 * texY1 - vDy2 * texX1) << shift; // tu @ viewport origin
		int aX = (vDy2 * texZ1 - vDz2 * texY1) << 8;     // tu step / screen x
		int aY = (vDz2 * texX1 - vDx2 * texZ1) << 5;     // tu step / screen y
		int b0 = (vDx1 * texY1 - vDy1 * texX1) << shift; // tv @ viewport origin
		int bX = (vDy1 * texZ1 - vDz1 * texY1) << 8;
		int bY = (vDz1 * texX1 - vDx1 * texZ1) << 5;
		int d0 = (vDy1 * vDx2 - vDx1 * vDy2) << shift;   // tw @ viewport origin
		int dX = (vDz1 * vDy2 - vDy1 * vDz2) << 8;
		int dY = (vDx1 * vDz2 - vDz1 * vDx2) << 5;
		// Vertex positions are taken relative to the view origin.
		float cx = Rasterizer3D.originViewX;
		float cy = Rasterizer3D.originViewY;
		// Scales the fixed-point plane values down by 2^24.
		final float SHIFT = 1f / 16777216f;
		final int[] sx = {x1, x2, x3};
		final int[] sy = {y1, y2, y3};
		for (int i = 0; i < 3; i++) {
			float dpx = sx[i] - cx;
			float dpy = sy[i] - cy;
			// Dividing the <<8 x step by 8 leaves a net <<5, matching the y step; float division
			// keeps the fraction an int shift would lose.
			pendingABC[i * 3]     = (a0 + (aX / 8f) * dpx + aY * dpy) * SHIFT;
			pendingABC[i * 3 + 1] = (b0 + (bX / 8f) * dpx + bY * dpy) * SHIFT;
			pendingABC[i * 3 + 2] = (d0 + (dX / 8f) * dpx + dY * dpy) * SHIFT;
		}
		// One-shot: add() records the pending texture id and plane for this triangle only.
		pendingTexId = textureId;
		add(x1, y1, x2, y2, x3, y3, gray(l1), gray(l2), gray(l3));
		// Reset so later flat and Gouraud triangles are recorded as untextured.
		pendingTexId = -1;
		return true;
	}

	private static int clampLight(int l) {
		return l < 0 ? 0 : (l > 255 ? 255 : l);
	}

	/**
	 * Expects 0..255 and repeats it in R, G and B; 0x80 gives 0x808080.
	 */
	private static int gray(int l) {
		return (l << 16) | (l << 8) | l;
	}

	private static void add(int x1, int y1, int x2, int y2, int x3, int y3,
			int rgb1, int rgb2, int rgb3) {
		// Fold the current Rasterizer3D alpha into the top byte of each vertex colour.
		int a = 256 - Rasterizer3D.alpha;
		if (a < 0) a = 0; else if (a > 255) a = 255;
		int aShift = a << 24;
		rgb1 = aShift | (rgb1 & 0xFFFFFF);
		rgb2 = aShift | (rgb2 & 0xFFFFFF);
		rgb3 = aShift | (rgb3 & 0xFFFFFF);
		// All four arrays double together to keep the per-triangle ratio; 16384 triangles grow to
		// 32768.
		if (triCount * 6 >= verts.length) {
			float[] nv = new float[verts.length * 2];
			int[] nc = new int[colors.length * 2];
			int[] nt = new int[texIds.length * 2];
			float[] na = new float[texABC.length * 2];
			System.arraycopy(verts, 0, nv, 0, verts.length);
			System.arraycopy(colors, 0, nc, 0, colors.length);
			System.arraycopy(texIds, 0, nt, 0, texIds.length);
			System.arraycopy(texABC, 0, na, 0, texABC.length);
			verts = nv;
			colors = nc;
			texIds = nt;
			texABC = na;
		}
		int vo = triCount * 6;
		int co = triCount * 3;
		verts[vo] = x1;
		verts[vo + 1] = y1;
		verts[vo + 2] = x2;
		verts[vo + 3] = y2;
		verts[vo + 4] = x3;
		verts[vo + 5] = y3;
		colors[co] = rgb1;
		colors[co + 1] = rgb2;
		colors[co + 2] = rgb3;
		// texIds is written for every triangle, but texABC only for textured ones.
		texIds[triCount] = pendingTexId;
		if (pendingTexId >= 0) {
			System.arraycopy(pendingABC, 0, texABC, triCount * 9, 9);
		}
		triCount++;
	}

	/**
	 * True if capturing is enabled and the given raster buffer holds the most recently
	 * published, non-empty scene snapshot.
	 */
	static boolean isSceneRaster(int[] raster) {
		synchronized (frameLock) {
			// An empty capture never counts as a scene raster.
			return enabled && frameRaster != null && frameRaster == raster && frameTriCount > 0;
		}
	}

	/**
	 * Hand the most recent complete-scene snapshot to the GPU thread.
	 * @return the triangle count, or 0.
	 */
	static int copyFrame(float[][] vertsOut, int[][] colorsOut, int[][] texIdsOut,
			float[][] texABCOut) {
		synchronized (frameLock) {
			vertsOut[0] = frameVerts;
			colorsOut[0] = frameColors;
			texIdsOut[0] = frameTexIds;
			texABCOut[0] = frameTexABC;
			return frameTriCount;
		}
	}
}
