/*
 * Loads every widget and checks the crystal chest's open-key button: its 120 × 26 size, and that
 * hover hit-testing stops exactly at its edge.
 */
package com.bribevex.graphics.widget;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.bribevex.graphics.GameFont;

import org.junit.jupiter.api.Test;

class CrystalChestInterfacePatchTest {
    @Test
    void openKeyButtonIs120By26UnderItsLabel() {
        Widget.load(new GameFont[] {new GameFont("p11_full"), new GameFont("p12_full"), new GameFont("b12_full"), new GameFont("q8_full")});
        Widget panel = Widget.get(CrystalChestInterfacePatch.ROOT), button = Widget.get(CrystalChestInterfacePatch.ROOT + 30);
        assertEquals(120, button.width);
        assertEquals(26, button.height);
        // With the button at 196,221 its last column is 196 + 119. One pixel further right, at 196
        // + 120, hover must no longer find it.
        Widget.hover(panel, 0, 0, 196 + 119, 221 + 25);
        assertEquals(button.id, Widget.hoveredId);
        Widget.hover(panel, 0, 0, 196 + 120, 221 + 25);
        assertNotEquals(button.id, Widget.hoveredId);
    }
}
