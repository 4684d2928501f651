/*
 * Tests the wilderness sky colour: CLEAR below y 3520 and from 3968 up, and blending towards ASH
 * in between.
 */
package com.dravatra.hd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

class RuneLiteSkyPaletteTest {
    @Test
    void wildernessSkyTurnsToAshByLevel() {
        assertEquals(RuneLiteSkyPalette.CLEAR, RuneLiteSkyPalette.sample(3200, 3519, 0));
        assertNotEquals(RuneLiteSkyPalette.CLEAR, RuneLiteSkyPalette.sample(3200, 3520, 0));
        // level 29 is about half way
        assertEquals(0xA1A6B7, RuneLiteSkyPalette.sample(3200, 3520 + 28 * 8, 2));
        // 3967 is the last row before the sky turns clear again, and it must give full ASH.
        assertEquals(RuneLiteSkyPalette.ASH, RuneLiteSkyPalette.sample(3200, 3967, 0));
        assertEquals(RuneLiteSkyPalette.CLEAR, RuneLiteSkyPalette.sample(3200, 3968, 0));
    }
}
