package com.bribevex.cards;

import java.util.ArrayList;
import java.util.List;

/**
 * Starter deck items 31901-31903 (the free ids between the pack 31900 and the box 31904): one deck per attack
 * style, 20 monsters of that style plus 10 support cards, all standard finish except one holographic monster.
 */
public final class StarterDecks {
    private static final int FIRST_ITEM = 31901;
    public static final String[] NAMES = {"Melee", "Ranged", "Magic"};

    private StarterDecks() {
    }

    /** The deck index of a starter deck item id, or -1. */
    public static int index(int itemId) {
        int deck = itemId - FIRST_ITEM;
        return deck >= 0 && deck < NAMES.length ? deck : -1;
    }

    /** The 30 card copy keys (card * finishes + finish) of a deck: 20 monsters, then 10 support cards. */
    public static int[] contents(int deck) {
        List<Integer> monsters = new ArrayList<>(), support = new ArrayList<>();
        for (CardCatalogue.Card card : CardCatalogue.ALL) {
            if (card.support) support.add(card.index);
            else if (CardCatalogue.moveStyle(card, card.moves[0]) == deck + 1) monsters.add(card.index);
        }
        int finishes = CardCatalogue.FINISHES.length;
        int[] keys = new int[30];
        for (int i = 0; i < 20; i++) keys[i] = monsters.get(i % monsters.size()) * finishes;
        for (int i = 0; i < 10; i++) keys[20 + i] = support.get((deck * 10 + i) % support.size()) * finishes;
        keys[19] += 1;
        return keys;
    }
}
