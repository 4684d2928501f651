package com.bribevex.cache.def;

/**
 * Equipment checks for depth-ordered drawing: Torva pieces, and custom variant items mapped to the base items whose
 * models they wear (so the base-id checks apply to them too). Arrays hold item id + 512 per slot.
 */
public final class RevenantEquipment278 {
    /** Torva full helm, platebody, platelegs and their damaged forms. */
    private static final int[] TORVA = {26376, 26378, 26380, 26382, 26384, 26386};
    /** Variant id, base id: the arena rewards (Arena418) wear the model of their base item. */
    private static final int[][] VARIANTS = {
        {31000, 21295}, {31001, 22322}, {31030, 20465}, {31031, 20469}, {31032, 20475}, {31033, 20467},
        {31034, 20471}, {31035, 20477}, {31036, 20479}, {31037, 20481}};

    private RevenantEquipment278() {
    }

    public static boolean torva(int[] equipment) {
        if (equipment == null) return false;
        for (int value : equipment)
            for (int id : TORVA)
                if (value - 512 == id) return true;
        return false;
    }

    public static int[] aliases(int[] equipment) {
        if (equipment == null) return null;
        int[] out = equipment.clone();
        for (int slot = 0; slot < out.length; slot++)
            for (int[] pair : VARIANTS)
                if (out[slot] - 512 == pair[0]) out[slot] = pair[1] + 512;
        return out;
    }
}
