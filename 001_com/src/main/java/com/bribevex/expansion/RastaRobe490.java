/*
 * Lazily builds one wearable robe item definition and caches it in a static field. On the first
 * call it copies three mesh resources into byte arrays and registers each with Model under a fixed
 * id. It then creates a definition by reflection, applies its defaults and sets the robe's models,
 * view angles and actions.
 */
package com.bribevex.expansion;

import com.bribevex.cache.def.ItemDefinition;
import com.bribevex.entity.model.Model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

public final class RastaRobe490 {
	public static final int ID = 31246;
	private static ItemDefinition definition;

	/**
	 * The first call does all the work, and later calls return the cached object. Because the
	 * field is only assigned on success, a call that throws leaves it null, so the next call
	 * starts again from the beginning.
	 */
	public static ItemDefinition item() {
		if (definition != null) return definition;
		try {
			Field field = Model.class.getDeclaredField("modelHeader");
			field.setAccessible(true);
			Object[] headers = (Object[]) field.get(null);
			// Grows Model's private static header array to 300000 entries so ids 299140 to 299142
			// fit. Arrays.copyOf keeps the existing entries and pads the new slots with null.
			if (headers.length < 300000) field.set(null, Arrays.copyOf(headers, 300000));
			for (int id : new int[]{299140, 299141, 299142}) {
				try (InputStream in = RastaRobe490.class.getResourceAsStream("/rastarobe490/" + id + ".dat");
						ByteArrayOutputStream out = new ByteArrayOutputStream()) {
					if (in == null) throw new IOException("Missing robe mesh");
					byte[] b = new byte[8192];
					// Copies the resource in 8 KB chunks until read returns -1, which marks the
					// end of the stream.
					for (int n; (n = in.read(b)) != -1; ) out.write(b, 0, n);
					Model.register(out.toByteArray(), id);
				}
			}
			Constructor<ItemDefinition> ctor = ItemDefinition.class.getDeclaredConstructor();
			ctor.setAccessible(true);
			ItemDefinition def = ctor.newInstance();
			Method defaults = ItemDefinition.class.getDeclaredMethod("setDefaults");
			defaults.setAccessible(true);
			// setDefaults runs before any field is assigned, so every assignment below overrides
			// the default value.
			defaults.invoke(def);
			def.id = ID;
			def.name = "Rasta robe";
			def.inventory_model = 299140;
			def.modelZoom = 1900;
			def.rotation_y = 160;
			def.rotation_x = 160;
			def.equipped_model_male_1 = 299141;
			def.equipped_model_female_1 = 299142;
			// Options go by index: "Wear" sits at index 1 and "Drop" at index 4. The null slots
			// show no option.
			def.actions = new String[]{null, "Wear", null, null, "Drop"};
			def.groundActions = new String[]{null, null, "Take", null, null};
			def.value = 0;
			return definition = def;
		} catch (Exception ex) {
			throw new IllegalStateException("Rasta robe", ex);
		}
	}
}
