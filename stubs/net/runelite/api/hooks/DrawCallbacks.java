// Stand-in for the RuneLite API DrawCallbacks interface (external, not available): what the client calls on the HD renderer.
package net.runelite.api.hooks;

import net.runelite.api.Model;
import net.runelite.api.SceneTileModel;
import net.runelite.api.SceneTilePaint;

/**
 * Holds only these draw hooks; RuneLite's own DrawCallbacks declares more, such as loadScene.
 */
public interface DrawCallbacks {
    void draw(int overlayColor);

    void draw(Model model, int orientation, int pitchSin, int pitchCos, int yawSin, int yawCos, int x, int y, int z,
        long hash);

    void drawScene(int cameraX, int cameraY, int cameraZ, int cameraPitch, int cameraYaw, int plane);

    void drawSceneModel(int orientation, int pitchSin, int pitchCos, int yawSin, int yawCos, int x, int y, int z,
        SceneTileModel model, int plane, int tileX, int tileY, int zoom, int centerX, int centerY);

    void drawScenePaint(int orientation, int pitchSin, int pitchCos, int yawSin, int yawCos, int x, int y, int z,
        SceneTilePaint paint, int plane, int tileX, int tileY, int zoom, int centerX, int centerY);

    void postDrawScene();
}
