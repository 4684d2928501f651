// Stand-in for the RuneLite API Client interface (external, not available); HdRuntime answers it through a proxy.
package net.runelite.api;

import java.awt.Canvas;

import net.runelite.api.hooks.DrawCallbacks;

public interface Client {
    Canvas getCanvas();
    int getCanvasWidth();
    int getCanvasHeight();
    int getViewportWidth();
    int getViewportHeight();
    /** Camera position in local units (HdRuntime answers ints). */
    int getCameraX2();
    int getCameraY2();
    int getCameraZ2();
    int get3dZoom();
    int getBaseX();
    int getBaseY();
    int getPlane();
    GameState getGameState();
    Scene getScene();
    Player getLocalPlayer();
    BufferProvider getBufferProvider();
    void setDrawCallbacks(DrawCallbacks callbacks);
    void setGpu(boolean gpu);
}
