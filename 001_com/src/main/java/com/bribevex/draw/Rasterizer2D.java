package com.bribevex.draw;

public class Rasterizer2D {
    public static int bottomX;
    public static int bottomY;
    public static int height;
    public static int lastX;
    public static int leftX;
    public static int[] pixels;
    public static int topY;
    public static int viewportCenterX;
    public static int viewportCenterY;
    public static int width;
    public static void drawBox(int a0, int a1, int a2, int a3, int a4) {}
    public static void fillRectangle(int a0, int a1, int a2, int a3, int a4, int a5) {}
    public static void initDrawingArea(int a0, int a1, int[] a2) {}
    public static void setDrawingArea(int a0, int a1, int a2, int a3) {}
}
