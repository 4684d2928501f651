// Stand-in for the RuneLite API NPCComposition interface (external, not available).
package net.runelite.api;

public interface NPCComposition {
}
