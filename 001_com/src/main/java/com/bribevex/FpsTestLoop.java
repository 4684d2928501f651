/*
 * Runs the client's main loop: each pass asks FpsClock how many fixed logic ticks are due, runs
 * them, then draws a frame when the clock allows it under the current frame cap. Private
 * GameApplet state, such as the countdown counter, the read and write indices and the exit method,
 * is reached through reflection handles resolved when the class loads. Static counters link the
 * two halves: every tick adds to queuedSteps, render hands that total to renderSteps for one frame
 * and then resets it, and measuredFps is recomputed once per second. run must be called once; it
 * registers listeners and calls startUp before entering loop.
 */
package com.bribevex;

import com.bribevex.scene.SceneGraph;

import java.awt.Component;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Experimental frame loop: 20 ms logic remains authoritative, drawing uses the frame clock. */
public final class FpsTestLoop {

    /**
     * If any name cannot be found, privateField throws IllegalStateException, which makes class
     * initialisation fail.
     */
    private static final Field lifecycle = privateField("anInt4");
    private static final Field clickX = privateField("clickX");
    private static final Field clickY = privateField("clickY");
    private static final Field readIndex = privateField("readIndex");
    private static final Field writeIndex = privateField("writeIndex");
    private static final Method exit = privateMethod("exit");

    /**
     * Holds the number of logic ticks since the previous frame, but only while render is drawing;
     * the finally block in render puts it back to 0.
     */
    public static int renderSteps;
    private static long logicTicks;
    /**
     * Wall-clock millis taken when loop starts; logicMillis adds 20 ms per tick, so 150 ticks give
     * epoch + 3000.
     */
    private static long epoch;
    private static int queuedSteps;
    /**
     * Stays at 50 until the first one-second measuring window has closed.
     */
    static int measuredFps = 50;
    private static long fpsStart;
    private static int frames;

    static Field privateField(String name) {
        try {
            Field field = GameApplet.class.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Method privateMethod(String name) {
        try {
            Method method = GameApplet.class.getDeclaredMethod(name);
            method.setAccessible(true);
            return method;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static int steps() {
        return renderSteps;
    }

    public static long logicMillis() {
        return epoch + logicTicks * 20L;
    }

    public static boolean animateTextures() {
        // Textures animate only on frames that follow at least one logic tick, and never in mobile
        // mode.
        return !FpsOptions.mobile && renderSteps > 0;
    }

    public static void run(GameApplet applet) {
        try {
            Component component = applet.getGameComponent();
            component.addMouseListener(applet);
            component.addMouseMotionListener(applet);
            component.addMouseWheelListener(applet);
            component.addKeyListener(applet);
            component.addFocusListener(applet);
            if (applet.gameFrame != null) applet.gameFrame.addWindowListener(applet);
            applet.drawLoadingText(0, "Loading Planet Progress...");
            applet.startUp();
            loop(applet);
        } catch (Throwable e) {
            RenderFailure648.record(e);
            e.printStackTrace();
            throw new IllegalStateException("Client rendering loop failed", e);
        }
    }

    static void loop(GameApplet applet) throws Exception {
        FpsClock clock = new FpsClock();
        long now = System.nanoTime();
        clock.start(now, 50);
        fpsStart = now;
        epoch = System.currentTimeMillis();
        Client client = applet instanceof Client ? (Client) applet : null;
        // The loop keeps running while the counter is zero or positive.
        while (lifecycle.getInt(applet) >= 0) {
            int due = clock.advance(System.nanoTime());
            FpsOptions.apply();
            // While the options panel is open, the game sees no clicks or wheel input.
            if (FpsOptions.open) {
                applet.clickMode1 = applet.clickMode2 = applet.clickMode3 = 0;
                applet.mouseWheelDown = false;
            }
            for (int i = 0; i < due; i++) {
                int value = lifecycle.getInt(applet);
                // A positive counter drops by one per tick, and exit is called on the tick that
                // finds it at 1. For example, with 3, the first tick sets 2, the second sets 1,
                // and the third sets 0, calls exit and returns.
                if (value > 0) {
                    lifecycle.setInt(applet, value - 1);
                    if (value == 1) { exit.invoke(applet); return; }
                }
                // A negative value skips the remaining ticks, and the outer while then ends.
                if (value < 0) break;
                // Input is polled before every tick, so each tick takes at most one queued press.
                Input437.poll(applet);
                if (client != null && FpsInterpolation.needed()) FpsInterpolation.before(client);
                else FpsInterpolation.idle();
                long started = System.nanoTime();
                applet.processGameLoop();
                FpsMetrics.logic(System.nanoTime() - started);
                if (client != null && FpsInterpolation.needed()) FpsInterpolation.after(client);
                readIndex.setInt(applet, writeIndex.getInt(applet));
                logicTicks++;
                queuedSteps++;
                // A tick that consumed a click draws a frame at once; render clears clickMode3
                // afterwards, so the same click cannot trigger a second frame.
                if (applet.clickMode3 != 0) {
                    clock.rendered(System.nanoTime(), effectiveLimit());
                    render(applet, client, clock.alpha());
                }
            }
            long renderNow = System.nanoTime();
            int limit = effectiveLimit();
            // The clock is told about the frame before alpha is read, so the interpolation
            // fraction matches this frame's time.
            if (clock.renderDue(renderNow, limit)) {
                clock.rendered(System.nanoTime(), limit);
                render(applet, client, clock.alpha());
            }
            long wait = clock.waitNanos(System.nanoTime());
            if (wait > 0) FpsPacing.waitFor(wait);
        }
        // Only -1 leads to exit here; any other negative value leaves without calling it.
        if (lifecycle.getInt(applet) == -1) exit.invoke(applet);
    }

    static void lifecycleForTest(GameApplet applet, int value) throws Exception {
        lifecycle.setInt(applet, value);
    }

    static void resetForTest() {
        queuedSteps = 0;
        renderSteps = 0;
        logicTicks = 0;
        frames = 0;
    }

    /**
     * The cap is 50 while logged out; for example, a limit of 144 gives 50 on the login screen and
     * 144 in game.
     */
    static int effectiveLimit() {
        return Client.loggedIn ? FpsOptions.limit
            : Math.min(FpsOptions.limit, 50);
    }

    static void render(GameApplet applet, Client client, double alpha) {
        renderSteps = queuedSteps;
        queuedSteps = 0;
        // lowMem is saved so that forcing it on for mobile lasts only for this frame.
        boolean lowMem = SceneGraph.lowMem;
        try {
            if (FpsOptions.mobile) SceneGraph.lowMem = true;
            if (client != null) FpsInterpolation.apply(client, alpha);
            FpsFrame.draw(applet, measuredFps);
            long rendered = System.nanoTime();
            frames++;
            if (rendered - fpsStart >= 1_000_000_000L) {
                // For example, 120 frames over 1.2 s give round(100.0) = 100.
                measuredFps = (int) Math.round(frames * 1_000_000_000D / (rendered - fpsStart));
                frames = 0;
                fpsStart = rendered;
            }
            applet.fps = measuredFps;
            FpsMetrics.publish(rendered);
        } finally {
            // This runs even if drawing throws, so the interpolated state from apply is always
            // undone.
            if (client != null) FpsInterpolation.restore(client);
            SceneGraph.lowMem = lowMem;
            renderSteps = 0;
            // Short click flags are logic-frame inputs, never stale render memory.
            applet.clickMode3 = 0;
        }
    }
}
