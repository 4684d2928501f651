package com.bribevex;

import com.bribevex.cache.def.ObjectDefinition;

/**
 * Overrides the right-click options of the Corporeal Beast entrance (677) and the bank object (4483).
 */
public final class Corp371 {
	public static void object(ObjectDefinition definition) {
		if (definition == null) {
			return;
		}
		// Replaces every option of 677. For 4483 only the first option is set, and a five-slot
		// array is created if none exists.
		if (definition.type == 677) {
			definition.interactions = new String[] { "Fight Corporeal Beast", "Peek", null, null, null };
		}
		if (definition.type == 4483) {
			if (definition.interactions == null) {
				definition.interactions = new String[5];
			}
			definition.interactions[0] = "Bank";
		}
	}
}
