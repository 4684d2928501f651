/*
 * For item 12821 only, copies the male equipped model ids into the female slots so both body types
 * show the same model.
 */
package com.bribevex.expansion;

import com.bribevex.cache.def.ItemDefinition;

public final class SpectralShield452 {
    private SpectralShield452() {}

    public static void prepare(ItemDefinition item) {
        if (item.id == 12821) {
            item.equipped_model_female_1 = item.equipped_model_male_1;
            item.equipped_model_female_2 = item.equipped_model_male_2;
        }
    }
}
