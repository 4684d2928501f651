package com.bribevex;

public class WeaponArmourDepthCompatibility {
    public static boolean wearing(int[] a0) { return false; }
}
