package net.runelite.client.plugins.hd;

public class HdPluginConfig {
    public Object antiAliasingMode() { return null; }
    public int brightness() { return 0; }
    public int drawDistance() { return 0; }
    public boolean groundBlending() { return false; }
    public boolean groundTextures() { return false; }
    public Object shadowResolution() { return null; }
    public boolean shadowsEnabled() { return false; }
}
