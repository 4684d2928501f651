// Stand-in for the external HD renderer plug-in (not available): takes what HdRuntime hands it and makes the calls
// the client code expects from inside the renderer; it renders no scene of its own.
package net.runelite.client.plugins.hd;

import com.dravatra.hd.CelestialSky;
import com.dravatra.hd.HdSurfaceSize;
import com.dravatra.hd.LootGlow625;
import com.google.inject.Inject;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLContext;
import com.jogamp.opengl.GLDrawableFactory;
import com.jogamp.opengl.GLOffscreenAutoDrawable;
import com.jogamp.opengl.GLProfile;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.awt.image.Raster;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import net.runelite.api.BufferProvider;
import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.Model;
import net.runelite.api.Player;
import net.runelite.api.SceneTileModel;
import net.runelite.api.SceneTilePaint;
import net.runelite.api.coords.WorldPoint;
import net.runelite.api.events.GameStateChanged;
import net.runelite.api.events.GameTick;
import net.runelite.api.hooks.DrawCallbacks;
import net.runelite.client.plugins.hd.scene.EnvironmentManager;
import net.runelite.client.plugins.hd.scene.SceneUploader;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL33C;

/**
 * The sky and glow passes run on an offscreen GL surface sized by HdSurfaceSize, current from drawScene to
 * postDrawScene; the frame presented on the canvas is that surface under the client's UI image, whose game view is
 * transparent while logged in. Tiles and models are taken (counted, models marked with the scene id) but not drawn.
 */
public class HdPlugin implements DrawCallbacks {
    @Inject
    private Client client;
    @Inject
    private EnvironmentManager environmentManager;
    @Inject
    private SceneUploader sceneUploader;

    private GLOffscreenAutoDrawable surface;
    private boolean glFailed, capabilities;
    private int width, height;
    private final float[] projection = new float[16];
    private WorldPoint playerTile;
    private int[] scenePixels = new int[0];
    private BufferedImage sceneImage, frame;

    public void startUp() {
        client.setDrawCallbacks(this);
        client.setGpu(true);
    }

    public void shutDown() {
        client.setGpu(false);
        client.setDrawCallbacks(null);
        boolean current = makeCurrent();
        try {
            LootGlow625.destroy();
            CelestialSky.release();
        } finally {
            if (current) surface.getContext().release();
        }
        if (surface != null) surface.destroy();
        surface = null;
        capabilities = false;
        glFailed = false;
    }

    public void onGameStateChanged(GameStateChanged event) {
        if (event.getGameState() == GameState.LOGGED_IN) sceneUploader.upload(client.getScene());
    }

    /** The environment follows the player's tile as of the last tick. */
    public void onGameTick(GameTick tick) {
        Player player = client.getLocalPlayer();
        playerTile = player == null ? null : player.getWorldLocation();
    }

    @Override
    public void drawScene(int cameraX, int cameraY, int cameraZ, int cameraPitch, int cameraYaw, int plane) {
        int worldX = playerTile != null ? playerTile.getX() : client.getBaseX() + (cameraX >> 7);
        int worldY = playerTile != null ? playerTile.getY() : client.getBaseY() + (cameraZ >> 7);
        environmentManager.update(worldX, worldY);
        if (!makeCurrent()) return;
        try {
            float[] fog = environmentManager.currentFogColor;
            GL33C.glViewport(0, 0, width, height);
            GL33C.glClearColor(fog[0], fog[1], fog[2], 1f);
            GL33C.glClear(GL33C.GL_COLOR_BUFFER_BIT | GL33C.GL_DEPTH_BUFFER_BIT);
            projection(cameraPitch, cameraYaw);
            CelestialSky.draw(projection, client, environmentManager);
        } catch (RuntimeException error) {
            surface.getContext().release();
            throw error;
        }
    }

    /** A model is taken (marked with the current scene id) the first time it is drawn in a scene. */
    @Override
    public void draw(Model model, int orientation, int pitchSin, int pitchCos, int yawSin, int yawCos, int x, int y,
        int z, long hash) {
        sceneUploader.upload(model);
    }

    /** Tiles were taken with the scene upload; the stand-in draws none. */
    @Override
    public void drawScenePaint(int orientation, int pitchSin, int pitchCos, int yawSin, int yawCos, int x, int y,
        int z, SceneTilePaint paint, int plane, int tileX, int tileY, int zoom, int centerX, int centerY) {
    }

    @Override
    public void drawSceneModel(int orientation, int pitchSin, int pitchCos, int yawSin, int yawCos, int x, int y,
        int z, SceneTileModel model, int plane, int tileX, int tileY, int zoom, int centerX, int centerY) {
    }

