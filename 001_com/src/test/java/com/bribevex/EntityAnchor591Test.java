/*
 * Checks that anchor text reaches EntityAnchor591 only through its own widget, and that the anchor
 * then pins an npc on each Spectator291 tick. The command gives an npc index and an absolute tile;
 * each tick puts the npc at that tile's centre relative to the region base and drops its path,
 * until clear stops it.
 */
package com.bribevex;

import com.bribevex.entity.Npc;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The anchor commands as Spectator291 receives them. Needs a display: HEADLESS=false. */
class EntityAnchor591Test {
    @Test
    void anchorTextHoldsTheEntityAndOtherTextPassesOn() {
        Client client = new Client();
        client.regionBaseX = 3200;
        client.regionBaseY = 3200;
        Npc npc = new Npc();
        client.npcs[5] = npc;
        Client.loggedIn = true;
        try {
            // Widget 59995 is not the anchor widget, so both strings are refused, even valid
            // anchor text.
            assertFalse(EntityAnchor591.receive(client, "ppspec:view", 59995));
            assertFalse(EntityAnchor591.receive(client, "ppanchor:npc 5 3210 3220", 59995));
            assertTrue(Spectator291.receive(client, "ppanchor:npc 5 3210 3220", EntityAnchor591.WIDGET));
            // Text that cannot be parsed is still consumed by the anchor widget rather than passed
            // on.
            assertTrue(Spectator291.receive(client, "ppanchor:npc five", EntityAnchor591.WIDGET));
            npc.remainingPath = 3;
            Spectator291.tick(client);
            // Tile 3210 less base 3200 is 10 tiles; 10 * 128 + 64 = 1344 puts the npc at the tile
            // centre.
            assertEquals(10 * 128 + 64, npc.x);
            assertEquals(20 * 128 + 64, npc.y);
            assertEquals(0, npc.remainingPath);
            assertTrue(Spectator291.receive(client, "ppanchor:clear", EntityAnchor591.WIDGET));
            npc.x = 7;
            Spectator291.tick(client);
            assertEquals(7, npc.x);
        } finally {
            // loggedIn is static, so it is reset even if an assertion fails.
            Client.loggedIn = false;
        }
    }
}
