/*
 * Calls GameWindow's private parseLaunchArgs and installChatPrefs by reflection and checks what
 * they set in static state. Frame-limit flags take effect only once Client.applyFrameLimit runs.
 * The chat window place is saved and loaded through chatbox.dat in a cache folder redirected to a
 * temporary directory. Both tests put the shared statics back so later tests start from defaults.
 */
package com.bribevex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.bribevex.scene.SceneGraph;
import com.bribevex.sign.SignLink;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GameWindowTest {
    /**
     * invoke with null calls the static method; the cast passes the array as one argument instead
     * of spreading it as varargs.
     */
    private static void launch(String... args) throws Exception {
        Method parse = GameWindow.class.getDeclaredMethod("parseLaunchArgs", String[].class);
        parse.setAccessible(true);
        parse.invoke(null, (Object) args);
    }

    @Test
    void launchFlagsChangeTheFrameLimitDrawDistanceAndPlugins() throws Exception {
        launch("-fps", "30");
        Client.applyFrameLimit();
        assertEquals(30, FpsOptions.limit);
        // A limit of 0 leaves the loop at 50 frames, the logic rate.
        launch("-fps", "0");
        Client.applyFrameLimit();
        assertEquals(50, FpsTestLoop.effectiveLimit());
        launch("-lockfps");
        Client.applyFrameLimit();
        assertEquals(50, FpsOptions.limit);
        // A draw distance of 80 gives a render radius of 50.
        launch("-drawdistance", "80");
        assertEquals(50, SceneGraph.renderRadius);
        launch("-noplugins");
        assertFalse(Configuration.enablePlugins);
        launch("-nohd");
        assertFalse(com.dravatra.hd.HdRuntime.enabled);
        // Restores the flags the launches changed, since these statics outlive this test.
        com.dravatra.hd.HdRuntime.enabled = true;
        Configuration.enablePlugins = true;
        Configuration.unlockedFps = true;
        Configuration.fpsTarget = -1;
    }

    @Test
    void chatWindowPlaceRoundTripsThroughChatboxDatInTheCacheFolder(@TempDir Path home) throws Exception {
        // The property moves SignLink.findcachedir into the temporary folder, so no chatbox.dat
        // exists yet and load gives null.
        System.setProperty("zenith.cacheDir", home.resolve("cache").toString());
        try {
            Method install = GameWindow.class.getDeclaredMethod("installChatPrefs");
            install.setAccessible(true);
            install.invoke(null);
            assertNull(Client.chatPrefsIO.load());
            Client.chatPrefsIO.save(10, 20, 519, 165);
            // The four values are written as one comma-separated line and read back in the same
            // order.
            assertEquals("10,20,519,165", Files.readString(new File(SignLink.findcachedir(), "chatbox.dat").toPath()).trim());
            assertArrayEquals(new int[] {10, 20, 519, 165}, Client.chatPrefsIO.load());
        } finally {
            // Clears the property and the installed prefs IO so other tests use neither.
            System.clearProperty("zenith.cacheDir");
            Client.chatPrefsIO = null;
        }
    }
}
