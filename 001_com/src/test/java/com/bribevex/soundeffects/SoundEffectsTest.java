/*
 * Tests the SoundEffects lookup that turns an effect id into a WAV buffer, and how
 * Client.processAudioCycle drains its sound queue under the legacy and new engines. Tests write to
 * static state (AudioSettings, Configuration, SoundEffects.effects), and restore puts back only
 * the enabled flag and slot 370 after each test.
 */
package com.bribevex.soundeffects;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.bribevex.Client;
import com.bribevex.Configuration;
import com.bribevex.io.Buffer;
import com.dravatra.audio.AudioSettings;
import com.dravatra.audio.EnhancedAudio;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SoundEffectsTest {
    /**
     * JUnit 5 builds a new instance for each test method by default, so this field holds the flag
     * as it stood before that test.
     */
    private final boolean enhanced = AudioSettings.enabled;

    @AfterEach
    void restore() {
        AudioSettings.enabled = enhanced;
        // Clears the effect injected into slot 370 so that later tests do not see it.
        SoundEffects.effects[370] = null;
    }

    @Test
    void newerCombatIdsPlayTheirClassicEffect() {
        AudioSettings.enabled = false;
        SoundEffects.effects[370] = new int[] {100, -100, 200};
        // The test expects id 4200 to resolve to the effect stored in slot 370.
        Buffer wav = SoundEffects.data(2, 4200);
        // The expected position is a 44-byte header plus 12 data bytes, so 56 in all.
        assertEquals(44 + 2 * 6, wav.currentPosition);
        // Reads the little-endian 16-bit sample at offset 46, the second sample after the header,
        // which should be the -100 from the injected table.
        assertEquals(-100, (short) ((wav.payload[46] & 255) | wav.payload[47] << 8));
        assertNull(SoundEffects.data(1, 371));
    }

    @Test
    void bundledCurseEffectsComeFirst() {
        Buffer curse = SoundEffects.data(1, 4380);
        assertEquals('R', curse.payload[0]);
        assertEquals(curse.payload.length, curse.currentPosition);
    }

    /**
     * The queued sound has id 370, one loop and volume 8; the new engine should submit it once and
     * empty the queue.
     */
    @Test
    void queuedSoundsAreDrainedByTheNewEngineOncePerCycle() {
        Configuration.newAudioEngine = true;
        AudioSettings.volume = 80;
        Client client = new Client();
        client.sounds[0] = 370;
        client.soundLoops[0] = 1;
        client.soundVolume[0] = 8;
        client.soundCount = 1;
        // The counter is shared and static, so the check is made relative to this snapshot.
        long before = EnhancedAudio.submitted.get();
        client.processAudioCycle();
        assertEquals(0, client.soundCount);
        assertEquals(before + 1, EnhancedAudio.submitted.get());
    }

    @Test
    void legacyQueueWaitsForTheDelay() {
        Configuration.newAudioEngine = false;
        Client client = new Client();
        client.sounds[0] = 371;
        client.soundDelay[0] = 40;
        client.soundCount = 1;
        // With a delay of 40, the first cycle leaves the sound queued and the second removes it.
        client.processAudioCycle();
        assertEquals(1, client.soundCount);
        client.processAudioCycle();
        assertEquals(0, client.soundCount);
    }
}
