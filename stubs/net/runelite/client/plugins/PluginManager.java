package net.runelite.client.plugins;

public class PluginManager {
    public void startPlugin(net.runelite.client.plugins.hd.HdPlugin a0) {}
    public void stopPlugin(net.runelite.client.plugins.hd.HdPlugin a0) {}
}
