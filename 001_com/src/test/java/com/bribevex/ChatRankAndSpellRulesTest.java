/*
 * Pins three small rules. HiddenAdmin369.permissions turns 5 into 2 and leaves 3 unchanged.
 * SurgeMenu368.waveOrSurge matches surge and wave rows for "wave" but not bolt rows.
 * DagonDepth380.wearing accepts the id at index 4, but not at index 0 or for a null array.
 */
package com.bribevex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ChatRankAndSpellRulesTest {
    @Test
    void hiddenAdminShowsAsRankTwo() {
        assertEquals(2, HiddenAdmin369.permissions(5));
        assertEquals(3, HiddenAdmin369.permissions(3));
    }

    @Test
    void waveRowsAlsoMatchSurge() {
        assertTrue(SurgeMenu368.waveOrSurge("Cast Fire surge", "wave"));
        assertTrue(SurgeMenu368.waveOrSurge("Cast Fire wave", "wave"));
        assertFalse(SurgeMenu368.waveOrSurge("Cast Fire bolt", "wave"));
    }

    @Test
    void dagonhaiPiecesAreReadFromTheirSlotsOnly() {
        assertTrue(DagonDepth380.wearing(false, new int[] {0, 0, 0, 0, 24803}));
        assertFalse(DagonDepth380.wearing(false, new int[] {24803}));
        assertFalse(DagonDepth380.wearing(false, null));
    }
}
