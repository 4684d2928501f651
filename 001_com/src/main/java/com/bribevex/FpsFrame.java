package com.bribevex;

public class FpsFrame {
    public static void draw(com.bribevex.GameApplet a0, int a1) {}
    public static void drawHud(com.bribevex.GameApplet a0, int a1) {}
}
