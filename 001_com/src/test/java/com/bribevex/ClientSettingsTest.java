/*
 * Tests the client's settings load and save against a temporary folder. Before each test, the
 * preferences and cache system properties point into it and PersistentPreferences' per-run statics
 * are cleared by reflection. After each test, the properties, key bindings, client instance, zoom,
 * frame mode and size, window and settingsLoaded flag are put back. settingsFile writes a byte
 * layout with DataOutputStream that tests load, damage or compare with saveSettings' output. The
 * last test switches screen mode, then rebuilds start-up state to check that the mode and bindings
 * come back.
 */
package com.bribevex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.bribevex.model.content.Keybinding;

import java.applet.Applet;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The client's settings through PersistentPreferences in a temporary folder. Needs a display (Applet): HEADLESS=false. */
class ClientSettingsTest {
    @TempDir
    Path dir;
    private String oldPrefs, oldCache;
    private int[] oldBindings;
    private Client oldClient;
    private int oldZoom;

    @BeforeEach
    void useTemporaryFolder() throws Exception {
        // setProperty returns the previous value or null, which restore uses to put it back.
        oldPrefs = System.setProperty("dravatra.preferencesDirectory", dir.toString());
        oldCache = System.setProperty("zenith.cacheDir", dir.resolve("cache").toString());
        oldBindings = Keybinding.KEYBINDINGS;
        oldClient = Client.instance;
        oldZoom = Client.cameraZoom;
        resetPreferences();
    }

    @AfterEach
    void restore() throws Exception {
        restore("dravatra.preferencesDirectory", oldPrefs);
        restore("zenith.cacheDir", oldCache);
        Keybinding.KEYBINDINGS = oldBindings;
        Client.instance = oldClient;
        Client.cameraZoom = oldZoom;
        Client.frameMode = Client.ScreenMode.FIXED;
        Client.frameWidth = 765;
        Client.frameHeight = 503;
        Client.screenAreaWidth = 512;
        Client.screenAreaHeight = 334;
        Client.setBounds();
        // settingsLoaded is private and static, so it is reset by reflection like the
        // PersistentPreferences flags.
        Field loaded = Client.class.getDeclaredField("settingsLoaded");
        loaded.setAccessible(true);
        loaded.set(null, false);
        if (GameWindow.getInstance() != null) GameWindow.getInstance().dispose();
        GameWindow.setInstance(null);
        resetPreferences();
    }

    private static void restore(String key, String value) {
        // A null old value means the property was unset before, so it is cleared rather than set.
        if (value == null) System.clearProperty(key);
        else System.setProperty(key, value);
    }

    /** PersistentPreferences keeps once-per-run start-up state; each test starts as a fresh run. */
    private static void resetPreferences() throws Exception {
        set("desktopReady", false);
        set("preferencesLoaded", false);
        set("savedDisplayMode", Client.ScreenMode.FIXED);
        Field restored = PersistentPreferences.class.getDeclaredField("displayRestored");
        restored.setAccessible(true);
        ((AtomicBoolean) restored.get(null)).set(false);
    }

    /**
     * Writes a private static field of PersistentPreferences by name; a wrong name throws
     * NoSuchFieldException.
     */
    private static void set(String name, Object value) throws Exception {
        Field field = PersistentPreferences.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** A file in the layout finishSave checks, every slot set apart from its default. */
    private static byte[] settingsFile() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Order: flag and first string, flag and second string, six booleans with only the third
        // true, bytes 3 and 2, sixteen booleans true at 0, 5, 10 and 15, the double 800, then flag
        // and last string.
        out.writeBoolean(true);
        out.writeUTF("Alice");
        out.writeBoolean(true);
        out.writeUTF("kept");
        for (int i = 0; i < 6; i++) out.writeBoolean(i == 2);
        out.writeByte(3);
        out.writeByte(2);
        for (int i = 0; i < 16; i++) out.writeBoolean(i % 5 == 0);
        out.writeDouble(800);
        out.writeBoolean(true);
        out.writeUTF("last");
        return bytes.toByteArray();
    }

    @Test
    void settingsLoadIntoTheClientAndSaveBackUnchanged() throws Exception {
        byte[] stored = settingsFile();
        Files.write(dir.resolve("settings.dat"), stored);
        Client client = new Client();
        // The two bytes load as chatTypeView 3 and publicChatMode 2, and the double loads as
        // cameraZoom 800.
        client.loadSettings();
        assertEquals("Alice", client.myUsername);
        assertFalse(client.splitPrivateChat);
        assertEquals(3, client.chatTypeView);
        assertEquals(2, client.publicChatMode);
        assertEquals(800, Client.cameraZoom);
        // The file is deleted first so the bytes read back come only from saveSettings. They must
        // match exactly and leave no .pending file.
        Files.delete(dir.resolve("settings.dat"));
        client.saveSettings();
        assertArrayEquals(stored, Files.readAllBytes(dir.resolve("settings.dat")));
        assertFalse(Files.exists(dir.resolve("settings.dat.pending")));
    }

    @Test
    void anUnreadableSettingsFileIsKeptAsideAndTheDefaultsStay() throws Exception {
        // 20 bytes cover 1 + 7 for the first flag and string, 1 + 6 for the second, and five of
        // the six booleans, so reading ends inside a record.
        byte[] damaged = java.util.Arrays.copyOf(settingsFile(), 20);
        Files.write(dir.resolve("settings.dat"), damaged);
        Client client = new Client();
        client.loadSettings();
        // The defaults stay (empty username, chatTypeView 0), and the damaged bytes are moved
        // unchanged to settings.dat.unreadable.
        assertEquals("", client.myUsername);
        assertEquals(0, client.chatTypeView);
        assertArrayEquals(damaged, Files.readAllBytes(dir.resolve("settings.dat.unreadable")));
    }

    @Test
    void aScreenModeSwitchSavesTheModeAndBindingsForTheNextStart() throws Exception {
        Client client = new Client();
        new GameWindow(new Applet());
        client.loadSettings();
        PersistentPreferences.loadBindings();
        PersistentPreferences.desktopInstalled();
        // Binding 0 is cleared and 12 set to F1 on a copy, so the saved bindings differ from the
        // defaults.
        int[] changed = Keybinding.KEYBINDINGS.clone();
        changed[0] = -1;
        changed[12] = KeyEvent.VK_F1;
        Keybinding.KEYBINDINGS = changed;
        // Switching screen mode from FIXED must save both the mode and the changed bindings.
        client.buttonClick(com.bribevex.graphics.widget.Widget.SCREEN_MODE);

        // Next start: defaults, then the saved files.
        resetPreferences();
        Keybinding.KEYBINDINGS = oldBindings;
        Client.frameMode = Client.ScreenMode.FIXED;
        PersistentPreferences.loadBindings();
        assertArrayEquals(changed, Keybinding.KEYBINDINGS);
        PersistentPreferences.desktopInstalled();
        assertEquals(Client.ScreenMode.RESIZABLE, Client.frameMode);
    }
}
