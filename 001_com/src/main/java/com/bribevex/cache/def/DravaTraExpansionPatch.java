/*
 * Top of the item patch chain: runs the earlier chain first, then nine further patches in fixed
 * order, so a later patch overrides any field an earlier one set; item 8013's name is written
 * after all of them.
 */
package com.bribevex.cache.def;

public final class DravaTraExpansionPatch {

	private DravaTraExpansionPatch() {}

	public static void apply(ItemDefinition def, int itemId) {
		if (def == null)
			return;
		DravaTraExpansionOldyy.apply(def, itemId);
		RastaAngelWingsPatch.apply(def, itemId);
		ToxicBowPatch.apply(def, itemId);
		PvPShopExpansionPatch.apply(def, itemId);
		AuthenticSailingFishPatch.apply(def, itemId);
		GodKillerStaffPatch.apply(def, itemId);
		ArcaneStreamNecklacePatch.apply(def, itemId);
		DagonhaiAuthenticPatch.apply(def, itemId);
		NightmareStaffActionPatch.apply(def, itemId);
		DrakePetPatch.apply(def, itemId);
		if (itemId == 8013)
			def.name = "Home teleport tablet";
	}
}
