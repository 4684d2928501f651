/*
 * Each test starts from an empty 66 000-slot widget cache, fresh fonts and both hover fields at
 * -1. It builds only the widgets it needs, then checks install order, scrolling, or hover with
 * text wrap.
 */
package com.bribevex.graphics.widget;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bribevex.graphics.GameFont;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class WidgetRulesTest {
    @BeforeEach
    void emptyCache() {
        Widget.fonts = new GameFont[] {new GameFont("p11_full"), new GameFont("p12_full"), new GameFont("b12_full"), new GameFont("q8_full")};
        Widget.interfaceCache = new Widget[66000];
        Widget.hoveredId = Widget.hoverTarget = -1;
    }

    /** The cache widgets Update368 and Blighted392 edit: spell list, autocast panel, waves, bank. */
    private static void spellbookAndBank() {
        // Each id gets an empty widget with zero children, enough for the installers to find and
        // edit.
        for (int id : new int[] {1151, 1829, 1183, 1185, 1188, 1189, 1842, 1843, 1844, 1845, 5292})
            Widget.addInterface(id).totalChildren(0);
    }

    private static boolean depositButton() {
        return Arrays.stream(Widget.get(5292).children).anyMatch(id -> id == 62140);
    }

    @Test
    void update368AfterTheLootingBagDropsTheBankButtonBeforeItKeepsIt() {
        // Bank button 62140 survives only when LootingBagInterface installs after Update368; in
        // the other order Update368 drops it.
        spellbookAndBank();
        LootingBagInterface.install();
        assertTrue(depositButton());
        Update368.install();
        assertFalse(depositButton());

        // Called directly so the second order starts from a clean cache.
        emptyCache();
        spellbookAndBank();
        Update368.install();
        LootingBagInterface.install();
        assertTrue(depositButton());
    }

    @Test
    void scrollArrowsStepAndTheTrackJumpsWithinTheContent() {
        Widget pane = new Widget();
        pane.height = 100;
        pane.scrollMax = 300;
        // The pane is 100 high over 300 of content. Presses at 5 and 95 hit the arrows: up from 0
        // stays at 0, and down steps to 10. Presses at 16 and 83 hit the track and jump: to 0, and
        // to 200, which is 300 − 100, the furthest position.
        Widget.scroll(pane, 0, 5);
        assertEquals(0, pane.scrollPosition);
        Widget.scroll(pane, 0, 95);
        assertEquals(10, pane.scrollPosition);
        Widget.scroll(pane, 0, 16);
        assertEquals(0, pane.scrollPosition);
        Widget.scroll(pane, 0, 83);
        assertEquals(200, pane.scrollPosition);
    }

    @Test
    void hoveringACurseNamesItsHoverBoxAndTextWrapsToTheBox() {
        AncientCursesInterfacePatch.build();
        Widget.hover(Widget.get(47000), 0, 0, 8 + 36 + 5, 27 + 5);
        assertEquals(47011, Widget.hoveredId);
        assertEquals(47101, Widget.hoverTarget);
        // Every wrapped line must fit in 147 pixels; only a line with no space may be wider.
        for (String line : Widget.wrap(Widget.fonts[0], Widget.get(47101).defaultText, 147))
            assertTrue(Widget.fonts[0].getTextWidth(line) <= 147 || !line.contains(" "), line);
    }
}
