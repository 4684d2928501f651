/*
 * Draws one frame. When HdFrame.draw takes it, only the GPU frame is ended; otherwise the software
 * scene is drawn and the FPS readout and options panel are painted over it. When the GPU renderer
 * is active, they are painted into an ARGB overlay handed to the GPU. Draw time and toolkit sync
 * time are each measured for FpsMetrics.
 */
package com.bribevex;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.Arrays;

/** One frame (FpsTestLoop.render): the HD compose when it takes the frame, else the software draw. */
public final class FpsFrame {
    private static final Font HUD_FONT = new Font("SansSerif", Font.BOLD, 12);
    /**
     * Overlay image kept across frames and rebuilt only when the frame size changes.
     */
    private static BufferedImage hud;

    public static void draw(GameApplet applet, int fps) {
        if (HdFrame.draw(applet, fps)) {
            com.bribevex.gpu.GpuRenderer.get().endFrame(Client.loggedIn);
            return;
        }
        FpsMetrics.beginDraw();
        long start = System.nanoTime();
        applet.refreshGraphics();
        applet.processDrawing();
        // The GL surface covers applet.graphics: there the readout and the panel go into an overlay it draws over the frame.
        com.bribevex.gpu.GpuRenderer gpu = com.bribevex.gpu.GpuRenderer.get();
        Graphics screen = applet.graphics;
        int[] overlay = null;
        if (gpu.isActive() && (FpsOptions.showFps || FpsMetrics.enabled || FpsOptions.open)) {
            int width = Client.frameWidth > 0 ? Client.frameWidth : 765, height = Client.frameHeight > 0 ? Client.frameHeight : 503;
            if (hud == null || hud.getWidth() != width || hud.getHeight() != height)
                hud = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            overlay = ((DataBufferInt) hud.getRaster().getDataBuffer()).getData();
            // Cleared to fully transparent so only this frame's readout and panel show over the GL
            // image.
            Arrays.fill(overlay, 0);
            applet.graphics = hud.createGraphics();
        }
        drawHud(applet, fps);
        FpsOptions.draw(applet, fps);
        if (overlay != null) {
            // The overlay's Graphics is disposed and the screen Graphics put back, so later
            // drawing goes to the screen again.
            applet.graphics.dispose();
            applet.graphics = screen;
        }
        // With no overlay, a null array and a 0 by 0 size are submitted.
        gpu.submitOverlay(overlay, overlay == null ? 0 : hud.getWidth(), overlay == null ? 0 : hud.getHeight());
        gpu.endFrame(Client.loggedIn);
        FpsMetrics.draw(System.nanoTime() - start);
        long sync = System.nanoTime();
        // Flushes queued drawing to the screen; its time is reported apart from the draw time.
        Toolkit.getDefaultToolkit().sync();
        FpsMetrics.display(System.nanoTime() - sync);
    }

    /** "FPS n" at the top right when Show FPS is on, plus the ::fpsdebug timings. */
    public static void drawHud(GameApplet applet, int fps) {
        Graphics g = applet.graphics;
        if (g == null || !FpsOptions.showFps && !FpsMetrics.enabled) return;
        int width = Client.frameWidth > 0 ? Client.frameWidth : 765;
        String text = "FPS " + fps;
        g.setFont(HUD_FONT);
        // Right-aligned 8 pixels from the frame edge; for example, width 765 and text 50 wide put
        // x at 707.
        int x = width - g.getFontMetrics().stringWidth(text) - 8;
        g.setColor(Color.BLACK);
        // A black copy one pixel down and right gives the yellow text a drop shadow.
        g.drawString(text, x + 1, 16);
        g.setColor(Color.YELLOW);
        g.drawString(text, x, 15);
        if (FpsMetrics.enabled) {
            String label = FpsMetrics.label();
            int lx = width - g.getFontMetrics().stringWidth(label) - 8;
            g.setColor(Color.BLACK);
            g.drawString(label, lx + 1, 32);
            g.setColor(Color.WHITE);
            g.drawString(label, lx, 31);
        }
    }
}
