/*
 * Creates noted forms of six supply items on demand and caches each one by id. item maps ids 31040
 * to 31045 onto the source array by offset. It copies every instance field of item 386 as a
 * template, then overrides name, value, membership and note links from the mapped source item.
 */
package com.bribevex.cache.def;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

public final class SupplyNotes419 {
	private static final Map<Integer, ItemDefinition> notes = new HashMap<Integer, ItemDefinition>();

	public static ItemDefinition item(int id) {
		int[] source = {27707, 27708, 30125, 30128, 30131, 30134};
		// The range check keeps the array index within 0 to 5; for example 31042 maps to
		// source[2], which is 30125.
		if (id < 31040 || id > 31045) {
			return null;
		}
		ItemDefinition fetched = notes.get(id);
		if (fetched != null) {
			return fetched;
		}
		try {
			int actualId = source[id - 31040];
			Constructor<ItemDefinition> constructor = ItemDefinition.class.getDeclaredConstructor();
			constructor.setAccessible(true);
			ItemDefinition def = constructor.newInstance();
			ItemDefinition template = ItemDefinition.lookup(386);
			ItemDefinition actual = ItemDefinition.lookup(actualId);
			for (Field field : ItemDefinition.class.getDeclaredFields()) {
				if (!Modifier.isStatic(field.getModifiers())) {
					field.setAccessible(true);
					Object value = field.get(template);
					// Arrays are cloned so that later edits to the note, such as its new actions,
					// leave the template's arrays unchanged.
					if (value instanceof int[]) {
						value = ((int[]) value).clone();
					} else if (value instanceof String[]) {
						value = ((String[]) value).clone();
					}
					field.set(def, value);
				}
			}
			def.id = id;
			def.name = actual.name;
			def.value = actual.value;
			def.is_members_only = actual.is_members_only;
			def.noted_item_id = 799;
			def.unnoted_item_id = actualId;
			def.stackable = true;
			def.stack_variant_id = null;
			def.stack_variant_size = null;
			def.actions = new String[] {null, null, null, null, "Drop"};
			// The note is stored only after a full build, so a failed build throws and is
			// attempted again on the next call.
			notes.put(id, def);
			return def;
		} catch (Exception exception) {
			throw new IllegalStateException("Supply note " + id, exception);
		}
	}
}
