/*
 * Builds the quiver interface 63400 from scratch, along with a 36×36 icon layer 63480 that is
 * attached to the equipment tab. The helper w creates a widget, sets its hover and animation
 * fields to -1 and registers it in the cache, replacing any entry already there. The text, box,
 * button and grid helpers build on w to give each widget its type. The install method collects
 * root children in oversized arrays and trims them at the end. It appends the icon to the
 * equipment tab only if the tab does not already list it.
 */
package com.bribevex.graphics.widget;

import com.bribevex.graphics.sprite.Sprite;

import java.util.Arrays;

public final class DizanaInterface {
	private static Widget w(int id, int type, int parent, int width, int height) {
		Widget t = new Widget();
		t.id = id;
		t.type = type;
		t.parent = parent;
		t.width = width;
		t.height = height;
		t.hoverType = -1;
		t.defaultAnimationId = -1;
		t.secondaryAnimationId = -1;
		Widget.interfaceCache[id] = t;
		return t;
	}

	/**
	 * Creates a type-4 text widget, 18 px tall, that is centered and shadowed; the font argument
	 * indexes Widget.fonts.
	 */
	private static void text(int id, int parent, String text, int width, int font, int color) {
		Widget t = w(id, 4, parent, width, 18);
		t.defaultText = text;
		t.secondaryText = "";
		t.textDrawingAreas = Widget.fonts[font];
		t.textColor = color;
		t.centerText = true;
		t.textShadow = true;
	}

	/**
	 * Creates a filled type-3 rectangle whose fill colour is stored in textColor.
	 */
	private static void box(int id, int parent, int width, int height, int color) {
		Widget t = w(id, 3, parent, width, height);
		t.filled = true;
		t.textColor = color;
	}

	/**
	 * Builds on a font-1 text widget, then makes it clickable with atActionType 1, white hover
	 * text and a height of 22 instead of 18.
	 */
	private static void button(int id, int parent, String label, int width) {
		text(id, parent, label, width, 1, 0xFFCC66);
		Widget t = Widget.interfaceCache[id];
		t.atActionType = 1;
		t.tooltip = label;
		t.defaultHoverColor = 0xFFFFFF;
		t.height = 22;
	}

	/**
	 * Creates a one-slot type-2 item container with 20 sprite slots, with hover, swapping, item
	 * use and actions switched off.
	 */
	private static void grid(int id, int parent) {
		Widget t = w(id, 2, parent, 1, 1);
		t.inventoryItemId = new int[1];
		t.inventoryAmounts = new int[1];
		t.spritesX = new int[20];
		t.spritesY = new int[20];
		t.sprites = new Sprite[20];
		t.inventoryHover = false;
		t.allowSwapItems = false;
		t.usableItems = false;
		t.hasActions = false;
	}

