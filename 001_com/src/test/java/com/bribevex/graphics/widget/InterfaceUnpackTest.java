/*
 * Loads all widgets once before the tests, with four named fonts. The tests then confirm that
 * chosen builders ran by reading ids, texts, child lists and slot counts back from the shared
 * Widget cache. The tests only read that cache, so their order does not matter.
 */
package com.bribevex.graphics.widget;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bribevex.graphics.GameFont;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Widget.load without a cache: the engine's containers, then every builder in the safe order. */
class InterfaceUnpackTest {
    @BeforeAll
    static void load() {
        Widget.load(new GameFont[] {new GameFont("p11_full"), new GameFont("p12_full"), new GameFont("b12_full"), new GameFont("q8_full")});
    }

    /**
     * Looks only at the root's direct children, not at deeper descendants.
     */
    private static boolean hasChild(int root, int child) {
        return Arrays.stream(Widget.get(root).children).anyMatch(id -> id == child);
    }

    @Test
    void dropsBrowserCollectionLogWildernessMapAndTour() {
        assertEquals("WILDERNESS & VARROCK DROPS", Widget.get(57507).defaultText);
        assertEquals("COLLECTION LOG", Widget.get(63007).defaultText);
        // Ids 63120 to 63125 inclusive, six in all, must be direct children of 63000.
        for (int id = 63120; id <= 63125; id++) assertTrue(hasChild(63000, id));
        assertTrue(Widget.get(54000).children.length >= 80);
        assertTrue(hasChild(54000, 56100));
        assertNotNull(Widget.get(61800));
        assertNotNull(Widget.get(61960));
    }

    @Test
    void arenaScreensInOrder() {
        assertTrue(hasChild(58000, 58020), "Arena418 reward shop button on the Arena416 screen");
        assertTrue(hasChild(58100, Arena417.GRID));
        // None of ids 58240 to 58297 may sit directly on screen 58100.
        assertTrue(Arrays.stream(Widget.get(58100).children).noneMatch(id -> id >= 58240 && id <= 58297));
        assertNotNull(Widget.get(58690));
    }

    @Test
    void casinoAndCardGame() {
        for (int id : new int[] {64400, 64800, 62300, 64000}) assertNotNull(Widget.get(id), "casino " + id);
        // The count is exact, so adding or removing any child of 50200 breaks it.
        assertEquals(87, Widget.get(50200).children.length);
    }

    @Test
    void rewardsLootChestAndCrystalChest() {
        assertEquals(9, Widget.get(60700).children.length);
        assertNotNull(Widget.get(60900));
        assertNotNull(Widget.get(60921));
        assertEquals(20, Widget.get(CrystalChestInterfacePatch.ROOT).children.length);
        assertNotNull(Widget.get(CrystalChestInterfacePatch.REWARDS));
    }

    @Test
    void shopPricesSitUnderTheEngineShopStock() {
        // Shop nesting: 29995 sits under 3824, and 3900 sits under 29995.
        assertTrue(hasChild(3824, 29995) && hasChild(29995, 3900));
        Widget stock = Widget.get(29995);
        int last = stock.children.length - 1;
        // The expected values fit together. 32 plus 3900's sprite padding gives steps of 50 across
        // and 57 down, and the last stock child sits at x 100 and y 32 + 13 × 57 = 773.
        assertEquals(56319, stock.children[last]);
        assertEquals(100, stock.childX[last]);
        assertEquals(13 * 57 + 32, stock.childY[last]);
        assertEquals(50, 32 + Widget.get(3900).spritePaddingX);
        assertEquals(57, 32 + Widget.get(3900).spritePaddingY);
    }

    @Test
    void sidePanelsAndEngineContainers() {
        assertEquals(22, Widget.get(47000).children.length);
        assertEquals(7, Widget.get(AccountWidget.CONTAINER).children.length);
        // The last of the seven children is PANEL_ACCOUNT, and the widget at PANEL_ACCOUNT + 1
        // must already carry the text "Account".
        assertEquals(AccountWidget.PANEL_ACCOUNT, Widget.get(AccountWidget.CONTAINER).children[6]);
        assertEquals("Account", Widget.get(AccountWidget.PANEL_ACCOUNT + 1).defaultText, "the panel the container shows first is built");
        assertEquals(18, Widget.get(57000).children.length);
        // Item slot counts: 28 for 3214, and 14 for 1688.
        assertEquals(28, Widget.get(3214).inventoryItemId.length);
        assertEquals(14, Widget.get(1688).inventoryItemId.length);
        assertTrue(hasChild(5292, 5385) && hasChild(5385, Bank.GRID));
        for (int id : new int[] {63400, 65000, 65300, 62100, 62130, 3824, 3823}) assertNotNull(Widget.get(id), "panel " + id);
        assertTrue(hasChild(42500, com.bribevex.StackedSelf438.BUTTON), "hide-self button on the settings tab");
    }
}
