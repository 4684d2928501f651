/*
 * Switches the inventory and equipment widgets into an arena editing mode, and builds the editor
 * grid, the leaderboard screen and a clickable board object. install must run before receive: it
 * adds grid 58520 under widget 58100, changes the widgets numbered from 58200, 58220 and 58400,
 * and builds the leaderboard through Arena416. receive starts or stops editing from STATE
 * commands. Starting saves widgets 3214 and 1688 in Snapshot objects, registers them at 58530 and
 * 58531, and renumbers them. reset restores them. actions and object are lookups gated on editing
 * and on id 32761.
 */
package com.bribevex.graphics.widget;

import com.bribevex.cache.def.ItemDefinition;
import com.bribevex.cache.def.ObjectDefinition;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Arena editor screen, leaderboard and map object. While editing, the
 * inventory (58530) and equipment (58531) widgets get arena right-click
 * actions (Equip / Unequip / Remove / Remove stack / Check pouch).
 */
public final class Arena417 {

	public static final int GRID = 58520;
	public static final int STATE = 58521;

	/**
	 * True from an "arena-editor:on" command until reset; actions returns nothing without it, and
	 * receive ignores a second "on" while it is set.
	 */
	public static boolean editing;

	/**
	 * Pre-edit state of widgets 3214 and 1688, or null when not editing, so reset restores only
	 * what was actually captured.
	 */
	static Snapshot inventory;
	static Snapshot equipment;
	/**
	 * Built by the first object(32761) call and returned unchanged on every later call.
	 */
	static ObjectDefinition boardDefinition;

	/**
	 * Records a widget's id, action array and four flags so restore can undo both the renumbering
	 * and the menu changes. The array is kept by reference, which works because inventory and
	 * equipment assign a new array instead of editing the old one.
	 */
	static final class Snapshot {
		final Widget widget;
		final int id;
		final String[] actions;
		final boolean has;
		final boolean usable;
		final boolean swap;
		final boolean replace;

		Snapshot(Widget widget) {
			this.widget = widget;
			id = widget.id;
			actions = widget.actions;
			has = widget.hasActions;
			usable = widget.usableItems;
			swap = widget.allowSwapItems;
			replace = widget.replaceItems;
		}

		void restore() {
			widget.id = id;
			widget.actions = actions;
			widget.hasActions = has;
			widget.usableItems = usable;
			widget.allowSwapItems = swap;
			widget.replaceItems = replace;
		}
	}

	/**
	 * Menu for an editable inventory: swapping on, normal item use off, four actions and an empty
	 * fifth slot.
	 */
	static void inventory(Widget widget) {
		widget.hasActions = false;
		widget.usableItems = false;
		widget.allowSwapItems = true;
		widget.replaceItems = false;
		widget.actions = new String[] { "Equip", "Remove", "Remove stack",
				"Check pouch", null };
	}

	/**
	 * Like inventory but with swapping off and only Unequip and Remove.
	 */
	static void equipment(Widget widget) {
		widget.hasActions = false;
		widget.usableItems = false;
		widget.allowSwapItems = false;
		widget.replaceItems = false;
		widget.actions = new String[] { "Unequip", "Remove", null, null, null };
	}

	/** Arena right-click menu for an item slot while editing (Equip or Remove, Remove, Remove stack). */
	public static String[] actions(Widget slot, ItemDefinition item) {
		// A null item or slot, editing off, or a slot other than 3214, 58530 or the grid gives
		// null.
		if (!editing || item == null || slot == null)
			return null;
		if (slot.id != 3214 && slot.id != 58530 && slot.id != GRID)
			return null;
		// Item 12791 gets Check pouch first, whatever its own actions are.
		if (item.id == 12791)
			return new String[] { "Check pouch", "Remove", "Remove stack", null, null };
		boolean equip = false;
		// The first entry is Equip if any item action is Wear, Wield or Equip in any case,
		// otherwise Remove. For example, actions {null, "wield"} give Equip, Remove, Remove stack.
		if (item.actions != null)
			for (String action : item.actions)
				if (action != null && (action.equalsIgnoreCase("Wear")
						|| action.equalsIgnoreCase("Wield")
						|| action.equalsIgnoreCase("Equip")))
					equip = true;
		return new String[] { equip ? "Equip" : "Remove", "Remove",
				"Remove stack", null, null };
	}

