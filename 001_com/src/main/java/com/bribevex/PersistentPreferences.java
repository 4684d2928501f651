/*
 * Keeps small client preferences (a bounty-panel flag, validated settings, key bindings and the
 * window display mode) as files in a per-user directory. Every write goes to a side file that is
 * then moved over the real one. prepareLoad copies legacy settings across before anything reads
 * them. loadBindings reads the display mode before the bindings, and finishSave writes the display
 * mode, promotes pending settings and rewrites the bindings. Both desktopInstalled and
 * loadDisplayMode call restoreDisplayMode, so whichever runs last applies the saved mode, and the
 * shared flags let that happen at most once.
 */
package com.bribevex;

import com.bribevex.model.content.Keybinding;
import com.bribevex.sign.SignLink;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

/** Preferences kept in a per-user directory outside the cache folder. */
public final class PersistentPreferences {
    /**
     * First int of display-mode.dat; a file starting with any other value is rejected on load.
     */
    private static final int DISPLAY_MAGIC = 0x50504431;
    private static volatile boolean desktopReady;
    private static volatile boolean preferencesLoaded;
    /**
     * Stays FIXED when display-mode.dat is missing or fails validation.
     */
    private static Client.ScreenMode savedDisplayMode = Client.ScreenMode.FIXED;
    /**
     * saveDisplayMode refuses to write until this is set, so the current default mode cannot
     * overwrite the stored one before the stored one has been applied.
     */
    private static final AtomicBoolean displayRestored = new AtomicBoolean();

    private PersistentPreferences() {
    }

    /**
     * Only a file of exactly one byte equal to 1 counts as minimized; a missing, empty, longer or
     * zero-valued file, or any read error, gives false.
     */
    public static boolean loadBountyMinimized() {
        try {
            Path file = path("wilderness-bounty.dat");
            if (!Files.isRegularFile(file)) {
                return false;
            }
            byte[] bytes = Files.readAllBytes(file);
            return bytes.length == 1 && bytes[0] == 1;
        } catch (IOException | RuntimeException ex) {
            System.err.println("Could not load bounty preference: " + ex.getClass().getSimpleName());
            return false;
        }
    }

    public static void saveBountyMinimized(boolean minimized) {
        try {
            Path temporary = path("wilderness-bounty.dat.pending");
            // Writing to a side file and moving it into place leaves the real file holding either
            // the old value or the new one, never a half-written one.
            Files.write(temporary, new byte[]{(byte) (minimized ? 1 : 0)});
            replace(temporary, path("wilderness-bounty.dat"));
        } catch (IOException | RuntimeException ex) {
            System.err.println("Could not save bounty preference: " + ex.getClass().getSimpleName());
        }
    }

