/*
 * Holds the enhanced-effects switch, output volume (0..100) and spatial amount (0..50) as volatile
 * statics read by EnhancedAudio, loaded from user preferences at class initialization with the
 * same clamping that configure applies.
 */
package com.dravatra.audio;

import java.util.prefs.Preferences;

/** Persisted audio choices. */
public final class AudioSettings {
    private static final Preferences PREFS = Preferences.userRoot().node("dravatra/audio");

    public static volatile boolean enabled = PREFS.getBoolean("enhanced", true);
    public static volatile int volume = Math.max(0, Math.min(100, PREFS.getInt("volume", 80)));
    public static volatile int space = Math.max(0, Math.min(50, PREFS.getInt("space", 15)));

    /**
     * Ends with EnhancedAudio.reset, which drops cached renders and open clips made under the old
     * values.
     */
    public static void configure(boolean requestedEnabled, int requestedVolume, int requestedSpace) {
        enabled = requestedEnabled;
        volume = Math.max(0, Math.min(100, requestedVolume));
        space = Math.max(0, Math.min(50, requestedSpace));
        PREFS.putBoolean("enhanced", enabled);
        PREFS.putInt("volume", volume);
        PREFS.putInt("space", space);
        EnhancedAudio.reset();
    }

    private AudioSettings() {
    }
}
