// Stand-in for the 117 HD plug-in's SceneUploader (external, not available): walks the scene the adapters hand it.
package net.runelite.client.plugins.hd.scene;

import com.google.inject.Singleton;

import net.runelite.api.DecorativeObject;
import net.runelite.api.GameObject;
import net.runelite.api.GroundObject;
import net.runelite.api.Model;
import net.runelite.api.Renderable;
import net.runelite.api.Scene;
import net.runelite.api.Tile;
import net.runelite.api.WallObject;

@Singleton
public class SceneUploader {
    /** Raised by every upload; models carry the id of the upload that last took them. */
    public int sceneId;
    public int tiles, paints, tileModels, models, faces;

    public void upload(Scene scene) {
        sceneId++;
        tiles = paints = tileModels = models = faces = 0;
        for (Tile[][] plane : scene.getTiles()) {
            for (Tile[] row : plane) {
                for (Tile tile : row) {
                    if (tile == null) continue;
                    tiles++;
                    if (tile.getSceneTilePaint() != null) paints++;
                    if (tile.getSceneTileModel() != null) tileModels++;
                    for (GameObject object : tile.getGameObjects()) {
                        if (object != null) upload(object.getRenderable());
                    }
                    WallObject wall = tile.getWallObject();
                    if (wall != null) upload(wall.getRenderable1());
                    DecorativeObject decoration = tile.getDecorativeObject();
                    if (decoration != null) upload(decoration.getRenderable());
                    GroundObject ground = tile.getGroundObject();
                    if (ground != null) upload(ground.getRenderable());
                }
            }
        }
    }

    /** Static scene models are taken once per upload. */
    public void upload(Renderable renderable) {
        if (renderable instanceof Model model && model.getSceneId() != sceneId) {
            model.setSceneId(sceneId);
            models++;
            faces += model.getFaceCount();
        }
    }
}
