/*
 * Keeps one on/off flag in static state shared by synchronized `enabled()` and `set()`. The flag
 * is loaded lazily on the first read and written again on each `set()`. `click()` flips the flag
 * when its action matches the button. `hide()` and `prayerIcon()` consult the flag on each check.
 * `install()` adds the toggle widget to a panel once, and later calls only re-lay it out, while
 * `label()` keeps its text in step with the flag.
 */
package com.bribevex;

import com.bribevex.entity.Player;
import com.bribevex.graphics.widget.Widget;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Properties;

/**
 * Optional local-only setting that hides the player's own body and overhead
 * prayer while another visible player stands on the same tile. The choice is
 * stored in a properties file in the preferences directory.
 */
public final class StackedSelf438 {

    /**
     * Serves both as the widget id of the toggle and as the action value `click()` compares
     * against, so the widget cache must have more than this many entries.
     */
    public static final int BUTTON = 64914;

    private static final String FILE = "stacked-self.properties";

    /**
     * Set before the file is read, so a missing or unreadable file is tried only once per run and
     * the flag then stays false.
     */
    private static boolean loaded;
    private static boolean enabled;

    private StackedSelf438() {
    }

    private static Path file() {
        return Paths.get(PersistentPreferences.directory(), FILE);
    }

    public static synchronized boolean enabled() {
        if (!loaded) {
            loaded = true;
            Path path = file();
            if (Files.isRegularFile(path)) {
                try (InputStream input = Files.newInputStream(path)) {
                    Properties properties = new Properties();
                    properties.load(input);
                    // Only the text "true", in any letter case, turns the setting on; a value such
                    // as "yes" or "1" reads as false.
                    enabled = Boolean.parseBoolean(properties.getProperty("enabled", "false"));
                } catch (Exception ignored) {
                    enabled = false;
                }
            }
        }
        return enabled;
    }

