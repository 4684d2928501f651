package net.runelite.api.events;

public class GameTick {
    public GameTick() {}
}
