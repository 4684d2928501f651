package net.runelite.client.plugins.hd.scene;

public class TextureManager {
    public void ensureTexturesLoaded(com.dravatra.hd.HdTextures a0) {}
}
