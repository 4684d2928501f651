package com.bribevex.soundeffects;

import java.io.ByteArrayInputStream;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineEvent;

/** Legacy effect output: the player's effect level (0 loudest, 4 muted) and one clip per effect. */
public class SoundPlayer {
    /** Set from the sound-volume setting. */
    public static int volume;

    public static int getVolume() {
        return volume;
    }

    /** Plays a WAV effect at the player's level, each level 4 dB quieter; false when no line opens. */
    public static boolean play(byte[] wav) {
        if (wav == null || volume >= 4) return false;
        try (AudioInputStream stream = AudioSystem.getAudioInputStream(new ByteArrayInputStream(wav))) {
            Clip clip = AudioSystem.getClip();
            clip.open(stream);
            if (clip.isControlSupported(FloatControl.Type.MASTER_GAIN))
                ((FloatControl) clip.getControl(FloatControl.Type.MASTER_GAIN)).setValue(-4f * volume);
            clip.addLineListener(event -> { if (event.getType() == LineEvent.Type.STOP) clip.close(); });
            clip.start();
            return true;
        } catch (Exception | LinkageError e) {
            return false;
        }
    }
}
