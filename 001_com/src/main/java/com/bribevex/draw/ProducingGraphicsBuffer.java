package com.bribevex.draw;

import com.bribevex.FpsMetrics;
import com.bribevex.gpu.GpuRenderer;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

/** An off-screen RGB image whose int pixels the 2D/3D rasterizers draw into. */
public class ProducingGraphicsBuffer {
    public final int canvasWidth;
    public final int canvasHeight;
    public final int[] canvasRaster;
    /** Read by LoginRenderBridge through reflection. */
    private final BufferedImage bufferedImage;

    public ProducingGraphicsBuffer(int width, int height) {
        canvasWidth = width;
        canvasHeight = height;
        bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        canvasRaster = ((DataBufferInt) bufferedImage.getRaster().getDataBuffer()).getData();
        initDrawingArea();
    }

    /** Makes this buffer the Rasterizer2D target (full clip). */
    public void initDrawingArea() {
        Rasterizer2D.initDrawingArea(canvasHeight, canvasWidth, canvasRaster);
    }

    /** Shows the buffer with its top-left corner at (x, y) of the graphics. */
    public void drawGraphics(int x, Graphics graphics, int y) {
        long start = System.nanoTime();
        try {
            GpuRenderer gpu = GpuRenderer.get();
            if (gpu != null && gpu.submitBlit(this, x, y) || graphics == null) return;
            graphics.drawImage(bufferedImage, x, y, null);
        } finally {
            FpsMetrics.blit(System.nanoTime() - start);
        }
    }
}
