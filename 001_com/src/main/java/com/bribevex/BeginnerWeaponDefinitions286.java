/*
 * Builds lazily cached definitions for ids 29993 and 29994 by copying those of 11802 and 13652,
 * then overriding id, name, value, note links, stacking and actions. Other ids return null. clear
 * drops both cached copies, so the next lookup rebuilds them from current source definitions.
 */
package com.bribevex;

import com.bribevex.cache.def.ItemDefinition;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public final class BeginnerWeaponDefinitions286 {

	private static ItemDefinition ags;
	private static ItemDefinition claws;

	private BeginnerWeaponDefinitions286() {}

	public static ItemDefinition lookup(int item) {
		if (item == 29993) {
			if (ags == null) {
				ags = create(item, 11802,
						"Beginner Armadyl godsword");
			}
			return ags;
		}
		if (item == 29994) {
			if (claws == null) {
				claws = create(item, 13652, "Beginner dragon claws");
			}
			return claws;
		}
		return null;
	}

	public static void clear() {
		ags = null;
		claws = null;
	}

	/**
	 * Copies each instance field by reflection, so fields added to ItemDefinition carry over
	 * without edits here.
	 */
	private static ItemDefinition create(int item, int source, String name) {
		try {
			ItemDefinition base = ItemDefinition.lookup(source);
			Constructor<ItemDefinition> constructor =
					ItemDefinition.class.getDeclaredConstructor();
			constructor.setAccessible(true);
			ItemDefinition copy = constructor.newInstance();
			for (Field field : ItemDefinition.class.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers())) {
					continue;
				}
				field.setAccessible(true);
				Object value = field.get(base);
				// Arrays get a one-level copy, so changing the copy's arrays leaves the source
				// definition untouched. Nested arrays and other objects remain shared.
				if (value != null && value.getClass().isArray()) {
					int length = Array.getLength(value);
					Object copyArray = Array.newInstance(value.getClass().getComponentType(),
							length);
					System.arraycopy(value, 0, copyArray, 0, length);
					value = copyArray;
				}
				field.set(copy, value);
			}
			copy.id = item;
			copy.name = name;
			copy.value = 0;
			copy.stackable = false;
			// Both note links are cleared to -1, and stack variants are cleared to null.
			copy.unnoted_item_id = -1;
			copy.noted_item_id = -1;
			copy.stack_variant_size = null;
			copy.stack_variant_id = null;
			copy.actions = new String[] { "Check charges", "Wield", null, null, "Destroy" };
			copy.groundActions = new String[] { null, null, "Take", null, null };
			return copy;
		} catch (ReflectiveOperationException exception) {
			throw new IllegalStateException("Cannot create beginner weapon definition " + item,
					exception);
		}
	}
}
