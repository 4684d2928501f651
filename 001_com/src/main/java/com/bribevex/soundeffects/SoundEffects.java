/*
 * Builds a Buffer of WAV bytes for an effect id: a curse effect first, then an enhanced
 * replacement, and otherwise the classic samples repeated loops times, either enhanced or packed
 * as plain 16-bit mono WAV. The returned buffer's position sits at the end of the data.
 */
package com.bribevex.soundeffects;

import com.bribevex.io.Buffer;
import com.dravatra.audio.CombatAudio;
import com.dravatra.audio.CurseAudio;
import com.dravatra.audio.EnhancedAudio;

/**
 * Sound effects as WAV data: the bundled curse effects, the enhanced replacements, or an original
 * effect (16-bit mono samples at 22050 Hz in {@link #effects}, by classic id).
 */
public class SoundEffects {
    public static final int RATE = 22050;
    public static int[][] effects = new int[5000][];

    public static Buffer data(int loops, int id) {
        Buffer curse = CurseAudio.data(loops, id);
        if (curse != null) return curse;
        byte[] wav = null;
        if (EnhancedAudio.isEnabled()) wav = EnhancedAudio.replacement(id, loops);
        if (wav == null) {
            int classic = CombatAudio.classicId(id);
            int[] effect = classic >= 0 && classic < effects.length ? effects[classic] : null;
            if (effect == null) return null;
            // A loops value of zero or less still gives one copy; a 1000-sample effect with loops
            // 3 gives 3000 samples, wrapped by i % effect.length.
            int[] samples = new int[effect.length * Math.max(1, loops)];
            for (int i = 0; i < samples.length; i++) samples[i] = effect[i % effect.length];
            if (EnhancedAudio.isEnabled()) {
                wav = EnhancedAudio.enhance(samples, RATE);
            } else {
                wav = EnhancedAudio.header(samples.length, 1, RATE, 16);
                for (int i = 0; i < samples.length; i++) {
                    // The sample data starts at byte 44, in 16-bit little-endian pairs with the
                    // low byte first.
                    wav[44 + i * 2] = (byte) samples[i];
                    wav[45 + i * 2] = (byte) (samples[i] >> 8);
                }
            }
        }
        Buffer buffer = new Buffer(wav);
        buffer.currentPosition = wav.length;
        return buffer;
    }
}