    public static String directory() {
        String override = System.getProperty("dravatra.preferencesDirectory");
        File folder = override != null && !override.trim().isEmpty()
            ? new File(override)
            : new File(System.getProperty("user.home"), ".planet-progress/preferences");
        // Throws IllegalStateException when the folder cannot be made; every path call reaches
        // this, and only the methods that catch RuntimeException absorb it.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IllegalStateException("Cannot create preferences directory");
        }
        return folder.getAbsolutePath();
    }

    private static Path path(String name) {
        return Paths.get(directory(), name);
    }

    private static void replace(Path source, Path destination) throws IOException {
        try {
            // An atomic replace is tried first, with a plain replacing move only when the file
            // system cannot move atomically; other IOExceptions reach the caller.
            Files.move(source, destination, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(source, destination, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Copies the settings file from the legacy cache folder when none exists here yet. */
    public static void prepareLoad() {
        try {
            Path stable = path("settings.dat");
            // Migration runs only when no settings.dat exists here, so an existing file is never
            // overwritten; an empty legacy file is skipped.
            if (!Files.exists(stable)) {
                Path legacy = Paths.get(SignLink.findcachedir(), "settings.dat");
                if (Files.isRegularFile(legacy) && Files.size(legacy) > 0) {
                    Files.copy(legacy, path("settings.dat.migrating"), StandardCopyOption.REPLACE_EXISTING);
                    replace(path("settings.dat.migrating"), stable);
                }
            }
        } catch (IOException ex) {
            System.err.println("Could not migrate saved preferences: " + ex.getClass().getSimpleName());
        }
    }

    /**
     * Keeps a copy of the given file as settings.dat.unreadable, silently giving up on
     * IOException, and returns false in every case.
     */
    public static boolean preserveUnreadable(File file) {
        try {
            Files.copy(file.toPath(), path("settings.dat.unreadable"), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ignored) {
        }
        return false;
    }

    public static void finishSave() {
        // saveDisplayMode handles its own errors, so the display mode is saved even if the steps
        // below fail.
        saveDisplayMode();
        try {
            Path settings = path("settings.dat.pending");
            if (Files.exists(settings)) {
                // Validate the exact serialized structure before promoting it.
                try (DataInputStream in = new DataInputStream(Files.newInputStream(settings))) {
                    in.readBoolean(); in.readUTF();
                    in.readBoolean(); in.readUTF();
                    for (int i = 0; i < 6; i++) {
                        in.readBoolean();
                    }
                    in.readByte(); in.readByte();
                    for (int i = 0; i < 16; i++) {
                        in.readBoolean();
                    }
                    in.readDouble(); in.readBoolean(); in.readUTF();
                    // A truncated file fails with EOFException from the reads above and extra
                    // bytes fail here, so only this exact layout is promoted; either failure also
                    // skips the key-binding write below, which shares this try.
                    if (in.read() != -1) {
                        throw new IOException("Unexpected settings bytes");
                    }
                }
                replace(settings, path("settings.dat"));
            }

            Path bindings = path("keybindings.dat.pending");
            try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(bindings))) {
                // Layout: magic int, binding count, then one int per binding; 3 bindings give 4 +
                // 4 + 3*4 = 20 bytes.
                out.writeInt(0x50504B31);
                out.writeInt(Keybinding.KEYBINDINGS.length);
                for (int key : Keybinding.KEYBINDINGS) {
                    out.writeInt(key);
                }
            }
            replace(bindings, path("keybindings.dat"));
        } catch (IOException ex) {
            System.err.println("Could not save preferences: " + ex.getClass().getSimpleName());
        }
    }

    public static void loadBindings() {
        // The display mode is loaded even when no bindings file exists.
        loadDisplayMode();
        if (!Files.exists(path("keybindings.dat"))) {
            return;
        }
        try (DataInputStream in = new DataInputStream(Files.newInputStream(path("keybindings.dat")))) {
            // The stored count must equal the current number of bindings, so a file for a
            // different binding list is rejected whole.
            if (in.readInt() != 0x50504B31 || in.readInt() != Keybinding.KEYBINDINGS.length) {
                throw new IOException("Unsupported bindings");
            }
            int[] loaded = new int[Keybinding.KEYBINDINGS.length];
            // Each key must be in Keybinding.KEYS, and keys other than -1 may be used once: 5, 7,
            // 5 fails on the second 5, while repeated -1 entries pass if KEYS lists -1.
            HashSet<Integer> used = new HashSet<>();
            for (int i = 0; i < loaded.length; i++) {
                int key = in.readInt();
                boolean known = false;
                for (int allowed : Keybinding.KEYS) {
                    known |= key == allowed;
                }
                if (!known || (key != -1 && !used.add(key))) {
                    throw new IOException("Invalid binding");
                }
                loaded[i] = key;
            }
            if (in.read() != -1) {
                throw new IOException("Trailing binding data");
            }
            // Bindings are replaced only after every entry and the end of file have checked out,
            // so a bad file leaves the current bindings in place.
            Keybinding.KEYBINDINGS = loaded;
            try {
                // The configuration panel may not be built yet.
                Keybinding.updateInterface();
            } catch (NullPointerException ignored) {
            }
        } catch (IOException ex) {
            System.err.println("Could not load key bindings: " + ex.getClass().getSimpleName());
        }
    }

    public static void desktopInstalled() {
        desktopReady = true;
        restoreDisplayMode();
    }

    private static void loadDisplayMode() {
        try {
            Path preference = path("display-mode.dat");
            if (Files.isRegularFile(preference)) {
                try (DataInputStream in = new DataInputStream(Files.newInputStream(preference))) {
                    if (in.readInt() != DISPLAY_MAGIC) {
                        throw new IOException("Unknown display preference");
                    }
                    // The mode byte must be 0 (FIXED) or 1 (RESIZABLE) and must end the file,
                    // making it exactly 5 bytes.
                    int mode = in.readUnsignedByte();
                    if (mode > 1 || in.read() != -1) {
                        throw new IOException("Invalid display preference");
                    }
                    savedDisplayMode = mode == 1 ? Client.ScreenMode.RESIZABLE : Client.ScreenMode.FIXED;
                }
            }
        } catch (IOException | RuntimeException ex) {
            // A damaged preference leaves the current saved mode unchanged.
            System.err.println("Could not load display preference: " + ex.getClass().getSimpleName());
        }
        // Set even when the file was missing or damaged, so the restore can proceed with the
        // current saved mode.
        preferencesLoaded = true;
        restoreDisplayMode();
    }

    private static void restoreDisplayMode() {
        // A call made before all four conditions hold just returns; a later call from
        // desktopInstalled or loadDisplayMode does the work.
        if (!desktopReady || !preferencesLoaded || GameWindow.getInstance() == null
                || Client.instance == null) {
            return;
        }
        // The saved mode is applied only once.
        if (displayRestored.compareAndSet(false, true)) {
            Client.instance.frameMode(savedDisplayMode);
        }
    }

    private static void saveDisplayMode() {
        if (!desktopReady || !displayRestored.get() || GameWindow.getInstance() == null) {
            return;
        }
        Client.ScreenMode mode = Client.frameMode;
        // Other screen modes are not stored, and the existing file keeps its previous value.
        if (mode != Client.ScreenMode.FIXED && mode != Client.ScreenMode.RESIZABLE) {
            return;
        }
        try {
            Path pending = path("display-mode.dat.pending");
            try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(pending))) {
                out.writeInt(DISPLAY_MAGIC);
                out.writeByte(mode == Client.ScreenMode.RESIZABLE ? 1 : 0);
            }
            replace(pending, path("display-mode.dat"));
        } catch (IOException | RuntimeException ex) {
            System.err.println("Could not save display preference: " + ex.getClass().getSimpleName());
        }
    }

}
