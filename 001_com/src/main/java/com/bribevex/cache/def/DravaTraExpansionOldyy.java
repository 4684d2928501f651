/*
 * Runs the resource-model overrides, then the coloured whip patch, whose writes come last.
 */
package com.bribevex.cache.def;

public final class DravaTraExpansionOldyy {

	private DravaTraExpansionOldyy() {}

	public static void apply(ItemDefinition def, int itemId) {
		if (def == null)
			return;
		DravaTraExpansionOldxx.apply(def, itemId);
		ColoredWhipPatch.apply(def, itemId);
	}
}
