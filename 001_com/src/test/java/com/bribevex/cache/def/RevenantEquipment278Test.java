/*
 * Checks RevenantEquipment278 on equipment arrays whose entries are item ids plus 512. torva
 * recognises a worn piece only when it carries that offset. aliases returns a new array in which
 * two item ids are mapped to others and every other slot is unchanged; it leaves the input as it
 * was and gives null for null.
 */
package com.bribevex.cache.def;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RevenantEquipment278Test {
    @Test
    void torvaPiecesAndVariantAliases() {
        int[] worn = new int[12];
        worn[4] = 26384 + 512;
        assertTrue(RevenantEquipment278.torva(worn));
        worn[4] = 26384;
        assertFalse(RevenantEquipment278.torva(worn));
        int[] gear = {31035 + 512, 31000 + 512, 0, 4151 + 512};
        assertArrayEquals(new int[] {20477 + 512, 21295 + 512, 0, 4151 + 512}, RevenantEquipment278.aliases(gear));
        assertArrayEquals(new int[] {31035 + 512, 31000 + 512, 0, 4151 + 512}, gear);
        assertNull(RevenantEquipment278.aliases(null));
    }
}