    /** Glow sprites go over the sky, then the surface (current since drawScene) is read back for present. */
    @Override
    public void postDrawScene() {
        if (surface == null || !surface.getContext().isCurrent()) return;
        try {
            LootGlow625.draw(width, height);
            if (scenePixels.length != width * height) {
                scenePixels = new int[width * height];
                sceneImage = image(scenePixels, width, height);
            }
            IntBuffer read = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder()).asIntBuffer();
            GL33C.glReadPixels(0, 0, width, height, GL33C.GL_BGRA, GL33C.GL_UNSIGNED_INT_8_8_8_8_REV, read);
            for (int row = 0; row < height; row++) {
                read.position((height - 1 - row) * width);
                read.get(scenePixels, row * width, width);
            }
        } finally {
            surface.getContext().release();
        }
    }

    /** Presents: the last scene surface (black without one) under the UI image, composed off screen, then scaled to the canvas. */
    @Override
    public void draw(int overlayColor) {
        Canvas canvas = client.getCanvas();
        BufferProvider ui = client.getBufferProvider();
        Graphics g = canvas == null ? null : canvas.getGraphics();
        if (g == null || ui.getPixels() == null) return;
        try {
            int w = ui.getWidth(), h = ui.getHeight();
            if (frame == null || frame.getWidth() != w || frame.getHeight() != h) {
                frame = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            }
            Graphics2D compose = frame.createGraphics();
            compose.setColor(Color.BLACK);
            compose.fillRect(0, 0, w, h);
            if (sceneImage != null) compose.drawImage(sceneImage, 0, 0, w, h, null);
            compose.drawImage(image(ui.getPixels(), w, h), 0, 0, null);
            compose.dispose();
            g.drawImage(frame, 0, 0, canvas.getWidth(), canvas.getHeight(), null);
        } finally {
            g.dispose();
        }
    }

    private static BufferedImage image(int[] argb, int w, int h) {
        DirectColorModel model = (DirectColorModel) ColorModel.getRGBdefault();
        return new BufferedImage(model, Raster.createPackedRaster(new DataBufferInt(argb, argb.length), w, h, w,
            model.getMasks(), null), false, null);
    }

    /** Perspective with the client's zoom as focal length in pixels, turned by pitch then yaw (2048 steps a turn). */
    private void projection(int pitch, int yaw) {
        float a = (float) (2 * client.get3dZoom()) / Math.max(1, client.getViewportWidth());
        float b = (float) (2 * client.get3dZoom()) / Math.max(1, client.getViewportHeight());
        double p = pitch * Math.PI / 1024, q = yaw * Math.PI / 1024;
        float sp = (float) Math.sin(p), cp = (float) Math.cos(p), sy = (float) Math.sin(q), cy = (float) Math.cos(q);
        // rows of the view rotation: right, down, forward
        float[][] r = {{cy, 0, -sy}, {sp * sy, -cp, sp * cy}, {cp * sy, sp, cp * cy}};
        float near = 50, far = 25600, c = (far + near) / (far - near), d = -2 * far * near / (far - near);
        for (int col = 0; col < 3; col++) {
            projection[col * 4] = a * r[0][col];
            projection[col * 4 + 1] = b * r[1][col];
            projection[col * 4 + 2] = c * r[2][col];
            projection[col * 4 + 3] = r[2][col];
        }
        projection[12] = projection[13] = projection[15] = 0;
        projection[14] = d;
    }

    /** Makes the offscreen surface current, creating or resizing it; false when no GL context can be had. */
    private boolean makeCurrent() {
        if (glFailed || client.getCanvas() == null) return false;
        try {
            Canvas canvas = client.getCanvas();
            width = Math.max(1, HdSurfaceSize.width(client.getCanvasWidth(), canvas));
            height = Math.max(1, HdSurfaceSize.height(client.getCanvasHeight(), canvas));
            if (surface == null) {
                GLCapabilities caps = new GLCapabilities(GLProfile.getDefault());
                caps.setOnscreen(false);
                caps.setFBO(true);
                caps.setDoubleBuffered(false);
                surface = GLDrawableFactory.getFactory(caps.getGLProfile())
                    .createOffscreenAutoDrawable(null, caps, null, width, height);
                surface.display();
            } else if (surface.getSurfaceWidth() != width || surface.getSurfaceHeight() != height) {
                surface.setSurfaceSize(width, height);
            }
            if (surface.getContext().makeCurrent() == GLContext.CONTEXT_NOT_CURRENT) {
                throw new IllegalStateException("context not current");
            }
            if (!capabilities) {
                GL.createCapabilities();
                capabilities = true;
            }
            return true;
        } catch (Throwable error) {
            if (surface != null && surface.getContext().isCurrent()) surface.getContext().release();
            glFailed = true;
            System.err.println("[hd] No offscreen GL surface; sky and glow passes skipped: " + error);
            return false;
        }
    }
}
