package com.bribevex;

import com.bribevex.cache.def.DizanaClient;
import com.bribevex.cache.def.ItemDefinition;

/**
 * Which items hold charges (and so get a "Check charges" row) and the equipment slot they are worn in.
 */
public final class ItemActions381 {
    public static final int WEAPON_SLOT = 3;
    public static final int CAPE_SLOT = 1;

    private ItemActions381() {
    }

    /** A wearable item whose actions charge, uncharge or check it. */
    public static boolean chargeable(int item) {
        String[] actions = actions(item);
        if (actions == null || equipmentSlot(item) < 0) {
            return false;
        }
        for (String action : actions) {
            if (action != null && (action.equalsIgnoreCase("Check charges") || action.equalsIgnoreCase("Charge")
                    || action.equalsIgnoreCase("Uncharge") || action.equalsIgnoreCase("Check"))) {
                return true;
            }
        }
        return false;
    }

    /** Slot in the worn-equipment container 1688: weapons (Wield) 3, quivers 1, else -1. */
    public static int equipmentSlot(int item) {
        if (DizanaClient.handles(item)) {
            return CAPE_SLOT;
        }
        String[] actions = actions(item);
        if (actions != null) {
            for (String action : actions) {
                if ("Wield".equalsIgnoreCase(action)) {
                    return WEAPON_SLOT;
                }
            }
        }
        return -1;
    }

    private static String[] actions(int item) {
        if (item < 0) {
            return null;
        }
        ItemDefinition definition = ItemDefinition.lookup(item);
        return definition == null ? null : definition.actions;
    }
}
