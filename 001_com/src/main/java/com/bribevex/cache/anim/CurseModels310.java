/*
 * Reads model files 94300, 94301 and 94302 from /curses/ and passes each byte array to
 * Model.register with its id. A missing resource or read error stops the loop, with earlier ids
 * already passed on, and is rethrown as IllegalStateException.
 */
package com.bribevex.cache.anim;

import com.bribevex.entity.model.Model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class CurseModels310 {
    public static void install() {
        try {
            // 94300 and 94301 are the model ids CurseGraphics310 assigns to its graphics.
            for (int model : new int[] { 94300, 94301, 94302 }) {
                try (InputStream in = CurseModels310.class.getResourceAsStream("/curses/" + model + ".dat")) {
                    if (in == null) {
                        throw new IOException("model " + model);
                    }
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] chunk = new byte[8192];
                    int read;
                    while ((read = in.read(chunk)) != -1) {
                        out.write(chunk, 0, read);
                    }
                    Model.register(out.toByteArray(), model);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Curses models", e);
        }
    }
}
