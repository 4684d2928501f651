/*
 * Rewrites an already loaded definition in place when it belongs to item 27702 and leaves every
 * other item untouched. apply first makes sure both bundled models are registered. It then wipes
 * recolours, note links, stack variants, team and worn and dialogue models before setting new
 * display, value and action fields, so none of the object's earlier contents carry over into the
 * bow.
 */
package com.bribevex.cache.def;

import com.bribevex.entity.model.Model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Overrides the item/model data for the GodKiller's Bow (27702) and loads
 * its models from bundled resources on first use.
 */
public final class ToxicBowPatch {
	public static final int ITEM_ID = 27702;

	private static final int INVENTORY_MODEL = 91042;
	private static final int WORN_MODEL = 91043;

	private static boolean modelsLoaded;

	private ToxicBowPatch() {
	}

	public static void apply(ItemDefinition d, int itemId) {
		if (d == null || itemId != ITEM_ID) {
			return;
		}
		loadModels();
		clearSyntheticFields(d);

		// The worn slots were cleared above; only the primary male and female slots get the worn
		// model, and the secondary ones stay at -1.
		d.id = ITEM_ID;
		d.name = "GodKiller's Bow";
		d.inventory_model = INVENTORY_MODEL;
		d.modelZoom = 1250;
		d.rotation_y = 512;
		d.rotation_x = 128;
		d.rotation_z = 0;
		d.translate_x = 0;
		d.translate_yz = 0;
		d.equipped_model_male_1 = WORN_MODEL;
		d.equipped_model_female_1 = WORN_MODEL;
		d.equipped_model_male_2 = -1;
		d.equipped_model_female_2 = -1;
		d.stackable = false;
		d.value = 1;
		d.is_members_only = true;
		// These are fresh five-slot arrays: inventory index 1 is Wield and 4 is Drop, ground index
		// 2 is Take, and every other slot is null.
		d.actions = new String[5];
		d.actions[1] = "Wield";
		d.actions[4] = "Drop";
		d.groundActions = new String[5];
		d.groundActions[2] = "Take";
	}

	private static void clearSyntheticFields(ItemDefinition d) {
		d.modified_model_colors = null;
		d.original_model_colors = null;
		d.noted_item_id = -1;
		d.unnoted_item_id = -1;
		d.stack_variant_id = null;
		d.stack_variant_size = null;
		d.team = 0;
		d.equipped_model_male_1 = -1;
		d.equipped_model_male_2 = -1;
		d.equipped_model_female_1 = -1;
		d.equipped_model_female_2 = -1;
		d.equipped_model_male_dialogue_1 = -1;
		d.equipped_model_female_dialogue_1 = -1;
	}

	/**
	 * The method is synchronized together with the flag, so concurrent first calls register the
	 * models once. The flag is set only after both registrations succeed, so a failure leaves it
	 * false and the next apply tries both again.
	 */
	private static synchronized void loadModels() {
		if (modelsLoaded) {
			return;
		}
		register(INVENTORY_MODEL, "/toxicbow/91042.dat");
		register(WORN_MODEL, "/toxicbow/91043.dat");
		modelsLoaded = true;
	}

	/**
	 * A missing resource throws before the try block, so there is no stream to close. Read errors
	 * are wrapped in IllegalStateException, and the stream is closed in every case with close
	 * errors ignored.
	 */
	private static void register(int modelId, String resource) {
		InputStream in = ToxicBowPatch.class.getResourceAsStream(resource);
		if (in == null) {
			throw new IllegalStateException("Missing GodKiller's Bow model: " + resource);
		}
		try {
			Model.register(readFully(in), modelId);
		} catch (IOException e) {
			throw new IllegalStateException("Unable to load GodKiller's Bow model: " + resource, e);
		} finally {
			try {
				in.close();
			} catch (IOException ignored) {
			}
		}
	}

	private static byte[] readFully(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
			out.write(buffer, 0, read);
		}
		return out.toByteArray();
	}
}
