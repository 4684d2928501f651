package net.runelite.api.events;

public class GameStateChanged {
    public GameStateChanged() {}
    public void setGameState(net.runelite.api.GameState a0) {}
}
