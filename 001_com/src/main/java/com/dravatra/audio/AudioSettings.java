package com.dravatra.audio;

import java.util.prefs.Preferences;

/** Persisted audio choices. */
public final class AudioSettings {
    private static final Preferences PREFS = Preferences.userRoot().node("dravatra/audio");

    public static volatile boolean enabled = PREFS.getBoolean("enhanced", true);
    /**
     * Stored values are clamped again on load, so volume stays within 0–100 and space within 0–50.
     */
    public static volatile int volume = Math.clamp(PREFS.getInt("volume", 80), 0, 100);
    public static volatile int space = Math.clamp(PREFS.getInt("space", 15), 0, 50);

    public static void configure(boolean requestedEnabled, int requestedVolume, int requestedSpace) {
        enabled = requestedEnabled;
        volume = Math.clamp(requestedVolume, 0, 100);
        space = Math.clamp(requestedSpace, 0, 50);
        PREFS.putBoolean("enhanced", enabled);
        PREFS.putInt("volume", volume);
        PREFS.putInt("space", space);
        // Stops clips and clears cached renders so the new settings apply at once.
        EnhancedAudio.reset();
    }

    private AudioSettings() {
    }
}
