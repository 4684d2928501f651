/*
 * Supplies client definitions for the loot-key items, the loot chest object and the chest's
 * settings interface. Key ids 26651 to 26655 get item definitions built once by reflection and
 * cached per slot under a lock on the key array; any other item id is passed to
 * TitanRewardItems699. The chest definition is built lazily, and only for CHEST. build() has to
 * run before anything claims widget ids ROOT through 60967: it widens the widget cache, checks
 * that the range is empty, then lets NativeLoot742 build its widgets before settings() lays out
 * the panel.
 */
package com.bribevex.expansion;

import com.bribevex.cache.def.ItemDefinition;
import com.bribevex.cache.def.ObjectDefinition;
import com.bribevex.graphics.widget.Widget;

import java.util.Arrays;

public final class LootClient714 {
	public static final int CHEST = 32537, ROOT = 60900, GRID = 60906, SETTINGS = 60921;
	private static final ItemDefinition[] keys = new ItemDefinition[5];
	private static ObjectDefinition chest;

	public static ItemDefinition lookup(int id) {
		if (id < 26651 || id > 26655) return TitanRewardItems699.lookup(id);
		synchronized (keys) {
			try {
				// The model install runs on every key lookup, before the cache check. The slot
				// maps 26651 to 0 up through 26655 to 4.
				int model = CasinoModels714.install(12), slot = id - 26651;
				if (keys[slot] != null) return keys[slot];
				// The definition is created through its no-arg constructor and setDefaults, both
				// reached by reflection. This way every field starts at its default before the
				// key's values below overwrite it.
				var ctor = ItemDefinition.class.getDeclaredConstructor();
				ctor.setAccessible(true);
				ItemDefinition item = ctor.newInstance();
				var defaults = ItemDefinition.class.getDeclaredMethod("setDefaults");
				defaults.setAccessible(true);
				defaults.invoke(item);
				item.id = id;
				item.name = "Loot key";
				item.inventory_model = model;
				item.modelZoom = 842;
				item.rotation_y = 619;
				item.rotation_x = 1858;
				item.rotation_z = 81;
				item.translate_x = -2;
				item.translate_yz = 1;
				item.stackable = false;
				item.noted_item_id = item.unnoted_item_id = item.equipped_model_female_2 =
						item.equipped_model_male_2 = item.equipped_model_female_1 = item.equipped_model_male_1 = -1;
				// Only index 1 of the inventory actions and index 2 of the ground actions are
				// named; null slots carry no option.
				item.actions = new String[] { null, "Check", null, null, null };
				item.groundActions = new String[] { null, null, "Take", null, null };
				return keys[slot] = item;
			} catch (Exception ex) { throw new IllegalStateException("Loot key " + id, ex); }
		}
	}

	/**
	 * Synchronized on the class, separately from the key lock. Any id other than CHEST yields
	 * null, and the single chest definition is shared by all callers.
	 */
	public static synchronized ObjectDefinition object(int id) {
		if (id != CHEST) return null;
		int model = CasinoModels714.install(13);
		if (chest == null) {
			ObjectDefinition chestObject = new ObjectDefinition();
			chestObject.reset();
			chestObject.type = id;
			chestObject.name = "Loot Chest";
			chestObject.description = "Open your saved Wilderness PvP loot.";
			chestObject.modelIds = new int[] { model };
			chestObject.modelTypes = new int[] { 10 };
			chestObject.objectSizeX = chestObject.objectSizeY = 1;
			chestObject.solid = chestObject.impenetrable = chestObject.isInteractive = true;
			chestObject.interactions = new String[] { "Loot", null, null, null, null };
			chestObject.animation = -1;
			chestObject.scaleX = chestObject.scaleY = chestObject.scaleZ = 128;
			chestObject.castsShadow = true;
			chestObject.contouredGround = false;
			chestObject.ambientLighting = 30;
			chestObject.lightDiffusion = 256;
			chestObject.mapscene = chestObject.minimapFunction = -1;
			chest = chestObject;
		}
		return chest;
	}

