/*
 * Builds a 512×334 battle pass screen at widget 65000 entirely in code: a framed header, close and
 * page buttons, five level columns each with a free and a paid reward slot, reward text and a
 * Claim button, and a footer. Each helper stores its widget in Widget.interfaceCache with parent
 * 65000 and queues the id and position through at. install then sizes the root's child list and
 * writes the queue, so queue order becomes child order. Rectangles take ids from a counter, while
 * every other widget has a fixed id.
 */
package com.bribevex.graphics.widget;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Paged battle pass overlay with free and paid reward rows. */
public final class BattlePassUi364 {

	private static final int ROOT = 65000;
	/**
	 * Next id for rect, starting at 65120. install makes 25 rectangles (3 + 2 + 4 per column × 5),
	 * using ids 65120–65144.
	 */
	private static int next;
	/**
	 * Parallel child queue filled by at and written to the root at the end of install; it must be
	 * set up before any helper runs.
	 */
	private static List<Integer> ids;
	private static List<Integer> xs;
	private static List<Integer> ys;

	private static Widget make(int id, int type, int width, int height) {
		Widget widget = new Widget();
		widget.id = id;
		widget.parent = ROOT;
		widget.type = type;
		widget.width = width;
		widget.height = height;
		widget.hoverType = -1;
		widget.defaultText = "";
		widget.secondaryText = "";
		Widget.interfaceCache[id] = widget;
		return widget;
	}

	private static void at(int id, int x, int y) {
		ids.add(id);
		xs.add(x);
		ys.add(y);
	}

	/**
	 * A filled box whose fill colour is kept in textColor.
	 */
	private static void rect(int x, int y, int width, int height, int color) {
		Widget rect = make(next++, 3, width, height);
		rect.filled = true;
		rect.textColor = color;
		at(rect.id, x, y);
	}

	/**
	 * The widget is created by Widget.addText, then given parent 65000 and queued at the given x
	 * and y.
	 */
	private static void text(int id, String value, int x, int y, int color, int font) {
		Widget.addText(id, value, Widget.fonts, font, color, true, true);
		Widget.interfaceCache[id].parent = ROOT;
		at(id, x, y);
	}

	/**
	 * A 20 px high filled box with its label at x + w/2, 4 px down. For example, the first Claim
	 * at x 85 and width 68 puts its label at x 119, the same as the column's other text.
	 */
	private static void button(int id, String tip, int x, int y, int w, int textId) {
		Widget b = make(id, 3, w, 20);
		b.filled = true;
		b.textColor = 0x554431;
		b.defaultHoverColor = 0x806343;
		b.atActionType = 1;
		b.tooltip = tip;
		at(id, x, y);
		text(textId, tip, x + w / 2, y + 4, 0xE8D7AF, 0);
	}

	/**
	 * A one-slot item container with hover and actions off.
	 */
	private static void item(int id, int x, int y) {
		Widget itemWidget = make(id, 2, 1, 1);
		itemWidget.inventoryItemId = new int[1];
		itemWidget.inventoryAmounts = new int[1];
		itemWidget.spritesX = new int[20];
		itemWidget.spritesY = new int[20];
		itemWidget.inventoryHover = false;
		itemWidget.hasActions = false;
		at(id, x, y);
	}

	public static void install() {
		// Grows the cache to at least 65300 entries, then throws if any id from 65000 to 65299 is
		// already used.
		Widget.interfaceCache = Arrays.copyOf(Widget.interfaceCache,
				Math.max(65300, Widget.interfaceCache.length));
		for (int i = ROOT; i < 65300; i++)
			if (Widget.interfaceCache[i] != null)
				throw new IllegalStateException("Battle pass widget collision " + i);
		next = 65120;
		ids = new ArrayList<Integer>();
		xs = new ArrayList<Integer>();
		ys = new ArrayList<Integer>();
		Widget root = make(ROOT, 0, 512, 334);
		rect(8, 4, 496, 324, 0x8F7449);
		rect(10, 6, 492, 320, 0x27241F);
		rect(14, 10, 484, 57, 0x332C24);
		text(65001, "PLANET PROGRESS BATTLE PASS", 256, 15, 0xF1D28A, 2);
		text(65002, "Level 0 / 30", 256, 37, 0xFFFFFF, 0);
		text(65003, "Upgrade scroll: 3,500 Donator Points", 256, 52, 0xD5B677, 0);
		button(65010, "X", 470, 15, 20, 65110);
		button(65011, "<", 20, 76, 26, 65111);
		button(65012, ">", 466, 76, 26, 65112);
		rect(20, 103, 472, 95, 0x181B1C);
		rect(20, 203, 472, 95, 0x242019);
		text(65113, "FREE", 46, 139, 0x8FD5B6, 1);
		text(65114, "PAID", 46, 239, 0xE4BB70, 1);
		for (int row = 0; row < 5; row++) {
			// Columns are 82 px apart from x 80, so column 4 spans 408–486, inside the panel that
			// ends at 492.
			int x = 80 + row * 82;
			rect(x, 103, 78, 95, 0x59635E); rect(x + 1, 104, 76, 93, 0x292E2C);
			rect(x, 203, 78, 95, 0x8C7146); rect(x + 1, 204, 76, 93, 0x362E23);
			text(65040 + row, "LEVEL " + (row + 1), x + 39, 82, 0xE5D1A7, 0);
			item(65050 + row, x + 23, 112); text(65070 + row, "Reward", x + 39, 148, 0xDAD9CE, 0);
			text(65200 + row, "", x + 39, 159, 0xDAD9CE, 0);
			button(65020 + row, "Claim", x + 5, 172, 68, 65090 + row);
			item(65060 + row, x + 23, 212); text(65080 + row, "Reward", x + 39, 248, 0xE6D6B4, 0);
			text(65210 + row, "", x + 39, 259, 0xE6D6B4, 0);
			button(65030 + row, "Claim", x + 5, 272, 68, 65100 + row);
		}
		button(65013, "How to level", 20, 303, 90, 65115);
		text(65004, "Levels 1-5 / 30", 256, 308, 0xDBCEB5, 0);
		button(65014, "Paid upgrade", 389, 303, 103, 65116);
		// Child count comes from the queue, so adding a helper call needs no change here.
		root.totalChildren(ids.size());
		for (int i = 0; i < ids.size(); i++)
			root.child(i, ids.get(i), xs.get(i), ys.get(i));
	}
}
