package com.bribevex;

public class KarilMask314 {
    public static com.bribevex.entity.model.Model recess(com.bribevex.entity.model.Model a0, int[] a1, int a2) { return null; }
}
