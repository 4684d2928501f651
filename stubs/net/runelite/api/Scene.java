// Stand-in for the RuneLite API Scene interface (external, not available).
package net.runelite.api;

public interface Scene {
    Tile[][][] getTiles();
}
