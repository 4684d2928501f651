// Stand-in for the RuneLite API WallObject interface (external, not available).
package net.runelite.api;

public interface WallObject {
    Renderable getRenderable1();
}
