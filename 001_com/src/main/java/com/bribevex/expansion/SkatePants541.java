/*
 * Builds and caches item definitions for the five ids FIRST to LAST on first request. item()
 * creates an ItemDefinition through reflection and widens Model's static modelHeader array. It
 * then registers the item's three model resources with Model and fills in the definition. Item
 * index i owns model ids MODEL_BASE + 3i (inventory), +1 (male equipped) and +2 (female equipped).
 */
package com.bribevex.expansion;

import com.bribevex.cache.def.ItemDefinition;
import com.bribevex.entity.model.Model;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

public final class SkatePants541 {

	public static final int FIRST = 31271;
	public static final int LAST = 31275;
	/**
	 * Index 4 ends at model id 299504, which is below the 300000 header size used in item().
	 */
	public static final int MODEL_BASE = 299490;

	private static final String[] NAMES = {
		"Striped baggy track pants",
		"Gray baggy cargo pants",
		"Olive baggy cargo pants",
		"Tan baggy cargo pants",
		"Navy loose pants"
	};

	private static final ItemDefinition[] ITEMS = new ItemDefinition[5];

	private SkatePants541() {
	}

	public static boolean handles(int id) {
		return id >= FIRST && id <= LAST;
	}

	/**
	 * Synchronized so only one caller registers an item's models. Ids outside the range return
	 * null. A failure throws IllegalStateException without caching, so the next call loads again.
	 */
	public static synchronized ItemDefinition item(int id) {
		if (!handles(id)) {
			return null;
		}
		int index = id - FIRST;
		if (ITEMS[index] != null) {
			return ITEMS[index];
		}
		try {
			Constructor<ItemDefinition> constructor = ItemDefinition.class.getDeclaredConstructor();
			constructor.setAccessible(true);
			ItemDefinition definition = constructor.newInstance();
			Method setDefaults = ItemDefinition.class.getDeclaredMethod("setDefaults");
			setDefaults.setAccessible(true);
			setDefaults.invoke(definition);
			// grow the model header table so the custom model ids fit
			Field headers = Model.class.getDeclaredField("modelHeader");
			headers.setAccessible(true);
			Object[] values = (Object[]) headers.get(null);
			// The array only grows: copyOf keeps existing entries and pads the rest with null.
			if (values.length < 300000) {
				headers.set(null, Arrays.copyOf(values, 300000));
			}
			int firstModel = MODEL_BASE + (index * 3);
			for (int modelId = firstModel; modelId < firstModel + 3; modelId++) {
				// For example, id 31273 is index 2 and loads models 299496 to 299498. Each file is
				// read whole into memory before registration.
				try (InputStream in = SkatePants541.class.getResourceAsStream("/skatepants541/" + modelId + ".dat");
					ByteArrayOutputStream out = new ByteArrayOutputStream()) {
					if (in == null) {
						throw new FileNotFoundException("Skate clothing model " + modelId);
					}
					byte[] buffer = new byte[8192];
					int count;
					while ((count = in.read(buffer)) != -1) {
						out.write(buffer, 0, count);
					}
					Model.register(out.toByteArray(), modelId);
				}
			}
			definition.id = id;
			definition.name = NAMES[index];
			definition.inventory_model = firstModel;
			definition.equipped_model_male_1 = firstModel + 1;
			definition.equipped_model_female_1 = firstModel + 2;
			definition.modelZoom = 2200;
			definition.rotation_y = 300;
			definition.rotation_x = 1920;
			definition.rotation_z = 0;
			definition.translate_yz = 0;
			definition.translate_x = 0;
			definition.actions = new String[] { null, "Wear", null, null, "Drop" };
			definition.groundActions = new String[] { null, null, "Take", null, null };
			definition.stackable = false;
			definition.value = 0;
			definition.unnoted_item_id = -1;
			definition.noted_item_id = -1;
			// Cached only after all three models are registered.
			ITEMS[index] = definition;
			return definition;
		} catch (ReflectiveOperationException | IOException e) {
			throw new IllegalStateException("Unable to load skate clothing " + id, e);
		}
	}
}
