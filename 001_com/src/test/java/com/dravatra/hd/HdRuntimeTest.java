/*
 * Tests HdRuntime against the user Preferences nodes it stores settings in. keep saves three keys
 * before each test and restore writes them back, removing any key that was absent. The first test
 * checks that configure followed by beginFrame makes the values visible to a fresh ConfigManager.
 * The second needs a display: it starts the GPU path on a real canvas, runs two scene passes with
 * a fixed day/night phase, then checks the runtime state and shuts it down again.
 */
package com.dravatra.hd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.bribevex.draw.Rasterizer2D;
import com.google.inject.Injector;

import java.awt.Canvas;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.prefs.Preferences;

import net.runelite.client.config.ConfigManager;
import net.runelite.client.plugins.hd.HdPluginConfig;
import net.runelite.client.plugins.hd.config.AntiAliasingMode;
import net.runelite.client.plugins.hd.scene.EnvironmentManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HdRuntimeTest {
    private static final Preferences HD = Preferences.userRoot().node("dravatra/hd");
    private static final Preferences STORE = Preferences.userRoot().node("dravatra/hd/config");
    /**
     * These are null when the key was absent before the test.
     */
    private String enabled, brightness, antiAliasing;

    @BeforeEach
    void keep() {
        enabled = HD.get("enabled", null);
        brightness = STORE.get("hd.brightness2", null);
        antiAliasing = STORE.get("hd.antiAliasingMode", null);
    }

    @AfterEach
    void restore() {
        put(HD, "enabled", enabled);
        put(STORE, "hd.brightness2", brightness);
        put(STORE, "hd.antiAliasingMode", antiAliasing);
    }

    private static void put(Preferences node, String key, String value) {
        // A null value means the key was absent, so removing it restores that state rather than
        // storing a value.
        if (value == null) node.remove(key);
        else node.put(key, value);
    }

    /** Apply in the HD & Audio dialog goes through HdRuntime.configure; every ConfigManager then reads it back. */
    @Test
    void appliedSettingsReachEveryConfigManager() {
        // Passing false here disables HD, which is why the test then expects the stored enabled
        // flag to be false and the software renderer status.
        HdRuntime.configure(false, Map.of("brightness2", 37, "antiAliasingMode", AntiAliasingMode.MSAA_4));
        // The configured values are expected to be readable only after beginFrame.
        HdRuntime.beginFrame();

        HdPluginConfig config = new ConfigManager().getConfig(HdPluginConfig.class);
        assertEquals(37, config.brightness());
        assertSame(AntiAliasingMode.MSAA_4, config.antiAliasingMode());
        assertFalse(HD.getBoolean("enabled", true));
        assertEquals("Software renderer", HdRuntime.status);
        // The config proxy reads the store on each call, so a value that does not parse as a
        // number shows up at once as the default 20.
        STORE.put("hd.brightness2", "many");
        assertEquals(20, config.brightness());
    }

    /** HdRuntime starts the plug-in through Guice; its scene pass runs the day/night cycle and the glow pass. */
    @Test
    void pluginStartsAndCallsBackIntoTheCycleAndGlow() throws Exception {
        // Skips rather than fails on a headless machine, because a Frame and Canvas cannot be
        // created there.
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        Frame frame = new Frame();
        Canvas canvas = new Canvas();
        canvas.setSize(765, 503);
        frame.add(canvas);
        // addNotify creates the native peers without showing the frame, so the canvas can serve as
        // a GL surface.
        frame.addNotify();
        // Sets a 765 x 503 software raster, the same size as the canvas.
        Rasterizer2D.initDrawingArea(503, 765, new int[765 * 503]);
        double phase = DayNightCycle.testPhase;
        // A fixed phase makes both scene passes see the same time of day; the finally block puts
        // the old value back.
        DayNightCycle.testPhase = 0.1;
        try {
            HdRuntime.canvas = canvas;
            HdRuntime.enabled = true;
            HdRuntime.beginFrame();
            assertTrue(HdRuntime.gpu, HdRuntime.status);
            assertEquals("117 HD active · F12 settings", HdRuntime.status);

            LootGlow625.add(100, 100, 20, 20, 0.5f);
            // 3200 << 7 is world tile 3200 in units of 1/128 of a tile, so 409600.
            HdRuntime.beginScene(new Object(), 3200 << 7, 3200 << 7, 0, -1000, 0, 128);
            HdRuntime.endScene();
            // injector is a private static field, so it is read by reflection.
            EnvironmentManager environment = ((Injector) field(HdRuntime.class, "injector")).getInstance(EnvironmentManager.class);
            float strength = environment.currentAmbientStrength;
            HdRuntime.beginScene(new Object(), 3200 << 7, 3200 << 7, 0, -1000, 0, 128);
            HdRuntime.endScene();

            assertTrue(DayNightCycle.outdoorEnvironment);
            // If the ambient strength were not restored before each apply, the second pass would
            // change it again and this equality would fail.
            assertEquals(strength, environment.currentAmbientStrength, 1e-6f, "restore runs before each apply");
            assertEquals(0, (int) field(LootGlow625.class, "used"), "queued glow drawn");
            assertTrue((int) field(LootGlow625.class, "program") != 0);

            // An empty map with false turns HD off, and the following beginFrame is expected to
            // release the glow program.
            HdRuntime.configure(false, Map.of());
            HdRuntime.beginFrame();
            assertFalse(HdRuntime.gpu);
            assertEquals(0, (int) field(LootGlow625.class, "program"), "destroyed on shutdown");
        } finally {
            DayNightCycle.testPhase = phase;
            HdRuntime.canvas = null;
            frame.dispose();
        }
    }

    /**
     * Calls f.get(null), so this works only for static fields.
     */
    private static Object field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }
}
