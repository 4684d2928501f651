package net.runelite.client.plugins.hd.utils;

public class ModelHash {
    public static long pack(int a0, boolean a1, int a2, int a3, int a4) { return 0; }
}
