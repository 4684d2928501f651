/*
 * Checks the skate clothing as the item lookups, ArmorFit413 and the skateboard code reach it. The
 * pants, cap and deck items carry names, actions and loadable models, and a cap hides only the
 * hair kit. Decks count as ridden boards, and the skate shopkeeper NPC gets a built model.
 */
package com.bribevex.expansion;

import com.bribevex.ArmorFit413;
import com.bribevex.cache.anim.Animation;
import com.bribevex.cache.def.ItemDefinition;
import com.bribevex.cache.def.NpcDefinition;
import com.bribevex.entity.Npc;
import com.bribevex.entity.Player;
import com.bribevex.entity.model.Model;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The skate caps, pants and decks (SkateHats543, SkatePants536, SkateDecks544) as the item chain and the fits reach them. */
class SkateClothingTest {
    @Test
    void theItemChainGivesPantsCapsAndDecksWithTheirModels() {
        Model.init();
        ItemDefinition pants = ItemDefinition.lookup(31268);
        assertEquals("Baggy skate pants (3)", pants.name);
        // 299477 is the expected male worn model, and the female one must load through getModel.
        assertEquals(299477, pants.equipped_model_male_1);
        assertNotNull(Model.getModel(pants.equipped_model_female_1));
        ItemDefinition cap = ItemDefinition.lookup(31288);
        assertEquals(299555, cap.inventory_model);
        assertEquals("Wear", cap.actions[1]);
        ItemDefinition deck = ItemDefinition.lookup(31290);
        assertEquals("Hater deck", deck.name);
        assertEquals("Wield", deck.actions[1]);
        assertNotNull(Model.getModel(deck.inventory_model));
        // A second lookup returns the same definition instance.
        assertSame(deck, ItemDefinition.lookup(31290));
    }

    @Test
    void aCapHidesTheHairKitOnly() {
        Model hair = new Model(false);
        int[] capped = new int[12], bare = new int[12];
        // Slot 0 holds the cap id plus 512.
        capped[0] = 31283 + 512;
        // With the cap on, kit slot 8 gives null, while slot 11 and a bare head keep their kit.
        assertNull(ArmorFit413.kit(hair, capped, 8));
        assertSame(hair, ArmorFit413.kit(hair, capped, 11));
        assertSame(hair, ArmorFit413.kit(hair, bare, 8));
    }

    @Test
    void decksAreRiddenAndTheShopkeeperRidesInTheOutfit() {
        Player rider = new Player();
        // 31293 in slot 3 counts as a ridden deck, 31295 does not, and the board item itself is a
        // SkateDecks544 board.
        rider.equipment[3] = 31293 + 512;
        assertTrue(Skateboard529.equipped(rider));
        rider.equipment[3] = 31295 + 512;
        assertFalse(Skateboard529.equipped(rider));
        assertTrue(SkateDecks544.isBoard(Skateboard529.ITEM));
        // keeper 15406 wears cap 31283, deck 31290, tee 31276, pants 31270 and shoes 31262
        Animation.animations = new Animation[21417];
        Skateboard529.installSequences();
        Npc keeper = new Npc();
        keeper.desc = NpcDefinition.lookup(SkateShopkeeper547.NPC);
        // model builds the keeper from its definition in the listed outfit, and the result must
        // have faces.
        Model model = SkateShopkeeper547.model(keeper);
        assertNotNull(model);
        assertTrue(model.numTriangles > 0);
    }
}