	/**
	 * When not editing, both snapshots are null, so only the flag and the two aliases are cleared.
	 * The length check keeps index 58531 in range.
	 */
	public static void reset() {
		if (inventory != null)
			inventory.restore();
		if (equipment != null)
			equipment.restore();
		editing = false;
		inventory = null;
		equipment = null;
		if (Widget.interfaceCache != null && Widget.interfaceCache.length > 58531) {
			Widget.interfaceCache[58530] = null;
			Widget.interfaceCache[58531] = null;
		}
	}

	public static void receive(String command, int view) {
		if (view != STATE)
			return;
		if ("arena-editor:off".equals(command)) {
			reset();
			return;
		}
		// An "on" while already editing is ignored, so the first snapshot is not overwritten with
		// widgets that have already been changed.
		if (!"arena-editor:on".equals(command) || editing)
			return;
		Widget inv = Widget.interfaceCache[3214];
		Widget equip = Widget.interfaceCache[1688];
		// If either widget is not loaded, editing stays off and nothing changes.
		if (inv == null || equip == null)
			return;
		// Aliases are stored and snapshots taken before inventory, equipment and the id changes
		// alter the widgets.
		Widget.interfaceCache[58530] = inv;
		Widget.interfaceCache[58531] = equip;
		inventory = new Snapshot(inv);
		equipment = new Snapshot(equip);
		inventory(inv);
		equipment(equip);
		// The new id lets actions recognise the inventory through slot.id 58530.
		inv.id = 58530;
		equip.id = 58531;
		editing = true;
	}

	/**
	 * Throws if any of the three ids is already occupied, instead of overwriting it.
	 */
	public static void install() {
		if (Widget.interfaceCache[GRID] != null || Widget.interfaceCache[58530] != null
				|| Widget.interfaceCache[58531] != null)
			throw new IllegalStateException("Arena editor grid collision");
		Widget root = Widget.interfaceCache[58100];
		List<Integer> ids = new ArrayList<Integer>();
		List<Integer> xs = new ArrayList<Integer>();
		List<Integer> ys = new ArrayList<Integer>();
		// Keeps each child of root 58100 except 58240–58297, along with its position. The grid is
		// appended at (230, 83), and the root's child list is rebuilt from these three lists.
		for (int i = 0; i < root.children.length; i++) {
			int child = root.children[i];
			if (child >= 58240 && child <= 58297)
				continue;
			ids.add(child);
			xs.add(root.childX[i]);
			ys.add(root.childY[i]);
		}
		// A 7×4 item container, matching the 28-slot item and amount arrays.
		Widget grid = new Widget();
		grid.id = GRID;
		grid.parent = 58100;
		grid.type = 2;
		grid.width = 7;
		grid.height = 4;
		grid.hoverType = -1;
		grid.inventoryItemId = new int[28];
		grid.inventoryAmounts = new int[28];
		grid.spritesX = new int[20];
		grid.spritesY = new int[20];
		grid.spritePaddingX = 5;
		grid.spritePaddingY = 11;
		inventory(grid);
		Widget.interfaceCache[GRID] = grid;
		ids.add(GRID);
		xs.add(230);
		ys.add(83);
		root.totalChildren(ids.size());
		for (int i = 0; i < ids.size(); i++)
			root.child(i, ids.get(i), xs.get(i), ys.get(i));
		// Fourteen widgets from 58200 get equipment menus, and their partners from 58220 get
		// action type 0.
		for (int i = 0; i < 14; i++) {
			Widget slot = Widget.interfaceCache[58200 + i];
			equipment(slot);
			Widget.interfaceCache[58220 + i].atActionType = 0;
		}
		// Widgets 58400–58434 get Add, Equip and Add X menus.
		for (int i = 0; i < 35; i++) {
			Widget ghost = Widget.interfaceCache[58400 + i];
			ghost.hasActions = false;
			ghost.usableItems = false;
			ghost.actions = new String[] { "Add", "Equip", "Add X", null, null };
		}
		Widget.interfaceCache[58102].defaultText =
				"Drag inventory items; right-click to equip, unequip or remove. Changes auto-save.";
		Widget.interfaceCache[58148].defaultText = "Save / Done";
		leaderboard();
	}

