package com.bribevex.expansion;

public class SkateDecks544 {
    public static com.bribevex.entity.model.Model board(int a0) { return null; }
    public static boolean handles(int a0) { return false; }
    public static boolean isBoard(int a0) { return false; }
    public static com.bribevex.cache.def.ItemDefinition item(int a0) { return null; }
}
