package net.runelite.api.kit;

public class KitType {
    public int getIndex() { return 0; }
}
