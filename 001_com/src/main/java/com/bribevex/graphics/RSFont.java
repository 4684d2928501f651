package com.bribevex.graphics;

public class RSFont {
    public static String handleOldSyntax(String a0) { return null; }
    public void drawBasicString(String a0, int a1, int a2, int a3, int a4) {}
    public void drawCenteredString(String a0, int a1, int a2, int a3, int a4) {}
    public int getTextWidth(String a0) { return 0; }
}
