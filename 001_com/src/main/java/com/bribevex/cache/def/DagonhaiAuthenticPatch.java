/*
 * Renames the three Dagon'hai items 24288, 24291 and 24294 and points them at models 91220 to
 * 91228, after making sure AuthenticWearableModelPatch has loaded those models. Shared setup comes
 * first: a "Wear" action slot and cleared second worn models. Then one branch per id sets names,
 * models and inventory view values.
 */
package com.bribevex.cache.def;

public final class DagonhaiAuthenticPatch {
    private DagonhaiAuthenticPatch() {}
    public static void apply(ItemDefinition def, int id) {
        if (def == null || id != 24288 && id != 24291 && id != 24294) {
            return;
        }
        AuthenticWearableModelPatch.load();
        // Guarantees five action slots before writing index 1, while keeping any longer existing
        // array.
        if (def.actions == null || def.actions.length < 5) {
            def.actions = new String[5];
        }
        def.actions[1] = "Wear";
        def.equipped_model_male_2 = -1;
        def.equipped_model_female_2 = -1;
        // Each id has its own block that returns early; 24294 is the only id left and is handled
        // by the final unguarded block.
        if (id == 24288) {
            def.name = "Dagon'hai hat";
            def.inventory_model = 91220;
            def.equipped_model_male_1 = 91221;
            def.equipped_model_female_1 = 91222;
            def.modelZoom = 1150;
            def.rotation_x = 28;
            def.rotation_y = 56;
            def.rotation_z = 0;
            def.translate_x = 2;
            def.translate_yz = 0;
            return;
        }
        if (id == 24291) {
            def.name = "Dagon'hai robe top";
            def.inventory_model = 91223;
            def.equipped_model_male_1 = 91224;
            def.equipped_model_female_1 = 91225;
            def.modelZoom = 1508;
            def.rotation_x = 500;
            def.rotation_y = 0;
            def.rotation_z = 0;
            def.translate_x = 0;
            def.translate_yz = 0;
            return;
        }
        def.name = "Dagon'hai robe bottom";
        def.inventory_model = 91226;
        def.equipped_model_male_1 = 91227;
        def.equipped_model_female_1 = 91228;
        def.modelZoom = 2016;
        def.rotation_x = 496;
        def.rotation_y = 6;
        def.rotation_z = 0;
        def.translate_x = 0;
        def.translate_yz = 2;
    }
}
