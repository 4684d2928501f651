package com.bribevex.graphics;

public class GameFont {
    public void drawCenteredText(String a0, int a1, int a2, int a3, boolean a4) {}
    public int getTextWidth(String a0) { return 0; }
    public void render(int a0, String a1, int a2, int a3) {}
}