	static Widget box(int id, int width, int height, int color) {
		Widget widget = Widget.addInterface(id);
		widget.type = 3;
		widget.width = width;
		widget.height = height;
		widget.filled = true;
		widget.textColor = color;
		return widget;
	}

	static void text(int id, String value, int font, int color) {
		Widget.addText(id, value, Widget.fonts, font, color, true, true);
	}

	static void button(int id, String value, int width) {
		text(id, value, 1, 0xffd18a);
		// After text() the widget is read back from interfaceCache and given action type 1, its
		// label as tooltip, and a fixed height of 20.
		Widget widget = Widget.interfaceCache[id];
		widget.atActionType = 1;
		widget.tooltip = value;
		widget.width = width;
		widget.height = 20;
	}

	public static void build() {
		// Growing the cache to 60968 entries makes 60967, the last id this interface uses, a valid
		// index; the added slots start null.
		if (Widget.interfaceCache.length <= 60967) Widget.interfaceCache = Arrays.copyOf(Widget.interfaceCache, 60968);
		for (int id = ROOT; id <= 60967; id++)
			if (Widget.interfaceCache[id] != null) throw new IllegalStateException("Loot chest widget ID occupied " + id);
		NativeLoot742.build();
		settings();
	}

	static void settings() {
		Widget parent = NativeLoot742.root(SETTINGS);
		NativeLoot742.Children children = new NativeLoot742.Children(parent);
		// Both art entries are stored before sprite() refers to ids 10008 and 10009 below.
		NativeLoot742.ART.put(10008, NativeLoot742.stonePanel(472, 294));
		NativeLoot742.ART.put(10009, NativeLoot742.settingsRow(426, 34, false));
		NativeLoot742.sprite(SETTINGS + 1, 10008, 472, 294, null);
		children.add(SETTINGS + 1, 20, 20);
		NativeLoot742.text(SETTINGS + 3, "Loot key settings", 2, 0xff981f);
		children.add(SETTINGS + 3, 256, 31);
		NativeLoot742.sprite(SETTINGS + 8, 831, 16, 16, "Close").atActionType = 3;
		children.add(SETTINGS + 8, 466, 30);
		NativeLoot742.text(SETTINGS + 9, "Skully - Wilderness loot preferences", 1, 0xf5ddb5);
		children.add(SETTINGS + 9, 256, 55);
		String[] normal = { "Loot keys: @gre@Enabled", "Food and potions to floor: @red@Off", "BM threshold: Off", "BH threshold: Off" },
				hover = { "Toggle loot keys", "Toggle food and potion drops", "Set Blood Money threshold", "Set Bounty Hunter threshold" };
		// Rows sit 41 apart starting at 75, so i = 2 places its row at y 157 and its label and
		// state text at y 167.
		for (int i = 0; i < 4; i++) {
			int y = 75 + i * 41;
			NativeLoot742.sprite(SETTINGS + 4 + i, 10009, 426, 34, hover[i]).defaultText = normal[i];
			children.add(SETTINGS + 4 + i, 43, y);
			NativeLoot742.leftText(SETTINGS + 14 + i, NativeLoot742.SETTING_LABELS[i], 1, 0xffd18a);
			children.add(SETTINGS + 14 + i, 58, y + 10);
			NativeLoot742.text(NativeLoot742.SETTING_STATES[i], "", 0, 0xf5ddb5);
			children.add(NativeLoot742.SETTING_STATES[i], 389, y + 10);
		}
		NativeLoot742.text(SETTINGS + 10, "Click a threshold to enter a whole number (0 = disabled).", 1, 0xffd18a);
		children.add(SETTINGS + 10, 256, 250);
		NativeLoot742.text(SETTINGS + 11, "Either enabled threshold can send an item to the ground.", 1, 0xf5ddb5);
		children.add(SETTINGS + 11, 256, 269);
		NativeLoot742.text(SETTINGS + 12, "Existing keys remain saved when loot keys are disabled.", 1, 0xf5ddb5);
		children.add(SETTINGS + 12, 256, 288);
		// The child list is finished before syncSettings is handed the whole widget cache.
		children.finish();
		NativeLoot742.syncSettings(Widget.interfaceCache);
	}

	private LootClient714() { }
}
