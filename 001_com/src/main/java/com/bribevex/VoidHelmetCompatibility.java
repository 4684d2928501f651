package com.bribevex;

/** Void knight helms: mage, ranger, melee, the arena (l) helms and the (or) (broken) helms of Arena418. */
public final class VoidHelmetCompatibility {
    private VoidHelmetCompatibility() {
    }

    public static boolean isVoid(int headItemId) {
        return headItemId >= 11663 && headItemId <= 11665
                || headItemId == 20477 || headItemId == 20479 || headItemId == 20481
                || headItemId >= 31035 && headItemId <= 31037;
    }
}
