package net.runelite.client.plugins.hd;

public class HdPlugin {
    public void onGameStateChanged(net.runelite.api.events.GameStateChanged a0) {}
    public void onGameTick(net.runelite.api.events.GameTick a0) {}
}
