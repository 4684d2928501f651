package net.runelite.api;

public interface TextureProvider {
    double getBrightness();
    net.runelite.api.Texture[] getTextures();
    int[] load(int a0);
    void setBrightness(double a0);
}
