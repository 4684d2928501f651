/*
 * Gives selected item ids a new name, value and look by copying another item's visual fields and
 * actions, then making sure a wear or read action exists. Five ids have fixed base items. The
 * crystal armour ids are mapped to a helm, body or legs base, named from their id range and
 * recoloured by applyCrystalTint. Ids matching neither keep every field except id.
 */
package com.bribevex.cache.def;

public final class DravaTraExpansionPatcx {

	private DravaTraExpansionPatcx() {}

	public static void apply(ItemDefinition def, int itemId) {
		if (def == null)
			return;
		// The id is written for every non-null definition, even one that no case below matches.
		def.id = itemId;
		switch (itemId) {
			case 25493:
				// If lookup returns null, copyVisual leaves the visuals as they were, but the
				// name, value and action below are still written.
				copyVisual(def, ItemDefinition.lookup(6737));
				def.name = "Testing ring";
				def.value = 1;
				ensureAction(def, 1, "Wear");
				break;
			case 2544:
				copyVisual(def, ItemDefinition.lookup(21034));
				def.name = "Ancient curses prayer scroll";
				def.value = 250_000;
				ensureAction(def, 0, "Read");
				break;
			case 15126:
				copyVisual(def, ItemDefinition.lookup(19547));
				def.name = "Amulet of ranging";
				def.value = 500_000;
				ensureAction(def, 1, "Wear");
				break;
			case 18335:
				copyVisual(def, ItemDefinition.lookup(12002));
				def.name = "Arcane stream necklace";
				def.value = 750_000;
				ensureAction(def, 1, "Wear");
				break;
			case 29801:
				copyVisual(def, ItemDefinition.lookup(19553));
				def.name = "Amulet of rancour";
				def.value = 1_500_000;
				ensureAction(def, 1, "Wear");
				break;
			default:
				// A crystal id is routed by baseCrystalArmour; -1 means the id is not crystal
				// armour and nothing more changes.
				int base = baseCrystalArmour(itemId);
				if (base != -1) {
					copyVisual(def, ItemDefinition.lookup(base));
					def.name = crystalName(itemId);
					// The tint runs after copyVisual, so it works on the base item's colour list.
					applyCrystalTint(def, itemId);
					ensureAction(def, 1, "Wear");
				}
				break;
		}
	}

	/**
	 * Clones before writing, so the array copied from the base item is not altered; a null array
	 * becomes five empty slots, and a slot outside the array is ignored.
	 */
	private static void ensureAction(ItemDefinition def, int slot, String action) {
		if (def.actions == null) {
			def.actions = new String[5];
		} else {
			def.actions = def.actions.clone();
		}
		if (slot >= 0 && slot < def.actions.length)
			def.actions[slot] = action;
	}

	private static int baseCrystalArmour(int id) {
		switch (id) {
			case 27685:
			case 27697:
			case 27709:
			case 27721:
			case 27733:
			case 27745:
			case 27757:
			case 27769:
				return 23975; // body
			case 27689:
			case 27701:
			case 27713:
			case 27725:
			case 27737:
			case 27749:
			case 27761:
			case 27773:
				return 23979; // legs
			case 27693:
			case 27705:
			case 27717:
			case 27729:
			case 27741:
			case 27753:
			case 27765:
			case 27777:
				return 23971; // helm
		}
		return -1;
	}

	private static String crystalName(int id) {
		int base = baseCrystalArmour(id);
		// Only mapped ids reach here, so the fallback part is legs. For example, 27721 maps to
		// 23975 and falls in 27721 to 27729, giving "Crystal body (Iorwerth)"; ids above 27765
		// fall through to Amlodd.
		String part = base == 23971 ? "helm" : (base == 23975 ? "body" : "legs");
		String colour = id >= 27685 && id <= 27693 ? "Meilyr"
			: id >= 27697 && id <= 27705 ? "Hefin"
			: id >= 27709 && id <= 27717 ? "Ithell"
			: id >= 27721 && id <= 27729 ? "Iorwerth"
			: id >= 27733 && id <= 27741 ? "Trahaearn"
			: id >= 27745 && id <= 27753 ? "Cadarn"
			: id >= 27757 && id <= 27765 ? "Crwys"
			: "Amlodd";
		return "Crystal " + part + " (" + colour + ")";
	}

	private static void applyCrystalTint(ItemDefinition def, int id) {
		// With no original colours there is nothing to pair, so the base item's modified colours
		// stay as copied.
		if (def.original_model_colors == null || def.original_model_colors.length == 0)
			return;
		int source = id >= 27685 && id <= 27693 ? 49863
			: id >= 27697 && id <= 27705 ? 38226
			: id >= 27709 && id <= 27717 ? 127
			: id >= 27721 && id <= 27729 ? 933
			: id >= 27733 && id <= 27741 ? 22434
			: id >= 27745 && id <= 27753 ? 22464
			: id >= 27757 && id <= 27765 ? 8128
			: 55300;
		// Every recoloured slot gets the same value: a base with three original colours and id
		// 27709 ends with modified colours {127, 127, 127}.
		def.modified_model_colors = new int[def.original_model_colors.length];
		for (int i = 0; i < def.modified_model_colors.length; i++) {
			def.modified_model_colors[i] = source;
		}
	}

	private static void copyVisual(ItemDefinition def, ItemDefinition source) {
		if (source == null)
			return;
		def.inventory_model = source.inventory_model;
		def.modelZoom = source.modelZoom;
		def.rotation_y = source.rotation_y;
		def.rotation_x = source.rotation_x;
		def.rotation_z = source.rotation_z;
		def.translate_x = source.translate_x;
		def.translate_yz = source.translate_yz;
		def.equipped_model_male_1 = source.equipped_model_male_1;
		def.equipped_model_male_2 = source.equipped_model_male_2;
		def.equipped_model_female_1 = source.equipped_model_female_1;
		def.equipped_model_female_2 = source.equipped_model_female_2;
		def.equipped_model_male_dialogue_1 = source.equipped_model_male_dialogue_1;
		def.equipped_model_female_dialogue_1 = source.equipped_model_female_dialogue_1;
		// Colour, action and ground-action arrays are cloned, so later edits to this definition
		// never reach the base definition's arrays.
		def.original_model_colors = source.original_model_colors == null ? null : source.original_model_colors.clone();
		def.modified_model_colors = source.modified_model_colors == null ? null : source.modified_model_colors.clone();
		def.actions = source.actions == null ? null : source.actions.clone();
		def.groundActions = source.groundActions == null ? null : source.groundActions.clone();
		def.stackable = source.stackable;
		def.is_members_only = source.is_members_only;
		def.team = source.team;
		def.noted_item_id = -1;
		def.unnoted_item_id = -1;
	}
}
