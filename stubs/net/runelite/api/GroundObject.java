// Stand-in for the RuneLite API GroundObject interface (external, not available).
package net.runelite.api;

public interface GroundObject {
    Renderable getRenderable();
}
