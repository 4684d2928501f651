/*
 * Fits a head-slot model. A MorriganCoif478 match returns that class's fit and skips the rest.
 * Otherwise KarilMask314 runs first, and ids accepted by matches get CapeCollision312.head.
 */
package com.bribevex;

import com.bribevex.entity.model.Model;
import com.bribevex.expansion.MorriganCoif478;

public final class BarrowsHeadFit313 {

	private static final int[] HIDE_HAIR = {
		22625, 22638, 22650, 27844, 27847, 27850, 4716, 4732, 23639
	};

	private BarrowsHeadFit313() {}

	public static boolean matches(int item) {
		for (int candidate : HIDE_HAIR) {
			if (item == candidate) {
				return true;
			}
		}
		return item >= 4880 && item <= 4883 || item >= 4928 && item <= 4931;
	}

	public static Model fit(Model model, int[] equipment, int slot, int gender) {
		// equipment[0] holds the id plus 512, so an entry of 23137 is tested as 22625.
		if (model != null && slot == 0 && equipment != null && equipment.length > 0
				&& MorriganCoif478.matches(equipment[0] - 512)) {
			return MorriganCoif478.fit(model, equipment[0] - 512);
		}
		model = KarilMask314.recess(model, equipment, slot);
		if (model != null && slot == 0 && equipment != null && equipment.length > 0
				&& matches(equipment[0] - 512)) {
			CapeCollision312.head(model);
		}
		return model;
	}
}
