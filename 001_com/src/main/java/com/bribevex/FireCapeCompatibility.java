package com.bribevex;

/** Capes of the fire cape family (fire, infernal, their max capes and the imbued infernal 31000) need depth order. */
public final class FireCapeCompatibility {
    private static final int[] CAPES = {6570, 13329, 21285, 21295, 31000};

    private FireCapeCompatibility() {
    }

    /** aliases is the +512 appearance array; slot 1 is the cape. */
    public static boolean requiresDepthOrder(int[] aliases) {
        if (aliases == null || aliases.length < 2 || aliases[1] < 512) {
            return false;
        }
        int cape = aliases[1] - 512;
        for (int id : CAPES) {
            if (cape == id) {
                return true;
            }
        }
        return false;
    }
}
