/*
 * Turns a loaded definition into a custom staff in place, only for item 27710: it first applies
 * the bounty-shop patch for 24422, then overwrites the id, name, menu actions, value and recolour
 * pairs.
 */
package com.bribevex.cache.def;

public final class GodKillerStaffPatch {

    private static final int ID = 27710;

    private GodKillerStaffPatch() {}

    public static void apply(ItemDefinition def, int itemId) {

        if (def == null || itemId != ID) {
            return;
        }

        ModernBountyShopPatch.apply(def, 24422);

        def.id = ID;
        def.name = "GodKiller's Staff";

        // Replaced when missing or too short, so indices 1 to 4 exist before they are written.
        if (def.actions == null || def.actions.length < 5) {
            def.actions = new String[5];
        }
        def.actions[1] = "Wield";
        def.actions[2] = null;
        def.actions[3] = null;
        def.actions[4] = null;

        def.value = 0;

        def.original_model_colors = new int[] { 7326, 7333, 7442, 61598, 61718, 61838, 61962 };
        def.modified_model_colors = new int[] { 12, 20, 28, 4330, 4390, 4450, 4510 };
    }
}
