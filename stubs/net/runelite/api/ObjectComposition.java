// Stand-in for the RuneLite API ObjectComposition interface (external, not available).
package net.runelite.api;

public interface ObjectComposition {
}
