/*
 * Draws the client interface and HUD into an ARGB image sized to the HD canvas, then presents the
 * GPU frame. draw reports runtime and linkage failures to HdRuntime and returns false for them.
 */
package com.bribevex;

import com.dravatra.hd.HdRuntime;

import java.awt.Canvas;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

/** Draws the client UI into the HD overlay image and presents the GPU frame. */
public final class HdFrame {

    public static boolean draw(GameApplet applet, int fps) {
        try { return compose(applet, fps); }
        catch (RuntimeException | LinkageError problem) {
            HdRuntime.failure(problem);
            return false;
        }
    }

    private static boolean compose(GameApplet applet, int fps) {
        HdRuntime.beginFrame();
        // beginFrame always runs first; if the GPU flag is off after it, nothing is drawn.
        if (!com.dravatra.hd.HdRuntime.gpu) return false;
        Canvas canvas = HdRuntime.canvas;
        // Falls back to the client frame size when there is no canvas or it has zero size.
        int width = canvas != null && canvas.getWidth() > 0 ? canvas.getWidth() : Client.frameWidth;
        int height = canvas != null && canvas.getHeight() > 0 ? canvas.getHeight() : Client.frameHeight;
        // The image is rebuilt only when its size changes; uiPixels is the image's backing array,
        // so writes to it show in the image.
        if (HdRuntime.ui == null || HdRuntime.ui.getWidth() != width || HdRuntime.ui.getHeight() != height) {
            HdRuntime.ui = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            HdRuntime.uiPixels = ((DataBufferInt) HdRuntime.ui.getRaster().getDataBuffer()).getData();
        }
        Graphics previous = applet.graphics;
        Graphics2D layer = HdRuntime.ui.createGraphics();
        boolean oldFog = Configuration.enableFog;
        /* Fog stays off while the overlay is drawn; the previous state is restored afterwards. */
        try {
            Configuration.enableFog = false;
            // Swapping the applet's graphics sends all of processDrawing's output into the overlay
            // layer.
            applet.graphics = layer;
            applet.processDrawing();
            FpsFrame.drawHud(applet, fps);
            if (FpsOptions.open) FpsOptions.draw(applet, fps);
        } finally {
            // Even when drawing throws, the layer is disposed, the applet's graphics and fog flag
            // are restored, and the scene is ended.
            layer.dispose();
            applet.graphics = previous;
            Configuration.enableFog = oldFog;
            HdRuntime.endScene();
        }
        HdRuntime.present();
        // The result is the GPU flag as it stands after present, not simply true.
        return com.dravatra.hd.HdRuntime.gpu;
    }
}
