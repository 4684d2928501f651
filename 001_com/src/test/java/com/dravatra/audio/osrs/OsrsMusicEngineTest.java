/*
 * Tests OsrsMusicEngine on a one-note MIDI file built in memory: peak renders 512 samples into a
 * mix buffer and returns the largest absolute sample, so 0 means silence.
 */
package com.dravatra.audio.osrs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.ByteArrayOutputStream;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
import org.junit.jupiter.api.Test;

class OsrsMusicEngineTest {
    private static byte[] oneNote() throws Exception {
        // At 24 ticks per quarter note, the note-off at tick 24 ends note 69 (velocity 100) after
        // one quarter note.
        Sequence sequence = new Sequence(Sequence.PPQ, 24);
        Track track = sequence.createTrack();
        track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, 69, 100), 0));
        track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, 69, 0), 24));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Writes the sequence as a type 1 standard MIDI file, which is the byte form the engine
        // constructor takes.
        MidiSystem.write(sequence, 1, out);
        return out.toByteArray();
    }

    private static int peak(OsrsMusicEngine engine) {
        int[] mix = new int[512];
        engine.renderInto(512, mix, new byte[2048]);
        int peak = 0;
        for (int sample : mix) peak = Math.max(peak, Math.abs(sample));
        return peak;
    }

    @Test
    void notesOfTheTrackAreHeardAndMutedByVolume() throws Exception {
        OsrsMusicEngine engine = new OsrsMusicEngine(oneNote());
        engine.load(0, false);
        // The result of this first render is discarded; only the second render is checked.
        peak(engine);
        assertNotEquals(0, peak(engine));
        engine.volume(0);
        assertEquals(0, peak(engine));
    }

    @Test
    void noTrackRendersSilence() {
        // A null track with any id loaded must produce an all-zero mix.
        OsrsMusicEngine engine = new OsrsMusicEngine(null);
        engine.load(12345, true);
        assertEquals(0, peak(engine));
    }
}
