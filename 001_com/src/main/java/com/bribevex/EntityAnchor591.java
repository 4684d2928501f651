package com.bribevex;

public class EntityAnchor591 {
    public static boolean receive(com.bribevex.Client a0, String a1, int a2) { return false; }
    public static void tick(com.bribevex.Client a0) {}
}
