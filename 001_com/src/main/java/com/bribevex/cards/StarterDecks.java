package com.bribevex.cards;

public class StarterDecks {
    public static String[] NAMES;
    public static int[] contents(int a0) { return null; }
    public static int index(int a0) { return 0; }
}
