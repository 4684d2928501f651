// Stand-in for the RuneLite API Model interface (external, not available): the model view the HD renderer reads.
package net.runelite.api;

public interface Model extends Renderable {
    int getSceneId();
    void setSceneId(int sceneId);
    int getVerticesCount();
    int[] getVerticesX();
    int[] getVerticesY();
    int[] getVerticesZ();
    int getFaceCount();
    int[] getFaceIndices1();
    int[] getFaceIndices2();
    int[] getFaceIndices3();
    int[] getFaceColors1();
    int[] getFaceColors2();
    int[] getFaceColors3();
    byte[] getFaceTransparencies();
    short[] getFaceTextures();
    float[] getFaceTextureUVCoordinates();
}
