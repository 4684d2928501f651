// Stand-in for the RuneLite API Tile interface (external, not available).
package net.runelite.api;

public interface Tile {
    SceneTilePaint getSceneTilePaint();
    SceneTileModel getSceneTileModel();
    GameObject[] getGameObjects();
    WallObject getWallObject();
    DecorativeObject getDecorativeObject();
    GroundObject getGroundObject();
}
