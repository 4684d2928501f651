/*
 * Maps client music requests onto a catalogue of tracks and supplies a replacement Music tab that
 * lists them. Two tab-separated resources are read at class load, a track list of archive and
 * title and a table from legacy track ids to archives, and failing to read either aborts class
 * initialisation. requestNative resolves a legacy id and select passes the archive to MusicAudio,
 * while tick swaps widget 962 between the saved original and a lazily built replacement whenever
 * the enabled flag flips. Widget edits run on the render thread, and search shows a Swing dialog,
 * then filters the rows back on that thread.
 */
package com.dravatra.audio;

import com.dravatra.hd.Adapters;
import com.dravatra.hd.HdRuntime;
import com.bribevex.Client;
import com.bribevex.graphics.GameFont;
import com.bribevex.graphics.widget.Widget;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** OSRS music browser that replaces the Music tab while enhanced music is on. */
public final class MusicLibrary {
    public record Track(int archive, String title) {}

    public static final List<Track> TRACKS = readTracks();
    private static final Map<Integer, Integer> LEGACY = readLegacy();

    /**
     * The filtered subset shown as rows; row i is widget 98010 + i, so indexes into this list map
     * directly to widget ids.
     */
    private static List<Track> visible = TRACKS;
    private static Widget original;
    private static Widget modern;
    /**
     * Kept even while enhanced music is off, so a mode switch can replay the last request.
     */
    private static int lastLegacy = -1;
    private static int current = -1;
    /**
     * Records which mode's widget is installed at 962, compared with MusicAudio.enabled in tick.
     */
    private static boolean mode;
    private static boolean wasLoggedIn;
    private static String query = "";

    private static BufferedReader resource(String name) throws IOException {
        InputStream in = MusicLibrary.class.getResourceAsStream("/audio/" + name);
        // A missing resource becomes an IOException, which the readers turn into an initialisation
        // error.
        if (in == null) throw new FileNotFoundException(name);
        return new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
    }

