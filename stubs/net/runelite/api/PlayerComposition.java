// Stand-in for the RuneLite API PlayerComposition interface (external, not available).
package net.runelite.api;

public interface PlayerComposition {
}
