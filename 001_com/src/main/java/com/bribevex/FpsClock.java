package com.bribevex;

/**
 * Fixed-step logic clock plus a frame pacer (FpsTestLoop). Logic steps fall on a fixed grid from
 * start; a frame is due once per 1/limit seconds; a limit of 0 or less, or one of 1000 or more,
 * renders every loop pass.
 */
public final class FpsClock {
    /** Beyond this many overdue steps (e.g. after a stall) the grid is moved up instead of catching up. */
    static final int MAX_CATCH_UP = 10;

    private long stepNanos = 20_000_000L;
    private long nextStep;
    private long nextFrame;
    private long lastRender;

    public FpsClock() {}

    public void start(long now, int stepsPerSecond) {
        stepNanos = 1_000_000_000L / Math.max(1, stepsPerSecond);
        nextStep = now;
        nextFrame = now;
        lastRender = now;
    }

    /** Logic steps due at now (each moves the grid one step on). */
    public int advance(long now) {
        if (now < nextStep) return 0;
        long due = (now - nextStep) / stepNanos + 1;
        if (due > MAX_CATCH_UP) {
            nextStep = now - (MAX_CATCH_UP - 1) * stepNanos;
            due = MAX_CATCH_UP;
        }
        nextStep += due * stepNanos;
        return (int) due;
    }

    public boolean renderDue(long now, int limit) {
        return uncapped(limit) || now >= nextFrame;
    }

    public void rendered(long now, int limit) {
        lastRender = now;
        if (uncapped(limit)) {
            nextFrame = now;
            return;
        }
        long frameNanos = 1_000_000_000L / limit;
        nextFrame += frameNanos;
        // A frame that came late starts a new grid instead of rushing frames to catch up.
        if (nextFrame <= now) nextFrame = now + frameNanos;
    }

    /** Position 0..1 of the last render between the last logic step and the next one. */
    public double alpha() {
        double alpha = (lastRender - (nextStep - stepNanos)) / (double) stepNanos;
        return Math.max(0, Math.min(1, alpha));
    }

    /** Time to wait before the next logic step or frame, never below 0. */
    public long waitNanos(long now) {
        return Math.max(0, Math.min(nextStep, nextFrame) - now);
    }

    static boolean uncapped(int limit) {
        return limit <= 0 || limit >= 1000;
    }
}