    private static List<Track> readTracks() {
        List<Track> tracks = new ArrayList<>();
        try (BufferedReader reader = resource("osrs-tracks.tsv")) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isBlank()) continue;
                // Limit 2 keeps any later tabs inside the title, so a line "7<TAB>Title one"
                // becomes Track(7, "Title one").
                String[] p = line.split("\t", 2);
                tracks.add(new Track(Integer.parseInt(p[0]), p[1]));
            }
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
        return List.copyOf(tracks);
    }

    private static Map<Integer, Integer> readLegacy() {
        Map<Integer, Integer> map = new HashMap<>();
        try (BufferedReader reader = resource("osrs-legacy-map.tsv")) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isBlank()) continue;
                // Only the first two fields are used; a duplicate legacy id keeps the last line's
                // archive.
                String[] p = line.split("\t");
                map.put(Integer.parseInt(p[0]), Integer.parseInt(p[1]));
            }
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
        return Map.copyOf(map);
    }

    /**
     * Returns false when enhanced music is off or no archive resolves. When the id has no mapping
     * but some track uses that archive number, the id itself is played.
     */
    public static boolean requestNative(int legacyTrack) {
        lastLegacy = legacyTrack;
        if (!MusicAudio.enabled) return false;
        Integer mapped = LEGACY.get(legacyTrack);
        if (mapped == null && TRACKS.stream().anyMatch(t -> t.archive() == legacyTrack)) {
            mapped = legacyTrack;
        }
        if (mapped == null) return false;
        select(mapped);
        return true;
    }

    private static void select(int archive) {
        // MusicAudio.play ignores an unchanged archive, so this call matters only after
        // MusicAudio.stop cleared it; widgets are not refreshed.
        if (current == archive) {
            MusicAudio.play(archive);
            return;
        }
        current = archive;
        MusicAudio.play(archive);
        // Widgets are only updated on the render thread.
        HdRuntime.onRenderThread(() -> {
            for (var track : TRACKS) {
                if (track.archive() != archive) continue;
                // Widget 42538 receives the title of the first track with this archive.
                var currentNameWidget = Widget.interfaceCache[42538];
                if (currentNameWidget != null) currentNameWidget.defaultText = track.title();
                break;
            }
            // Existing rows are recoloured only once the replacement tab is built, using current
            // as read when the task runs.
            if (modern != null) {
                for (int i = 0; i < visible.size(); i++) {
                    Widget.interfaceCache[98010 + i].textColor = visible.get(i)
                            .archive() == current ? 0x80ff80 : 0xffd580;
                }
            }
        });
    }

    /** Re-syncs the Music tab and the playing track after the music mode changes. */
    public static void modeChanged(boolean enabled) {
        // tick runs first so widget 962 matches the new mode before the last legacy request is
        // replayed through enhanced music or the client's resource provider.
        tick();
        if (enabled && lastLegacy >= 0) requestNative(lastLegacy);
        else if (!enabled && lastLegacy >= 0 && Client.instance != null)
            Client.instance.resourceProvider.provide(2, lastLegacy);
    }

    /** Stops music on logout and swaps the Music tab widget to match the current mode. */
    public static void tick() {
        // wasLoggedIn makes the stop fire once per logged-in to logged-out transition.
        if (wasLoggedIn && !Client.loggedIn) MusicAudio.stop();
        wasLoggedIn = Client.loggedIn;
        Client client = Client.instance;
        // Nothing is swapped until the client, its small font and widget 962 exist, since rows are
        // built with that font.
        if (client == null || client.smallText == null
                || Widget.interfaceCache == null || Widget.interfaceCache[962] == null) return;

        // The first successful pass saves the original widget and sets mode opposite to the flag,
        // forcing the swap below to run once.
        if (original == null) {
            original = Widget.interfaceCache[962];
            mode = !MusicAudio.enabled;
        }
        if (mode == MusicAudio.enabled) return;
        mode = MusicAudio.enabled;
        if (mode) {
            if (modern == null) build();
            Widget.interfaceCache[962] = modern;
        } else {
            Widget.interfaceCache[962] = original;
        }
    }

    /**
     * Defines a 167 × 14 text row parented to 962; button rows get action type 1 and a Select
     * tooltip, others 0 and none.
     */
    private static void text(int id, String text, int color, boolean button) {
        Widget w = Widget.addTabInterface(id);
        w.parent = 962;
        w.type = 4;
        w.width = 167;
        w.height = 14;
        w.textDrawingAreas = Client.instance.smallText;
        w.defaultText = text;
        w.secondaryText = "";
        w.textColor = color;
        w.textShadow = true;
        w.defaultHoverColor = 0xffffff;
        w.atActionType = button ? 1 : 0;
        w.tooltip = button ? "Select" : "";
    }

    private static void build() {
        // Sizing by TRACKS covers every filtered list, since visible is always a subset; with 800
        // tracks the array needs at least 98811 slots.
        Widget.interfaceCache = Arrays.copyOf(Widget.interfaceCache,
                Math.max(Widget.interfaceCache.length, 98010 + TRACKS.size() + 1));
        modern = Widget.addTabInterface(962);
        modern.width = 190;
        modern.height = 261;
        // Four children: header, search button, back button and the scrolling list.
        modern.totalChildren(4);

        text(98000, "OSRS Music · " + TRACKS.size() + " tracks", 0xffd580, false);
        text(98001, "Search music", 0x80d8ff, true);
        text(98002, "Back", 0xffd580, true);

        Widget list = Widget.addTabInterface(98003);
        list.width = 174;
        list.height = 207;
        modern.child(0, 98000, 7, 5);
        modern.child(1, 98001, 7, 23);
        modern.child(2, 98002, 145, 23);
        // Overrides the default width that text() set, so both buttons fit on one row.
        Widget.interfaceCache[98001].width = 135;
        Widget.interfaceCache[98002].width = 40;
        modern.child(3, 98003, 5, 43);
        populate();
    }

    private static void populate() {
        Widget list = Widget.interfaceCache[98003];
        list.totalChildren(visible.size());
        // 32 px per row plus 4, but never below the list height: 10 rows give max(207, 324) = 324.
        list.scrollMax = Math.max(list.height, visible.size() * 32 + 4);
        // Clamps an old position so a shorter list cannot leave it past the end; with scrollMax
        // 324 and height 207 it is capped at 117.
        list.scrollPosition = Math.min(list.scrollPosition,
                Math.max(0, list.scrollMax - list.height));
        for (int i = 0; i < visible.size(); i++) {
            Track track = visible.get(i);
            text(98010 + i, wrap(track.title(), 166),
                    track.archive() == current ? 0x80ff80 : 0xffd580, true);
            Widget row = Widget.interfaceCache[98010 + i];
            row.height = 30;
            row.tooltip = "Play " + track.title();
            list.child(i, 98010 + i, 2, i * 32 + 1);
        }
    }

    /**
     * Fits a title into two lines: unchanged if it fits, else broken at the last space whose
     * prefix fits, or after at most 24 characters when no such space exists. The second part loses
     * trailing characters until it fits or one remains; the first part is never shortened.
     */
    private static String wrap(String text, int width) {
        GameFont font = Client.instance.smallText;
        if (font.getTextWidth(text) <= width) return text;
        int split = text.lastIndexOf(' ');
        while (split > 0 && font.getTextWidth(text.substring(0, split)) > width)
            split = text.lastIndexOf(' ', split - 1);
        if (split <= 0) split = Math.min(24, text.length());
        String second = text.substring(split).trim();
        while (second.length() > 1 && font.getTextWidth(second) > width)
            second = second.substring(0, second.length() - 1);
        return text.substring(0, split) + "\\n" + second;
    }

    /** Returns true when a music tab button handled the menu action. */
    public static boolean click(Client client, int row) {
        if (!MusicAudio.enabled || row < 0) return false;
        int[] args = (int[]) Adapters.get(client, "secondMenuAction");
        int[] types = (int[]) Adapters.get(client, "menuActionTypes");
        if (row >= args.length) return false;
        // Types of 2000 or more are reduced by 2000 first, so an entry of 2000 + Widget.BUTTON
        // also counts as a button.
        int type = types[row] >= 2_000 ? types[row] - 2_000 : types[row];
        return type == Widget.BUTTON && button(args[row]);
    }

    public static boolean button(int id) {
        // Back switches tab slot 11 to interface 42500 without changing the music mode.
        if (id == 98002) {
            Client.tabInterfaceIDs[11] = 42500;
            return true;
        }
        if (id == 98001) {
            // The dialog runs on the Swing event thread, pre-filled with the previous query;
            // cancelling returns null and leaves the list unchanged.
            SwingUtilities.invokeLater(() -> {
                String found = JOptionPane.showInputDialog(HdRuntime.canvas,
                        "Find an OSRS track (blank shows all):", query);
                if (found != null) {
                    HdRuntime.onRenderThread(() -> {
                        query = found.trim();
                        // Case-insensitive substring match; a blank query matches every title,
                        // restoring the full list.
                        String needle = query.toLowerCase(Locale.ROOT);
                        visible = TRACKS.stream()
                                .filter(t -> t.title().toLowerCase(Locale.ROOT).contains(needle))
                                .toList();
                        Widget.interfaceCache[98003].scrollPosition = 0;
                        populate();
                    });
                }
            });
            return true;
        }
        // Row ids resolve through visible, so a click selects the track shown in that row under
        // the current filter.
        if (id >= 98010 && id < 98010 + visible.size()) {
            select(visible.get(id - 98010).archive());
            return true;
        }
        return false;
    }

    private MusicLibrary() {}
}
