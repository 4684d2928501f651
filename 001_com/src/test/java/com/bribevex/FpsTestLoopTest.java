package com.bribevex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;

import org.junit.jupiter.api.Test;

class FpsTestLoopTest {
    /** One second of logic (50 steps) under -fps 30 draws about 30 frames, once a first run has drawn. */
    @Test
    void fpsFlagCapsTheFramesOfTheLoop() throws Exception {
        Configuration.unlockedFps = true;
        Configuration.fpsTarget = 30;
        Client.applyFrameLimit();
        // The first frames load the draw path's classes; only a run after them is measured.
        framesOver(5);
        int frames = framesOver(50);
        assertTrue(frames >= 27 && frames <= 32, "frames: " + frames);
    }

    /** Runs the loop for the given number of logic steps and counts the frames it draws. */
    private static int framesOver(int count) throws Exception {
        int[] steps = {0}, frames = {0};
        GameApplet applet = new GameApplet() {
            @Override
            public void processGameLoop() {
                if (++steps[0] == count) {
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
        assertEquals(count, steps[0]);
        return frames[0];
    }

    /** Keys typed while a logic step runs, even after its chat reading, still reach the chat line. */
    @Test
    void keysTypedDuringAStepAreReadBeforeTheLoopDropsThem() throws Exception {
        String typed = "fps 90";
        int[] steps = {0};
        Client client = new Client() {
            @Override
            void processChatInput() {
                super.processChatInput();
                if (steps[0] < typed.length())
                    keyPressed(new KeyEvent(this, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_UNDEFINED, typed.charAt(steps[0])));
                if (++steps[0] == typed.length() + 1) {
                    try {
                        FpsTestLoop.lifecycleForTest(this, -2);
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }
            }

            @Override
            public void processAudioCycle() {
            }

            @Override
            public void processDrawing() {
            }
        };
        Client.loggedIn = true;
        try {
            FpsTestLoop.resetForTest();
            FpsTestLoop.loop(client);
        } finally {
            Client.loggedIn = false;
        }
        assertEquals("fps 90", client.inputString);
    }
}
