/*
 * Checks the casino expansion through the item and object lookups and the plinko model helpers.
 * Each test starts with Model.init.
 */
package com.bribevex.expansion;

import com.bribevex.cache.def.ItemDefinition;
import com.bribevex.cache.def.ObjectDefinition;
import com.bribevex.entity.model.Model;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CasinoModels714Test {
    @Test
    void lootKeysAndChestUseTheInstalledCasinoModels() {
        Model.init();
        ItemDefinition key = ItemDefinition.lookup(26653);
        assertEquals("Loot key", key.name);
        assertNotNull(Model.getModel(key.inventory_model));
        ObjectDefinition chest = ObjectDefinition.lookup(LootClient714.CHEST);
        // install(13) returns the model id that the chest's first model slot holds.
        assertEquals(CasinoModels714.install(13), chest.modelIds[0]);
        // modelAt builds the chest from that id.
        assertNotNull(chest.modelAt(10, 0, 0, 0, 0, 0, -1));
    }

    @Test
    void plinkoBallsAreKnownByIdentity() {
        Model.init();
        Model flying = CasinoModels714.ball(3), board = CasinoModels714.ball(9);
        // Repeated ball(3) calls give the same instance, which lets isBall and isBoardBall tell
        // the flying ball 3 from the board ball 9 by identity.
        assertSame(flying, CasinoModels714.ball(3));
        assertTrue(CasinoModels714.isBall(flying) && !CasinoModels714.isBoardBall(flying));
        assertTrue(CasinoModels714.isBoardBall(board));
        assertFalse(CasinoModels714.isBall(CasinoModels714.peg()));
        // skipBall gives false for a model that is not a ball.
        assertFalse(PlinkoMotion714.skipBall(CasinoModels714.peg(), 0, 0, 0));
        // hopper and sign both build Model instances as well.
        assertInstanceOf(Model.class, CasinoModels714.hopper());
        assertInstanceOf(Model.class, CasinoModels714.sign(5));
    }
}
