/*
 * Creates client definitions for item ids 29870 to 29877 and for one NPC, loading their bundled
 * models along the way. definition caches by id: even ids are the real items, chosen by a switch,
 * and odd ids are notes of the id just below. Models are loaded while a definition is first built,
 * so the cache keeps them from being read again for that id. madam builds its NPC definition once,
 * registers its twelve models and caches the result.
 */
package com.bribevex.cache.def;

import com.bribevex.entity.model.Model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public final class VoidwakerClient {
	/**
	 * This inclusive range covers eight ids: four items and their four noted forms.
	 */
	public static boolean handles(int id) {
		return id >= 29870 && id <= 29877;
	}

	/**
	 * Reads /voidwaker/<id>.dat fully and registers the bytes under the same id. A missing
	 * resource throws IOException, and try-with-resources closes the stream.
	 */
	public static void loadModel(int id) throws Exception {
		try (InputStream in = VoidwakerClient.class.getResourceAsStream("/voidwaker/" + id + ".dat")) {
			if (in == null) {
				throw new IOException("Missing model " + id);
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			Model.register(out.toByteArray(), id);
		}
	}

	public static ItemDefinition definition(int id) {
		// Repeat calls return the cached object.
		if (defs.containsKey(id)) {
			return defs.get(id);
		}
		try {
			Constructor<ItemDefinition> constructor = ItemDefinition.class.getDeclaredConstructor();
			constructor.setAccessible(true);
			ItemDefinition def = constructor.newInstance();
			Method reset = ItemDefinition.class.getDeclaredMethod("setDefaults");
			reset.setAccessible(true);
			reset.invoke(def);
			def.id = id;
			// Odd ids are notes. For example, 29875 links to 29874, the blade, and to template
			// 799, then runs the private toNote step; its actions end as five nulls.
			if ((id & 1) == 1) {
				def.noted_item_id = 799;
				def.unnoted_item_id = id - 1;
				Method note = ItemDefinition.class.getDeclaredMethod("toNote");
				note.setAccessible(true);
				note.invoke(def);
				def.actions = new String[5];
			} else {
				// Each even case sets its display fields and loads each model right after
				// assigning it. An even id with no case keeps only the reset defaults.
				switch (id) {
					case 29870:
						def.name = "Voidwaker";
						def.is_members_only = true;
						def.value = 2_000_000;
						def.modelZoom = 1723;
						def.rotation_y = 539;
						def.rotation_x = 678;
						def.translate_x = 1;
						def.translate_yz = -1;
						def.inventory_model = 93120;
						loadModel(def.inventory_model);
						def.equipped_model_male_1 = 93121;
						loadModel(def.equipped_model_male_1);
						def.equipped_model_female_1 = 93122;
						loadModel(def.equipped_model_female_1);
						def.actions = new String[] {null, "Wield", null, null, null};
						break;
					case 29872:
						def.name = "Voidwaker hilt";
						def.is_members_only = true;
						def.value = 800_000;
						def.modelZoom = 1014;
						def.rotation_y = 462;
						def.rotation_x = 1262;
						def.translate_x = -5;
						def.translate_yz = -3;
						def.inventory_model = 93123;
						loadModel(def.inventory_model);
						def.actions = new String[5];
						break;
					case 29874:
						def.name = "Voidwaker blade";
						def.is_members_only = true;
						def.value = 800_000;
						def.modelZoom = 1182;
						def.rotation_y = 422;
						def.rotation_x = 311;
						def.translate_x = 9;
						def.translate_yz = 3;
						def.inventory_model = 93124;
						loadModel(def.inventory_model);
						def.actions = new String[5];
						break;
					case 29876:
						def.name = "Voidwaker gem";
						def.is_members_only = true;
						def.value = 800_000;
						def.modelZoom = 473;
						def.rotation_y = 380;
						def.rotation_x = 284;
						def.rotation_z = 1860;
						def.translate_x = 4;
						def.translate_yz = 16;
						def.inventory_model = 93125;
						loadModel(def.inventory_model);
						// The gem swaps four model colours in pairs, original[i] to modified[i].
						def.original_model_colors = new int[] {478, 931, 918, 127};
						def.modified_model_colors = new int[] {43237, 43951, 43932, 42964};
						def.actions = new String[5];
						break;
					default:
						break;
				}
			}
			// Ground actions are set after the branch, so every definition built here, note or
			// item, offers Take.
			def.groundActions = new String[] {null, null, "Take", null, null};
			// A definition is stored only after a full build. If a model load or reflective call
			// fails, the exception is wrapped and nothing is cached, so the next call tries again.
			defs.put(id, def);
			return def;
		} catch (Exception exception) {
			throw new IllegalStateException("Voidwaker definition " + id, exception);
		}
	}

	public static NpcDefinition madam() {
		if (madam != null) {
			return madam;
		}
		try {
			NpcDefinition def = new NpcDefinition();
			def.id = 11991;
			def.interfaceType = 11991;
			def.name = "Madam Sikaro";
			def.actions = new String[] {"Talk-to", null, null, null, null};
			def.combatLevel = 0;
			def.standAnim = 813;
			def.walkAnim = 1205;
			// Ten base models plus two additional ones; all twelve are registered before the
			// definition is cached.
			def.modelId = new int[] {
					93126, 93127, 93128, 93129, 93130, 93131, 93132, 93133,
					93134, 93135
			};
			def.additionalModels = new int[] {93136, 93137};
			def.recolourOriginal = new int[] {6798, 4550};
			def.recolourTarget = new int[] {26896, 4446};
			for (int model : def.modelId) {
				loadModel(model);
			}
			for (int model : def.additionalModels) {
				loadModel(model);
			}
			madam = def;
			return def;
		} catch (Exception exception) {
			throw new IllegalStateException("Madam Sikaro", exception);
		}
	}

	private static final Map<Integer, ItemDefinition> defs = new HashMap<Integer, ItemDefinition>();
	private static NpcDefinition madam;
}
