package net.runelite.client.plugins.hd.config;

public class ShadowDistance {
    public static Object DISTANCE_20;
}
