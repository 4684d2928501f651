package com.bribevex.graphics;

public class IndexedImage {
    public int height;
    public int[] palette;
    public int[] palettePixels;
    public int width;
}
