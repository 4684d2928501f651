/*
 * Checks ObjectDefinition.lookup names and options from post-decode hooks and providers, and what
 * modelAt returns. An object without models draws nothing. A contoured object's model follows the
 * tile corner heights on a copy, leaving the shared model unchanged. Grow-house objects come with
 * generated models.
 */
package com.bribevex.cache.def;

import com.bribevex.entity.model.Model;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ObjectDefinitionLookupTest {
    @Test
    void postDecodeHooksNameAndOfferOptions() {
        ObjectDefinition roulette = ObjectDefinition.lookup(13297);
        assertEquals("Roulette table", roulette.name);
        assertEquals("Play", roulette.interactions[0]);
        assertArrayEquals(new String[] {"Fight Corporeal Beast", "Peek", null, null, null}, ObjectDefinition.lookup(677).interactions);
        assertArrayEquals(new String[] {"Open", "Quick open", null, null, null}, ObjectDefinition.lookup(172).interactions);
    }

    @Test
    void providersComeFirstAndModellessObjectsDrawNothing() {
        ObjectDefinition web = ObjectDefinition.lookup(26764);
        assertEquals("Sticky web", web.name);
        ObjectDefinition plain = ObjectDefinition.lookup(1);
        assertEquals(1, plain.type);
        // Object 1 has no models, so modelAt gives null.
        assertNull(plain.modelAt(10, 0, 0, 0, 0, 0, -1));
    }

    @Test
    void contouredObjectsFollowTheTileCornersOnTheirOwnCopy() {
        Model.init();
        // one vertex at x = 64, one degenerate face (4 + 7 + 12 bytes)
        byte[] raw = new byte[23];
        raw[1] = 1;
        raw[3] = 1;
        raw[5] = 64;
        // Registered under the id the hand-made definition below names.
        Model.register(raw, 299_998);
        ObjectDefinition flat = new ObjectDefinition();
        flat.type = 99_998;
        flat.modelIds = new int[] {299_998};
        // Without contouredGround the corner heights are ignored and both calls give the same
        // model instance.
        assertSame(flat.modelAt(10, 0, 0, 40, 40, 0, -1), flat.modelAt(10, 0, 9, 9, 9, 9, -1));
        flat.contouredGround = true;
        // With contouring on, the vertex at x = 64, mid-tile, gets height 20, halfway between
        // corners 0 and 40.
        Model hill = flat.modelAt(10, 0, 0, 40, 40, 0, -1);
        assertEquals(20, hill.vertexY[0]);
        // A fresh call again gives 20, so the first contouring was applied to a copy, not to the
        // shared model.
        assertEquals(20, flat.modelAt(10, 0, 0, 40, 40, 0, -1).vertexY[0], "the shared model keeps its heights");
    }

    /** Grow-house objects come with their own options and generated models. */
    @Test
    void growHouseObjectsBuildTheirOwnModels() {
        // Model setup runs before the pot's generated model is built.
        Model.init();
        ObjectDefinition pot = ObjectDefinition.lookup(62159);
        assertEquals("Manage", pot.interactions[0]);
        assertTrue(pot.modelAt(10, 0, 0, 0, 0, 0, -1).numTriangles > 0);
    }
}
