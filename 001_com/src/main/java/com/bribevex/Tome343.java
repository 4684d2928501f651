/*
 * `definition()` patches loaded item definitions in place: 20714 gets a fixed action list, and
 * 26219 gets other model ids and view values. It returns the same object, and null passes through.
 * `count()` replaces a shown amount with 999999999 only in one case: two fixed ids sit just before
 * the slot, and widget 1688 holds 20715 with a positive amount at index 5. In every other case
 * `count()` returns the amount unchanged.
 */
package com.bribevex;

import com.bribevex.cache.def.ItemDefinition;
import com.bribevex.graphics.widget.Widget;

public final class Tome343 {

    public static ItemDefinition definition(ItemDefinition definition) {
        if (definition != null && definition.id == 20714) {
            definition.actions = new String[] { null, "Wear", "Check", null, "Drop" };
        }
        if (definition != null && definition.id == 26219) {
            definition.inventory_model = 94315;
            definition.equipped_model_male_1 = 94313;
            definition.equipped_model_female_1 = 94314;
            definition.modelZoom = 1598;
            definition.rotation_x = 1500;
            definition.rotation_y = 319;
            definition.translate_x = 2;
            definition.translate_yz = 20;
        }
        return definition;
    }

    public static int count(int count, int[] inventory, int slot) {
        // Reads the two entries before `slot`, so `slot` must be between 2 and the array length;
        // for example, slot 2 checks indices 0 and 1.
        if (inventory == null || slot < 2 || slot > inventory.length || inventory[slot - 2] != 3214
                || inventory[slot - 1] != 554 || Widget.interfaceCache == null
                || Widget.interfaceCache.length <= 1688) {
            return count;
        }
        Widget worn = Widget.interfaceCache[1688];
        return worn != null && worn.inventoryItemId != null && worn.inventoryAmounts != null
                && worn.inventoryItemId.length > 5 && worn.inventoryAmounts.length > 5
                && worn.inventoryItemId[5] == 20715 && worn.inventoryAmounts[5] > 0 ? 999999999 : count;
    }
}
