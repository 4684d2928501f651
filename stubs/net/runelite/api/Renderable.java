// Stand-in for the RuneLite API Renderable interface (external, not available).
package net.runelite.api;

public interface Renderable {
}
