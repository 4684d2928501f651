package com.bribevex;

public class Equipment256Compatibility {
    public static boolean requiresDepthOrder(int[] a0) { return false; }
}
