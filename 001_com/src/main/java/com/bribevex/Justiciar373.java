package com.bribevex;

public class Justiciar373 {
    public static void copy(com.bribevex.entity.model.Model a0, com.bribevex.entity.model.Model a1) {}
    public static boolean has(com.bribevex.entity.model.Model a0) { return false; }
    public static int layer(int a0, com.bribevex.entity.model.Model a1, int a2) { return 0; }
    public static void worn(com.bribevex.entity.model.Model a0, int a1) {}
}
