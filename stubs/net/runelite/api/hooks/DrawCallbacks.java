package net.runelite.api.hooks;

public interface DrawCallbacks {
    void draw(int a0);
    void draw(net.runelite.api.Model a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7, int a8, long a9);
    void drawScene(int a0, int a1, int a2, int a3, int a4, int a5);
    void drawSceneModel(int a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7, net.runelite.api.SceneTileModel a8, int a9, int a10, int a11, int a12, int a13, int a14);
    void drawScenePaint(int a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7, net.runelite.api.SceneTilePaint a8, int a9, int a10, int a11, int a12, int a13, int a14);
    void postDrawScene();
}
