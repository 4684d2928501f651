/*
 * Builds item definitions for eight fixed ids on first request and registers the models they use
 * from bundled resources. item rejects other ids and returns a cached definition when there is
 * one. Otherwise it creates a blank definition by reflection, then either makes it a noted form or
 * fills its display, equip and action fields and calls load for the models those fields name. load
 * widens Model's header table, maps each model id to a fixed slot and registers the resource bytes
 * there. Both static collections are used only from the synchronized item.
 */
package com.bribevex.expansion;

import com.bribevex.cache.def.ItemDefinition;
import com.bribevex.entity.model.Model;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class Equipment526 {
	/**
	 * Finished definitions by item id; an id whose build threw gets no entry, so the next request
	 * builds it again.
	 */
	private static final Map<Integer, ItemDefinition> definitions = new HashMap<>();
	/**
	 * Model ids already registered, so a later load call skips them instead of reading the
	 * resource again.
	 */
	private static final Set<Integer> loaded = new HashSet<>();

	private Equipment526() {
	}

	/**
	 * Only these eight ids are built here; 27236, 27239 and 27242 are noted forms, each one above
	 * a wearable id.
	 */
	public static boolean handles(int id) {
		return id == 27235 || id == 27236 || id == 27238 || id == 27239 || id == 27241 || id == 27242
				|| id == 29607 || id == 31204;
	}

	/**
	 * Writes an int into a declared field by name through reflection; an unknown name throws
	 * NoSuchFieldException, which item wraps.
	 */
	private static void field(ItemDefinition definition, String name, int value) throws Exception {
		Field target = ItemDefinition.class.getDeclaredField(name);
		target.setAccessible(true);
		target.setInt(definition, value);
	}

	/**
	 * Each model id must map to the slot its definition names. An id is marked loaded only after
	 * Model.register returns, so a failed read is tried again on the next call.
	 */
	private static void load(int[] modelIds) throws Exception {
		// Grow the model header table so the extra slots below fit.
		Field header = Model.class.getDeclaredField("modelHeader");
		header.setAccessible(true);
		Object[] models = (Object[]) header.get(null);
		// Copying to 300,000 keeps existing entries and leaves the new ones null, and the length
		// check keeps later calls from copying again; every slot below, 299_200 to 299_213, fits
		// inside.
		if (models.length < 300_000) {
			header.set(null, Arrays.copyOf(models, 300_000));
		}
		for (int modelId : modelIds) {
			if (loaded.contains(modelId)) {
				continue;
			}
			int slot;
			// Each model id has one fixed slot, and these are the numbers the definitions store:
			// for example, model 45249 goes to 299_200, the male equip model of 27235. An unlisted
			// id throws, which aborts the whole item build.
			switch (modelId) {
			case 45249: slot = 299_200; break;
			case 45258: slot = 299_202; break;
			case 45255: slot = 299_201; break;
			case 45268: slot = 299_204; break;
			case 45260: slot = 299_203; break;
			case 45271: slot = 299_205; break;
			case 46451: slot = 299_206; break;
			case 46469: slot = 299_208; break;
			case 46466: slot = 299_207; break;
			case 46475: slot = 299_209; break;
			case 49471: slot = 299_210; break;
			case 49472: slot = 299_211; break;
			case 49500: slot = 299_212; break;
			case 54207: slot = 299_213; break;
			default: throw new IllegalArgumentException("Model " + modelId);
			}
			// Reads to end of stream in 8 KB chunks so register gets the whole file as one array;
			// try-with-resources closes the stream even if register throws.
			try (InputStream input = Equipment526.class.getResourceAsStream("/equipment526/" + modelId + ".dat")) {
				if (input == null) {
					throw new FileNotFoundException("Equipment model " + modelId);
				}
				ByteArrayOutputStream output = new ByteArrayOutputStream();
				byte[] chunk = new byte[8192];
				int amount;
				while ((amount = input.read(chunk)) != -1) {
					output.write(chunk, 0, amount);
				}
				Model.register(output.toByteArray(), slot);
				loaded.add(modelId);
			}
		}
	}

	public static synchronized ItemDefinition item(int id) {
		if (!handles(id)) {
			return null;
		}
		ItemDefinition definition = definitions.get(id);
		if (definition != null) {
			return definition;
		}
		try {
			// The no-arg constructor and setDefaults are reached by reflection; id and the members
			// flag are set after setDefaults so the defaults cannot overwrite them.
			Constructor<ItemDefinition> constructor = ItemDefinition.class.getDeclaredConstructor();
			constructor.setAccessible(true);
			definition = constructor.newInstance();
			Method setDefaults = ItemDefinition.class.getDeclaredMethod("setDefaults");
			setDefaults.setAccessible(true);
			setDefaults.invoke(definition);
			definition.id = id;
			definition.is_members_only = true;
			// A noted form points back at its wearable (27239 gives 27238), stores 799 as
			// noted_item_id and calls toNote; actions is set after toNote, so only Drop remains.
			if (id == 27236 || id == 27239 || id == 27242) {
				definition.unnoted_item_id = id - 1;
				definition.noted_item_id = 799;
				Method toNote = ItemDefinition.class.getDeclaredMethod("toNote");
				toNote.setAccessible(true);
				toNote.invoke(definition);
				definition.actions = new String[] { null, null, null, null, "Drop" };
			} else {
				// Each case sets its fields and then loads exactly the models those fields name;
				// for 27238 the slots 299_202, 299_205 and 299_208 come from models 45258, 45271
				// and 46469.
				switch (id) {
				case 27235:
					definition.name = "Masori mask (f)"; definition.id = 27235; definition.inventory_model = 299_207; definition.value = 900_000; definition.modelZoom = 1_033; definition.rotation_y = 41; definition.rotation_x = 102; definition.rotation_z = 0; definition.translate_x = -2; definition.translate_yz = -3; definition.equipped_model_male_1 = 299_200; definition.equipped_model_female_1 = 299_203; definition.equipped_model_male_dialogue_1 = definition.equipped_model_female_dialogue_1 = 299_206; definition.unnoted_item_id = 27236; definition.actions = new String[] { null, "Wear", null, null, "Drop" }; load(new int[] { 45249, 45260, 46451, 46466 }); break;
				case 27238:
					definition.name = "Masori body (f)"; definition.id = 27238; definition.inventory_model = 299_208; definition.value = 1_600_000; definition.modelZoom = 1_240; definition.rotation_y = 453; definition.rotation_x = 0; definition.rotation_z = 0; definition.translate_x = 0; definition.translate_yz = 11; definition.equipped_model_male_1 = 299_202; definition.equipped_model_female_1 = 299_205; definition.equipped_model_male_dialogue_1 = definition.equipped_model_female_dialogue_1 = -1; definition.unnoted_item_id = 27239; definition.actions = new String[] { null, "Wear", null, null, "Drop" }; load(new int[] { 45258, 45271, 46469 }); break;
				case 27241:
					definition.name = "Masori chaps (f)"; definition.id = 27241; definition.inventory_model = 299_209; definition.value = 1_300_000; definition.modelZoom = 2_000; definition.rotation_y = 555; definition.rotation_x = 2_036; definition.rotation_z = 0; definition.translate_x = 0; definition.translate_yz = 4; definition.equipped_model_male_1 = 299_201; definition.equipped_model_female_1 = 299_204; definition.equipped_model_male_dialogue_1 = definition.equipped_model_female_dialogue_1 = -1; definition.unnoted_item_id = 27242; definition.actions = new String[] { null, "Wear", null, null, "Drop" }; load(new int[] { 45255, 45268, 46475 }); break;
				case 29607:
					definition.name = "Voidwaker (Deadman)"; definition.id = 29607; definition.inventory_model = 299_212; definition.value = 2_000_000; definition.modelZoom = 1_723; definition.rotation_y = 539; definition.rotation_x = 678; definition.rotation_z = 0; definition.translate_x = 1; definition.translate_yz = -1; definition.equipped_model_male_1 = 299_211; definition.equipped_model_female_1 = 299_210; definition.equipped_model_male_dialogue_1 = definition.equipped_model_female_dialogue_1 = -1; definition.unnoted_item_id = -1; definition.actions = new String[] { null, "Wield", "Dismantle", null, "Drop" }; load(new int[] { 49471, 49472, 49500 }); break;
				case 31204:
					// The kit has no equip models, all -1, and sets its two lighting fields
					// through field rather than by direct assignment.
					definition.name = "Voidwaker ornament kit"; definition.id = 31204; definition.inventory_model = 299_213; definition.value = 0; definition.modelZoom = 1_738; definition.rotation_y = 388; definition.rotation_x = 1_978; definition.rotation_z = 1_953; definition.translate_x = -1; definition.translate_yz = 6; definition.equipped_model_male_1 = definition.equipped_model_female_1 = definition.equipped_model_male_dialogue_1 = definition.equipped_model_female_dialogue_1 = -1; definition.unnoted_item_id = -1; definition.actions = new String[] { null, null, null, null, "Drop" }; field(definition, "light_intensity", 20); field(definition, "light_mag", 50); load(new int[] { 54207 }); break;
				}
			}
			// Cached only here, after load has returned.
			definitions.put(id, definition);
			return definition;
		} catch (Exception exception) {
			// Reflection failures, a missing resource or an unlisted model id all end here,
			// wrapped with the item id; models registered before the failure stay marked loaded
			// and are skipped on the retry.
			throw new IllegalStateException("Equipment definition " + id, exception);
		}
	}
}
