/*
 * Replaces the client camera with a free-moving one for as long as the static state field holds a
 * State. A "pporb:start" chat message captures the current camera pose, region base, plane, zoom
 * and view distance into a new State. The key and mouse handlers record held keys, drag and flags
 * in that State. tick turns held keys into movement and, when a token is set, reports the position
 * to the server as "pporb" commands. frame, draw and finishFrame copy the pose into the client
 * camera and render a full-window view with a help panel. stop puts back the captured values.
 */
package com.bribevex;

import com.bribevex.draw.ProducingGraphicsBuffer;
import com.bribevex.draw.Rasterizer2D;
import com.bribevex.draw.Rasterizer3D;
import com.bribevex.scene.SceneGraph;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Free-flying Oculus orb camera driven by local keyboard and mouse input. Client internals are
 * reached through reflection.
 */
public final class OculusOrb577 {

	/**
	 * Null means the orb is off; public entry points read it once into a local, so one instance is
	 * used for the whole call even if stop clears the field meanwhile.
	 */
	private static volatile State state;
	/**
	 * The position of each name is the index passed to get and set and used with fields[]: 0
	 * regionBaseX, 1 regionBaseY, 2 plane, 3 loadingStage, 4 yCameraCurve, 5 xCameraCurve, 6
	 * gameScreenImageProducer (static, read with a null target), 7 welcomeScreenRaised (boolean)
	 * and 8 tickDelta, so reordering this array changes what every index refers to.
	 */
	private static final String[] FIELD_NAMES = {
			"regionBaseX", "regionBaseY", "plane", "loadingStage",
			"yCameraCurve", "xCameraCurve", "gameScreenImageProducer",
			"welcomeScreenRaised", "tickDelta" };
	private static final Field[] fields = new Field[FIELD_NAMES.length];
	private static final Method setBoundsMethod;
	private static final Method moveCameraMethod;
	private static final Method writeBackgroundTextureMethod;
	private static final Field readIndexField;
	private static final Field writeIndexField;

	private OculusOrb577() {
	}

