// Stand-in for the RuneLite API BufferProvider (external, not available): the UI image the HD renderer composites.
package net.runelite.api;

public interface BufferProvider {
    int[] getPixels();
    int getWidth();
    int getHeight();
}
