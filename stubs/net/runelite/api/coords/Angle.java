package net.runelite.api.coords;

public class Angle {
    public Angle(int a0) {}
}
