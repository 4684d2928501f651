/*
 * Reads a table of one flag byte per item id from a classpath resource once, when the class loads;
 * a missing resource or a read error makes class initialisation fail. Lookups use the id directly
 * as the index.
 */
package com.bribevex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Ground397 {
    private static final byte[] FLAGS = load();

    private static byte[] load() {
        try (InputStream input = Ground397.class.getResourceAsStream("/ground397-buyback.bin")) {
            if (input == null) throw new IOException("Missing buyback catalogue");
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            for (int read; (read = input.read(chunk)) != -1;) output.write(chunk, 0, read);
            return output.toByteArray();
        } catch (IOException e) { throw new IllegalStateException("Ground-item buyback catalogue", e); }
    }
    /**
     * Ids outside the table, such as -1 or FLAGS.length, give 0; masking with 255 makes each byte
     * an unsigned value from 0 to 255.
     */
    public static int flags(int id) { return id >= 0 && id < FLAGS.length ? FLAGS[id] & 255 : 0; }
    /**
     * Any id whose flag is 0, including any out-of-range id, counts as not sellable.
     */
    public static boolean notSellable(int id) { return flags(id) == 0; }
}
