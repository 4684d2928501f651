package net.runelite.client.plugins.hd.scene;

public class SceneUploader {
    public int sceneId;
}
