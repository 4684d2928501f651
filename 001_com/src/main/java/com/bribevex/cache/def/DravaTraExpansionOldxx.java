/*
 * Replaces item visuals with models read from class-path resources, after first running the
 * earlier patch on the same definition. apply handles three named items, or else a crystal armour
 * tier. Each branch registers its models through load, writes model ids, camera fields and value,
 * then forces a "Wear" action. Crystal ids also get their colour pairs from applyCrystalColour.
 * Every call reads and registers the models again, since nothing records an earlier load.
 */
package com.bribevex.cache.def;

import com.bribevex.entity.model.Model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Overrides for items whose models ship as class-path resources. It is layered on top of
 * DravaTraExpansionPatcx.
 */
public final class DravaTraExpansionOldxx {

	private DravaTraExpansionOldxx() {}

	/**
	 * DravaTraExpansionPatcx runs first, so every field set here overwrites its result. For
	 * item 29801 the value ends as 400,000, not 1,500,000. Ids with no branch and no crystal tier
	 * keep only the earlier patch.
	 */
	public static void apply(ItemDefinition def, int itemId) {
		if (def == null)
			return;
		// The earlier patch also sets def.id and copies the base item's visuals, so fields a
		// branch below leaves alone, such as rotation_z, keep the copied values.
		DravaTraExpansionPatcx.apply(def, itemId);
		if (itemId == 29801) {
			// Models are registered before the definition points at them, so inventory_model and
			// the equipped ids name models already passed to Model.register.
			load(54296, "/rancour/54296.dat");
			load(54322, "/rancour/54322.dat");
			load(54326, "/rancour/54326.dat");
			def.name = "Amulet of rancour";
			def.inventory_model = 54296;
			def.modelZoom = 493;
			def.rotation_y = 292;
			def.rotation_x = 92;
			def.translate_x = 3;
			def.translate_yz = 59;
			def.equipped_model_male_1 = 54326;
			def.equipped_model_male_2 = -1;
			def.equipped_model_female_1 = 54322;
			def.equipped_model_female_2 = -1;
			def.value = 400_000;
			wear(def);
		} else if (itemId == 18335) {
			load(56779, "/arcane_stream/56779.dat");
			load(55825, "/arcane_stream/55825.dat");
			load(56505, "/arcane_stream/56505.dat");
			def.name = "Arcane stream necklace";
			def.inventory_model = 56779;
			def.modelZoom = 976;
			def.rotation_y = 510;
			def.rotation_x = 51;
			def.translate_x = 5;
			def.translate_yz = -12;
			def.equipped_model_male_1 = 55825;
			def.equipped_model_male_2 = -1;
			def.equipped_model_female_1 = 56505;
			def.equipped_model_female_2 = -1;
			def.value = 500_001;
			wear(def);
		} else if (itemId == 15126) {
			load(48185, "/ranging/48185.dat");
			load(48183, "/ranging/48183.dat");
			load(48184, "/ranging/48184.dat");
			def.name = "Amulet of ranging";
			def.inventory_model = 48185;
			def.modelZoom = 848;
			def.rotation_y = 310;
			def.rotation_x = 175;
			def.equipped_model_male_1 = 48183;
			def.equipped_model_male_2 = -1;
			def.equipped_model_female_1 = 48184;
			def.equipped_model_female_2 = -1;
			def.value = 45_000;
			wear(def);
		} else {
			// Any id outside the three named items falls to the crystal lookup; a result of -1
			// leaves the definition as the earlier patch left it.
			int tier = crystalType(itemId);
			if (tier >= 0) {
				loadCrystalModels();
				if (tier == 0) {
					def.inventory_model = 38761;
					def.modelZoom = 716;
					def.rotation_y = 103;
					def.rotation_x = 157;
					def.equipped_model_male_1 = 38027;
					def.equipped_model_female_1 = 38164;
				} else if (tier == 1) {
					// The body and legs tiers set no rotation_y, and legs also no translate
					// values, so those keep what the earlier patch copied from the base armour.
					def.inventory_model = 38766;
					def.modelZoom = 1284;
					def.rotation_x = 488;
					def.translate_x = -1;
					def.translate_yz = 5;
					def.equipped_model_male_1 = 38101;
					def.equipped_model_female_1 = 38237;
				} else {
					def.inventory_model = 38765;
					def.modelZoom = 2168;
					def.rotation_x = 444;
					def.equipped_model_male_1 = 38079;
					def.equipped_model_female_1 = 38203;
				}
				// Second equipped models are set to -1 for every tier, replacing any copied from
				// the base armour.
				def.equipped_model_male_2 = -1;
				def.equipped_model_female_2 = -1;
				wear(def);
				applyCrystalColour(def, itemId);
			}
		}
	}

