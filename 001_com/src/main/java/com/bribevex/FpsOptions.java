/*
 * Holds the frame-rate settings, loads them from a properties file in the user's home directory,
 * and runs a small in-game settings panel. Key and mouse handlers run on input events and only
 * record a pending choice under the class lock; apply() takes that choice, changes the settings
 * and saves them. draw() paints the panel and stores its origin in bx and by, which mouse() uses
 * for hit tests, so a click only lands correctly after a draw. command() handles text commands
 * that change the same settings.
 */
package com.bribevex;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Locale;
import java.util.Properties;

public final class FpsOptions {
	public static volatile int limit = 60;
	public static volatile boolean mobile;
	public static volatile boolean open;

	public static volatile boolean browser = Boolean.getBoolean("planet.progress.browser");

	public static volatile boolean showFps;
	/**
	 * Pending panel choice: -1 none, 0 to 4 the FPS buttons, 5 the boost toggle, 6 close, 7 the
	 * show-FPS toggle.
	 */
	private static volatile int pending = -1;
	private static volatile boolean toggle;
	private static int bx, by;
	private static File file;

	static { load(Boolean.getBoolean("planet.progress.mobile")); }

	private static void load(boolean initialMobile) {
		limit = 60;
		mobile = initialMobile;
		try {
			// The mobile and desktop profiles keep separate settings files.
			file = new File(System.getProperty("user.home"), initialMobile ? ".planet-progress-fps-mobile.properties" : ".planet-progress-fps.properties");
			Properties properties = new Properties();
			if (file.isFile()) { try (FileInputStream in = new FileInputStream(file)) { properties.load(in); } }
			// A stored value outside the allowed set makes setLimit throw, and the catch falls
			// back to 60 and the initial mobile flag.
			setLimit(Integer.parseInt(properties.getProperty("fps", "60")));
			mobile = Boolean.parseBoolean(properties.getProperty("mobile", Boolean.toString(initialMobile)));
			showFps = Boolean.parseBoolean(properties.getProperty("showFps", "false"));
		} catch (Exception ignored) { limit = 60; mobile = initialMobile; }
	}

	public static void mobileProfile() { browser = true; load(true); FpsMetrics.enabled = true; }

	public static void setLimit(int value) {
		// Only these five rates are accepted; they match the panel's buttons.
		if (value != 30 && value != 50 && value != 60 && value != 90 && value != 144)
			throw new IllegalArgumentException("FPS must be 30/50/60/90/144");
		limit = value;
	}

	public static void save() {
		try {
			// Does nothing without a file; write failures are dropped silently.
			if (file == null) return;
			Properties properties = new Properties();
			properties.setProperty("fps", limit + "");
			properties.setProperty("mobile", mobile + "");
			properties.setProperty("showFps", showFps + "");
			try (FileOutputStream out = new FileOutputStream(file)) { properties.store(out, "Planet Progress performance settings"); }
		} catch (Exception ignored) {}
	}

	public static boolean command(String input) {
		String command = input.trim().toLowerCase(Locale.ROOT);
		// The same commands work with or without a leading "::".
		if (command.startsWith("::")) command = command.substring(2);
		if (command.equals("fpsdebug")) { FpsMetrics.enabled = !FpsMetrics.enabled; if (FpsMetrics.enabled) { showFps = true; save(); } return true; }
		if (command.equals("fps") || command.equals("performance")) { open = true; return true; }
		// A number that is unparseable or not allowed opens the panel instead of changing the
		// limit.
		if (command.startsWith("fps ")) { try { setLimit(Integer.parseInt(command.substring(4).trim())); save(); } catch (Exception e) { open = true; } return true; }
		if (command.equals("mobileboost") || command.equals("mobileboost on")) { mobile = true; setLimit(30); save(); return true; }
		if (command.equals("mobileboost off")) { mobile = false; setLimit(50); save(); return true; }
		return false;
	}

	public static boolean key(KeyEvent e) {
		// Ctrl+Shift+F12 only sets a flag; the panel is opened or closed later in apply().
		if (e.getID() == KeyEvent.KEY_PRESSED && e.getKeyCode() == KeyEvent.VK_F12 && e.isControlDown() && e.isShiftDown()) {
			toggle = true; e.consume(); return true;
		}
		// While the panel is open every key except a release is consumed, and Escape queues a
		// close.
		if (!open || e.getID() == KeyEvent.KEY_RELEASED) return false;
		if (e.getKeyCode() == KeyEvent.VK_ESCAPE) synchronized (FpsOptions.class) { pending = 6; }
		e.consume(); return true;
	}

