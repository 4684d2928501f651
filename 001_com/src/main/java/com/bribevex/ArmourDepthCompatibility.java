/*
 * Decides whether the worn equipment needs depth-ordered drawing and, if so, clears the model's
 * render priorities. Weapon and torva checks use the raw array, and the remaining checks use the
 * aliased array. Every result passes through AnkouMask339.depth, which can still force true.
 */
package com.bribevex;

import com.bribevex.cache.def.RevenantEquipment278;
import com.bribevex.entity.model.CapeDepthBuffer;
import com.bribevex.entity.model.Model;

public final class ArmourDepthCompatibility {

	private ArmourDepthCompatibility() {}

	public static boolean requiresDepthOrder(int[] equipment) {
		if (WeaponArmourDepthCompatibility.wearing(equipment)) {
			return AnkouMask339.depth(true, equipment);
		}
		if (RevenantEquipment278.torva(equipment)) {
			return AnkouMask339.depth(true, equipment);
		}
		int[] aliases = RevenantEquipment278.aliases(equipment);
		if (FireCapeCompatibility.requiresDepthOrder(aliases)) {
			return AnkouMask339.depth(true, aliases);
		}
		// For a null or short array, only depth's own check on the first entry can make this true.
		if (aliases == null || aliases.length < 5) {
			return AnkouMask339.depth(false, aliases);
		}
		// Head and legs entries hold the id plus 512, so an entry of 5228 gives head 4716.
		int head = aliases[0] - 512;
		int legs = aliases[4] - 512;
		boolean active = VoidHelmetCompatibility.isVoid(head)
				|| Equipment256Compatibility.requiresDepthOrder(aliases)
				|| legs == 4720
				|| legs >= 4892 && legs <= 4895
				|| head == 4716
				|| head >= 4880 && head <= 4883
				|| head == 24271
				|| head == 24272
				|| head >= 22625 && head <= 22627
				|| legs >= 22616 && legs <= 22618
				|| aliases[2] >= 512 && (legs == 10551 || legs >= 22628 && legs <= 22630
						|| legs == 14009 || legs == 26384 || legs == 26385);
		return AnkouMask339.depth(active, aliases);
	}

	public static Model apply(Model model, int[] equipment) {
		// Tagging runs first and happens whatever the depth check decides.
		CapeDepthBuffer.tag(model, equipment);
		if (model != null && requiresDepthOrder(equipment)) {
			model.clearRenderPriorities();
		}
		return model;
	}
}
