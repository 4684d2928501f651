package com.bribevex.expansion;

public class SkatePants536 {
    public static boolean handles(int a0) { return false; }
    public static com.bribevex.cache.def.ItemDefinition item(int a0) { return null; }
}
