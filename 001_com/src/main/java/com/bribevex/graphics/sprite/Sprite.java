package com.bribevex.graphics.sprite;

public class Sprite {
    public int drawOffsetY;
    public int maxHeight;
    public int maxWidth;
    public int myHeight;
    public int[] myPixels;
    public int myWidth;
    public Sprite(int a0, int a1) {}
    public Sprite(byte[] a0, com.bribevex.Client a1) {}
    public Sprite(int a0, int a1, int a2, int a3, int[] a4) {}
    public void drawAdvancedSprite(int a0, int a1) {}
    public void drawAdvancedSprite(int a0, int a1, int a2) {}
    public void drawSprite(int a0, int a1) {}
    public void drawSprite(int a0, int a1, int a2) {}
    public void drawSprite1(int a0, int a1) {}
    public void drawSprite1(int a0, int a1, int a2) {}
    public void outline(int a0) {}
    public void setTransparency(int a0, int a1, int a2) {}
    public void shadow(int a0) {}
}
