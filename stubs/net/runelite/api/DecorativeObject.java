// Stand-in for the RuneLite API DecorativeObject interface (external, not available).
package net.runelite.api;

public interface DecorativeObject {
    Renderable getRenderable();
}
