package com.bribevex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FpsTestLoopTest {
    /** One second of logic (50 steps) under -fps 30 draws about 30 frames. */
    @Test
    void fpsFlagCapsTheFramesOfTheLoop() throws Exception {
        Configuration.unlockedFps = true;
        Configuration.fpsTarget = 30;
        Client.applyFrameLimit();
        int[] steps = {0}, frames = {0};
        GameApplet applet = new GameApplet() {
            @Override
            public void processGameLoop() {
                if (++steps[0] == 50) {
                    try {
                        FpsTestLoop.lifecycleForTest(this, -2);
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }
            }

            @Override
            public void processDrawing() {
                frames[0]++;
            }
        };
        FpsTestLoop.resetForTest();
        FpsTestLoop.loop(applet);
        assertEquals(50, steps[0]);
        assertTrue(frames[0] >= 27 && frames[0] <= 32, "frames: " + frames[0]);
    }
}
