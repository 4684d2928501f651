/*
 * For definition file 319, sets the walk animation and all three turn animations to 7974 in place.
 * Other files and null definitions are returned unchanged.
 */
package com.bribevex;

import com.bribevex.cache.def.NpcDefinition;

public final class CorpAnimations379 {
	private CorpAnimations379() {
	}

	public static NpcDefinition definition(NpcDefinition definition, int file) {
		if (definition != null && file == 319) {
			definition.walkAnim = 7974;
			definition.turn180AnimIndex = 7974;
			definition.turn90CWAnimIndex = 7974;
			definition.turn90CCWAnimIndex = 7974;
		}
		return definition;
	}
}
