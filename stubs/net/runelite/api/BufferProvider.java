package net.runelite.api;

public interface BufferProvider {
    int getHeight();
    int[] getPixels();
    int getWidth();
}
