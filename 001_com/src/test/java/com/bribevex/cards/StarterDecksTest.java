/*
 * Checks that the starter deck items resolve through ItemDefinition as openable items, and that
 * StarterDecks.contents builds a legal thirty-card deck.
 */
package com.bribevex.cards;

import com.bribevex.cache.def.ItemDefinition;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StarterDecksTest {
    @Test
    void starterDeckItemsAreCardItemsWithThirtyCards() {
        assertEquals("Melee starter deck", ItemDefinition.lookup(31901).name);
        assertEquals("Open", ItemDefinition.lookup(31903).actions[0]);
        // The ids on either side of the deck items both map to -1, so index rejects ids outside
        // the deck range.
        assertEquals(-1, StarterDecks.index(31900));
        assertEquals(-1, StarterDecks.index(31904));
        int[] deck = StarterDecks.contents(2);
        assertEquals(30, deck.length);
        int monsters = 0, holo = 0;
        for (int key : deck) {
            assertTrue(CardCatalogue.valid(key));
            if (!CardCatalogue.card(key).support) monsters++;
            // A key that is not divisible by the number of finishes carries a non-base finish, and
            // the deck is expected to hold exactly one such card.
            if (key % CardCatalogue.FINISHES.length != 0) holo++;
        }
        // Twenty monsters leaves ten support cards, and the deck opens with a monster.
        assertEquals(20, monsters);
        assertEquals(1, holo);
        assertFalse(CardCatalogue.card(deck[0]).support);
    }
}
