/*
 * Composites the login screen into one offscreen frame and draws it onto the client graphics,
 * centring the fixed 800×600 layout on a larger canvas. The panel buffers and flame bitmaps live
 * in private client fields. ensureReflection resolves these fields once, and present reads them
 * every frame. The flame bitmaps are read and drawn under the client's flame lock, the same lock
 * that mirrorRightFlameFrame takes while it rewrites the right bitmap. offsetX and offsetY give
 * the centring shift that seedX, seedY, mouseInRegion and the localLogin helpers apply or remove
 * while logged out, whereas the flame geometry scales with the canvas.
 */
package com.bribevex;

import com.bribevex.draw.ProducingGraphicsBuffer;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.InputStream;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;

/**
 * Draws the login screen centred on the client canvas: the login panels are
 * composited over a scaled background image together with scaled flame
 * overlays, then the assembled frame is drawn onto the client graphics.
 */
public final class LoginRenderBridge {

	/** Logical login canvas size. */
	private static final int BASE_W = 800, BASE_H = 600;

	/**
	 * Top-left corners of the login panels in 800×600 layout units; present, seedX and seedY add
	 * the centring offset to them.
	 */
	private static final int LOGIN_X = 202, LOGIN_Y = 171;
	private static final int ACCESSORY_X = 0, ACCESSORY_Y = 400;
	private static final int MUSIC_X = 562, MUSIC_Y = 265;
	/**
	 * Flame geometry in 800×600 units, scaled to the real canvas by scaledX and scaledY;
	 * FLAME_LEFT_X also serves as the edge inset for both flames.
	 */
	private static final int FLAME_LEFT_X = 3, FLAME_RIGHT_X = 719;
	private static final int FLAME_Y = 160, FLAME_W = 78, FLAME_H = 145;

	/**
	 * Reflective handles filled by ensureReflection; a handle left null makes the matching read
	 * and draw be skipped.
	 */
	private static Field producerImageField;
	private static Field loginBoxField, accessoriesField, musicField;
	private static Field leftFlameField, rightFlameField, flameLockField;

	/**
	 * Cached background art; stays null until a load succeeds.
	 */
	private static BufferedImage background;

	/**
	 * Set after the first attempt whether it succeeded or not, so failed lookups are not retried.
	 */
	private static boolean reflectionReady;

	private LoginRenderBridge() {
	}

