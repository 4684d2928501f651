/*
 * For item 18335 only, loads the shared wearable models, renames the item and points its worn
 * models at 91231 (male) and 91232 (female).
 */
package com.bribevex.cache.def;

public final class ArcaneStreamNecklacePatch {
	private ArcaneStreamNecklacePatch() {
	}

	public static void apply(ItemDefinition item, int id) {
		if (item == null || id != 18335) {
			return;
		}

		// Uses the local authentic extracted models pvpmodern/91231.dat, /91232.dat and deps.
		AuthenticWearableModelPatch.load();
		item.name = "Arcane stream necklace";
		item.equipped_model_male_1 = 91231;
		item.equipped_model_male_2 = -1;
		item.equipped_model_female_1 = 91232;
		item.equipped_model_female_2 = -1;
		// A missing or shorter-than-five array is replaced by an empty one, dropping earlier
		// actions, so index 1 can be written.
		if (item.actions == null || item.actions.length < 5)
			item.actions = new String[5];
		item.actions[1] = "Wear";
	}

}