	public static boolean mouse(GameApplet applet, MouseEvent e) {
		if (!open) return false;
		int x = e.getX(), y = e.getY();
		// Removes the window insets so coordinates match the panel's drawing origin.
		if (applet.gameFrame != null) {
			Insets i = applet.gameFrame.getInsets();
			x -= i.left; y -= i.top;
		}
		if (e.getID() == MouseEvent.MOUSE_PRESSED) synchronized (FpsOptions.class) {
			if (y >= by + 73 && y < by + 109) {
				// Buttons are 62 wide at a 68 step, e.g. x from bx+152 to bx+213 selects index 2,
				// which is 60 FPS.
				for (int i = 0; i < 5; i++) if (x >= bx + 16 + i * 68 && x < bx + 78 + i * 68) pending = i;
			} else if (x >= bx + 16 && x < bx + 354 && y >= by + 126 && y < by + 165) pending = 5;
			else if (x >= bx + 16 && x < bx + 354 && y >= by + 171 && y < by + 205) pending = 7;
			else if (x >= bx + 16 && x < bx + 354 && y >= by + 265 && y < by + 299) pending = 6;
		}
		e.consume(); return true;
	}

	public static void apply() {
		if (toggle) { toggle = false; open = !open; }
		int selected;
		// Reads and clears the choice under the lock that the input handlers use, so a click is
		// applied once and none is lost.
		synchronized (FpsOptions.class) { selected = pending; pending = -1; }
		if (selected >= 0 && selected < 5) setLimit(new int[] {30, 50, 60, 90, 144}[selected]);
		else if (selected == 5) mobile = !mobile;
		else if (selected == 6) open = false;
		else if (selected == 7) showFps = !showFps;
		// Every selection is saved, including a plain close.
		if (selected >= 0) save();
	}

	public static void draw(GameApplet app, int fps) {
		Graphics raw = app.graphics;
		if (raw == null) return;
		Graphics g = raw.create();
		try {
			// Clip falls back to 765 by 503 when the frame size is not yet known, and is set
			// before the early return.
			g.setClip(0, 0, Client.frameWidth > 0 ? Client.frameWidth : 765, Client.frameHeight > 0 ? Client.frameHeight : 503);
			if (!open) return;
			int width = Client.frameWidth > 0 ? Client.frameWidth : 765;
			int height = Client.frameHeight > 0 ? Client.frameHeight : 503;
			// Centres the 370 by 318 panel, keeping at least 6 px from the left and 30 px from the
			// top.
			bx = Math.max(6, (width - 370) / 2);
			by = Math.max(30, (height - 318) / 2);
			g.setColor(new Color(24, 25, 32));
			g.fillRoundRect(bx, by, 370, 318, 12, 12);
			g.setColor(new Color(205, 167, 81));
			g.drawRoundRect(bx, by, 370, 318, 12, 12);
			g.setFont(new Font("SansSerif", Font.BOLD, 17));
			g.drawString("Performance settings", bx + 16, by + 29);
			g.setFont(new Font("SansSerif", Font.PLAIN, 12));
			g.setColor(Color.WHITE);
			g.drawString("Simulation stays at 50 updates/second.", bx + 16, by + 52);
			int[] values = {30, 50, 60, 90, 144};
			for (int i = 0; i < values.length; i++) {
				g.setColor(limit == values[i] ? new Color(100, 79, 34) : new Color(53, 55, 66));
				g.fillRoundRect(bx + 16 + i * 68, by + 73, 62, 36, 6, 6);
				g.setColor(Color.WHITE);
				g.drawString("" + values[i], bx + 34 + i * 68, by + 96);
			}
			g.setColor(mobile ? new Color(45, 96, 64) : new Color(53, 55, 66));
			g.fillRoundRect(bx + 16, by + 126, 338, 39, 6, 6);
			g.setColor(Color.WHITE);
			g.drawString("FPS Boost: " + (mobile ? "ON" : "OFF"), bx + 30, by + 151);
			g.setColor(showFps ? new Color(45, 96, 64) : new Color(53, 55, 66));
			g.fillRoundRect(bx + 16, by + 171, 338, 34, 6, 6);
			g.setColor(Color.WHITE);
			g.drawString("Show FPS: " + (showFps ? "ON" : "OFF"), bx + 30, by + 194);
			g.setFont(new Font("SansSerif", Font.PLAIN, 11));
			g.drawString("Desktop: 60 FPS recommended", bx + 16, by + 227);
			g.drawString("while FPS Boost is OFF.", bx + 16, by + 245);
			g.setColor(new Color(75, 61, 35));
			g.fillRoundRect(bx + 16, by + 265, 338, 34, 6, 6);
			g.setColor(Color.WHITE);
			g.drawString("Save and close", bx + 145, by + 287);
		} finally { g.dispose(); }
	}
}
