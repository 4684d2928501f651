// Stand-in for the RuneLite API Player interface (external, not available).
package net.runelite.api;

import net.runelite.api.coords.WorldPoint;

public interface Player {
    WorldPoint getWorldLocation();
}
