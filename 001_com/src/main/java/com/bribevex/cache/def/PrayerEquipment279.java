/*
 * Builds and caches definitions for six equipment ids by cloning item 1265 field by field, then
 * overwriting name, models, camera, colours and value. definition is the entry point. It rejects
 * ids that handles refuses and returns a cached instance when present; otherwise it loads the
 * twenty model resources once, builds the copy and stores it. Both definition and load lock on the
 * class, so the loaded flag and the map are only touched under that lock. Callers receive the
 * shared cached object, so any change they make is seen by later callers.
 */
package com.bribevex.cache.def;

import com.bribevex.entity.model.Model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

public final class PrayerEquipment279 {
	/**
	 * Filled only by definition, and only with fully built definitions; a failure adds nothing.
	 */
	private static final Map<Integer, ItemDefinition> items = new HashMap<>();
	/**
	 * Set only after all twenty models are registered; a missing resource leaves it false, so the
	 * next call tries every model again.
	 */
	private static boolean loaded;

	private PrayerEquipment279() {}

	public static boolean handles(int id) {
		return id == 28933 || id == 22111 || id == 25344 || id == 9674 || id == 9678 || id == 22954;
	}

	/** Sets a declared (possibly private) field of the definition by reflection. */
	private static void set(ItemDefinition d, String name, Object value) throws Exception {
		Field f = ItemDefinition.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(d, value);
	}

	/**
	 * Creates the instance through the no-argument constructor, then copies every instance field
	 * from the looked-up item. int, byte and String arrays are cloned; any other object field is
	 * shared with the source.
	 */
	private static ItemDefinition copy(int id) throws Exception {
		final ItemDefinition d;
		{
			Constructor<ItemDefinition> c = ItemDefinition.class.getDeclaredConstructor();
			c.setAccessible(true);
			d = c.newInstance();
		}
		ItemDefinition src = ItemDefinition.lookup(id);
		for (Field f : ItemDefinition.class.getDeclaredFields()) {
			if (Modifier.isStatic(f.getModifiers())) continue;
			f.setAccessible(true);
			Object value = f.get(src);
			if (value instanceof int[]) value = ((int[]) value).clone();
			else if (value instanceof byte[]) value = ((byte[]) value).clone();
			else if (value instanceof String[]) value = ((String[]) value).clone();
			f.set(d, value);
		}
		return d;
	}

	private static synchronized void load() throws IOException {
		if (loaded) return;
		// The ids run from 97400 to 97419, and every case below points at models from this range.
		for (int model : new int[]{97400,97401,97402,97403,97404,97405,97406,97407,97408,97409,97410,97411,97412,97413,97414,97415,97416,97417,97418,97419}) {
			try (InputStream in = PrayerEquipment279.class.getResourceAsStream("/prayer279/" + model + ".dat")) {
				if (in == null) throw new IOException("Missing model " + model);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				int read;
				while ((read = in.read(buf)) != -1) out.write(buf, 0, read);
				Model.register(out.toByteArray(), model);
			}
		}
		loaded = true;
	}

