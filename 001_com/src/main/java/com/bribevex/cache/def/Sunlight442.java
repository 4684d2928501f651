/*
 * Builds client item definitions for four hard-coded ids and registers the four models those
 * definitions point at. The ids are a crossbow, its noted form and two kinds of bolt. definition
 * starts from a blank instance with its defaults reset, fills the shared action arrays, then
 * branches on the id. It caches nothing, so each call returns a new object. install reads bundled
 * model resources in order and registers each under the matching 99000-range id, so it must run
 * before these definitions are drawn.
 */
package com.bribevex.cache.def;

import com.bribevex.entity.model.Model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class Sunlight442 {
	public static ItemDefinition definition(int id) {
		// Any other id returns null, so a caller can fall back to its normal lookup.
		if (id != 28869 && id != 28870 && id != 28872 && id != 28878) {
			return null;
		}
		try {
			Constructor<ItemDefinition> constructor = ItemDefinition.class.getDeclaredConstructor();
			constructor.setAccessible(true);
			ItemDefinition def = constructor.newInstance();
			// setDefaults is private, so it is reached by reflection; without it the new instance
			// keeps whatever the bare constructor leaves in its fields.
			Method reset = ItemDefinition.class.getDeclaredMethod("setDefaults");
			reset.setAccessible(true);
			reset.invoke(def);
			def.id = id;
			def.is_members_only = true;
			def.actions = new String[] {null, "Wield", null, null, "Drop"};
			def.groundActions = new String[] {null, null, "Take", null, null};
			if (id == 28869 || id == 28870) {
				def.name = "Hunters' sunlight crossbow";
				def.value = 1300;
				def.inventory_model = 99000;
				def.equipped_model_male_1 = 99001;
				def.equipped_model_female_1 = 99002;
				def.modelZoom = 1020;
				def.rotation_y = 364;
				def.rotation_x = 174;
				def.rotation_z = 94;
				def.translate_x = -2;
				def.translate_yz = 7;
				// 28870 is the noted form: it links back to 28869 and to template 799, then runs
				// the private toNote step. Afterwards it overwrites actions and worn models, so
				// the note ends with only Drop and no worn models.
				if (id == 28870) {
					def.unnoted_item_id = 28869;
					def.noted_item_id = 799;
					Method note = ItemDefinition.class.getDeclaredMethod("toNote");
					note.setAccessible(true);
					note.invoke(def);
					def.actions = new String[] {null, null, null, null, "Drop"};
					def.equipped_model_female_1 = -1;
					def.equipped_model_male_1 = -1;
				} else {
					// The light fields are private, so the wieldable crossbow gets both of them
					// set to 15 through reflection.
					Field intensity = ItemDefinition.class.getDeclaredField("light_intensity");
					intensity.setAccessible(true);
					intensity.setInt(def, 15);
					Field mag = ItemDefinition.class.getDeclaredField("light_mag");
					mag.setAccessible(true);
					mag.setInt(def, 15);
				}
			} else {
				// Only 28872 is named as sunlight bolts; 28878 becomes "Moonlight antler bolts"
				// and also swaps its three model colours below.
				def.name = id == 28872 ? "Sunlight antler bolts" : "Moonlight antler bolts";
				def.value = 31;
				def.inventory_model = 99003;
				def.modelZoom = 1122;
				def.rotation_y = 527;
				def.rotation_x = 64;
				def.translate_yz = 4;
				def.stackable = true;
				if (id == 28878) {
					def.original_model_colors = new int[] {4552, 4535, 4523};
					def.modified_model_colors = new int[] {38333, 38311, 38172};
				}
			}
			return def;
		} catch (Exception exception) {
			throw new IllegalStateException("Cannot load sunlight item " + id, exception);
		}
	}

	public static void install() {
		try {
			// models[i] and ids[i] pair by index: resource ids[0] is registered as model 99000,
			// ids[1] as 99001, and so on. A missing resource stops the loop with an IOException,
			// which is rethrown as IllegalStateException.
			int[] models = {99000, 99001, 99002, 99003};
			int[] ids = {52264, 51165, 51153, 52268};
			for (int i = 0; i < models.length; i++) {
				InputStream in = Sunlight442.class.getResourceAsStream("/sunlight442/" + ids[i] + ".dat");
				if (in == null) {
					throw new IOException("Missing sunlight model " + ids[i]);
				}
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
				in.close();
				Model.register(out.toByteArray(), models[i]);
			}
		} catch (IOException exception) {
			throw new IllegalStateException("Cannot install sunlight models", exception);
		}
	}
}
