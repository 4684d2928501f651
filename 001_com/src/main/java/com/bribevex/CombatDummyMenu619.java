package com.bribevex;

import com.bribevex.cache.def.NpcDefinition;

/**
 * Removes the attack-style menu options of the combat dummy (NPC 2668) for the given NPC index.
 */
public final class CombatDummyMenu619 {
	private CombatDummyMenu619() {
	}

	public static int filter(NpcDefinition definition, int npcIndex, int count, String[] texts, int[] types, int[] ids, int[] data1, int[] data2) {
		if (definition == null || definition.id != 2668) {
			return count;
		}
		int out = 0;
		// Compacts in place, keeping order. All five arrays must hold at least count entries and
		// stay parallel.
		for (int i = 0; i < count; i++) {
			// Types of 2000 and above are matched as the same opcode minus 2000.
			int opcode = types[i] >= 2000 ? types[i] - 2000 : types[i];
			boolean remove = opcode == 20 || opcode == 225 || opcode == 965 || opcode == 478 || opcode == 582 || opcode == 1025;
			if (ids[i] == npcIndex && remove) {
				continue;
			}
			texts[out] = texts[i];
			types[out] = types[i];
			ids[out] = ids[i];
			data1[out] = data1[i];
			data2[out] = data2[i];
			out++;
		}
		// Only the texts of vacated slots are cleared. The other arrays keep stale values past the
		// returned count.
		for (int i = out; i < count; i++) {
			texts[i] = null;
		}
		return out;
	}
}
