package net.runelite.api.coords;

public class WorldPoint {
    public WorldPoint(int a0, int a1, int a2) {}
    public static Object fromLocal(net.runelite.api.Client a0, net.runelite.api.coords.LocalPoint a1) { return null; }
}
