package com.bribevex;

/** A cape item worn over a torso item needs depth order so the body does not show through the cape. */
public final class Equipment256Compatibility {
    private Equipment256Compatibility() {
    }

    /** aliases is the +512 appearance array: slot 1 cape, slot 4 torso. */
    public static boolean requiresDepthOrder(int[] aliases) {
        return aliases != null && aliases.length > 4 && aliases[1] >= 512 && aliases[4] >= 512;
    }
}