	private static void loadCrystalModels() {
		load(38761, "/crystal/38761.dat");
		load(38766, "/crystal/38766.dat");
		load(38765, "/crystal/38765.dat");
		load(38027, "/crystal/38027.dat");
		load(38164, "/crystal/38164.dat");
		load(38101, "/crystal/38101.dat");
		load(38237, "/crystal/38237.dat");
		load(38079, "/crystal/38079.dat");
		load(38203, "/crystal/38203.dat");
	}

	/**
	 * Returns 0 for an id in the helm list, 1 for body and 2 for legs by scanning three
	 * eight-entry lists; the arrays are rebuilt on every call.
	 */
	private static int crystalType(int id) {
		int[] helm = {27717, 27729, 27741, 27753, 27765, 27693, 27705, 27777};
		int[] body = {27709, 27721, 27733, 27745, 27757, 27685, 27697, 27769};
		int[] legs = {27713, 27725, 27737, 27749, 27761, 27689, 27701, 27773};
		for (int x : helm) if (id == x) return 0;
		for (int x : body) if (id == x) return 1;
		for (int x : legs) if (id == x) return 2;
		return -1;
	}

	private static void applyCrystalColour(ItemDefinition def, int id) {
		// The six fixed values end up in original_model_colors and the set's own six values in
		// modified_model_colors, paired by index.
		int[] modified = {38119, 38113, 33057, 33052, 32811, 32943};
		int[] original = null;
		// Each set is matched by its helm, body and legs ids; the set holding 27693 instead clears
		// both colour arrays, and an id in no set returns with the arrays untouched.
		if (isAny(id, 27717, 27709, 27713)) original = new int[]{111, 99, 57, 51, 45, 66};
		else if (isAny(id, 27729, 27721, 27725)) original = new int[]{8, 4, 28, 24, 20, 33};
		else if (isAny(id, 27741, 27733, 27737)) original = new int[]{53557, 53549, 49436, 49432, 54294, 49313};
		else if (isAny(id, 27753, 27745, 27749)) original = new int[]{21819, 21813, 14614, 14610, 21530, 14494};
		else if (isAny(id, 27765, 27757, 27761)) original = new int[]{9668, 9659, 7838, 7834, 7452, 7591};
		else if (isAny(id, 27705, 27697, 27701)) original = new int[]{683, 675, 530, 652, 278, 406};
		else if (isAny(id, 27777, 27769, 27773)) original = new int[]{39475, 39469, 41492, 41488, 43156, 41370};
		else if (isAny(id, 27693, 27685, 27689)) { def.original_model_colors = null; def.modified_model_colors = null; return; }
		else return;
		def.original_model_colors = modified.clone();
		def.modified_model_colors = original;
	}

	private static boolean isAny(int id, int a, int b, int c) { return id == a || id == b || id == c; }

	private static void wear(ItemDefinition def) {
		// Works on a copy, so an actions array shared with another definition is not changed. A
		// shorter array is padded to five with nulls and a longer one keeps its length; a null
		// array becomes five slots with only slot 1 set.
		String[] actions = def.actions == null ? new String[5] : def.actions.clone();
		if (actions.length < 5) { String[] x = new String[5]; System.arraycopy(actions, 0, x, 0, actions.length); actions = x; }
		actions[1] = "Wear"; def.actions = actions;
	}

	/**
	 * Reads the whole resource and passes its bytes, under the given id, to Model.register. A
	 * missing resource or a read failure becomes an IllegalStateException naming the path.
	 */
	private static void load(int id, String resource) {
		try (InputStream in = DravaTraExpansionOldxx.class.getResourceAsStream(resource)) {
			if (in == null) throw new IllegalStateException(resource);
			// Reads in 4096-byte chunks until end of stream, so a resource of any size is taken
			// whole.
			ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] b = new byte[4096]; int n;
			while ((n = in.read(b)) != -1) out.write(b, 0, n);
			Model.register(out.toByteArray(), id);
		} catch (IOException e) { throw new IllegalStateException(resource, e); }
	}
}
