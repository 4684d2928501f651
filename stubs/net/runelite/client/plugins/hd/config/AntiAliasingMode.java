package net.runelite.client.plugins.hd.config;

public enum AntiAliasingMode {
    DISABLED, MSAA_4;
}
