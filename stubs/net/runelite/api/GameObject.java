// Stand-in for the RuneLite API GameObject interface (external, not available).
package net.runelite.api;

public interface GameObject {
    Renderable getRenderable();
}
