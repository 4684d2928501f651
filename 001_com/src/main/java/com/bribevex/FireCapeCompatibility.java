package com.bribevex;

public class FireCapeCompatibility {
    public static boolean requiresDepthOrder(int[] a0) { return false; }
}
