/*
 * Treats an NPC as a pet if its id is in a fixed list or it has a Pick-up action. It keeps pet
 * entries from the default click: demote() raises action codes by 2,000, and defaultAction() scans
 * entries from the top, skipping listed action codes that target pets.
 */
package com.bribevex.expansion;

import com.bribevex.cache.def.NpcDefinition;
import com.bribevex.entity.Npc;

import java.util.Arrays;

/**
 * Recognizes pet NPCs and keeps their actions from becoming the default click
 */
public final class PetMenu525 {
    /**
     * Must stay ascending, because isPet() uses binary search.
     */
    private static final int[] IDS =
            {318, 425, 495, 497, 964, 2_055, 2_130, 2_131, 2_132, 5_536, 5_537, 5_561, 5_884, 5_892, 6_628,
                    6_629,
                    6_630, 6_631, 6_632, 6_633, 6_634, 6_635, 6_636, 6_637, 6_638, 6_639, 6_640, 6_642, 6_715,
                    6_717,
                    6_718, 6_719, 6_720, 6_723, 7_334, 7_335, 7_336, 7_337, 7_338, 7_339, 7_340, 7_341, 7_342, 7_343,
                    7_344,
                    7_345, 7_346, 7_347, 7_348, 7_349, 7_350, 7_457, 7_458, 7_489, 7_491, 7_520, 7_892, 7_893, 8_008,
                    8_029,
                    8_337, 8_492, 8_737, 8_738, 8_739, 9_399, 11_276, 11_812, 12_014, 12_157, 12_158, 12_159, 12_160,
                    12_593,
                    12_857, 13_683, 14_045, 14_046, 14_204, 14_785, 14_942, 15_303, 15_401, 15_402, 15_403, 15_404,
                    15_405};

    private PetMenu525() {
    }

    public static boolean isPet(NpcDefinition definition) {
        if (definition == null) return false;
        if (Arrays.binarySearch(IDS, definition.id) >= 0) return true;
        if (definition.actions != null)
            for (String action : definition.actions)
                if (action != null && (action.equalsIgnoreCase("Pick-up") ||
                        action.equalsIgnoreCase("Pick up"))) return true;
        return false;
    }

    /**
     * Codes already at 2,000 or more are skipped, so demoting a range twice adds the offset only
     * once.
     */
    public static void demote(int[] actions, int from, int to) {
        for (int i = from; i < to; i++)
            if (actions[i] < 2_000) actions[i] += 2_000;
    }

    private static boolean petAction(int action, int slot, Npc[] npcs) {
        // Strips the demotion offset so demoted and plain codes match the same list.
        if (action >= 2_000) action -= 2_000;
        if (action != 20 && action != 412 && action != 225 && action != 965 && action != 478 && action != 582 &&
                action != 413 && action != 1_025) return false;
        // An out-of-range or empty slot does not count as a pet action.
        return npcs != null && slot >= 0 && slot < npcs.length && npcs[slot] != null && isPet(npcs[slot].desc);
    }

    /**
     * Walks down from the top entry past pet NPC actions and returns the first
     * other entry, or -1 if only pet actions remain.
     */
    public static int defaultAction(int top, int[] actions, int[] slots, Npc[] npcs) {
        // Example: with top 3, pet actions at 3 and 2 and another entry at 1, it returns 1.
        for (int i = top; i >= 0; i--) if (!petAction(actions[i], slots[i], npcs)) return i;
        return -1;
    }
}
