/*
 * Applies a cape collision part and depth-buffer setup only to models for two item ids; null and
 * all other models pass through unchanged.
 */
package com.bribevex.expansion;

import com.bribevex.CapeCollision312;
import com.bribevex.entity.model.CapeDepthBuffer;
import com.bribevex.entity.model.Model;

public final class MorriganCoif478 {

	private MorriganCoif478() {
	}

	public static boolean matches(int item) {
		return item == 22638 || item == 27847;
	}

	public static Model fit(Model model, int item) {
		if (model != null && matches(item)) {
			CapeCollision312.part(model, null, 0);
			CapeDepthBuffer.enableForNeitiznot(model);
		}
		return model;
	}

}