	public static synchronized ItemDefinition definition(int id) {
		// The handles check ensures the switch below matches one of its six cases, so no built
		// item is left without a name or models.
		if (!handles(id)) throw new IllegalArgumentException("Unhandled equipment " + id);
		ItemDefinition cached = items.get(id);
		if (cached != null) return cached;
		try {
			load();
			ItemDefinition d = copy(1265);
			d.id = id;
			// The base copy's stack flag and noted links are reset, so each new item is a single,
			// unstackable, unnoted entry.
			d.stackable = false;
			d.noted_item_id = -1;
			d.unnoted_item_id = -1;
			// Actions are replaced outright: Wear in slot 1, Drop in slot 4, and Take as the third
			// ground action.
			d.actions = new String[]{ null, "Wear", null, null, "Drop" };
			d.groundActions = new String[]{ null, null, "Take", null, null };
			switch (id) {
				case 28933:
					d.name = "Sunfire fanatic helm";
					d.inventory_model = 97418; d.modelZoom = 954; d.rotation_y = 144; d.rotation_x = 99; d.rotation_z = 0;
					d.translate_x = 5; d.translate_yz = -21; d.equipped_model_male_1 = 97416; d.equipped_model_female_1 = 97417;
					// The third equipped models and the y translations are written through set
					// rather than directly; the byte casts matter because reflection will not
					// narrow a boxed Integer into a byte field.
					d.equipped_model_male_2 = -1; d.equipped_model_female_2 = -1; set(d, "equipped_model_male_3", -1); set(d, "equipped_model_female_3", -1);
					set(d, "equipped_model_male_translation_y", (byte)0); set(d, "equipped_model_female_translation_y", (byte)0);
					d.modified_model_colors = null; d.original_model_colors = null; d.value = 375_000; break;
				case 22111:
					d.name = "Dragonbone necklace";
					d.inventory_model = 97410; d.modelZoom = 716; d.rotation_y = 417; d.rotation_x = 81; d.rotation_z = 27;
					d.translate_x = 1; d.translate_yz = 20; d.equipped_model_male_1 = 97409; d.equipped_model_female_1 = 97409;
					d.equipped_model_male_2 = -1; d.equipped_model_female_2 = -1; set(d, "equipped_model_male_3", -1); set(d, "equipped_model_female_3", -1);
					set(d, "equipped_model_male_translation_y", (byte)0); set(d, "equipped_model_female_translation_y", (byte)0);
					d.modified_model_colors = null; d.original_model_colors = null; d.value = 80_000; break;
				case 25344:
					d.name = "Soul cape";
					d.inventory_model = 97415; d.modelZoom = 2140; d.rotation_y = 400; d.rotation_x = 948; d.rotation_z = 0;
					d.translate_x = 3; d.translate_yz = 6; d.equipped_model_male_1 = 97408; d.equipped_model_female_1 = 97414;
					d.equipped_model_male_2 = -1; d.equipped_model_female_2 = -1; set(d, "equipped_model_male_3", -1); set(d, "equipped_model_female_3", -1);
					set(d, "equipped_model_male_translation_y", (byte)0); set(d, "equipped_model_female_translation_y", (byte)0);
					d.modified_model_colors = null; d.original_model_colors = null; d.value = 1; break;
				case 9674:
					d.name = "Proselyte hauberk";
					d.inventory_model = 97402; d.modelZoom = 1250; d.rotation_y = 488; d.rotation_x = 0; d.rotation_z = 0;
					d.translate_x = -1; d.translate_yz = 0; d.equipped_model_male_1 = 97403; d.equipped_model_female_1 = 97404;
					d.equipped_model_male_2 = 97400; d.equipped_model_female_2 = 97401; set(d, "equipped_model_male_3", -1); set(d, "equipped_model_female_3", -1);
					set(d, "equipped_model_male_translation_y", (byte)0); set(d, "equipped_model_female_translation_y", (byte)0);
					// The two colour arrays line up index by index; for the hauberk, original 6067
					// pairs with modified 24, 99 with 61 and 82 with 41.
					d.modified_model_colors = new int[]{24, 61, 41}; d.original_model_colors = new int[]{6067, 99, 82}; d.value = 12_000; break;
				case 9678:
					d.name = "Proselyte tasset";
					d.inventory_model = 97407; d.modelZoom = 1100; d.rotation_y = 620; d.rotation_x = 0; d.rotation_z = 0;
					d.translate_x = 5; d.translate_yz = 5; d.equipped_model_male_1 = 97405; d.equipped_model_female_1 = 97406;
					d.equipped_model_male_2 = -1; d.equipped_model_female_2 = -1; set(d, "equipped_model_male_3", -1); set(d, "equipped_model_female_3", -1);
					set(d, "equipped_model_male_translation_y", (byte)0); set(d, "equipped_model_female_translation_y", (byte)0);
					d.modified_model_colors = new int[]{61, 25238, 57}; d.original_model_colors = new int[]{99, 82, 6067}; d.value = 10_000; break;
				case 22954:
					d.name = "Devout boots";
					d.inventory_model = 97411; d.modelZoom = 852; d.rotation_y = 135; d.rotation_x = 228; d.rotation_z = 0;
					d.translate_x = 2; d.translate_yz = -3; d.equipped_model_male_1 = 97412; d.equipped_model_female_1 = 97413;
					d.equipped_model_male_2 = -1; d.equipped_model_female_2 = -1; set(d, "equipped_model_male_3", -1); set(d, "equipped_model_female_3", -1);
					set(d, "equipped_model_male_translation_y", (byte)0); set(d, "equipped_model_female_translation_y", (byte)0);
					d.modified_model_colors = new int[]{38119}; d.original_model_colors = new int[]{42923}; d.value = 20_000; break;
			}
			// Only reached when load and every reflective write succeeded, so the cache never
			// holds a half-built definition.
			items.put(id, d);
			return d;
		} catch (Exception e) {
			// Missing resources and reflection failures all end here, wrapped with the id; models
			// registered before a failure are registered again on the next attempt.
			throw new IllegalStateException("Cannot define authentic item " + id, e);
		}
	}
}
