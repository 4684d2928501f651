/*
 * Turns a MIDI track into timed note events and renders them as a sine-wave mix in 16-bit stereo
 * PCM. load resets playback and fills the event list, from the constructor's byte array or else
 * from cache store 3. renderInto then walks those events against a sample position, keeping one
 * level per key. Before any load, or after a failed one, it yields silence. Percussion channel 9
 * is dropped.
 */
package com.dravatra.audio.osrs;

import com.bribevex.Client;
import com.bribevex.cache.FileStore;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * Renders a music track to 16-bit stereo PCM at 22050 Hz. A track is a gzipped MIDI file in the
 * cache's music store (store 3) where a cache exists; its notes are played by a plain additive
 * synthesizer. With no track the output is silence.
 */
public class OsrsMusicEngine {
    private static final int RATE = 22_050;
    private final Object source;
    /** Note events sorted by time: {sample, key, velocity (0 = off), channel}. */
    private final List<int[]> events = new ArrayList<>();
    /**
     * Per-key oscillator phase in cycles; it keeps running between notes.
     */
    private final double[] phase = new double[128];
    private final int[] level = new int[128];
    private int next;
    private long position;
    private long length;
    private boolean loop;
    private int volume = 255;

    public OsrsMusicEngine(Object source) {
        this.source = source;
    }

    public void load(int archive, boolean loop) {
        events.clear();
        java.util.Arrays.fill(level, 0);
        next = 0;
        position = 0;
        length = 0;
        this.loop = loop;
        try {
            byte[] midi = source instanceof byte[] bytes ? bytes : track(archive);
            if (midi == null) return;
            Sequence sequence = MidiSystem.getSequence(new ByteArrayInputStream(midi));
            // Ticks map to samples at the average rate of the whole sequence, so tempo changes are
            // averaged, not followed; a 2 s sequence of 960 ticks gives 44100 / 960 ≈ 45.9 samples
            // a tick.
            double samplesPerTick = RATE * (sequence.getMicrosecondLength() / 1e6) / Math.max(1, sequence.getTickLength());
            for (Track track : sequence.getTracks()) {
                for (int i = 0; i < track.size(); i++) {
                    MidiEvent event = track.get(i);
                    if (!(event.getMessage() instanceof ShortMessage m)) continue;
                    boolean on = m.getCommand() == ShortMessage.NOTE_ON, off = m.getCommand() == ShortMessage.NOTE_OFF;
                    // A NOTE_ON with velocity 0 is stored with level 0, so it acts as a note off.
                    if ((on || off) && m.getChannel() != 9)
                        events.add(new int[] {(int) (event.getTick() * samplesPerTick), m.getData1(), on ? m.getData2() : 0});
                }
            }
            // The sort is stable: events at the same sample keep their track order, and the later
            // one sets the key's level.
            events.sort((a, b) -> Integer.compare(a[0], b[0]));
            length = (long) (sequence.getTickLength() * samplesPerTick);
        } catch (Exception e) {
            // A track that fails to parse plays as silence.
            events.clear();
        }
    }

    public void volume(int volume) {
        this.volume = Math.max(0, Math.min(255, volume));
    }

    /** Mixes the next frames into mix (one int a frame) and writes them to pcm as stereo LE. */
    public void renderInto(int frames, int[] mix, byte[] pcm) {
        java.util.Arrays.fill(mix, 0, frames, 0);
        for (int f = 0; f < frames; f++, position++) {
            // Looping restarts from the first event with all keys silent; a track that does not
            // loop simply runs out of events.
            if (loop && length > 0 && position >= length) {
                position = 0;
                next = 0;
                java.util.Arrays.fill(level, 0);
            }
            while (next < events.size() && events.get(next)[0] <= position) {
                int[] e = events.get(next++);
                level[e[1]] = e[2];
            }
            double sample = 0;
            for (int key = 0; key < 128; key++) {
                if (level[key] == 0) continue;
                // Equal temperament from A4: key 69 advances 440 / 22050 ≈ 0.02 cycles a sample,
                // and key 81 advances twice that.
                phase[key] += 440 * Math.pow(2, (key - 69) / 12.0) / RATE;
                sample += Math.sin(phase[key] * 2 * Math.PI) * level[key];
            }
            // Velocity 127 at full volume gives an amplitude of about 5080 a key, so a few loud
            // keys together reach the clamp below.
            mix[f] = (int) (sample * 40 * volume / 255);
        }
        for (int f = 0; f < frames; f++) {
            int s = Math.max(-32768, Math.min(32767, mix[f]));
            // The mono sample goes to both channels, low byte first.
            pcm[f * 4] = pcm[f * 4 + 2] = (byte) s;
            pcm[f * 4 + 1] = pcm[f * 4 + 3] = (byte) (s >> 8);
        }
    }

    private static byte[] track(int archive) throws Exception {
        FileStore[] stores = Client.instance == null ? new FileStore[0] : Client.instance.cacheStores;
        byte[] packed = stores.length > 3 && stores[3] != null ? stores[3].decompress(archive) : null;
        if (packed == null) return null;
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(packed))) {
            return in.readAllBytes();
        }
    }
}