	/**
	 * Throws if any id from 58600 to 58749 is taken. Entries in Arena416.children whose first
	 * value is 58602 or 58603 are removed before text widgets with those ids are added.
	 */
	static void leaderboard() {
		for (int id = 58600; id <= 58749; id++)
			if (Widget.interfaceCache[id] != null)
				throw new IllegalStateException("Arena leaderboard collision " + id);
		Arena416.begin(58600, "PVP ARENA LEADERBOARDS");
		Arena416.children.removeIf(entry -> entry[0] == 58602
				|| entry[0] == 58603);
		String[] names = { "Pure", "Zerker", "Max/Med", "Max" };
		// Buttons are spaced 120 px from x 20. For example, Max/Med (i = 2) sits at x 260 with ids
		// 58612 and 58642.
		for (int i = 0; i < 4; i++) {
			Arena416.button(58610 + i, 58640 + i, 20 + i * 120, 40, 112, 23, names[i]);
		}
		Arena416.button(58614, 58644, 116, 68, 134, 22, "Melee / Ranged");
		Arena416.button(58615, 58645, 262, 68, 134, 22, "Tribrid");
		Arena416.text(58602, 256, 94, 470, "", 0, 0xFFDA87);
		Arena416.text(58603, 256, 108, 470, "", 0, 0xFFFFFF);
		Arena416.text(58604, 256, 122, 470, "", 0, 0xD8C9AE);
		Arena416.rect(58683, 18, 139, 476, 154, 0x211C17);
		Widget list = Arena416.node(58690, 0, 454, 150);
		// Rows step 17 px, so the last row (i = 49) starts at y 836 and ends at 851, within
		// scrollMax 854.
		list.scrollMax = 854;
		list.totalChildren(50);
		for (int i = 0; i < 50; i++) {
			Widget row = Arena416.node(58700 + i, 4, 448, 15);
			row.defaultText = "";
			row.secondaryText = "";
			row.textDrawingAreas = Widget.fonts[0];
			row.textColor = 0xD8C9AE;
			row.textShadow = true;
			list.child(i, row.id, 3, 3 + i * 17);
		}
		Arena416.child(58690, 22, 141);
		Arena416.button(58616, 58646, 384, 300, 108, 23, "Close");
		Arena416.button(58617, 58647, 20, 300, 108, 23, "Arena menu");
		Arena416.finish();
	}

	public static ObjectDefinition object(int id) {
		// Only id 32761 is handled. Every instance field of object 3192 is copied by reflection,
		// with int, String and short arrays cloned so changes to those arrays on the copy do not
		// reach 3192.
		if (id != 32761)
			return null;
		if (boardDefinition != null)
			return boardDefinition;
		ObjectDefinition original = ObjectDefinition.lookup(3192);
		ObjectDefinition object = new ObjectDefinition();
		try {
			for (Field field : ObjectDefinition.class
					.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers()))
					continue;
				field.setAccessible(true);
				Object value = field.get(original);
				if (value instanceof int[])
					value = ((int[]) value).clone();
				else if (value instanceof String[])
					value = ((String[]) value).clone();
				else if (value instanceof short[])
					value = ((short[]) value).clone();
				field.set(object, value);
			}
		} catch (Exception ex) {
			// Any reflection failure becomes an unchecked exception that keeps the cause.
			throw new IllegalStateException("Arena board definition", ex);
		}
		object.type = id;
		object.name = "PvP Arena";
		object.interactions = new String[] { "Click to join", null, null, null, null };
		object.isInteractive = true;
		boardDefinition = object;
		return boardDefinition;
	}
}
