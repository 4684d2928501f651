/*
 * Checks Mob movement on an Npc. A teleporting setPos places it on a tile centre, and non-teleport
 * calls queue steps that cycle walks, turning orientation to each step's direction. A far target
 * is reached by teleport instead, which also clears the queue.
 */
package com.bribevex.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MobTest {
    @Test
    void walksQueuedTilesFacingTheWayAndTeleportsFar() {
        Npc npc = new Npc();
        npc.setPos(10, 10, true);
        // Tile 10 maps to 10*128 + 64 = 1344, the centre of a 128-unit tile.
        assertEquals(10 * 128 + 64, npc.x);
        npc.setPos(10, 11, false);
        npc.setPos(11, 11, false);
        assertEquals(2, npc.remainingPath);
        // Thirty-two cycles are enough to cover the 128 units of the first queued step.
        for (int i = 0; i < 32; i++) npc.cycle();
        assertEquals(11 * 128 + 64, npc.y);
        assertEquals(1024, npc.orientation);
        for (int i = 0; i < 64; i++) npc.cycle();
        assertEquals(11 * 128 + 64, npc.x);
        assertEquals(0, npc.remainingPath);
        assertEquals(1536, npc.orientation);
        // Thirty tiles away is not walked; the Npc jumps straight there.
        npc.setPos(40, 40, false);
        assertEquals(40 * 128 + 64, npc.x);
        assertEquals(0, npc.remainingPath);
    }
}
