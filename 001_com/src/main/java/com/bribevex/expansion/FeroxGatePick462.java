/*
 * Special-cases object type 16,552: pick also accepts a click whose nonzero tag resolves to that
 * object, and solid marks that object's model as fitting one square.
 */
package com.bribevex.expansion;

import com.bribevex.cache.def.ObjectDefinition;
import com.bribevex.entity.model.Model;
import com.bribevex.raids.ContentLimits639;

public final class FeroxGatePick462 {
	public static boolean pick(boolean requested, int tag) {
		return requested || tag != 0 && ContentLimits639.objectFromTag(tag) == 16_552;
	}

	public static Model solid(Model model, ObjectDefinition definition) {
		if (model != null && definition != null && definition.type == 16_552) {
			model.fits_on_single_square = true;
		}
		return model;
	}
}
