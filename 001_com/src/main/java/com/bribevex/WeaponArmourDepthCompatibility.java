package com.bribevex;

/**
 * First link of the depth-order chain on the raw (+512) appearance array: the armour sets of
 * DagonDepth380 (Dagon'hai) and TorsoDepth381 (samurai, Armadyl, torsos) decide it.
 */
public final class WeaponArmourDepthCompatibility {
    private WeaponArmourDepthCompatibility() {
    }

    public static boolean wearing(int[] equipment) {
        return TorsoDepth381.wearing(DagonDepth380.wearing(false, equipment), equipment);
    }
}
