package com.bribevex.draw;

public class ProducingGraphicsBuffer {
    public int canvasHeight;
    public int[] canvasRaster;
    public int canvasWidth;
    public void drawGraphics(int a0, java.awt.Graphics a1, int a2) {}
    public void initDrawingArea() {}
}
