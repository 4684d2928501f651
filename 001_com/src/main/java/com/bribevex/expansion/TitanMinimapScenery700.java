/*
 * Translates scenery ids at tiles of one map area, x 2880 to 3071 and y 9536 to 9599, into stored
 * ids. The table is read once, at class initialization, from royaltitans700/minimap-locs.bin.
 * Entries are keyed by packing tile, height, placement type and id into one long. lookup() adds
 * the client's private region base fields to region-local coordinates before resolving the
 * definition.
 */
package com.bribevex.expansion;

import com.bribevex.Client;
import com.bribevex.cache.def.ObjectDefinition;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/** Maps scenery IDs placed at known Titan area tiles to their native IDs. */
public final class TitanMinimapScenery700 {
    /**
     * Resolved at class initialization before SCENERY is built; a missing field surfaces as
     * ExceptionInInitializerError.
     */
    private static final Field BASE_X = field("regionBaseX");
    private static final Field BASE_Y = field("regionBaseY");
    private static final Map<Long, Integer> SCENERY = load();

    private TitanMinimapScenery700() {}

    private static Field field(String name) {
        try {
            Field field = Client.class.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException exception) {
            throw new ExceptionInInitializerError(exception);
        }
    }

    /**
     * Puts id in bits 0 to 31, type in 32 to 33, height in 34 to 35, y from bit 36 and x from bit
     * 50. y below 9600 and x below 3072 fit their 14-bit spans, and masking id keeps a negative
     * value from sign-extending into the upper fields.
     */
    private static long key(int x, int y, int height, int type, int id) {
        return ((long) x << 50) | ((long) y << 36)
                | ((long) height << 34) | ((long) type << 32) | (id & 0xffffffffL);
    }

    private static void put(Map<Long, Integer> placements, long key, int id)
            throws IOException {
        // Putting the same id under a key again is allowed; the Integer is unboxed and compared by
        // value, so only a different id throws.
        Integer previous = placements.put(key, id);
        if (previous != null && previous != id) {
            throw new IOException("Ambiguous Titan map scene ID");
        }
    }

    private static Map<Long, Integer> load() {
        Map<Long, Integer> placements = new HashMap<>();
        try (InputStream raw =
                TitanMinimapScenery700.class.getResourceAsStream(
                        "/royaltitans700/minimap-locs.bin")) {
            if (raw == null) throw new IOException("Missing Titan minimap location index");
            DataInputStream input = new DataInputStream(new BufferedInputStream(raw));
            // Each record is 8 bytes: id, x and y as unsigned shorts, then height and type as
            // unsigned bytes; the count must lie between 1 and 20000.
            if (input.readInt() != 1381250864) {
                throw new IOException("Wrong Titan minimap index version");
            }
            int count = input.readInt();
            if (count < 1 || count > 20_000) {
                throw new IOException("Invalid placement count " + count);
            }
            for (int index = 0; index < count; index++) {
                int id = input.readUnsignedShort();
                int x = input.readUnsignedShort();
                int y = input.readUnsignedShort();
                int height = input.readUnsignedByte();
                int type = input.readUnsignedByte();
                // A stored id must have the 16-bit top bit set, its tile must lie in the area, and
                // its type must be 0, 2 or 3.
                if (id < 32_768 || x < 2_880 || x >= 3_072 || y < 9_536 || y >= 9_600
                        || height > 3 || (type != 0 && type != 2 && type != 3)) {
                    throw new IOException("Invalid Titan location");
                }
                // Each record answers two keys: id 40000 is found by lookups for 40000 and for its
                // low 15 bits, 7232.
                put(placements, key(x, y, height, type, id & 0x7fff), id);
                put(placements, key(x, y, height, type, id), id);
            }
            // Any byte after the last record rejects the whole file.
            if (input.read() != -1) throw new IOException("Trailing Titan location bytes");
            return placements;
        } catch (IOException exception) {
            throw new IllegalStateException(
                    "Unable to read native Titan minimap placements", exception);
        }
    }

    public static int nativeId(int id, int x, int y, int height, int type) {
        // Ids outside the area, or with height or type beyond 0 to 3, come back unchanged, as does
        // any id with no entry.
        if (x < 2_880 || x >= 3_072 || y < 9_536 || y >= 9_600
                || height < 0 || height > 3 || type < 0 || type > 3) {
            return id;
        }
        Integer mapped = SCENERY.get(key(x, y, height, type, id));
        return mapped == null ? id : mapped;
    }

    public static ObjectDefinition lookup(
            int id, Client client, int x, int y, int height, int type) {
        try {
            return ObjectDefinition.lookup(nativeId(
                    id, BASE_X.getInt(client) + x, BASE_Y.getInt(client) + y,
                    height, type));
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException(exception);
        }
    }
}
