package net.runelite.api;

public interface Client {
    float getCameraX2();
    float getCameraY2();
    float getCameraZ2();
    net.runelite.api.GameState getGameState();
    int getViewportHeight();
}
