package com.bribevex.expansion;

import com.bribevex.cache.def.ItemDefinition;
import com.bribevex.entity.model.Model;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Item definitions for the baggy pants 31266-31270, built on first request from bundled models
 * (their cloth rigs are read by SkatePants538 from the same folder).
 */
public final class SkatePants536 {
	public static final int FIRST = 31266;
	public static final int LAST = 31270;
	public static final int MODEL_BASE = 299470;

	private static final ItemDefinition[] ITEMS = new ItemDefinition[LAST - FIRST + 1];

	private SkatePants536() {
	}

	public static boolean handles(int id) {
		return id >= FIRST && id <= LAST;
	}

	/**
	 * Null outside FIRST..LAST. Each item owns three consecutive models: inventory, male, female
	 * (31268 gives 299476-299478). A failed load caches nothing, so a later call retries.
	 */
	public static synchronized ItemDefinition item(int id) {
		if (!handles(id)) return null;
		int index = id - FIRST;
		if (ITEMS[index] != null) return ITEMS[index];
		try {
			int model = MODEL_BASE + index * 3;
			for (int part = model; part < model + 3; part++) {
				try (InputStream in = SkatePants536.class.getResourceAsStream("/skatepants536/" + part + ".dat")) {
					if (in == null) throw new FileNotFoundException("Skate clothing model " + part);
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
			item.name = "Baggy skate pants (" + (index + 1) + ")";
			item.inventory_model = model;
			item.equipped_model_male_1 = model + 1;
			item.equipped_model_female_1 = model + 2;
			item.modelZoom = 2200;
			item.rotation_y = 300;
			item.rotation_x = 1920;
			item.actions = new String[] { null, "Wear", null, null, "Drop" };
			item.groundActions = new String[] { null, null, "Take", null, null };
			item.value = 0;
			item.unnoted_item_id = -1;
			item.noted_item_id = -1;
			return ITEMS[index] = item;
		} catch (ReflectiveOperationException | IOException e) {
			throw new IllegalStateException("Unable to load skate clothing " + id, e);
		}
	}
}
