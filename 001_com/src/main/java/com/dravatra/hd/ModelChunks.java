package com.dravatra.hd;

public class ModelChunks {
    public static void clear() {}
    public static net.runelite.api.Model[] forDraw(net.runelite.api.Model a0) { return null; }
    public static boolean hasStatic(net.runelite.api.Model a0) { return false; }
}
