package com.bribevex;

public class VoidHelmetCompatibility {
    public static boolean isVoid(int a0) { return false; }
}
