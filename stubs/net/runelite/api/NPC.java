// Stand-in for the RuneLite API NPC interface (external, not available).
package net.runelite.api;

public interface NPC {
}
