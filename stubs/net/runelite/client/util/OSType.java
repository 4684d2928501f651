package net.runelite.client.util;

public enum OSType {
    MacOS;
    public static net.runelite.client.util.OSType getOSType() { return null; }
}
