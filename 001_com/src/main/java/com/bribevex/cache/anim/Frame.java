package com.bribevex.cache.anim;

public class Frame {
    public static com.bribevex.cache.anim.Frame[][] animationlist;
    public com.bribevex.cache.anim.FrameBase base;
    public int transformationCount;
    public int[] transformationIndices;
    public int[] transformX;
    public int[] transformY;
    public int[] transformZ;
    public Frame() {}
    public static void load(int a0, byte[] a1) {}
    public static com.bribevex.cache.anim.Frame method531(int a0) { return null; }
}
