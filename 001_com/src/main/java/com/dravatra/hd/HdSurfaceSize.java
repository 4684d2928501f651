package com.dravatra.hd;

import java.awt.Canvas;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

import net.runelite.client.util.OSType;

/** Converts the window canvas's logical size into the GPU surface size HD needs. */
public final class HdSurfaceSize {
	private HdSurfaceSize() {
	}

	/** Physical surface width for a logical canvas width. */
	public static int width(int logicalWidth, Canvas canvas) {
		return physical(logicalWidth, canvas, true);
	}

	/** Physical surface height for a logical canvas height. */
	public static int height(int logicalHeight, Canvas canvas) {
		return physical(logicalHeight, canvas, false);
	}

	/**
	 * macOS is already device pixels. Other OSes read the current AWT transform,
	 * then fall back to the graphics config's default when the canvas has no graphics.
	 */
	private static int physical(int logicalValue, Canvas canvas, boolean width) {
		if (OSType.getOSType() == OSType.MacOS) {
			return logicalValue;
		}
		// getGraphics can return null before the canvas is displayable. A Graphics it does return
		// must be disposed, hence the finally.
		Graphics2D g = (Graphics2D) canvas.getGraphics();
		try {
			AffineTransform transform = g != null
				? g.getTransform()
				: canvas.getGraphicsConfiguration().getDefaultTransform();
			double scale = width ? transform.getScaleX() : transform.getScaleY();
			return scaled(scale, logicalValue);
		} finally {
			if (g != null) {
				g.dispose();
			}
		}
	}

	static int scaled(double scale, int logicalValue) {
		// Rounds half up for positive values: 1.25 × 1366 = 1707.5 becomes 1708.
		return (int) (scale * logicalValue + 0.5);
	}
}
