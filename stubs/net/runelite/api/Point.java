package net.runelite.api;

public class Point {
    public Point(int a0, int a1) {}
}
