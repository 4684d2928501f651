package com.bribevex.expansion;

import com.bribevex.cache.def.ItemDefinition;
import com.bribevex.entity.model.Model;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Skate caps 31283-31288: item definitions built on first request from bundled models (the print
 * UVs beside them are read by SkateShirtPrint542), and the head fit of the worn kit.
 */
public final class SkateHats543 {
	public static final int FIRST = 31283;
	public static final int LAST = 31288;
	public static final int MODEL_BASE = 299540;
	/** Identity-kit slot of the hair, which a cap covers. */
	private static final int HAIR = 8;

	private static final ItemDefinition[] ITEMS = new ItemDefinition[LAST - FIRST + 1];

	private SkateHats543() {
	}

	public static boolean handles(int id) {
		return id >= FIRST && id <= LAST;
	}

	/**
	 * Null outside FIRST..LAST. Each cap owns three consecutive models: inventory, male, female
	 * (31288 gives 299555-299557). A failed load caches nothing, so a later call retries.
	 */
	public static synchronized ItemDefinition item(int id) {
		if (!handles(id)) return null;
		int index = id - FIRST;
		if (ITEMS[index] != null) return ITEMS[index];
		try {
			int model = MODEL_BASE + index * 3;
			for (int part = model; part < model + 3; part++) {
				try (InputStream in = SkateHats543.class.getResourceAsStream("/skatehats543/" + part + ".dat")) {
					if (in == null) throw new FileNotFoundException("Skate cap model " + part);
					Model.register(in.readAllBytes(), part);
				}
			}
			Constructor<ItemDefinition> constructor = ItemDefinition.class.getDeclaredConstructor();
			constructor.setAccessible(true);
			ItemDefinition item = constructor.newInstance();
			Method defaults = ItemDefinition.class.getDeclaredMethod("setDefaults");
			defaults.setAccessible(true);
			defaults.invoke(item);
			item.id = id;
			item.name = "Skate cap (" + (index + 1) + ")";
			item.inventory_model = model;
			item.equipped_model_male_1 = model + 1;
			item.equipped_model_female_1 = model + 2;
			item.modelZoom = 1050;
			item.rotation_y = 300;
			item.rotation_x = 1920;
			item.actions = new String[] { null, "Wear", null, null, "Drop" };
			item.groundActions = new String[] { null, null, "Take", null, null };
			item.value = 0;
			item.unnoted_item_id = -1;
			item.noted_item_id = -1;
			return ITEMS[index] = item;
		} catch (ReflectiveOperationException | IOException e) {
			throw new IllegalStateException("Unable to load skate cap " + id, e);
		}
	}

	/**
	 * Kit part for an appearance slot: under a worn cap (head slot, item + 512) the hair is
	 * dropped; every other part, and every part without a cap, comes back unchanged.
	 */
	public static Model fitHead(Model model, int[] equipment, int slot) {
		if (slot == HAIR && equipment != null && equipment.length > 0 && handles(equipment[0] - 512)) return null;
		return model;
	}
}
