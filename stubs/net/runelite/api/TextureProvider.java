// Stand-in for the RuneLite API TextureProvider interface (external, not available).
package net.runelite.api;

public interface TextureProvider {
    double getBrightness();
    void setBrightness(double brightness);
    Texture[] getTextures();
    int[] load(int textureId);
}