	private static synchronized void ensureReflection() {
		if (reflectionReady)
			return;
		// Lookups run in this order; if one throws, it and every field after it stay null, while
		// those before it stay usable.
		try {
			producerImageField = ProducingGraphicsBuffer.class.getDeclaredField("bufferedImage");
			producerImageField.setAccessible(true);
			loginBoxField = Client.class.getDeclaredField("loginBoxImageProducer");
			loginBoxField.setAccessible(true);
			accessoriesField = Client.class.getDeclaredField("loginScreenAccessories");
			accessoriesField.setAccessible(true);
			musicField = Client.class.getDeclaredField("loginMusicImageProducer");
			musicField.setAccessible(true);
			leftFlameField = Client.class.getDeclaredField("loginLeftFlameOverlay");
			leftFlameField.setAccessible(true);
			rightFlameField = Client.class.getDeclaredField("loginRightFlameOverlay");
			rightFlameField.setAccessible(true);
			flameLockField = Client.class.getDeclaredField("loginFlameLock");
			flameLockField.setAccessible(true);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		reflectionReady = true;
	}

	/** Background art, loaded once and cached. */
	private static BufferedImage background() {
		// Unlocked fast path; the value is checked again under the class lock so that only one
		// thread performs the load.
		if (background != null)
			return background;
		synchronized (LoginRenderBridge.class) {
			if (background != null)
				return background;
			try (InputStream in = Client.class.getResourceAsStream("/com/bribevex/login_background.png")) {
				// A missing resource leaves background null, so the next call tries to load it
				// again.
				if (in != null)
					background = ImageIO.read(in);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		return background;
	}

	/**
	 * Uses the game component's width, falls back to Client.frameWidth when there is no component,
	 * and falls back to 800 when the value is zero or negative.
	 */
	private static int canvasWidth(Client client) {
		Component component = client.getGameComponent();
		int w = component != null ? component.getWidth() : Client.frameWidth;
		return w > 0 ? w : BASE_W;
	}

	private static int canvasHeight(Client client) {
		Component component = client.getGameComponent();
		int h = component != null ? component.getHeight() : Client.frameHeight;
		return h > 0 ? h : BASE_H;
	}

	/**
	 * Centring shift, never negative: a 1024-wide canvas gives (1024 − 800) / 2 = 112, and any
	 * canvas 800 wide or narrower gives 0.
	 */
	public static int offsetX(Client client) {
		return Math.max(0, (canvasWidth(client) - BASE_W) / 2);
	}

	public static int offsetY(Client client) {
		return Math.max(0, (canvasHeight(client) - BASE_H) / 2);
	}

	/**
	 * Identifies the panel buffer only by its canvas size: 360×200 takes the login box position,
	 * 300×800 the accessories position and 203×238 the music position, each shifted by the
	 * centring offset; a null buffer or any other size keeps the caller's x.
	 */
	public static int seedX(Client client, ProducingGraphicsBuffer b, int x) {
		if (b == null)
			return x;
		int ox = offsetX(client);
		if (b.canvasWidth == 360 && b.canvasHeight == 200)
			return LOGIN_X + ox;
		if (b.canvasWidth == 300 && b.canvasHeight == 800)
			return ACCESSORY_X + ox;
		if (b.canvasWidth == 203 && b.canvasHeight == 238)
			return MUSIC_X + ox;
		return x;
	}

	public static int seedY(Client client, ProducingGraphicsBuffer b, int y) {
		if (b == null)
			return y;
		int oy = offsetY(client);
		if (b.canvasWidth == 360 && b.canvasHeight == 200)
			return LOGIN_Y + oy;
		if (b.canvasWidth == 300 && b.canvasHeight == 800)
			return ACCESSORY_Y + oy;
		if (b.canvasWidth == 203 && b.canvasHeight == 238)
			return MUSIC_Y + oy;
		return y;
	}

	/**
	 * Tests the mouse against a box given in layout coordinates, inclusive on every edge; while
	 * logged out the box is shifted by the centring offset, and once logged in it is used as
	 * given.
	 */
	public static boolean mouseInRegion(Client client, int x1, int x2, int y1, int y2) {
		int ox = Client.loggedIn ? 0 : offsetX(client);
		int oy = Client.loggedIn ? 0 : offsetY(client);
		return client.mouseX >= x1 + ox && client.mouseX <= x2 + ox
				&& client.mouseY >= y1 + oy && client.mouseY <= y2 + oy;
	}

	/**
	 * Turns a screen coordinate back into a layout coordinate while logged out: a 768-high canvas
	 * gives oy = 84, so y = 300 becomes 216.
	 */
	public static int localLoginY(Client client, int y) {
		return Client.loggedIn ? y : y - offsetY(client);
	}

	public static int localLoginX(Client client, int x) {
		return Client.loggedIn ? x : x - offsetX(client);
	}

	/**
	 * Final frame blit. The background, login panels and flames are composited
	 * into an offscreen frame buffer, which is then drawn onto the client
	 * graphics in one call.
	 */
	public static void present(Client client) {
		// Without a client or a target graphics there is nothing to draw on, so the call returns
		// before any reflection or allocation.
		if (client == null || client.graphics == null)
			return;
		ensureReflection();

		int w = canvasWidth(client);
		int h = canvasHeight(client);
		if (w <= 0 || h <= 0)
			return;

		// The staging buffer is shared across calls, so concurrent calls to present would draw
		// into the same image.
		BufferedImage frame = frameBuffer(w, h);

		Graphics2D g2 = frame.createGraphics();
		try {
			// Bilinear interpolation smooths the scaled background and flames; the panels are
			// drawn at native size.
			g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);

			// Full-frame backdrop, scaled to the canvas.
			BufferedImage bg = background();
			if (bg != null)
				g2.drawImage(bg, 0, 0, w, h, null);

			int ox = offsetX(client);
			int oy = offsetY(client);

			// The login box is read from a static field (get(null)), the other two per client; an
			// exception leaves the rest of the reads undone and those panels skipped.
			ProducingGraphicsBuffer box = null, accessories = null, music = null;
			try {
				if (loginBoxField != null)
					box = (ProducingGraphicsBuffer) loginBoxField.get(null);
				if (accessoriesField != null)
					accessories = (ProducingGraphicsBuffer) accessoriesField.get(client);
				if (musicField != null)
					music = (ProducingGraphicsBuffer) musicField.get(client);
			} catch (Throwable ignored) {
			}
			// Drawing order sets the layering: background, login box, music, flames, and
			// accessories last, so the accessories panel sits above everything else.
			drawProducer(g2, box, LOGIN_X + ox, LOGIN_Y + oy);
			drawProducer(g2, music, MUSIC_X + ox, MUSIC_Y + oy);

			// Flames: the right overlay is drawn as it is; without one, the left
			// overlay is drawn horizontally mirrored in its place.
			BufferedImage left = null, right = null;
			Object flameLock = client;
			try {
				if (flameLockField != null)
					flameLock = flameLockField.get(client);
				if (leftFlameField != null)
					left = (BufferedImage) leftFlameField.get(client);
				if (rightFlameField != null)
					right = (BufferedImage) rightFlameField.get(client);
			} catch (Throwable ignored) {
			}
			// The client object stands in as the lock when the lock field is missing or holds
			// null.
			if (flameLock == null)
				flameLock = client;
			// At 800×600 the flames are 78×145 at y = 158, the left one at x = 4 and the right one
			// at x = 718.
			synchronized (flameLock) {
				int flameW = flameWidth(client);
				int flameH = flameHeight(client);
				int flameY = flameY(client);
				int leftX = flameLeftX(client);
				int rightX = mirroredRightFlameX(client);

				if (left != null)
					g2.drawImage(left, leftX, flameY, flameW, flameH, null);
				// In the fallback, giving destination x1 as rightX + flameW and x2 as rightX makes
				// drawImage flip the left bitmap horizontally into the right slot.
				if (right != null)
					g2.drawImage(right, rightX, flameY, flameW, flameH, null);
				else if (left != null)
					g2.drawImage(left, rightX + flameW, flameY, rightX, flameY + flameH,
							0, 0, left.getWidth(), left.getHeight(), null);
			}

			drawProducer(g2, accessories, ACCESSORY_X + ox, ACCESSORY_Y + oy);
		} finally {
			g2.dispose();
		}

		// The single blit happens only after g2 is disposed, so the client sees the fully composed
		// frame.
		client.graphics.drawImage(frame, 0, 0, null);
	}

	/** Full-frame RGB staging buffer, reused while the canvas size stays the same. */
	private static BufferedImage frameBuffer(int w, int h) {
		// A new TYPE_INT_RGB image is allocated only when the canvas size changes; otherwise the
		// previous image is drawn over.
		if (frame == null || frameW != w || frameH != h) {
			frame = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			frameW = w;
			frameH = h;
		}
		return frame;
	}

	private static BufferedImage frame;
	private static int frameW = -1, frameH = -1;

	/** The backing bitmap of an old in-game graphics buffer, if reachable. */
	private static BufferedImage imageOf(ProducingGraphicsBuffer buffer) {
		// Returns null when the buffer is absent or when the bufferedImage field could not be
		// resolved, which makes drawProducer draw nothing.
		if (buffer == null || producerImageField == null)
			return null;
		try {
			return (BufferedImage) producerImageField.get(buffer);
		} catch (Throwable t) {
			return null;
		}
	}

	private static void drawProducer(Graphics2D g, ProducingGraphicsBuffer buffer, int x, int y) {
		BufferedImage image = imageOf(buffer);
		if (image != null)
			g.drawImage(image, x, y, null);
	}

	/** No-op hook. */
	public static void discardDraw(ProducingGraphicsBuffer buffer, int x, Graphics graphics, int y) {
	}

	/** No-op hook. */
	public static void discardClient(Client client) {
	}

	/**
	 * Scales a layout x value by width / 800 and rounds it; for example, 78 on a 1024-wide canvas
	 * gives 99.84, which rounds to 100.
	 */
	private static int scaledX(int value, int width) {
		return (int) Math.round(value * (width / (double) BASE_W));
	}

	private static int scaledY(int value, int height) {
		return (int) Math.round(value * (height / (double) BASE_H));
	}

	public static int flameWidth(Client client) {
		return Math.max(1, scaledX(FLAME_W, canvasWidth(client)));
	}

	public static int flameHeight(Client client) {
		return Math.max(1, scaledY(FLAME_H, canvasHeight(client)));
	}

	/**
	 * The inset is at least 4: 3 scaled to 800 wide stays 3 and is raised to 4, while on 1024 wide
	 * 3.84 rounds to 4.
	 */
	private static int flameEdgeInset(Client client) {
		return Math.max(4, scaledX(FLAME_LEFT_X, canvasWidth(client)));
	}

	/**
	 * Scaled top minus 2, clamped so the flame fits vertically: at 1024×768, 160 × 1.28 rounds to
	 * 205, minus 2 gives 203, which is within [0, 768 − 186].
	 */
	public static int flameY(Client client) {
		int height = canvasHeight(client);
		int flameH = flameHeight(client);
		int y = scaledY(FLAME_Y, height) - 2;
		return Math.max(0, Math.min(y, Math.max(0, height - flameH)));
	}

	public static int flameLeftX(Client client) {
		int width = canvasWidth(client);
		int flameW = flameWidth(client);
		return Math.max(0, Math.min(flameEdgeInset(client), Math.max(0, width - flameW)));
	}

	/**
	 * Mirrors the left inset from the right edge: at 1024 wide, 1024 − 4 − 100 = 920; narrow
	 * canvases are clamped to [0, width − flameW].
	 */
	public static int flameRightX(Client client) {
		int width = canvasWidth(client);
		int flameW = flameWidth(client);
		int x = width - flameEdgeInset(client) - flameW;
		return Math.max(0, Math.min(x, Math.max(0, width - flameW)));
	}

	/**
	 * Rebuilds the "right" flame overlay as a horizontal mirror of the "left"
	 * one: clears the right bitmap, then writes the mirrored left pixels into it.
	 */
	public static void mirrorRightFlameFrame(Client client) {
		if (client == null)
			return;
		ensureReflection();

		Object lock = client;
		BufferedImage left = null, right = null;
		try {
			if (flameLockField != null)
				lock = flameLockField.get(client);
			if (leftFlameField != null)
				left = (BufferedImage) leftFlameField.get(client);
			if (rightFlameField != null)
				right = (BufferedImage) rightFlameField.get(client);
		} catch (Throwable ignored) {
		}
		// Both bitmaps are needed; with either missing the right bitmap is left untouched.
		if (left == null || right == null)
			return;
		if (lock == null)
			lock = client;

		synchronized (lock) {
			try {
				// Writes straight into the backing int arrays; a raster that is not int-backed
				// throws ClassCastException, which the catch below absorbs.
				int[] src = ((DataBufferInt) left.getRaster().getDataBuffer()).getData();
				int[] dst = ((DataBufferInt) right.getRaster().getDataBuffer()).getData();

				int w = Math.min(left.getWidth(), right.getWidth());
				int h = Math.min(left.getHeight(), right.getHeight());
				int srcStride = left.getWidth();
				int dstStride = right.getWidth();

				// The whole right array is zeroed first, so any area outside the shared width and
				// height ends up as 0.
				for (int i = 0; i < dst.length; i++)
					dst[i] = 0;

				for (int y = 0; y < h; y++) {
					int srcRow = y * srcStride;
					int dstRow = y * dstStride;
					// Row y of the right bitmap takes row y of the left reversed over the shared
					// width w: with w = 78, destination x 0 reads source x 77.
					for (int x = 0; x < w; x++)
						dst[dstRow + x] = src[srcRow + (w - 1 - x)];
				}
			} catch (Throwable ignored) {
				// Best-effort.
			}
		}
	}

	/**
	 * Returns the same position as flameRightX; present uses it for both the direct draw and the
	 * mirrored fallback.
	 */
	private static int mirroredRightFlameX(Client client) {
		return flameRightX(client);
	}

}
