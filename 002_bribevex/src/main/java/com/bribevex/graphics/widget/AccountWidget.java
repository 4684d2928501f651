/*
 * Builds the Account Management interface into the shared widget cache and switches its tabs at
 * run time. container() registers the frame, five gem hover buttons and five panels, then lays out
 * seven children: the frame at index 0, the gems at 1 to 5 and the Account panel at index 6.
 * switchPanel later rewrites index 6 with another panel id, so container() must run first; until
 * then the cache entry is null and a switch does nothing. Gem PNGs read from the classpath replace
 * the gem buttons' sprites where all of them load.
 */
package com.bribevex.graphics.widget;

import com.bribevex.Client;
import com.bribevex.graphics.sprite.Sprite;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Account Management interface: a container plus five tabs (Account, Quests,
 * Achievements, Server, Leagues).
 *
 * Layout: a frame sprite (52006), a row of five top-nav gems, and the Account
 * panel (52010) shown by default. The other tabs are child panels that are
 * swapped into child slot 6 of the container.
 */
public class AccountWidget extends Widget {

	public static final int CONTAINER = 52000;

	// top-nav side gems (5 across the top)
	public static final int FRAME = 52006;
	/**
	 * Gem ids must stay consecutive from GEM_ACCOUNT, because the layout loop, applyGemSprites and
	 * switchPanel all reach a gem as GEM_ACCOUNT + i.
	 */
	public static final int GEM_ACCOUNT = 52001;
	public static final int GEM_QUESTS = 52002;
	public static final int GEM_ACHIEVEMENTS = 52003;
	public static final int GEM_SERVER = 52004;
	public static final int GEM_LEAGUES = 52005;

	// panels
	public static final int PANEL_ACCOUNT = 52010;
	public static final int PANEL_QUESTS = 52030;
	public static final int PANEL_ACHIEVEMENTS = 52040;
	public static final int PANEL_SERVER = 52050;
	public static final int PANEL_LEAGUES = 52060;

	/**
	 * Order matches the gems, so the gem at offset i from GEM_ACCOUNT selects PANELS[i]; each
	 * panel's own text widgets take ids just above the panel id.
	 */
	private static final int[] PANELS = {PANEL_ACCOUNT, PANEL_QUESTS, PANEL_ACHIEVEMENTS, PANEL_SERVER, PANEL_LEAGUES};
	/**
	 * Index of the panel child in the container; it is the last of the seven children placed in
	 * container().
	 */
	private static final int MIDDLE_SLOT = 6;

	public static void container() {
		Widget tab = addTabInterface(CONTAINER);
		// the whole window is one full sprite
		addSpriteLoader(FRAME, 355);

		// top-nav side gems; the Account gem starts active
		configHoverButton(GEM_ACCOUNT, "Account", 164, 165, 166, 167, true, GEM_QUESTS, GEM_ACHIEVEMENTS, GEM_SERVER, GEM_LEAGUES);
		// Each call passes the four other gem ids, and only the Account gem is created with true;
		// all five start with the same four sprite ids.
		configHoverButton(GEM_QUESTS, "Quests", 164, 165, 166, 167, false, GEM_ACCOUNT, GEM_ACHIEVEMENTS, GEM_SERVER, GEM_LEAGUES);
		configHoverButton(GEM_ACHIEVEMENTS, "Achievements", 164, 165, 166, 167, false, GEM_ACCOUNT, GEM_QUESTS, GEM_SERVER, GEM_LEAGUES);
		configHoverButton(GEM_SERVER, "Server Stats", 164, 165, 166, 167, false, GEM_ACCOUNT, GEM_QUESTS, GEM_ACHIEVEMENTS, GEM_LEAGUES);
		configHoverButton(GEM_LEAGUES, "Leagues", 164, 165, 166, 167, false, GEM_ACCOUNT, GEM_QUESTS, GEM_ACHIEVEMENTS, GEM_SERVER);

		// Must follow the configHoverButton calls, since applyGemSprites skips any gem whose cache
		// entry is still null.
		applyGemSprites(); // load the gem PNGs over the placeholders

		simplePanel(PANEL_ACCOUNT, "Account");
		questsPanel();
		achievementsPanel();
		serverPanel();
		leaguesPanel();

		// Seven children are 1 frame + 5 gems + 1 panel; c reaches 6 when the panel is placed,
		// which is the MIDDLE_SLOT that switchPanel rewrites.
		tab.totalChildren(7);
		int c = 0;
		setBounds(FRAME, 3, 36, c++, tab);
		int x = 0;
		// Gems step 37 pixels right from x = 10, giving 10, 47, 84, 121 and 158, all at y = 4
		// above the frame at y = 36.
		for (int i = 0; i < 5; i++) {
			setBounds(GEM_ACCOUNT + i, 10 + x, 4, c++, tab);
			x += 37;
		}
		setBounds(PANEL_ACCOUNT, 0, 36, c++, tab); // Account panel shown by default
	}

