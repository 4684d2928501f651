/*
 * Loads the bundled WAV resources for ids 4380 and 4381 into a Buffer. Any other id, a missing
 * resource or a read error gives null.
 */
package com.dravatra.audio;

import com.bribevex.io.Buffer;

import java.io.IOException;
import java.io.InputStream;

/** Supplies the bundled curse effects. */
public final class CurseAudio {
    public static Buffer data(int loops, int id) {
        if (id != 4380 && id != 4381) return null;
        try (InputStream input = CurseAudio.class.getResourceAsStream("/audio/curses/" + id + ".wav")) {
            if (input == null) return null;
            byte[] bytes = input.readAllBytes();
            Buffer buffer = new Buffer(bytes);
            // Setting the position to the end marks every byte as written content, matching how
            // render copies payload up to currentPosition.
            buffer.currentPosition = bytes.length;
            return buffer;
        } catch (IOException ignored) {
            return null;
        }
    }
}
