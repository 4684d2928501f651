/*
 * Raises a quantity when the staff is worn. apply returns the quantity unchanged unless the three
 * ids just before slot are 4, INVENTORY and either FIRE or WATER, and the equipment widget's
 * weapon slot holds the staff. When all of this holds, it returns at least UNLIMITED.
 */
package com.bribevex.expansion;

import com.bribevex.graphics.widget.Widget;

public final class TwinflameSpellbook696 {

    public static final int STAFF = 30634;
    public static final int EQUIPMENT = 1688;
    public static final int WEAPON_SLOT = 3;
    public static final int INVENTORY = 3214;
    public static final int FIRE = 554;
    public static final int WATER = 555;
    public static final int UNLIMITED = 999999999;

    private TwinflameSpellbook696() {
    }

    /**
     * slot points just past a group of three values, so slot 3 reads ids[0] to ids[2]; the range
     * checks keep all three indices inside the array.
     */
    public static int apply(int quantity, int[] ids, int slot) {
        if (ids == null || slot < 3 || slot > ids.length
                || ids[slot - 3] != 4
                || ids[slot - 2] != INVENTORY) {
            return quantity;
        }

        int rune = ids[slot - 1];
        if (rune != FIRE && rune != WATER) {
            return quantity;
        }

        Widget[] interfaces = Widget.interfaceCache;
        // An absent widget cache, or one too short to hold the equipment interface, leaves the
        // quantity as it is.
        if (interfaces == null || interfaces.length <= EQUIPMENT) {
            return quantity;
        }
        Widget equipment = interfaces[EQUIPMENT];
        if (equipment == null
                || equipment.inventoryItemId == null
                || equipment.inventoryItemId.length <= WEAPON_SLOT) {
            return quantity;
        }
        // Widget inventory slots hold the item id plus one.
        if (equipment.inventoryItemId[WEAPON_SLOT] != STAFF + 1) {
            return quantity;
        }
        // Math.max keeps a larger incoming quantity, so the result never drops below the value
        // passed in.
        return Math.max(quantity, UNLIMITED);
    }
}