	// ---- Quests ----
	private static void questsPanel() {
		// Only ids +1, +2, +3 and +7 are used, so the child count is 4, and child indices 0 to 3
		// follow the setBounds order.
		final int id = PANEL_QUESTS;
		Widget w = addTabInterface(id);
		addText(id + 1, "Quests", fonts, 2, 0xFF981F, true, true);
		addText(id + 2, "Quest Points:", fonts, 1, 0xFF9040, false, true);
		addText(id + 3, "0", fonts, 1, 0x66FF66, false, true);
		addClickableText(id + 7, "[ View Quest Log ]");
		w.totalChildren(4);
		setBounds(id + 1, 95, 12, 0, w);
		setBounds(id + 2, 24, 64, 1, w);
		setBounds(id + 3, 130, 64, 2, w);
		setBounds(id + 7, 60, 120, 3, w);
	}

	// ---- Server stats ----
	private static void serverPanel() {
		final int id = PANEL_SERVER;
		Widget w = addTabInterface(id);
		addText(id + 1, "Server Statistics", fonts, 2, 0xFF981F, true, true);
		addText(id + 2, "Players Online:", fonts, 1, 0xFF9040, false, true);
		addText(id + 3, "0", fonts, 1, 0x66FF66, false, true);
		addText(id + 4, "Time:", fonts, 1, 0xFF9040, false, true);
		addText(id + 5, "--:--", fonts, 1, 0x66FF66, false, true);
		addText(id + 6, "@or1@Quick Actions:", fonts, 1, 0xFFCC33, false, true);
		// quick-action links
		addClickableText(id + 7, "[ View Drop Tables ]");
		addClickableText(id + 8, "[ View Boss Log ]");
		addClickableText(id + 9, "[ View Daily Tasks ]");
		w.totalChildren(9);
		setBounds(id + 1, 95, 12, 0, w);
		setBounds(id + 2, 24, 50, 1, w);
		setBounds(id + 3, 150, 50, 2, w);
		setBounds(id + 4, 24, 72, 3, w);
		setBounds(id + 5, 150, 72, 4, w);
		setBounds(id + 6, 24, 108, 5, w);
		setBounds(id + 7, 36, 130, 6, w);
		setBounds(id + 8, 36, 148, 7, w);
		setBounds(id + 9, 36, 166, 8, w);
	}

	// ---- Achievements ----
	private static void achievementsPanel() {
		final int id = PANEL_ACHIEVEMENTS;
		Widget w = addTabInterface(id);
		addText(id + 1, "Achievements", fonts, 2, 0xFF981F, true, true);
		addText(id + 2, "0 / 0 complete", fonts, 1, 0x66FF66, true, true);
		addText(id + 3, "Milestones across combat, skilling,", fonts, 0, 0xFFFFFF, true, true);
		addText(id + 4, "wealth and your house.", fonts, 0, 0xFFFFFF, true, true);
		addClickableText(id + 7, "[ View Achievements ]");
		w.totalChildren(5);
		setBounds(id + 1, 95, 12, 0, w);
		setBounds(id + 2, 95, 48, 1, w);
		setBounds(id + 3, 95, 78, 2, w);
		setBounds(id + 4, 95, 92, 3, w);
		setBounds(id + 7, 55, 130, 4, w);
	}

	// ---- Leagues ----
	private static void leaguesPanel() {
		final int id = PANEL_LEAGUES;
		Widget w = addTabInterface(id);
		addText(id + 1, "Zenith Leagues", fonts, 2, 0xFF981F, true, true);
		addText(id + 2, "0 league points", fonts, 1, 0x66FF66, true, true);
		addText(id + 4, "Season I - seasonal competition.", fonts, 0, 0xFFFFFF, true, true);
		addText(id + 5, "Earn points from achievements!", fonts, 0, 0xFFFFFF, true, true);
		// The clickable line uses id + 3 here but is laid out last, at child index 4.
		addClickableText(id + 3, "[ View League Info ]");
		w.totalChildren(5);
		setBounds(id + 1, 95, 12, 0, w);
		setBounds(id + 2, 95, 48, 1, w);
		setBounds(id + 4, 95, 78, 2, w);
		setBounds(id + 5, 95, 92, 3, w);
		setBounds(id + 3, 60, 130, 4, w);
	}

