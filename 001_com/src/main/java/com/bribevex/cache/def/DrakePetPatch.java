package com.bribevex.cache.def;

public class DrakePetPatch {
    public static void apply(com.bribevex.cache.def.ItemDefinition a0, int a1) {}
}
