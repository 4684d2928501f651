package com.bribevex.expansion;

public class SkateHats543 {
    public static com.bribevex.entity.model.Model fitHead(com.bribevex.entity.model.Model a0, int[] a1, int a2) { return null; }
    public static boolean handles(int a0) { return false; }
    public static com.bribevex.cache.def.ItemDefinition item(int a0) { return null; }
}
