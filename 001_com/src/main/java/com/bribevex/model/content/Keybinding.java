package com.bribevex.model.content;

public class Keybinding {
    public static int[] KEYBINDINGS;
    public static int[] KEYS;
    public static void updateInterface() {}
}
