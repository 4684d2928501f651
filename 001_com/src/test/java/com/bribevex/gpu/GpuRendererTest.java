/*
 * Exercises the GpuRenderer singleton under the static Configuration.gpuRenderer and gpuHdScene
 * flags. Assumptions split the tests. One runs only headless, where install fails and every call
 * leaves the work to the software path. The others need a display: each builds a real Frame around
 * a Canvas, installs on it, and disposes both renderer and frame in finally. The scene test sends
 * triangles through SceneCapture and presents them with submitBlit and endFrame.
 */
package com.bribevex.gpu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.bribevex.Configuration;
import com.bribevex.draw.ProducingGraphicsBuffer;
import com.bribevex.draw.Rasterizer3D;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Panel;
import java.lang.reflect.Field;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class GpuRendererTest {
    @AfterEach
    void off() {
        // The flags are static, so without this reset a test that sets them would change every
        // later test in the JVM.
        Configuration.gpuRenderer = false;
        Configuration.gpuHdScene = false;
    }

    /** Without a GL context (headless) -gpu leaves every blit and the scene capture to the software path. */
    @Test
    void withoutGlTheSoftwarePathDraws() {
        assumeTrue(GraphicsEnvironment.isHeadless(), "runs where no GL context can be made");
        Configuration.gpuRenderer = true;
        Configuration.gpuHdScene = true;
        GpuRenderer gpu = GpuRenderer.get();
        // No GL context can be made, so install returns false and the renderer stays inactive;
        // submitBlit then returns false, leaving the blit to the software path.
        assertFalse(gpu.install(new Canvas()));
        assertFalse(gpu.isActive());
        assertFalse(gpu.submitBlit(new ProducingGraphicsBuffer(4, 4), 0, 0));
        SceneCapture.beginScene();
        // captureFlat also returns false here, so the caller must rasterise the triangle itself.
        assertFalse(SceneCapture.captureFlat(0, 0, 1, 0, 1, 0, 0xFFFFFF));
    }

    /** -gpuhd: the triangles of the scene go to GL instead of the raster, and the GL output is verified. */
    @Test
    void gpuHdCapturesTheSceneAndPresentsIt() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display with GL");
        Configuration.gpuRenderer = true;
        Configuration.gpuHdScene = true;
        Frame frame = new Frame();
        Panel applet = new Panel(new BorderLayout());
        Canvas canvas = new Canvas();
        applet.add(canvas);
        frame.add(applet);
        frame.setSize(320, 240);
        frame.setVisible(true);
        GpuRenderer gpu = GpuRenderer.get();
        try {
            assertTrue(gpu.install(canvas));
            // The view is sized from the applet panel, which the canvas fills under BorderLayout.
            int w = applet.getWidth(), h = applet.getHeight();
            ProducingGraphicsBuffer view = new ProducingGraphicsBuffer(w, h);
            SceneCapture.beginScene();
            // Two flat triangles that split the w × h view along a diagonal and together cover it.
            Rasterizer3D.drawFlatTriangle(0, 0, h, 0, w, 0, 0x3080C0);
            Rasterizer3D.drawFlatTriangle(0, h, h, w, w, 0, 0x3080C0);
            SceneCapture.endScene();
            // The centre pixel holds SceneCapture.KEY_COLOR, not the triangle colour 0x3080C0, so
            // the software raster did not draw them.
            assertEquals(SceneCapture.KEY_COLOR, view.canvasRaster[h / 2 * w + w / 2], "not rasterised in software");
            assertTrue(SceneCapture.isSceneRaster(view.canvasRaster));

            // submitBlit must accept each of 60 frames before endFrame; afterwards the presenter's
            // private outputVerified flag, read by reflection, must be set.
            for (int i = 0; i < 60; i++) {
                assertTrue(gpu.submitBlit(view, 0, 0));
                gpu.endFrame(true);
            }
            Field verified = GlPresenter.class.getDeclaredField("outputVerified");
            verified.setAccessible(true);
            assertTrue((boolean) verified.get(gpu.presenter));
        } finally {
            gpu.dispose();
            frame.dispose();
        }
    }

    /** -gpu: the covered game component keeps its parent's size, which Client.frameMode lays the frame out at. */
    @Test
    void theCoveredGameComponentFollowsTheWindowSize() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display with GL");
        Configuration.gpuRenderer = true;
        Frame frame = new Frame();
        Panel applet = new Panel(new BorderLayout());
        Canvas canvas = new Canvas();
        applet.add(canvas);
        frame.add(applet);
        frame.setSize(320, 240);
        frame.setVisible(true);
        GpuRenderer gpu = GpuRenderer.get();
        try {
            assertTrue(gpu.install(canvas));
            // The resize and validate run on the event thread, and invokeAndWait blocks until they
            // finish. The size check is a second call so that it runs after any events the first
            // one queued.
            EventQueue.invokeAndWait(() -> {
                frame.setSize(640, 480);
                frame.validate();
            });
            EventQueue.invokeAndWait(() -> assertEquals(applet.getSize(), canvas.getSize()));
        } finally {
            gpu.dispose();
            frame.dispose();
        }
    }

    /** -gpuhd: the game view is presented as its own layer over the frame, so a menu open over it is drawn on that layer. */
    @Test
    void aMenuOpenOverTheGameViewStaysOnTopOfTheViewLayer() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display with GL");
        Configuration.gpuRenderer = true;
        Configuration.gpuHdScene = true;
        Frame frame = new Frame();
        Canvas canvas = new Canvas();
        frame.add(canvas);
        frame.setSize(800, 560);
        frame.setVisible(true);
        GpuRenderer gpu = GpuRenderer.get();
        try {
            assertTrue(gpu.install(canvas));
            com.bribevex.Client client = new com.bribevex.Client();
            client.newBoldFont = new com.bribevex.graphics.RSFont("b12_full");
            // A one-row menu, 60 × 60 at screen 100,100, is left open while the game screen is
            // drawn.
            client.addRow("Cancel", 1107, 0, 0, 0);
            client.menuOffsetX = client.menuOffsetY = 100;
            client.menuWidth = client.menuHeight = 60;
            client.menuOpen = true;
            client.drawGameScreen();
            ProducingGraphicsBuffer view = com.bribevex.Client.gameScreenImageProducer;
            // A point 30 right and 40 down inside the menu, shifted by gameViewX and gameViewY
            // into view-buffer coordinates. With alpha masked off it must be 0x5d5447, so the menu
            // is drawn onto the view layer.
            int x = 100 + 30 - com.bribevex.Client.gameViewX, y = 100 + 40 - com.bribevex.Client.gameViewY;
            assertEquals(0x5d5447, view.canvasRaster[y * view.canvasWidth + x] & 0xffffff);
        } finally {
            gpu.dispose();
            frame.dispose();
        }
    }
}
