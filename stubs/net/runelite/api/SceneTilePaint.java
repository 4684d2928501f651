// Stand-in for the RuneLite API SceneTilePaint interface (external, not available).
package net.runelite.api;

public interface SceneTilePaint {
}
