// Stand-in for the RuneLite API SceneTileModel interface (external, not available).
package net.runelite.api;

public interface SceneTileModel {
}
