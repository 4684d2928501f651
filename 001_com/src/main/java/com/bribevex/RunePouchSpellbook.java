package com.bribevex;

import com.bribevex.expansion.TwinflameSpellbook696;
import com.bribevex.graphics.widget.Widget;

/*
 * Counts runes held in the rune pouch towards spell requirements.
 *
 * When item 12792 is present in widget 3214's inventory, the pouch
 * contents stored in three rune/amount pairs of the varps are added to
 * the quantity on hand before the usual requirement check runs.
 */
public final class RunePouchSpellbook {

    private RunePouchSpellbook() {
    }

    /*
     * Quantity of the rune named by slotArray[fieldId - 1] that is available,
     * including any matching pouch contents, passed on through the existing
     * rune count and spellbook adjustment.
     */
    public static int count(int[] slotArray, int fieldId, int heldQuantity, int[] varps) {
        // The entry before the rune id must name widget 3214, and fieldId below 2 would index
        // before the array. The varp check covers the highest pouch slot read: 1700 + 2 * 2 + 1 =
        // 1705, so at least 1706 entries are needed.
        if (slotArray == null || fieldId < 2 || slotArray[fieldId - 2] != WIDGET
                || varps == null || varps.length < 1706) {
            return TwinflameSpellbook696.apply(Tome343.count(heldQuantity, slotArray, fieldId), slotArray, fieldId);
        }
        int rune = slotArray[fieldId - 1];
        if (!isRune(rune) || Widget.interfaceCache == null
                || Widget.interfaceCache.length <= WIDGET
                || Widget.interfaceCache[WIDGET] == null
                || Widget.interfaceCache[WIDGET].inventoryItemId == null) {
            return TwinflameSpellbook696.apply(Tome343.count(heldQuantity, slotArray, fieldId), slotArray, fieldId);
        }
        boolean slotted = false;
        // Item 12792 anywhere in the widget's inventory enables the pouch; its position does not
        // matter.
        for (int item : Widget.interfaceCache[WIDGET].inventoryItemId) {
            if (item == ITEM) {
                slotted = true;
                break;
            }
        }
        if (!slotted) {
            return TwinflameSpellbook696.apply(Tome343.count(heldQuantity, slotArray, fieldId), slotArray, fieldId);
        }
        int available = heldQuantity;
        // Pairs sit at 1700/1701, 1702/1703 and 1704/1705. A negative amount is clamped to 0, so
        // it never lowers the held quantity.
        for (int slot = 0; slot < 3; slot++) {
            if (varps[RECORD + slot * 2] == rune) {
                available += Math.max(0, varps[RECORD + slot * 2 + 1]);
            }
        }
        // Every branch goes through the same Tome343 and TwinflameSpellbook696 chain, so the pouch
        // only changes the starting quantity.
        return TwinflameSpellbook696.apply(Tome343.count(available, slotArray, fieldId), slotArray, fieldId);
    }

    private static boolean isRune(int rune) {
        switch (rune) {
            case 554:
            case 555:
            case 556:
            case 557:
            case 558:
            case 559:
            case 560:
            case 561:
            case 562:
            case 563:
            case 564:
            case 565:
            case 566:
            case 4694:
            case 4695:
            case 4696:
            case 4697:
            case 4698:
            case 4699:
            case 9075:
            case 21880:
                return true;
            default:
                return false;
        }
    }

    private static final int WIDGET = 3214;
    private static final int ITEM = 12792;

    /* First of the three rune id / amount varp pairs. */
    private static final int RECORD = 1700;
}
