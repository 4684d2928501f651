/*
 * Builds two jars in ./plugins: one whose plugin.properties names Recorder, and one holding only a
 * readme. It drives the PluginManager singleton through a start with plugins off, a start with
 * them on, a tick, a chat message, an overlay draw, shutdown and a restart. Recorder appends each
 * callback to seen, so the test checks which events arrived and in what order.
 */
package com.bribevex.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.bribevex.Client;
import com.bribevex.Configuration;
import com.bribevex.draw.Rasterizer2D;
import com.bribevex.plugin.api.Plugin;
import com.bribevex.plugin.api.PluginContext;
import com.bribevex.plugin.api.Subscribe;
import com.bribevex.plugin.api.events.ChatMessageEvent;
import com.bribevex.plugin.api.events.DrawOverlayEvent;
import com.bribevex.plugin.api.events.GameTickEvent;
import com.bribevex.plugin.api.events.LoginStateEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.Test;

/** Uses ./plugins like the client (its jars are removed again); needs a display (Applet): HEADLESS=false. */
class PluginManagerTest {
    /**
     * Shared by the test and every Recorder; entries are compared in order, so the list must start
     * empty.
     */
    static final List<String> seen = new ArrayList<>();

    /** The plugin the test jar names; loaded through the jar's class loader (parent first). */
    public static final class Recorder implements Plugin {
        @Override
        public void onStart(PluginContext context) {
            seen.add("start");
            // Registers this object's @Subscribe methods; without this call only start and
            // shutdown would be recorded.
            context.registerEvents(this);
        }

        @Override
        public void onShutdown() {
            seen.add("shutdown");
        }

        @Subscribe
        public void login(LoginStateEvent e) {
            seen.add("login " + e.isLoggedIn());
        }

        @Subscribe
        public void tick(GameTickEvent e) {
            seen.add("tick " + e.getTick());
        }

        @Subscribe
        public void chat(ChatMessageEvent e) {
            seen.add("chat " + e.getType() + " " + e.getSender() + ": " + e.getMessage());
        }

        @Subscribe
        public void overlay(DrawOverlayEvent e) {
            // Coordinates are relative to the bound overlay area, and the fill reaching outside it
            // is clipped.
            e.getCanvas().fillRect(-5, -5, 100, 100, 0xff0000, 255);
            e.getCanvas().outlineRect(1, 1, 3, 3, 0x00ff00);
        }
    }

    private static File jar(String name, String properties) throws IOException {
        File file = new File("plugins", name);
        file.getParentFile().mkdirs();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file))) {
            // With no properties the jar holds only readme.txt, so it has no descriptor and
            // PluginDescriptor.read returns null.
            out.putNextEntry(new ZipEntry(properties == null ? "readme.txt" : "plugin.properties"));
            out.write((properties == null ? "no descriptor" : properties).getBytes(StandardCharsets.ISO_8859_1));
        }
        return file;
    }

    @Test
    void startsJarsNamingAPluginRefusesOthersAndPostsTheClientsEvents() throws IOException {
        File good = jar("zz-test-recorder.jar", "main=" + Recorder.class.getName() + "\nname=Recorder\n");
        File bare = jar("zz-test-bare.jar", null);
        PluginManager plugins = PluginManager.get();
        try {
            // With plugins disabled, startAll starts nothing and tick 1 reaches no handler, so
            // seen stays empty.
            Configuration.enablePlugins = false;
            plugins.startAll();
            plugins.fireTick(1, false);
            assertEquals(List.of(), seen);
            Configuration.enablePlugins = true;
            plugins.startAll();
            assertNull(PluginDescriptor.read(bare));
            // The expected lists show a login event only when the logged-in flag changes. Tick 1
            // was false and tick 2 is true, so "login true" comes before "tick 2"; tick 3 after
            // the restart, still true, brings none.
            plugins.fireTick(2, true);
            plugins.fireChatMessage("hello", 2, "bob");
            int[] pixels = new int[8 * 8];
            Rasterizer2D.initDrawingArea(8, 8, pixels);
            GameOverlayCanvas canvas = new GameOverlayCanvas(new Client());
            // The area starts at 2,2 and is 5 × 5, covering pixels 2 to 6. The outline at 1,1
            // lands on pixel 3,3, and the clipped fill leaves 1,1 and 7,7 at 0.
            canvas.bind(2, 2, 5, 5);
            canvas.fire(plugins);
            assertEquals(0, pixels[8 + 1]);
            assertEquals(0xff0000, pixels[2 * 8 + 2]);
            assertEquals(0x00ff00, pixels[3 * 8 + 3]);
            assertEquals(0, pixels[7 * 8 + 7]);
            plugins.shutdownAll();
            assertEquals(List.of("start", "login true", "tick 2", "chat 2 bob: hello", "shutdown"), seen);
            seen.clear();
            // A restart must record exactly one start and one tick, so no handler of the stopped
            // plugin remains.
            plugins.startAll();
            plugins.fireTick(3, true);
            plugins.shutdownAll();
            assertEquals(List.of("start", "tick 3", "shutdown"), seen, "a restart leaves no handler of the stopped plugin");
        } finally {
            // Stops plugins even after a failed assertion; File.delete removes the folder only
            // once it is empty.
            plugins.shutdownAll();
            good.delete();
            bare.delete();
            good.getParentFile().delete();
        }
    }
}
