package com.bribevex;

public class ItemActions381 {
    public static boolean chargeable(int a0) { return false; }
    public static int equipmentSlot(int a0) { return 0; }
}
