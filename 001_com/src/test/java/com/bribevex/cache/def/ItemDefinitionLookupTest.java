/*
 * Checks ItemDefinition.lookup across custom provider items, cache items changed by patches,
 * boxes, notes and icon sprites. A lookup caches its result, so the same id returns the same
 * instance. getSprite draws an icon into its own pixels, caches it per argument set, and leaves
 * Rasterizer2D drawing to the buffer it had before.
 */
package com.bribevex.cache.def;

import com.bribevex.draw.Rasterizer2D;
import com.bribevex.entity.model.Model;
import com.bribevex.graphics.sprite.Sprite;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ItemDefinitionLookupTest {
    @Test
    void providersGiveTheCustomItems() {
        ItemDefinition ags = ItemDefinition.lookup(29993);
        assertEquals("Beginner Armadyl godsword", ags.name);
        assertArrayEquals(new String[] {"Check charges", "Wield", null, null, "Destroy"}, ags.actions);
        assertEquals("Divine overload (4)", ItemDefinition.lookup(30760).name);
        // The second lookup hands back the cached instance.
        assertSame(ags, ItemDefinition.lookup(29993));
    }

    @Test
    void boxesReenterTheChainAndDonatorBoxesFeedTheCosmeticBoxes() {
        ItemDefinition donator = ItemDefinition.lookup(30025);
        assertEquals("Donator box", donator.name);
        assertTrue(donator.stackable);
        ItemDefinition cosmetic = ItemDefinition.lookup(30028);
        assertEquals("Cosmetic box", cosmetic.name);
        assertTrue(cosmetic.stackable);
        assertEquals("Open", cosmetic.actions[0]);
    }

    @Test
    void patchChainRunsOnCacheItemsAndProviderResults() {
        assertEquals("Home teleport tablet", ItemDefinition.lookup(8013).name);
        assertEquals("Convert to points", ItemDefinition.lookup(13307).actions[0]);
        // A patch points item 11732 at 30766 as its unnoted form.
        assertEquals(30766, ItemDefinition.lookup(11732).unnoted_item_id);
    }

    @Test
    void notesTakeTheBaseNameAndStack() {
        // The note takes its name from 28869, stacks, and points back at 28869.
        ItemDefinition note = ItemDefinition.lookup(28870);
        assertEquals(ItemDefinition.lookup(28869).name, note.name);
        assertTrue(note.stackable);
        assertEquals(28869, note.unnoted_item_id);
    }

    @Test
    void iconsRenderOnceIntoTheirOwnPixelsAndRestoreTheRasterizer() {
        // Models are loaded before any icon can be drawn.
        Model.init();
        LootingBagClient.installModels();
        int[] screen = new int[4];
        // A 2x2 target set beforehand shows whether drawing the icon restores it.
        Rasterizer2D.initDrawingArea(2, 2, screen);
        Sprite icon = ItemDefinition.getSprite(11941, 1, 0);
        // The icon is 32 wide whatever size the current target is.
        assertEquals(32, icon.myWidth);
        assertSame(screen, Rasterizer2D.pixels);
        assertSame(icon, ItemDefinition.getSprite(11941, 1, 0));
        // A different last argument gives a separate sprite rather than the cached one.
        assertNotSame(icon, ItemDefinition.getSprite(11941, 1, 0xffffff));
    }
}
