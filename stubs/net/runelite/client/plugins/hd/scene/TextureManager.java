// Stand-in for the 117 HD plug-in's TextureManager (external, not available): takes the client's textures.
package net.runelite.client.plugins.hd.scene;

import com.google.inject.Singleton;

import net.runelite.api.Texture;
import net.runelite.api.TextureProvider;

@Singleton
public class TextureManager {
    public int[][] pixels = new int[0][];
    public int loaded;

    public void ensureTexturesLoaded(TextureProvider provider) {
        Texture[] textures = provider.getTextures();
        pixels = new int[textures.length][];
        loaded = 0;
        for (int i = 0; i < textures.length; i++) {
            if (textures[i] != null && (pixels[i] = provider.load(i)) != null) loaded++;
        }
    }
}
