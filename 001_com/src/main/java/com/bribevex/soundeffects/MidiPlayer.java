/*
 * Plays one MIDI track at a time through the receiver MusicAudio opens; play and stop are
 * synchronized and share the sequencer and receiver, and play always stops the previous track
 * first.
 */
package com.bribevex.soundeffects;

import com.dravatra.audio.MusicAudio;

import java.io.ByteArrayInputStream;

import javax.sound.midi.MidiSystem;
import javax.sound.midi.Receiver;
import javax.sound.midi.Sequencer;

/** The legacy music player: plays a MIDI track through the synthesizer that MusicAudio opens. */
public class MidiPlayer {
    private Sequencer sequencer;
    private Receiver receiver;

    public synchronized void play(byte[] midi, boolean loop) {
        stop();
        try {
            // false leaves the sequencer unconnected to the default device, so its notes reach
            // only the receiver set below.
            sequencer = MidiSystem.getSequencer(false);
            sequencer.open();
            receiver = MusicAudio.openReceiver();
            sequencer.getTransmitter().setReceiver(receiver);
            sequencer.setSequence(new ByteArrayInputStream(midi));
            sequencer.setLoopCount(loop ? Sequencer.LOOP_CONTINUOUSLY : 0);
            sequencer.start();
        } catch (Exception e) {
            System.out.println("[music] legacy track not played: " + e);
            // Releases whatever opened before the failure.
            stop();
        }
    }

    public synchronized void stop() {
        if (sequencer != null) sequencer.close();
        if (receiver != null) receiver.close();
        sequencer = null;
        receiver = null;
    }
}
