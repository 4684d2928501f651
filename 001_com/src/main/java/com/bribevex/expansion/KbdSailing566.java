/*
 * Supplies replacement definitions for NPC ids 239, 6502 and 2642, built from six bundled model
 * files registered as model ids 188000–188005. It also remaps animation frame ids for those NPCs
 * through a bundled manifest. models() and sequences() each load once and load again whenever the
 * engine's model header or animation table becomes a different object. The engine's models and
 * animations must be initialised first, or an IllegalStateException is thrown. npc() caches one
 * definition per id, and frame() translates frame ids through the map sequences() builds.
 */
package com.bribevex.expansion;

import com.bribevex.cache.anim.Animation;
import com.bribevex.cache.def.NpcDefinition;
import com.bribevex.entity.model.Model;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public final class KbdSailing566 {

    /**
     * The file at index i is registered as MODEL_BASE + i. npc() uses the first five as the body
     * and 188005 as the extra model for id 2642.
     */
    private static final int[] SOURCE_MODELS =
            {17414, 17415, 17429, 17422, 17423, 17546};
    private static final int MODEL_BASE = 188000;

    /**
     * Definitions are cached per id and are not cleared when models are reloaded.
     */
    private static final Map<Integer, NpcDefinition> definitions =
            new HashMap<>();
    private static final Map<Integer, Integer> frames = new HashMap<>();
    /**
     * These hold the identities of the header and table last loaded against. A different object
     * triggers a reload.
     */
    private static Object modelHeaders;
    private static Animation[] animationTable;

    private KbdSailing566() {
    }

    public static boolean isKbd(int id) {
        return id == 239 || id == 6502 || id == 2642;
    }

    /**
     * Loads from /kbd566/ on the classpath. A missing file throws an IOException, which callers
     * wrap as IllegalStateException.
     */
    private static InputStream resource(String name) throws IOException {
        InputStream stream = KbdSailing566.class
                .getResourceAsStream("/kbd566/" + name);
        if (stream == null)
            throw new FileNotFoundException("Sailing KBD asset " + name);
        return stream;
    }

    /**
     * The field is read with a null receiver, so it must be static. synchronized keeps concurrent
     * callers from registering the models twice.
     */
    private static synchronized void models() {
        try {
            Field load = Model.class.getDeclaredField("modelHeader");
            load.setAccessible(true);
            Object current = load.get(null);
            if (current == modelHeaders && current != null)
                return;
            if (current == null)
                throw new IllegalStateException(
                        "Models must be initialized before KBD");

            for (int index = 0; index < SOURCE_MODELS.length; index++) {
                try (InputStream input = resource(SOURCE_MODELS[index] + ".dat");
                     ByteArrayOutputStream bytes =
                             new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[4096];
                    for (int read; (read = input.read(buffer)) != -1; )
                        bytes.write(buffer, 0, read);
                    Model.register(bytes.toByteArray(),
                            MODEL_BASE + index);
                }
            }
            // The header is recorded only after all six models register, so a failure part-way
            // leaves the old value and the next call retries.
            modelHeaders = current;
        } catch (Exception exception) {
            throw new IllegalStateException("Sailing KBD models", exception);
        }
    }

    /**
     * Returns null for ids other than the three handled here.
     */
    public static NpcDefinition npc(int id) {
        if (!isKbd(id))
            return null;
        models();

        NpcDefinition cached = definitions.get(id);
        if (cached != null)
            return cached;

        NpcDefinition kbd = new NpcDefinition();
        kbd.id = id;
        kbd.interfaceType = id;
        kbd.name = "King Black Dragon";
        kbd.description = "The biggest, meanest dragon around.".getBytes();
        kbd.modelId = new int[]{188000, 188001, 188002, 188003, 188004};
        kbd.size = 5;
        // Id 2642 has combat level 0 and no Attack action, is scaled to 160, and adds model
        // 188005. Each recolourOriginal[i] pairs with recolourTarget[i].
        kbd.combatLevel = id == 2642 ? 0 : 276;
        kbd.standAnim = 90;
        kbd.walkAnim = 4635;
        kbd.actions = new String[]{null, id == 2642 ? null : "Attack",
                null, null, null};

        if (id == 2642) {
            kbd.scaleY = 160;
            kbd.scaleXZ = 160;
            kbd.priorityRender = true;
            kbd.additionalModels = new int[]{188005};
            kbd.recolourOriginal = new int[]{61, 41, 0, 115, 127};
            kbd.recolourTarget = new int[]{11140, 11138, 937, 7853, 7853};
        }

        definitions.put(id, kbd);
        return kbd;
    }

    /**
     * Verifies the manifest against the loaded animations and maps each loaded primary frame id to
     * a target frame id. The map is replaced only after the whole file parses, so any mismatch
     * leaves the previous mapping in place.
     */
    private static synchronized void sequences() {
        if (animationTable == Animation.animations && animationTable != null)
            return;
        if (Animation.animations == null)
            throw new IllegalStateException(
                    "Animations must be initialized before KBD");

        Map<Integer, Integer> mapping = new HashMap<>();
        try (DataInputStream input = new DataInputStream(resource("sequences.bin"))) {
            // The layout is an int header, a u16 count, then for each sequence a u16 id, a u16
            // length and length pairs of (u16 duration, int target).
            if (input.readInt() != 0x4B424435)
                throw new IOException("KBD sequence manifest");
            int count = input.readUnsignedShort();
            for (int s = 0; s < count; s++) {
                int id = input.readUnsignedShort();
                int length = input.readUnsignedShort();
                Animation sequence = Animation.animations[id];
                // Each sequence's frame count and every frame duration must equal the loaded ones.
                if (sequence == null || sequence.frameCount != length)
                    throw new IOException("KBD sequence length " + id);
                for (int f = 0; f < length; f++) {
                    int duration = input.readUnsignedShort();
                    int target = input.readInt();
                    if (sequence.durations[f] != duration)
                        throw new IOException("KBD sequence timing "
                                + id + ":" + f);
                    Integer previous =
                            mapping.put(sequence.primaryFrames[f], target);
                    // previous is unboxed for this comparison, so it compares values. A frame
                    // shared by two sequences must map to the same target.
                    if (previous != null && previous != target)
                        throw new IOException("KBD frame alias " + id);
                }
            }
            // Extra bytes after the last sequence are rejected.
            if (input.read() != -1)
                throw new IOException("Trailing KBD sequence data");
        } catch (IOException exception) {
            throw new IllegalStateException(
                    "Sailing KBD animations", exception);
        }

        frames.clear();
        frames.putAll(mapping);
        // The table identity is recorded last, so a failed parse is retried on the next call.
        animationTable = Animation.animations;
    }

    /**
     * Negative frames, other NPC ids and frames missing from the map all pass through unchanged.
     */
    public static int frame(int id, int frame) {
        if (!isKbd(id) || frame < 0)
            return frame;
        sequences();
        Integer target = frames.get(frame);
        return target == null ? frame : target;
    }

}
