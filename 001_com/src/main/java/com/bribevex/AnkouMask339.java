/*
 * depth is true when fallback is set or the first equipment entry is 20607. worn gives item
 * 20095's model a new zeroed face_alpha array.
 */
package com.bribevex;

import com.bribevex.entity.model.Model;

public final class AnkouMask339 {

	private AnkouMask339() {}

	public static boolean depth(boolean fallback, int[] equipment) {
		return fallback || equipment != null && equipment.length > 0 && equipment[0] == 20607;
	}

	public static Model worn(Model model, int item) {
		if (model == null || item != 20095) {
			return model;
		}
		model.face_alpha = new int[model.numTriangles];
		return model;
	}
}
