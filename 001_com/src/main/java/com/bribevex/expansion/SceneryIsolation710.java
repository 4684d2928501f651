package com.bribevex.expansion;

public class SceneryIsolation710 {
    public static int[] aliases(int[] a0, String a1) { return null; }
    public static void install(byte[] a0, int a1, String a2) {}
    public static int privateType(int a0) { return 0; }
}
