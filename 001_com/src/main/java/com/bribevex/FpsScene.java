/*
 * Wraps scene rendering with scene timing and ClickAccuracy414 begin and finish calls. In mobile
 * mode it renders into a half-size buffer and then doubles each pixel into the screen buffer.
 * Rasterizer, pick and click globals are changed for that pass and set back in a finally block.
 */
package com.bribevex;

import com.bribevex.draw.Rasterizer2D;
import com.bribevex.draw.Rasterizer3D;
import com.bribevex.entity.model.ClickAccuracy414;
import com.bribevex.entity.model.Model;
import com.bribevex.scene.SceneGraph;

import java.lang.reflect.Field;
import java.util.Arrays;

public final class FpsScene {
	/**
	 * Half-size buffer kept between frames and rebuilt only when its size changes.
	 */
	private static int[] small; private static int smallW, smallH;
	private static final Field cx = field("clickScreenX"), cy = field("clickScreenY");

	private static Field field(String name) {
		try { Field f = SceneGraph.class.getDeclaredField(name); f.setAccessible(true); return f; }
		catch (Exception e) { throw new IllegalStateException(e); }
	}

	public static void render(SceneGraph scene, int xOffset, int yOffset, int preloadedViewportHeight, int zOffset, int height, int yaw) {
		ClickAccuracy414.begin();
		long started = System.nanoTime();
		try { renderNative(scene, xOffset, yOffset, preloadedViewportHeight, zOffset, height, yaw); }
		finally { FpsMetrics.scene(System.nanoTime() - started); ClickAccuracy414.finish(); }
	}

	private static void renderNative(SceneGraph scene, int xOffset, int yOffset, int preloadedViewportHeight, int zOffset, int height, int yaw) {
		if (!FpsOptions.mobile) {
			scene.render(xOffset, yOffset, preloadedViewportHeight, zOffset, height, yaw); return;
		}
		int width = Rasterizer2D.width, fullH = Rasterizer2D.height;
		// Too small to halve usefully, so it renders at full size.
		if (width < 4 || fullH < 4) { scene.render(xOffset, yOffset, preloadedViewportHeight, zOffset, height, yaw); return; }
		int[] screen = Rasterizer2D.pixels, savedScan = Rasterizer3D.scanOffsets;
		int topY = Rasterizer2D.topY, bottomY = Rasterizer2D.bottomY, leftX = Rasterizer2D.leftX, bottomX = Rasterizer2D.bottomX;
		int centerX = Rasterizer3D.originViewX, centerY = Rasterizer3D.originViewY, fov = SceneGraph.viewDistance;
		int modelX = Model.pickX, modelY = Model.pickY, clickX = 0, clickY = 0;
		// Rounds up, e.g. a width of 765 gives 383, so the last odd column maps to column 382.
		int w = (width + 1) / 2, h = (fullH + 1) / 2;
		// A reused buffer is cleared so areas the scene leaves untouched do not show the last
		// frame.
		if (small == null || w != smallW || h != smallH) { small = new int[w * h]; smallW = w; smallH = h; } else Arrays.fill(small, 0);
		// Render the scene at half resolution, then upscale it into the full-size buffer.
		try {
			// Click and pick points are halved so picking lines up with the half-size view.
			clickX = cx.getInt(null); clickY = cy.getInt(null); cx.setInt(null, clickX / 2); cy.setInt(null, clickY / 2);
			Model.pickX = modelX / 2; Model.pickY = modelY / 2;
			Rasterizer2D.initDrawingArea(h, w, small); Rasterizer3D.useViewport();
			// The view centre is halved and viewDistance is lowered by one for the half-size pass.
			Rasterizer3D.originViewX = centerX / 2; Rasterizer3D.originViewY = centerY / 2; SceneGraph.viewDistance = fov - 1;
			scene.render(xOffset, yOffset, preloadedViewportHeight, zOffset, height, yaw);
			for (int y = 0; y < fullH; y++) {
				int src = y / 2 * w, dst = y * width;
				// Each half-size pixel fills a 2 by 2 block; reading at y/2 and x/2 stays inside
				// the rounded-up buffer.
				for (int x = 0; x < width; x++) screen[dst + x] = small[src + x / 2];
			}
		} catch (IllegalAccessException e) { throw new IllegalStateException(e); }
		finally {
			SceneGraph.viewDistance = fov; Model.pickX = modelX; Model.pickY = modelY;
			// Points drawing back at the full screen buffer and restores the saved clip bounds.
			Rasterizer2D.initDrawingArea(fullH, width, screen); Rasterizer2D.setDrawingArea(bottomY, leftX, bottomX, topY);
			Rasterizer3D.scanOffsets = savedScan; Rasterizer3D.originViewX = centerX; Rasterizer3D.originViewY = centerY;
			try { cx.setInt(null, clickX); cy.setInt(null, clickY); } catch (IllegalAccessException e) { throw new IllegalStateException(e); }
		}
	}
}
