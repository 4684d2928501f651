/*
 * Draws a timed rain shower as slanted translucent streaks inside a screen rectangle. intensity
 * maps wall-clock time to a 0..1 strength, and render turns that into how many drops of a fixed,
 * seeded set to draw. Each drop's position comes from the current time alone, so nothing changes
 * between frames.
 */
package com.bribevex.gpu;

import com.jogamp.opengl.GL2;

import java.util.Random;

/**
 * Rain over the HD scene layer: a shower of 4 minutes in every 20 (wall clock), easing in and out over 30 seconds.
 * Drops are slanted streaks falling through the layer, clipped to it.
 */
final class GlWeather {
    static final long CYCLE = 20 * 60_000L, SHOWER = 4 * 60_000L, EASE = 30_000L;
    static final int DROPS = 600;
    private final float[] drops = new float[DROPS * 3];

    GlWeather() {
        // A fixed seed gives the same drop layout every run. Each drop holds three values in [0,
        // 1): its position across the layer, its fall phase and its extra speed.
        Random random = new Random(368);
        for (int i = 0; i < drops.length; i++) drops[i] = random.nextFloat();
    }

    /** 0 = dry, 1 = full shower. */
    static float intensity(long millis) {
        long t = Math.floorMod(millis, CYCLE);
        // Example: 15 s into the cycle gives min(15000, 225000) / 30000 = 0.5, and at 2 min the
        // ramp reaches 4 and is clamped to 1.
        return t >= SHOWER ? 0f : Math.min(1f, Math.min(t, SHOWER - t) / (float) EASE);
    }

    void render(GL2 gl, int x, int y, int w, int h, int ssFactor, int surfaceHeight) {
        long now = System.currentTimeMillis();
        int count = (int) (DROPS * intensity(now));
        if (count == 0 || w <= 0 || h <= 0) return;
        gl.glDisable(GL2.GL_TEXTURE_2D);
        gl.glEnable(GL2.GL_BLEND);
        gl.glBlendFunc(GL2.GL_SRC_ALPHA, GL2.GL_ONE_MINUS_SRC_ALPHA);
        gl.glEnable(GL2.GL_SCISSOR_TEST);
        // GL counts scissor rows from the bottom, so the top-left rectangle is flipped with
        // surfaceHeight and scaled by ssFactor.
        gl.glScissor(x * ssFactor, Math.max(0, (surfaceHeight - y - h) * ssFactor), w * ssFactor, h * ssFactor);
        gl.glLineWidth(ssFactor);
        gl.glBegin(GL2.GL_LINES);
        // This stays a double because a float cannot hold epoch seconds with fractional precision.
        double seconds = now / 1000.0;
        for (int i = 0; i < count; i++) {
            float speed = 0.8f + drops[i * 3 + 2];
            float fall = (float) ((drops[i * 3 + 1] + seconds * speed) % 1.0);
            float px = x + drops[i * 3] * (w + 40) - 20 + fall * 20;
            float py = y + fall * (h + 30) - 15;
            gl.glColor4f(0.72f, 0.78f, 0.88f, 0.15f + 0.2f * drops[i * 3 + 2]);
            gl.glVertex2f(px, py);
            gl.glVertex2f(px - 4, py - 14 * speed);
        }
        gl.glEnd();
        gl.glLineWidth(1f);
        gl.glColor4f(1f, 1f, 1f, 1f);
        gl.glDisable(GL2.GL_SCISSOR_TEST);
        gl.glDisable(GL2.GL_BLEND);
        gl.glEnable(GL2.GL_TEXTURE_2D);
    }
}
