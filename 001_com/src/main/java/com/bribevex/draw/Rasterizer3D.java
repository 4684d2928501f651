package com.bribevex.draw;

public class Rasterizer3D {
    public static boolean aBoolean1464;
    public static int alpha;
    public static int[] hslToRgb;
    public static boolean lowMem;
    public static int originViewX;
    public static int originViewY;
    public static int[] scanOffsets;
    public static boolean textureOutOfDrawingBounds;
    public static void drawFlatTriangle(int a0, int a1, int a2, int a3, int a4, int a5, int a6) {}
    public static void drawGouraudTriangle(int a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7, int a8) {}
    public static void drawTexturedTriangle(int a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7, int a8, int a9, int a10, int a11, int a12, int a13, int a14, int a15, int a16, int a17, int a18) {}
    public static void reposition(int a0, int a1) {}
    public static void setBrightness(double a0) {}
    public static void useViewport() {}
}
