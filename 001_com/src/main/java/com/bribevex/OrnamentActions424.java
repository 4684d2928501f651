/*
 * Gives a fixed set of item ids a single Dismantle option in the last action slot, applied after
 * BowfaRepair427 has adjusted the definition.
 */
package com.bribevex;

import com.bribevex.cache.def.BowfaRepair427;
import com.bribevex.cache.def.ItemDefinition;

import java.util.Locale;

/**
 * Replaces dismantle-like actions on the handled items with a single Dismantle option in the last
 * action slot.
 */
public final class OrnamentActions424 {

	private OrnamentActions424() {
	}

	/**
	 * Accepts 31000, 31001, 26484, 31030 to 31037, even ids 20368 to 20374, odd ids 26463 to
	 * 26477, and even ids 26488 to 26498.
	 */
	public static boolean handles(int item) {
		return item == 31_000 || item == 31_001 || item == 26_484
				|| item >= 31_030 && item <= 31_037
				|| item >= 20_368 && item <= 20_374 && item % 2 == 0
				|| item >= 26_463 && item <= 26_477 && item % 2 == 1
				|| item >= 26_488 && item <= 26_498 && item % 2 == 0;
	}

	public static ItemDefinition apply(ItemDefinition definition) {
		definition = BowfaRepair427.actions(definition);
		if (definition == null || !handles(definition.id)) {
			return definition;
		}
		// The clone leaves the original actions array unchanged. Slots 0 to 3 lose any action
		// containing "dismantle", and item 26484 also loses "Dissolve". An existing array needs at
		// least five slots.
		definition.actions = definition.actions == null ? new String[5] : definition.actions.clone();
		for (int i = 0; i < 4; i++) {
			if (definition.actions[i] != null && (definition.actions[i].toLowerCase(Locale.ROOT).contains("dismantle")
					|| definition.id == 26_484 && definition.actions[i].equalsIgnoreCase("Dissolve"))) {
				definition.actions[i] = null;
			}
		}
		definition.actions[4] = "Dismantle";
		return definition;
	}
}
