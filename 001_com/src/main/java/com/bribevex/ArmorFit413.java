/*
 * Adjusts or drops a body-part model for the worn equipment and slot. Three fitting helpers run in
 * order first. Then, for slot 6 with certain leg ids, it either returns null or returns a copy
 * with shoulder faces hidden.
 */
package com.bribevex;

import com.bribevex.entity.model.IdentityKit;
import com.bribevex.entity.model.Model;
import com.bribevex.expansion.SkateHats543;

public final class ArmorFit413 {

	private ArmorFit413() {}

	public static Model kit(Model model, int[] equipment, int slot) {
		// A first entry of 20547 yields no model for slots 8 and 11.
		if (equipment != null && equipment.length > 0 && equipment[0] == 20547 && (slot == 8 || slot == 11)) {
			return null;
		}
		model = SkateHats543.fitHead(model, equipment, slot);
		model = LowerBodyFit424.kit(model, equipment, slot);
		model = SkillCapeEmblems379.kit(model, equipment, slot);
		if (model == null || equipment == null || equipment.length <= 6 || slot != 6) {
			return model;
		}
		// Subtracting 512 gives the id tested below, so an entry of 11063 yields 10551.
		int legs = equipment[4] - 512;
		if (legs == 11828 || legs == 20038) {
			return null;
		}
		if (legs != 10551 && legs != 24175) {
			return model;
		}
		int bodyKit = equipment[6] - 256;
		if (bodyKit >= 0 && IdentityKit.kits != null && bodyKit < IdentityKit.kits.length
				&& IdentityKit.kits[bodyKit].bodyPartId == 10) {
			return null;
		}
		// The copy gets its own faceDrawType array, so setting faces to -1 leaves the source
		// model's array untouched.
		Model clone = new Model(true, true, true, model);
		clone.faceDrawType = model.faceDrawType == null
				? new int[model.numTriangles] : model.faceDrawType.clone();
		for (int i = 0; i < model.numTriangles; i++) {
			if (shoulder(model, model.facePointA[i]) && shoulder(model, model.facePointB[i])
					&& shoulder(model, model.facePointC[i])) {
				clone.faceDrawType[i] = -1;
			}
		}
		return clone;
	}

	/**
	 * A face is hidden only when all three of its vertices have Y of -144 or less, absolute X from
	 * 15 to 34 and absolute Z of 9 or less.
	 */
	private static boolean shoulder(Model model, int vertex) {
		return model.vertexY[vertex] <= -144 && Math.abs(model.vertexX[vertex]) >= 15
				&& Math.abs(model.vertexX[vertex]) <= 34 && Math.abs(model.vertexZ[vertex]) <= 9;
	}
}