	// A plain text line that the player can click: atActionType 1 with a "Select" tooltip.
	private static void addClickableText(int id, String text) {
		addText(id, text, fonts, 0, 0xFFFFFF, false, true);
		// addText must already have stored the widget under this id in interfaceCache before its
		// action fields are set.
		Widget w = interfaceCache[id];
		w.atActionType = 1;
		w.tooltip = "Select";
	}

	/**
	 * Used only for the Account panel, which shows a title and a fixed "Coming soon." line.
	 */
	private static void simplePanel(int id, String title) {
		Widget w = addTabInterface(id);
		addText(id + 1, title, fonts, 2, 0xFF981F, true, true);
		addText(id + 2, "Coming soon.", fonts, 1, 0xFFFFFF, true, true);
		w.totalChildren(2);
		setBounds(id + 1, 95, 12, 0, w);
		setBounds(id + 2, 95, 70, 1, w);
	}

	/**
	 * Colour i belongs to gem GEM_ACCOUNT + i, so purple is Account and white is Leagues; names
	 * are built as gem_<colour>_on and gem_<colour>_off.
	 */
	private static final String[] GEM_COLORS = {"purple", "blue", "green", "red", "white"};

	/**
	 * Assigns each top-nav gem its on/off sprite. If a PNG is missing it stops
	 * (the remaining gems keep their placeholders) so it can never break boot.
	 */
	private static void applyGemSprites() {
		try {
			for (int i = 0; i < GEM_COLORS.length; i++) {
				Sprite on = loadSprite("gem_" + GEM_COLORS[i] + "_on");
				Sprite off = loadSprite("gem_" + GEM_COLORS[i] + "_off");
				// A zero-width on sprite counts as missing too; since the method returns, gems
				// before the first missing pair already have their PNGs and the rest keep their
				// earlier sprites.
				if (on == null || off == null || on.myWidth <= 0)
					return; // a PNG is missing -> keep placeholders, abort
				Widget w = interfaceCache[GEM_ACCOUNT + i];
				if (w == null)
					continue;
				w.enabledSprite = on;
				w.enabledAltSprite = on;
				w.disabledSprite = off;
				w.disabledAltSprite = off;
				// Button size comes from the on sprite alone; the off sprite's size is not
				// consulted.
				w.width = on.myWidth;
				w.height = on.myHeight;
			}
		} catch (Throwable t) {
			// Any throwable is printed and swallowed, so interface setup continues with whatever
			// sprites are in place.
			System.out.println("Gem sprites not loaded (using placeholders): " + t);
		}
	}

	private static Sprite loadSprite(String name) {
		try {
			// The path is absolute on the classpath, e.g. gem_blue_off resolves to
			// /com/bribevex/sprites/gem_blue_off.png.
			InputStream is = AccountWidget.class.getResourceAsStream("/com/bribevex/sprites/" + name + ".png");
			if (is == null)
				return null;
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int r;
			// The whole PNG is buffered in memory 4096 bytes at a time before Sprite decodes it.
			while ((r = is.read(buf)) > 0)
				bos.write(buf, 0, r);
			is.close();
			Sprite s = new Sprite(bos.toByteArray(), Client.instance);
			s.setTransparency(255, 0, 255); // magenta = transparent
			return s;
		} catch (Throwable t) {
			// Every failure, decode errors included, yields null, which applyGemSprites treats as
			// a missing PNG.
			return null;
		}
	}

	/**
	 * Shows the panel belonging to the given gem button.
	 */
	public static void switchPanel(int button) {
		// Example: button 52003 gives idx 2 and shows PANEL_ACHIEVEMENTS (52040); ids outside
		// 52001 to 52005 are ignored.
		int idx = button - GEM_ACCOUNT;
		if (idx < 0 || idx >= PANELS.length)
			return;
		// Only the children entry at MIDDLE_SLOT is replaced; any other per-child data set in
		// container() is left as it was.
		if (interfaceCache[CONTAINER] != null && interfaceCache[CONTAINER].children != null)
			interfaceCache[CONTAINER].children[MIDDLE_SLOT] = PANELS[idx];
	}
}
