package net.runelite.client.config;

public class ConfigManager {
    public ConfigManager() {}
    public net.runelite.client.plugins.hd.HdPluginConfig getConfig(Class<net.runelite.client.plugins.hd.HdPluginConfig> a0) { return null; }
    public void setConfiguration(String a0, String a1, Object a2) {}
    public void setConfiguration(String a0, String a1, String a2) {}
}