    public static synchronized void set(boolean on) {
        // Forces the lazy load first; otherwise a later `enabled()` would reread the file and, if
        // the write below failed, replace the new value with the stored one.
        enabled();
        enabled = on;
        Path path = file();
        // Writing a sibling file and then moving it over the real one means the real file is
        // replaced whole rather than left half-written when `store` fails.
        Path pending = path.resolveSibling(FILE + ".pending");
        // I/O failures are swallowed, so the flag still changes for this session even when it
        // could not be saved.
        try {
            Properties properties = new Properties();
            properties.setProperty("enabled", Boolean.toString(on));
            try (OutputStream output = Files.newOutputStream(pending)) {
                properties.store(output, "Hide own body and overheads on shared tiles: local display only");
            }
            try {
                // Tries an atomic replace first and falls back to an ordinary replacing move on
                // file systems that reject atomic moves.
                Files.move(pending, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException unsupported) {
                Files.move(pending, path, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException ignored) {
        }
        label();
    }

    /**
     * Returns true only when it handled the action, so the caller can stop dispatching; any other
     * action leaves the flag unchanged.
     */
    public static boolean click(int action) {
        if (action != BUTTON) {
            return false;
        }
        set(!enabled());
        return true;
    }

    /**
     * True for the local player while the orb is active, or when the setting is
     * on and another visible player occupies the same tile.
     */
    public static boolean hide(Player player) {
        // Checked before login and the setting, so the local player is hidden during orb use even
        // with the setting off.
        if (OculusOrb577.active() && player != null && player == Client.localPlayer) {
            return true;
        }
        if (!Client.loggedIn || player == null || player != Client.localPlayer || !enabled()) {
            return false;
        }
        Client instance = Client.instance;
        if (instance == null) {
            return false;
        }
        Player[] players = instance.ppPlayers();
        int[] ppList = instance.ppPlayerList();
        if (players == null || ppList == null) {
            return false;
        }
        // Shifting by 7 divides by 128, turning fine coordinates into tile coordinates; for
        // example x values 3200 and 3327 both give tile 25.
        int x = player.x >> 7;
        int y = player.y >> 7;
        // Bounded by both the reported count and the list length, so a count larger than the list
        // cannot index past it.
        int count = Math.min(instance.ppPlayerCount(), ppList.length);
        for (int i = 0; i < count; i++) {
            int index = ppList[i];
            if (index < 0 || index >= players.length) {
                continue;
            }
            Player other = players[index];
            if (other == null || other == player) {
                continue;
            }
            if (!other.isVisible()) {
                continue;
            }
            if (other.x >> 7 == x && other.y >> 7 == y) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns -1 (no prayer icon) for a hidden player, otherwise its head icon.
     */
    public static int prayerIcon(Player player) {
        // Returns -1 in the orb case as well, since that case also makes `hide()` true.
        return hide(player) ? -1 : player.headIcon;
    }

    private static void label() {
        // When the widget is not registered yet, the text is skipped and is set later by
        // `install()` after it creates the widget.
        if (Widget.interfaceCache == null || Widget.interfaceCache.length <= BUTTON
                || Widget.interfaceCache[BUTTON] == null) {
            return;
        }
        Widget.interfaceCache[BUTTON].defaultText = "Hide self when stacked: " + (enabled() ? "On" : "Off");
    }

    /**
     * Gives listed child ids fixed y positions and some fixed widths; children not listed keep
     * their y. For example, the button gets y 201 and width 172.
     */
    private static void compact(Widget panel) {
        for (int i = 0; i < panel.children.length; i++) {
            int id = panel.children[i];
            int y = -1;
            switch (id) {
                case 42551:
                case 42552:
                case 42553:
                    y = 52;
                    break;
                case 42554:
                    y = 111;
                    break;
                case 42555:
                    y = 94;
                    break;
                case 42556:
                    y = 154;
                    break;
                case 42557:
                    y = 137;
                    break;
                case 64910:
                case 64911:
                case 64912:
                    y = 183;
                    break;
                case BUTTON:
                    y = 201;
                    break;
                default:
                    break;
            }
            // `y` is still -1 for ids not in the switch, which leaves their position as it was.
            if (y >= 0) {
                panel.childY[i] = y;
            }
            Widget child = Widget.interfaceCache[id];
            if (child != null && (id == 64910 || id == 64911))
                child.width = 18;
            // This x position is written even when the cache holds no widget for that id.
            if (id == 64911)
                panel.childX[i] = 166;
            if (child != null && id == BUTTON)
                child.width = 172;
        }
    }

    /**
     * Returns early when the panel has no children array; if the button is already a child, it
     * only re-lays out and relabels, so repeated calls add no duplicate.
     */
    public static void install(Widget panel) {
        if (panel == null || panel.children == null) {
            return;
        }
        for (int child : panel.children) {
            if (child == BUTTON) {
                compact(panel);
                label();
                return;
            }
        }
        // Grows the cache to 66000 entries so that index 64914 exists before `addHoverText()`
        // registers the button there.
        if (Widget.interfaceCache.length <= BUTTON)
            Widget.interfaceCache = java.util.Arrays.copyOf(Widget.interfaceCache, 66000);
        Widget.addHoverText(BUTTON, "", "Hide your own body and overhead prayer on a shared tile (your screen only)", Widget.fonts, 0, 16750623, false, true, 180, 16777215);
        int size = panel.children.length;
        // `children`, `childX` and `childY` are parallel arrays, so all three grow by one, and the
        // new button sits at the same index in each.
        panel.children = java.util.Arrays.copyOf(panel.children, size + 1);
        panel.childX = java.util.Arrays.copyOf(panel.childX, size + 1);
        panel.childY = java.util.Arrays.copyOf(panel.childY, size + 1);
        panel.children[size] = BUTTON;
        panel.childX[size] = 8;
        panel.childY[size] = 201;
        // Runs after the append so the new button also gets its width and y from the shared
        // layout.
        compact(panel);
        label();
    }
}
