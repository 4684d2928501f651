package com.dravatra.hd;

public class RuneLiteSkyPalette {
    public static int sample(int a0, int a1, int a2) { return 0; }
}
