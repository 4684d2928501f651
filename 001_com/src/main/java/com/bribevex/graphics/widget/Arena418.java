/*
 * Builds reward item definitions on demand by copying an existing item's definition and giving it
 * a new id and name, and adds a reward shop button to screen 58000. item maps ids 31000, 31001,
 * 31010–31018 and 31030–31037 to a base item and a name, builds each definition once and answers
 * later calls from a map. install appends a button and a label to the screen's parallel child
 * arrays and moves child 58006 off-screen. It returns early when the screen is missing or button
 * 58020 is already a child.
 */
package com.bribevex.graphics.widget;

import com.bribevex.cache.def.ItemDefinition;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Arena reward item definitions, cloned from existing items, and the reward
 * shop button on the arena screen.
 */
public final class Arena418 {

	/**
	 * Definitions built by item, keyed by reward id.
	 */
	private static final Map<Integer, ItemDefinition> items = new HashMap<Integer, ItemDefinition>();

	public static ItemDefinition item(int id) {
		int base = -1;
		String name = null;
		boolean stack = false;
		switch (id) {
		case 31000:
			base = 21295;
			name = "Infernal cape (i)";
			break;
		case 31001:
			base = 22322;
			name = "Avernic defender (i)";
			break;
		default:
			// Kits all copy item 20068 and are stackable, with the name chosen by offset. For
			// example, 31013 is index 3, "Armadyl godsword ornament kit".
			if (id >= 31010 && id <= 31018) {
				base = 20068;
				stack = true;
				name = new String[] { "Infernal cape protection kit",
						"Avernic defender protection kit",
						"Abyssal tentacle ornament kit",
						"Armadyl godsword ornament kit",
						"Bandos godsword ornament kit",
						"Saradomin godsword ornament kit",
						"Zamorak godsword ornament kit",
						"Arena void ornament kit",
						"Arena god book ornament kit" }[id - 31010];
			} else if (id >= 31030 && id <= 31037) {
				// Base and name share the offset. For example, 31034 copies 20471 and becomes
				// "Elite void robe (or) (broken)".
				base = new int[] { 20465, 20469, 20475, 20467, 20471, 20477,
						20479, 20481 }[id - 31030];
				name = new String[] { "Void knight top", "Void knight robe",
						"Void knight gloves", "Elite void top", "Elite void robe",
						"Void mage helm", "Void ranger helm", "Void melee helm" }
						[id - 31030] + " (or) (broken)";
			}
		}
		// Ids outside the mapped ranges return null without touching the cache.
		if (base < 0)
			return null;
		if (items.containsKey(id))
			return items.get(id);
		// Uses the declared no-argument constructor, then copies each instance field from the
		// base, cloning int and String arrays so the copy's arrays are separate from the base's.
		try {
			Constructor<?> constructor = ItemDefinition.class
					.getDeclaredConstructor();
			constructor.setAccessible(true);
			ItemDefinition item = (ItemDefinition) constructor.newInstance();
			ItemDefinition template = ItemDefinition.lookup(base);
			for (Field field : ItemDefinition.class.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers()))
					continue;
				field.setAccessible(true);
				Object value = field.get(template);
				if (value instanceof int[])
					value = ((int[]) value).clone();
				else if (value instanceof String[])
					value = ((String[]) value).clone();
				field.set(item, value);
			}
			item.id = id;
			item.name = name;
			// Clears both noting links so the copy does not point at the base's noted or unnoted
			// forms.
			item.noted_item_id = -1;
			item.unnoted_item_id = -1;
			item.stackable = stack;
			// Stackable kits get five empty action slots and a value of 0.
			if (stack) {
				item.actions = new String[5];
				item.value = 0;
			}
			items.put(id, item);
			return item;
		} catch (Exception ex) {
			// Any reflection or construction failure becomes an unchecked exception naming the id.
			throw new IllegalStateException("Arena reward definition " + id, ex);
		}
	}

	public static void install() {
		Widget screen = Widget.interfaceCache[58000];
		if (screen == null)
			return;
		for (int child : screen.children)
			if (child == 58020)
				return;
		// All three parallel arrays grow by two together, so indexes old and old + 1 hold the
		// button and the label.
		int old = screen.children.length;
		screen.children = Arrays.copyOf(screen.children, old + 2);
		screen.childX = Arrays.copyOf(screen.childX, old + 2);
		screen.childY = Arrays.copyOf(screen.childY, old + 2);

		Widget button = new Widget();
		button.id = 58020;
		button.parent = 58000;
		button.type = 3;
		button.width = 132;
		button.height = 20;
		button.filled = true;
		button.textColor = 0x514832;
		button.atActionType = 1;
		button.tooltip = "Reward shop";
		button.hoverType = -1;
		Widget.interfaceCache[58020] = button;
		Widget label = new Widget();
		label.id = 58050;
		label.parent = 58000;
		label.type = 4;
		label.width = 132;
		label.height = 14;
		label.centerText = true;
		label.defaultText = "Reward shop";
		label.secondaryText = "";
		label.textDrawingAreas = Widget.fonts[0];
		label.textColor = 0xFFDA87;
		label.textShadow = true;
		label.hoverType = -1;
		Widget.interfaceCache[58050] = label;
		screen.children[old] = 58020;
		screen.childX[old] = 190;
		screen.childY[old] = 122;
		screen.children[old + 1] = 58050;
		screen.childX[old + 1] = 190;
		screen.childY[old + 1] = 126;
		// Child 58006 stays in the list but moves to (-2000, -2000). Only indexes below old are
		// scanned, so the new entries are skipped.
		for (int i = 0; i < old; i++) {
			if (screen.children[i] == 58006) {
				screen.childX[i] = -2000;
				screen.childY[i] = -2000;
			}
		}
	}
}
