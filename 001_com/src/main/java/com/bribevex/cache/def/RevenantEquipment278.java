package com.bribevex.cache.def;

public class RevenantEquipment278 {
    public static int[] aliases(int[] a0) { return null; }
    public static boolean torva(int[] a0) { return false; }
}
