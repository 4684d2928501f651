/*
 * Shifts a player model in Y so its highest tracked vertex ends at -2. This happens only when
 * equipment entry 3 is 26012, the player has no npc definition, and the current animation is one
 * that pose accepts.
 */
package com.bribevex;

import com.bribevex.entity.Player;
import com.bribevex.entity.model.Model;

public final class Banana386 {

	public static boolean pose(int animation) {
		return animation == 4646 || animation == 4682 || animation == 6268
				|| animation >= 6275 && animation <= 6279;
	}

	public static Model align(Model model, Player player) {
		if (model == null || player == null || player.npcDefinition != null
				|| player.equipment == null || player.equipment[3] != 26012) {
			return model;
		}
		// An emote with zero delay takes precedence over the movement animation.
		int animation = player.emoteAnimation >= 0
				&& player.animationDelay == 0 ? player.emoteAnimation : player.movementAnimation;
		if (!pose(animation) || model.vertexGroups == null) {
			return model;
		}
		// top is the largest Y among vertex groups 45 to 48, plus the group-0 vertices within 8 of
		// the origin on every axis.
		int top = Integer.MIN_VALUE;
		for (int group = 45; group <= 48 && group < model.vertexGroups.length; group++) {
			if (model.vertexGroups[group] != null) {
				for (int vertex : model.vertexGroups[group]) {
					top = Math.max(top, model.vertexY[vertex]);
				}
			}
		}
		if (model.vertexGroups.length > 0 && model.vertexGroups[0] != null) {
			for (int vertex : model.vertexGroups[0]) {
				if (Math.abs(model.vertexX[vertex]) <= 8 && Math.abs(model.vertexZ[vertex]) <= 8
						&& model.vertexY[vertex] >= -8 && model.vertexY[vertex] <= 8) {
					top = Math.max(top, model.vertexY[vertex]);
				}
			}
		}
		// If no vertex was found, top stays at MIN_VALUE and the model is not moved. For top 5 the
		// shift is -7, putting that vertex at -2.
		if (top >= -1) {
			model.translate(0, -top - 2, 0);
		}
		return model;
	}
}