	public static void install() {
		// Arrays.copyOf pads the cache with nulls so that every ID up to 63483 can be indexed.
		if (Widget.interfaceCache.length < 63500)
			Widget.interfaceCache = Arrays.copyOf(Widget.interfaceCache, 63500);

		Widget root = w(63400, 0, 63400, 512, 334);
		box(63401, 63400, 460, 310, 0x3C352B);
		text(63402, 63400, "Dizana's quiver", 430, 2, 0xFF981F);
		text(63403, 63400, "Sunfire: 0 / 20,000", 430, 1, 0xFFFFFF);
		text(63404, 63400, "Blessing: 0 / 150,000 splinters", 430, 0, 0xC8BDA4);
		text(63405, 63400, "Ammo recovery: Not unlocked", 430, 0, 0xC8BDA4);
		text(63406, 63400, "Extra ammunition slot: empty", 430, 0, 0xFFCC66);
		grid(63410, 63400);
		box(63411, 63400, 36, 36, 0x241F19);

		String[] buttons = {"Fill from worn ammo", "Withdraw ammunition", "Charge (Sunfire splinters)",
			"Uncharge / refund", "Bless quiver", "Apply Ava device", "Repair (10k BM)", "Lock (10k BM + scroll)"};
		int[] kids = new int[27], xs = new int[27], ys = new int[27];
		int n = 0;
		kids[n] = 63401; xs[n] = 26; ys[n++] = 12;
		for (int i = 2; i <= 6; i++) {
			kids[n] = 63400 + i;
			xs[n] = 41;
			// These are the y positions of texts 63402 to 63406; the extra-slot text at 154 sits
			// below the slot box, whose top is at 113.
			ys[n++] = i == 2 ? 23 : i == 3 ? 51 : i == 4 ? 73 : i == 5 ? 92 : 154;
		}
		kids[n] = 63411; xs[n] = 238; ys[n++] = 113;
		kids[n] = 63410; xs[n] = 240; ys[n++] = 115;
		for (int i = 0; i < 8; i++) {
			// Two columns at x 46 or 262, with rows 30 px apart. For example, i = 5 lands at (262,
			// 240).
			int x = 46 + (i % 2) * 216;
			int y = 180 + (i / 2) * 30;
			box(63440 + i, 63400, 204, 25, 0x514737);
			button(63420 + i, 63400, buttons[i], 204);
			kids[n] = 63440 + i; xs[n] = x; ys[n++] = y;
			// Each label is placed 4 px below the top of its box, so it sits inside the 25 px
			// backing.
			kids[n] = 63420 + i; xs[n] = x; ys[n++] = y + 4;
		}
		button(63429, 63400, "Close", 50);
		kids[n] = 63429; xs[n] = 427; ys[n++] = 23;
		text(63407, 63400, "Use arrows/bolts on the quiver to store from inventory.", 430, 0, 0xC8BDA4);
		kids[n] = 63407; xs[n] = 41; ys[n++] = 303;
		root.children = Arrays.copyOf(kids, n);
		root.childX = Arrays.copyOf(xs, n);
		root.childY = Arrays.copyOf(ys, n);

		// Invisible icon layer whose parent is the equipment tab.
		Widget icon = w(63480, 0, Widget.EQUIPMENT_TAB, 36, 36);
		icon.invisible = true;
		Widget frame = w(63483, 5, 63480, 36, 36);
		Widget skill = Widget.interfaceCache[1660];
		// The frame borrows the sprites of interface 1660 only when that interface is loaded.
		if (skill != null) {frame.disabledSprite = skill.disabledSprite; frame.enabledSprite = skill.enabledSprite;}
		grid(63481, 63480);
		Widget opener = w(63482, 5, 63480, 36, 36);
		// A 36×36 sprite gives the opener a size to click across the whole icon, so its
		// atActionType 1 action carries the tooltip.
		Sprite blank = new Sprite(36, 36);
		opener.disabledSprite = blank;
		opener.enabledSprite = blank;
		opener.atActionType = 1;
		opener.tooltip = "Open Dizana's quiver";
		icon.children = new int[]{63483, 63481, 63482};
		icon.childX = new int[]{0, 2, 0};
		icon.childY = new int[]{0, 2, 0};

		Widget tab = Widget.interfaceCache[Widget.EQUIPMENT_TAB];
		if (tab != null && tab.children != null) {
			// If the tab already lists 63480, install returns here, so repeated calls never add a
			// second copy of the child.
			for (int child : tab.children)
				if (child == 63480)
					return;
			int len = tab.children.length;
			// All three child arrays grow by one together, and the new last index gets the icon at
			// (119, 4).
			tab.children = Arrays.copyOf(tab.children, len + 1);
			tab.childX = Arrays.copyOf(tab.childX, len + 1);
			tab.childY = Arrays.copyOf(tab.childY, len + 1);
			tab.children[len] = 63480;
			tab.childX[len] = 119;
			tab.childY[len] = 4;
		}
	}
}
