/*
 * Runs Client.loadModelsAndAnimations once with an empty temporary cache directory and captures
 * what it prints. The tests then check the installed models, graphics, frames and sequences, and
 * the console reports for missing resources and failing installers. The captured text is kept in a
 * static field so every test can search it.
 */
package com.bribevex.entity.model;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bribevex.Client;
import com.bribevex.cache.anim.Animation;
import com.bribevex.cache.anim.Frame;
import com.bribevex.cache.anim.Graphic;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Runs the start-up installs as Client.startUp does (needs a display for the Applet: HEADLESS=false). */
class ModelStartUpTest {
    /**
     * Console output of the start-up run, filled once by startUp before any test runs.
     */
    private static String console;

    @BeforeAll
    static void startUp() throws Exception {
        // The cache directory is a newly created empty directory, so the run starts with no cache
        // files.
        System.setProperty("zenith.cacheDir", Files.createTempDirectory("nocache").toString());
        PrintStream saved = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // System.out is swapped for a buffer and restored in finally even if loading throws. The
        // capture is then echoed so it still reaches the test log.
        System.setOut(new PrintStream(out, true));
        try {
            new Client().loadModelsAndAnimations();
        } finally {
            System.setOut(saved);
        }
        console = out.toString();
        System.out.print(console);
    }

    @Test
    void installedModelsDecodeAndGraphicsBuildTheirModels() {
        assertTrue(console.contains("Custom models loaded: "));
        assertNotNull(Model.getModel(94400));
        assertNotNull(Model.getModel(64990), "Venenatis registers 94404 as 64990");
        assertNotNull(Graphic.cache[6040].getModel());
        assertNotNull(Frame.animationlist[19300]);
    }

    @Test
    void installedSequenceMovesVerticesThroughApplyTransform() {
        // The upper 16 bits of the frame id pick the archive passed to Frame.load, and the lower
        // 16 bits are written into that archive.
        int frameId = Animation.animations[11500].primaryFrames[0];
        // Frame art in the engine archive layout: one group translating label 1 by (5, -7, 9).
        ByteBuffer archive = ByteBuffer.allocate(8 + 6 + 14);
        archive.putShort((short) 1).putShort((short) 1).putShort((short) 1).putShort((short) 1);
        archive.putShort((short) 1).putShort((short) (frameId & 0xffff)).putShort((short) 1);
        archive.putShort((short) 0).putInt(5).putInt(-7).putInt(9);
        Frame.load(frameId >>> 16, archive.array());
        // triangle(1) labels all three vertices 1, so the translation moves every vertex.
        Model.register(ModelTest.triangle(1), 94999);
        Model model = Model.getModel(94999);
        // skin is called before applyTransform so the vertices are grouped by their labels.
        model.skin();
        model.applyTransform(frameId);
        // x (-40,0,40) + 5 gives (-35,5,45), y (-40,40,-40) - 7 gives (-47,33,-47), and z 0 + 9
        // gives 9.
        assertArrayEquals(new int[] {-35, 5, 45}, model.vertexX);
        assertArrayEquals(new int[] {-47, 33, -47}, model.vertexY);
        assertArrayEquals(new int[] {9, 9, 9}, model.vertexZ);
    }

    @Test
    void missingResourcesAreReportedAndLaterInstallersStillRun() {
        // A missing bundled model and a failing installer are both reported on the console, and
        // loading carries on to the installers after them.
        assertTrue(console.contains("Bundled custom model missing: /bundled_models/35084.dat"));
        assertTrue(console.contains("DonorGraphics321.install failed: java.lang.IllegalStateException: Missing donor source graphic 308"));
        assertNotNull(Graphic.cache[1995], "ZaryteVisuals runs after the donor graphics fail");
    }
}
