package com.bribevex.cards;

public class CardShopMap613 {
    public static boolean mapFile(int a0) { return false; }
    public static byte[] packed(int a0) { return null; }
    public static int resolve(int a0, int a1, int a2) { return 0; }
}
