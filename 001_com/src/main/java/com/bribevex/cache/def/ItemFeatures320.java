/*
 * Derives pirate-themed definitions by cloning existing ones and editing them. outfit maps bundle
 * ids 30220 to 30223 onto a shirt definition. apply redirects the hat, pack and listed weapon ids,
 * and passes every other id through unchanged. build copies the source by reflection, edits it by
 * id group and stores the result in a shared map, so each id is built once per run.
 */
package com.bribevex.cache.def;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

public final class ItemFeatures320 {
	private static final int HAT_ID = 10774;
	private static final int PACK_ID = 10775;
	private static final int HAT_PART = 2651;
	private static final int PACK_PART = 2652;
	private static final int[] SHIRTS = {7110, 7122, 7128, 7134};
	private static final String[] SETS = {"Pirate outfit (white)", "Pirate outfit (red)",
			"Pirate outfit (blue)", "Pirate outfit (brown)"};
	/**
	 * Keyed by item id and not synchronised; a stored entry is returned whatever source is passed
	 * later.
	 */
	private static final Map<Integer, ItemDefinition> CACHE = new HashMap<Integer, ItemDefinition>();

	private ItemFeatures320() {
	}

	public static boolean bundle(int id) {
		return id >= 30220 && id <= 30223;
	}

	public static boolean weapon(int id) {
		return id == 27652 || id == 27655 || id == 27657 || id == 27660 || id == 27662 ||
				id == 27665 || id == 27676 || id == 27679;
	}

	/**
	 * Only valid when bundle(id) holds: 30222 indexes SHIRTS[2], shirt 7128, while other ids fall
	 * outside the array.
	 */
	public static ItemDefinition outfit(int id) {
		return build(ItemDefinition.lookup(SHIRTS[id - 30220]), id);
	}

	public static ItemDefinition apply(ItemDefinition def, int id) {
		return id == HAT_ID || id == PACK_ID || weapon(id) ? build(def, id) : def;
	}

	private static ItemDefinition copy(ItemDefinition source) throws Exception {
		Constructor<ItemDefinition> ctor = ItemDefinition.class.getDeclaredConstructor();
		ctor.setAccessible(true);
		ItemDefinition copy = ctor.newInstance();
		for (Field field : ItemDefinition.class.getDeclaredFields()) {
			if (Modifier.isStatic(field.getModifiers())) {
				continue;
			}
			field.setAccessible(true);
			Object value = field.get(source);
			if (value instanceof int[]) {
				value = ((int[]) value).clone();
			} else if (value instanceof String[]) {
				value = ((String[]) value).clone();
			}
			field.set(copy, value);
		}
		return copy;
	}

	private static ItemDefinition build(ItemDefinition source, int id) {
		ItemDefinition old = CACHE.get(id);
		if (old != null) {
			return old;
		}
		try {
			// Hat and pack ignore the passed source and copy items 2651 and 2652 instead.
			ItemDefinition def = copy(id == HAT_ID
					? ItemDefinition.lookup(HAT_PART)
					: id == PACK_ID ? ItemDefinition.lookup(PACK_PART) : source);
			def.id = id;
			if (bundle(id)) {
				def.name = SETS[id - 30220];
				def.value = 0;
				def.stackable = false;
				def.noted_item_id = -1;
				def.unnoted_item_id = -1;
				def.stack_variant_id = null;
				def.stack_variant_size = null;
				def.actions = new String[5];
			} else if (id == HAT_ID) {
				def.name = "Pirate's hat";
				// Hat and pack point at each other through the note fields, and the pack is
				// stackable with no actions, so it acts as the hat's noted form.
				def.unnoted_item_id = PACK_ID;
				def.noted_item_id = -1;
				def.actions = new String[] {null, "Wear", null, null, "Drop"};
			} else if (id == PACK_ID) {
				def.name = "Pirate's hat";
				def.noted_item_id = HAT_ID;
				def.stackable = true;
				def.actions = null;
			} else {
				// For 27665 both flags hold, giving Swap, Wield, Uncharge, Charge, Drop; 27652
				// gives Charge, Wield, null, Check charges, Drop.
				boolean uncharge = id == 27655 || id == 27660 || id == 27665 || id == 27679;
				boolean swap = id == 27662 || id == 27665 || id == 27676 || id == 27679;
				def.actions = new String[] {swap ? "Swap" : "Charge", "Wield",
						uncharge ? "Uncharge" : null, swap ? "Charge" : "Check charges",
						"Drop"};
			}
			CACHE.put(id, def);
			return def;
		} catch (Exception e) {
			throw new IllegalStateException("Item320 " + id, e);
		}
	}
}
