package com.bribevex.scene;

public class SceneGraph {
    public static int clickedTileX;
    public static int clickedTileY;
    public static boolean lowMem;
    public static int renderRadius;
    public static int viewDistance;
    public int getGameObjectUid(int a0, int a1, int a2) { return 0; }
    public int getGroundDecorationUid(int a0, int a1, int a2) { return 0; }
    public void render(int a0, int a1, int a2, int a3, int a4, int a5) {}
}