	static {
		// A missing member fails class initialization with ExceptionInInitializerError instead of
		// leaving some handles null.
		try {
			for (int i = 0; i < fields.length; i++) {
				fields[i] = Client.class.getDeclaredField(FIELD_NAMES[i]);
				fields[i].setAccessible(true);
			}
			setBoundsMethod = declaredMethod("setBounds");
			moveCameraMethod = declaredMethod("moveCameraWithPlayer");
			writeBackgroundTextureMethod = Client.class.getDeclaredMethod("writeBackgroundTexture", int.class);
			writeBackgroundTextureMethod.setAccessible(true);
			// These two indexes are declared on GameApplet rather than Client, so they are looked
			// up there.
			readIndexField = GameApplet.class.getDeclaredField("readIndex");
			readIndexField.setAccessible(true);
			writeIndexField = GameApplet.class.getDeclaredField("writeIndex");
			writeIndexField.setAccessible(true);
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private static Method declaredMethod(String name) throws Exception {
		Method method = Client.class.getDeclaredMethod(name);
		method.setAccessible(true);
		return method;
	}

	/**
	 * Reads an int field by FIELD_NAMES index, turning reflection errors into unchecked
	 * IllegalStateException.
	 */
	private static int get(Client client, int index) {
		try {
			return fields[index].getInt(client);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void set(Client client, int index, int value) {
		try {
			fields[index].setInt(client, value);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static boolean active() {
		return state != null;
	}

	/**
	 * Returns false only for messages at another index or without the "pporb:" prefix; every
	 * "pporb:" message is claimed even when it is ignored. "pporb:start" gives token 0, which
	 * keeps everything local and sends no reports, while "pporb:start:42" gives token 42;
	 * substring(12) skips the twelve characters of "pporb:start:", and non-numeric or non-positive
	 * tokens are swallowed.
	 */
	public static boolean receive(Client client, String text, int index) {
		if (index != 59993 || text == null || !text.startsWith("pporb:")) {
			return false;
		}
		if (text.equals("pporb:stop")) {
			stop(client, false);
			return true;
		}
		if (!text.equals("pporb:start") && !text.startsWith("pporb:start:")) {
			return true;
		}
		long token = 0;
		if (text.startsWith("pporb:start:")) {
			try {
				token = Long.parseLong(text.substring(12));
				if (token <= 0) {
					return true;
				}
			} catch (NumberFormatException e) {
				return true;
			}
		}
		// A repeated start while active is ignored, so the first token stays in force.
		if (state != null) {
			return true;
		}
		// A refused start answers with the "pporb" command so the server side ends too;
		// loadingStage (index 3) must be 2.
		if (!Client.loggedIn || Client.localPlayer == null || get(client, 3) != 2 || FpsOptions.mobile) {
			leaveServer(client);
			if (FpsOptions.mobile) {
				client.sendMessage("The Oculus orb needs keyboard and mouse controls on desktop.", 0, "");
			}
			return true;
		}
		// Input is cleared so keys already held by the client do not carry over; the first report
		// goes out at once because lastSent is still 0.
		state = new State(client, token);
		clearInput(client);
		report(client, state, false);
		return true;
	}

	private static void leaveServer(Client client) {
		if (Client.loggedIn && client.packetSender != null) {
			client.packetSender.sendCommand("pporb");
		}
	}

	/**
	 * Zeroes the client's own key and click state and sets readIndex equal to writeIndex, which
	 * discards every entry still queued in the applet's key buffer.
	 */
	private static void clearInput(GameApplet client) {
		Arrays.fill(client.keyArray, 0);
		client.clickMode3 = 0;
		client.clickMode2 = 0;
		client.clickMode1 = 0;
		client.mouseWheelDown = false;
		try {
			readIndexField.setInt(client, writeIndexField.getInt(client));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The field is cleared first so other entry points see the orb as off during restoration. The
	 * start position is moved from the origin region base to the current one: start x 3200, origin
	 * base 400, current base 408 gives 3200 - 1024 = 2176, then clamped to 128..13056. Bounds are
	 * reset only if draw changed them. The finally block notifies the server even when restoring
	 * throws.
	 */
	public static void stop(Client client, boolean notifyServer) {
		State previous = state;
		if (previous == null) {
			return;
		}
		state = null;
		clearInput(client);
		try {
			if (previous.viewport) {
				Client.screenAreaWidth = Client.frameMode == Client.ScreenMode.FIXED ? 512 : Client.frameWidth;
				Client.screenAreaHeight = Client.frameMode == Client.ScreenMode.FIXED ? 334 : Client.frameHeight;
				setBoundsMethod.invoke(null);
			}
			Client.cameraZoom = previous.zoom;
			SceneGraph.viewDistance = previous.viewDistance;
			client.xCameraPos = (int) clamp(
					previous.start[0] + (previous.originBaseX - get(client, 0)) * 128, 128, 13056);
			client.zCameraPos = previous.start[1];
			client.yCameraPos = (int) clamp(
					previous.start[2] + (previous.originBaseY - get(client, 1)) * 128, 128, 13056);
			set(client, 4, previous.start[3]);
			set(client, 5, previous.start[4]);
			fields[7].setBoolean(client, true);
			Client.updateChatbox = true;
			Client.tabAreaAltered = true;
		} catch (Exception e) {
			throw new IllegalStateException("Restore Oculus camera", e);
		} finally {
			if (notifyServer) {
				leaveServer(client);
			}
		}
	}

	/**
	 * Keeps the orb at the same absolute point when the region base moves: base X going from 400
	 * to 408 subtracts 8 * 128 = 1024 from x.
	 */
	private static void rebase(Client client, State state) {
		int baseX = get(client, 0);
		int baseY = get(client, 1);
		state.x -= (baseX - state.baseX) * 128;
		state.y -= (baseY - state.baseY) * 128;
		state.baseX = baseX;
		state.baseY = baseY;
	}

	/**
	 * Tile coordinates use floor so that negative local values round down. A view report is sent
	 * only on the first call, or once at least 100 ms have passed and the tile has changed; a
	 * reset report ignores both limits. The sequence is pre-incremented, so the first report
	 * carries 1.
	 */
	private static void report(Client client, State state, boolean reset) {
		if (state.token == 0 || client.packetSender == null || !Client.loggedIn) {
			return;
		}
		int tileX = (int) Math.floor(state.x / 128.0) + state.baseX;
		int tileY = (int) Math.floor(state.y / 128.0) + state.baseY;
		long now = System.nanoTime();
		if (!reset && state.lastSent != 0
				&& (now - state.lastSent < 100_000_000L || tileX == state.sentX && tileY == state.sentY)) {
			return;
		}
		state.lastSent = now;
		state.sentX = tileX;
		state.sentY = tileY;
		client.packetSender.sendCommand("pporb "
				+ (reset ? "reset" : "view") + " " + state.token + " " + ++state.sequence
				+ " " + tileX + " " + tileY);
	}

	/**
	 * Logout or a change of plane ends the orb. Escape ends a local orb at once, but a tokened orb
	 * sends "pporb" once and then waits with input frozen until "pporb:stop" arrives. A local orb
	 * also ends when the region base changes, while a tokened one follows it through rebase.
	 */
	public static void tick(Client client) {
		State state = OculusOrb577.state;
		if (state == null) {
			return;
		}
		if (!Client.loggedIn || Client.localPlayer == null || get(client, 2) != state.plane) {
			stop(client, true);
			return;
		}
		if (state.exit) {
			if (state.token == 0) {
				stop(client, true);
				return;
			}
			if (!state.exitSent) {
				state.exitSent = true;
				leaveServer(client);
			}
			clearInput(client);
			return;
		}
		if (state.token == 0 && (get(client, 0) != state.baseX || get(client, 1) != state.baseY)) {
			stop(client, true);
			return;
		}
		// The key and mouse handlers lock the same instance, so keys, pose and flags change as one
		// unit.
		synchronized (state) {
			rebase(client, state);
			// Movement pauses while loadingStage is not 2.
			if (get(client, 3) != 2) {
				clearInput(client);
				return;
			}
			// The start pose is moved onto the current base. For a tokened orb, movement then
			// halts until that point lies within 128..13056 on both axes.
			if (state.reset) {
				state.reset = false;
				state.x = state.start[0] + (state.originBaseX - state.baseX) * 128;
				state.y = state.start[2] + (state.originBaseY - state.baseY) * 128;
				state.z = state.start[1];
				state.pitch = state.start[3];
				state.yaw = state.start[4];
				state.resetPending = state.token != 0;
				report(client, state, true);
			}
			if (state.resetPending) {
				if (state.x < 128 || state.x > 13056 || state.y < 128 || state.y > 13056) {
					clearInput(client);
					return;
				}
				state.resetPending = false;
			}
			// Shift cuts the speed to a quarter, so the default 12 becomes 3 per tick.
			double speed = state.speed * (state.keys[KeyEvent.VK_SHIFT] ? 0.25 : 1.0);
			int forward = (state.keys[KeyEvent.VK_W] ? 1 : 0) - (state.keys[KeyEvent.VK_S] ? 1 : 0);
			int side = (state.keys[KeyEvent.VK_D] ? 1 : 0) - (state.keys[KeyEvent.VK_A] ? 1 : 0);
			// Yaw runs 0..2047 for a full turn. At yaw 512, sin is 1 and cos is 0, so W subtracts
			// speed from x. Diagonal input divides by sqrt(2) to keep the step length equal to
			// speed.
			double yaw = state.yaw * Math.PI / 1024.0;
			double scale = forward != 0 && side != 0 ? speed / Math.sqrt(2.0) : speed;
			state.x += (-Math.sin(yaw) * forward + Math.cos(yaw) * side) * scale;
			state.y += (Math.cos(yaw) * forward + Math.sin(yaw) * side) * scale;
			state.z += ((state.keys[KeyEvent.VK_F] ? 1 : 0) - (state.keys[KeyEvent.VK_R] ? 1 : 0)) * speed;
			// The multiply happens before the add and the mask is applied last, so the value
			// wraps: yaw 4 with Right held gives -8 & 0x7FF = 2040.
			state.yaw = state.yaw + ((state.keys[KeyEvent.VK_LEFT] ? 1 : 0)
					- (state.keys[KeyEvent.VK_RIGHT] ? 1 : 0)) * 12 & 0x7FF;
			state.pitch += ((state.keys[KeyEvent.VK_UP] ? 1 : 0)
					- (state.keys[KeyEvent.VK_DOWN] ? 1 : 0)) * 6;
			state.x = clamp(state.x, 128, 13056);
			state.y = clamp(state.y, 128, 13056);
			// Height stays within -8192..2048 and is not clamped again in frame.
			state.z = clamp(state.z, -64 * 128, 16 * 128);
			if (state.token != 0) {
				// For a tokened orb, floor(x / 128) + baseX is kept within 48..16335, and the same
				// holds for y.
				state.x = clamp(state.x, (48 - state.baseX) * 128, (16336 - state.baseX) * 128 - 1);
				state.y = clamp(state.y, (48 - state.baseY) * 128, (16336 - state.baseY) * 128 - 1);
			}
			state.pitch = (int) clamp(state.pitch, 128, 383);
			report(client, state, false);
		}
		// Runs outside the lock and also after movement, so the client's own handlers see no
		// leftover input.
		clearInput(client);
	}

	private static double clamp(double value, double min, double max) {
		return Math.max(min, Math.min(max, value));
	}

	/**
	 * Returns true when the orb supplied the camera pose for this frame; pitch and yaw go to
	 * yCameraCurve and xCameraCurve.
	 */
	public static boolean frame(Client client) {
		State state = OculusOrb577.state;
		if (state == null) {
			return false;
		}
		synchronized (state) {
			rebase(client, state);
			client.xCameraPos = (int) clamp(state.x, 128, 13056);
			client.zCameraPos = (int) state.z;
			client.yCameraPos = (int) clamp(state.y, 128, 13056);
			set(client, 4, state.pitch);
			set(client, 5, state.yaw);
		}
		return true;
	}

	/**
	 * Resizable mode and fog are changed only for this call and are put back in finally, even on
	 * failure. Bounds are recomputed on the first call or when the window size changes, and the
	 * viewport flag tells stop to restore them. tickDelta is zeroed after moveCameraWithPlayer.
	 */
	public static boolean draw(Client client) {
		State state = OculusOrb577.state;
		if (state == null) {
			return false;
		}
		if (get(client, 3) != 2) {
			return false;
		}
		Client.ScreenMode oldMode = Client.frameMode;
		boolean oldFog = Configuration.enableFog;
		try {
			Client.frameMode = Client.ScreenMode.RESIZABLE;
			Configuration.enableFog = false;
			if (!state.viewport || state.width != Client.frameWidth || state.height != Client.frameHeight) {
				state.width = Client.frameWidth;
				state.height = Client.frameHeight;
				Client.screenAreaWidth = state.width;
				Client.screenAreaHeight = state.height;
				setBoundsMethod.invoke(null);
				state.viewport = true;
			}
			((ProducingGraphicsBuffer) fields[6].get(null)).initDrawingArea();
			Rasterizer3D.reposition(state.width, state.height);
			moveCameraMethod.invoke(client);
			set(client, 8, 0);
			return true;
		} catch (Exception e) {
			throw new IllegalStateException("Draw Oculus camera", e);
		} finally {
			Client.frameMode = oldMode;
			Configuration.enableFog = oldFog;
		}
	}

	/**
	 * The help panel is at most 420 pixels wide and stays 24 narrower than the screen; on a
	 * 765-wide screen x is 172. Its nine lines are 21 apart starting 26 from the top, so the last
	 * one sits 194 down in the 216-high box.
	 */
	public static boolean finishFrame(Client client, int cycle) {
		State state = OculusOrb577.state;
		if (state == null) {
			return false;
		}
		try {
			writeBackgroundTextureMethod.invoke(client, cycle);
			if (state.help && client.regularText != null) {
				String[] lines = {
						"OCULUS ORB", "W A S D  -  Move camera", "R / F  -  Raise / lower camera",
						"Arrow keys or middle mouse  -  Rotate", "Page Up / Down  -  Movement speed (" + state.speed + ")",
						"Hold Shift  -  Move slowly", "Space  -  Return camera to starting view",
						"F1  -  Hide / show these controls", "Escape  -  Exit" };
				int width = Math.min(420, Client.screenAreaWidth - 24);
				int height = 216;
				int x = (Client.screenAreaWidth - width) / 2;
				int y = (Client.screenAreaHeight - height) / 2;
				Rasterizer2D.fillRectangle(x, y, width, height, 0x10131A, 215);
				for (int i = 0; i < lines.length; i++) {
					client.regularText.drawCenteredText(lines[i],
							Client.screenAreaWidth / 2, y + 26 + i * 21,
							i == 0 ? 0xFFD26E : 0xFFFFFF, true);
				}
			}
			((ProducingGraphicsBuffer) fields[6].get(null)).drawGraphics(0, client.graphics, 0);
			return true;
		} catch (Exception e) {
			throw new IllegalStateException("Finish Oculus frame", e);
		}
	}

	/**
	 * Key codes outside 0..255 are consumed but not recorded. Actions fire only on the up-to-down
	 * edge, so repeated press events for a held key do not trigger them again. Page Up and Page
	 * Down step the speed by 4 within 4..96.
	 */
	public static boolean key(GameApplet client, KeyEvent event, boolean pressed) {
		State state = OculusOrb577.state;
		if (state == null) {
			return false;
		}
		int code = event.getKeyCode();
		client.idleTime = 0;
		synchronized (state) {
			if (code >= 0 && code < state.keys.length) {
				boolean changed = pressed && !state.keys[code];
				state.keys[code] = pressed;
				if (changed) {
					switch (code) {
						case KeyEvent.VK_ESCAPE -> state.exit = true;
						case KeyEvent.VK_SPACE -> state.reset = true;
						case KeyEvent.VK_PAGE_UP -> state.speed = Math.min(96, state.speed + 4);
						case KeyEvent.VK_PAGE_DOWN -> state.speed = Math.max(4, state.speed - 4);
						case KeyEvent.VK_F1 -> state.help = !state.help;
						default -> {
						}
					}
				}
			}
		}
		event.consume();
		return true;
	}

	/**
	 * Type 0 with the middle button starts a drag and type 1 ends it. Type 2 while dragging turns
	 * yaw by 3 units per pixel and pitch by 2 per pixel, with pitch kept in 128..383.
	 */
	public static boolean mouse(GameApplet client, MouseEvent event, int type) {
		State state = OculusOrb577.state;
		if (state == null) {
			return false;
		}
		client.idleTime = 0;
		synchronized (state) {
			if (type == 0 && event.getButton() == MouseEvent.BUTTON2) {
				state.drag = true;
				state.mouseX = event.getX();
				state.mouseY = event.getY();
			}
			if (type == 1 && event.getButton() == MouseEvent.BUTTON2) {
				state.drag = false;
			}
			if (type == 2 && state.drag) {
				state.yaw = state.yaw + (state.mouseX - event.getX()) * 3 & 0x7FF;
				state.pitch = (int) clamp(state.pitch + (event.getY() - state.mouseY) * 2, 128, 383);
				state.mouseX = event.getX();
				state.mouseY = event.getY();
			}
		}
		event.consume();
		return true;
	}

	/**
	 * Wheel input is swallowed without moving the camera.
	 */
	public static boolean wheel(GameApplet client, MouseWheelEvent event) {
		if (!active()) {
			return false;
		}
		client.idleTime = 0;
		event.consume();
		return true;
	}

	/**
	 * Releases every key and the drag, so nothing stays held after focus returns.
	 */
	public static void focusLost() {
		State state = OculusOrb577.state;
		if (state != null) {
			synchronized (state) {
				Arrays.fill(state.keys, false);
				state.drag = false;
			}
		}
	}

	/**
	 * Most fields change only under the instance lock. exit and help are volatile because tick and
	 * finishFrame read them without that lock.
	 */
	private static final class State {
		int baseX, baseY;
		final int originBaseX;
		final int originBaseY;
		final int plane;
		final int zoom, viewDistance;
		final long token;
		long sequence;
		long lastSent;
		int sentX, sentY;
		/**
		 * The order is x, z, y, then pitch (yCameraCurve) and yaw (xCameraCurve), not x, y, z.
		 */
		final int[] start;
		final boolean[] keys = new boolean[256];
		double x, y, z;
		int yaw, pitch;
		int speed = 12;
		int width, height;
		int mouseX, mouseY;
		volatile boolean exit;
		volatile boolean help = true;
		boolean reset, resetPending, drag, viewport, exitSent;

		State(Client client, long token) {
			this.token = token;
			baseX = originBaseX = get(client, 0);
			baseY = originBaseY = get(client, 1);
			plane = get(client, 2);
			zoom = Client.cameraZoom;
			viewDistance = SceneGraph.viewDistance;
			start = new int[] {
					client.xCameraPos, client.zCameraPos, client.yCameraPos,
					get(client, 4), get(client, 5) };
			x = start[0];
			z = start[1];
			y = start[2];
			pitch = start[3];
			yaw = start[4];
		}
	}
}
