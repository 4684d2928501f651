package net.runelite.api.coords;

public class LocalPoint {
    public LocalPoint(int a0, int a1) {}
    public static Object fromScene(int a0, int a1) { return null; }
}
