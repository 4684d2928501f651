// Stand-in for the RuneLite API Texture interface (external, not available).
package net.runelite.api;

public interface Texture {
}
