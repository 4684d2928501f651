/*
 * Streams enhanced music for one chosen archive: play, stop and configure record the wanted state
 * and bump a shared generation counter under SIGNAL, waking a single daemon worker. The worker
 * reloads its OsrsMusicEngine whenever the generation it last loaded differs, renders 512-frame
 * blocks into 16-bit stereo PCM and writes them to a sound line it opens on demand and releases
 * when idle. Legacy playback is stopped on a separate single-thread executor, and openReceiver
 * wraps a system synthesizer so the enhanced mode can mute that other MIDI path.
 */
package com.dravatra.audio;

import com.dravatra.audio.osrs.OsrsMusicEngine;
import com.dravatra.hd.HdRuntime;
import com.bribevex.Client;
import com.bribevex.Configuration;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.Preferences;

import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Synthesizer;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

/** Plays OSRS music through software instruments on a background thread. */
public final class MusicAudio {
    private static final Preferences PREFS = Preferences.userRoot()
            .node("dravatra/audio");

    /**
     * Read once at class load and defaulting to on when nothing is stored; volatile because the
     * worker, the control thread and receivers read it without locking.
     */
    public static volatile boolean enabled = PREFS.getBoolean("musicEnhanced", true);

    public static volatile String status = "Music: OSRS instruments ready";

    /**
     * Set while a legacy stop task is queued or running and cleared in its finally block, so at
     * most one such task is pending.
     */
    private static final AtomicBoolean stoppingLegacy = new AtomicBoolean();
    private static final ExecutorService LEGACY_CONTROL =
            Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "DravaTra-legacy-music-control");
                t.setDaemon(true);
                return t;
            });
    private static final Object SIGNAL = new Object();
    /**
     * Archive the worker should play, or -1 for silence; written under SIGNAL and checked by the
     * worker's idle loop.
     */
    private static volatile int archive = -1;
    /**
     * Bumped on every request change; the worker compares it with the generation it loaded to
     * decide on a reload, and with its snapshot to drop a block that went stale while rendering.
     */
    private static volatile int generation;
    private static volatile boolean loaded;

    static {
        // The worker starts on first use of the class; as a daemon it does not keep the JVM alive.
        Thread worker = new Thread(MusicAudio::worker, "DravaTra-OSRS-music");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Each call opens its own synthesizer, and closing the returned receiver closes both the inner
     * receiver and that synthesizer.
     */
    public static Receiver openReceiver() throws MidiUnavailableException {
        Synthesizer synthesizer = MidiSystem.getSynthesizer();
        synthesizer.open();
        Receiver receiver = synthesizer.getReceiver();
        return new Receiver() {
            @Override
            public void send(MidiMessage message, long timeStamp) {
                // While enhanced music is on, only all-sound-off and all-notes-off
                // messages reach the synthesizer.
                if (!enabled || message instanceof ShortMessage sm
                        && sm.getCommand() == ShortMessage.CONTROL_CHANGE
                        && (sm.getData1() == 120 || sm.getData1() == 123)) {
                    receiver.send(message, timeStamp);
                }
            }

            @Override
            public void close() {
                receiver.close();
                synthesizer.close();
            }
        };
    }

    /**
     * Returns early when the mode is unchanged, so the preference write and generation bump happen
     * only on a real switch; the bump wakes the worker to idle or reload.
     */
    public static void configure(boolean enabled) {
        if (MusicAudio.enabled == enabled) return;
        MusicAudio.enabled = enabled;
        PREFS.putBoolean("musicEnhanced", enabled);
        if (enabled) stopLegacy();
        synchronized (SIGNAL) {
            generation++;
            SIGNAL.notifyAll();
        }
        // Widget changes for the new mode happen on the render thread.
        HdRuntime.onRenderThread(
                () -> MusicLibrary.modeChanged(enabled));
    }

    /**
     * A repeat request for the same archive returns before bumping the generation, so the current
     * track keeps playing instead of reloading, and stopLegacy is not reached.
     */
    public static void play(int archive) {
        synchronized (SIGNAL) {
            if (MusicAudio.archive == archive) return;
            MusicAudio.archive = archive;
            generation++;
            SIGNAL.notifyAll();
        }
        stopLegacy();
    }

    private static void stopLegacy() {
        // Concurrent callers return at once; the pending task will stop the legacy player anyway.
        if (!stoppingLegacy.compareAndSet(false, true)) return;
        LEGACY_CONTROL.execute(() -> {
            try {
                // enabled is checked again here because the mode may have been switched off
                // between queuing and running.
                if (enabled && Client.midi_player != null) Client.midi_player.stop();
            } finally {
                stoppingLegacy.set(false);
            }
        });
    }

    public static void stop() {
        synchronized (SIGNAL) {
            archive = -1;
            generation++;
            SIGNAL.notifyAll();
        }
    }

    public static boolean enhancedLoaded() {
        return loaded;
    }

    private static void worker() {
        OsrsMusicEngine player = new OsrsMusicEngine(null);
        // pcm is sized for 512 stereo frames at two bytes per sample: 512 × 2 × 2 = 2048.
        int[] mix = new int[1024];
        byte[] pcm = new byte[2048];
        SourceDataLine line = null;
        // Since generation starts at 0, -1 forces a load on the first active pass.
        int loadedGeneration = -1;
        long retryAt = 0;
        while (true) {
            try {
                // The condition is rechecked under SIGNAL before waiting, so a notify arriving
                // between the check and the wait is not lost.
                while (!enabled || archive < 0) {
                    loaded = false;
                    if (line != null) {
                        line.stop();
                        line.flush();
                        line.close();
                        line = null;
                    }
                    synchronized (SIGNAL) {
                        if (!enabled || archive < 0) SIGNAL.wait();
                    }
                }
                // Client mute and zero volume do not notify SIGNAL, so this branch pauses the line
                // and polls every 100 ms while keeping the line open.
                if (!Configuration.enableMusic || Client.musicVolume <= 0) {
                    if (line != null) {
                        line.stop();
                        line.flush();
                    }
                    synchronized (SIGNAL) {
                        SIGNAL.wait(100);
                    }
                    continue;
                }

                int ourGeneration = generation;
                if (loadedGeneration != ourGeneration) {
                    // Flushing drops audio still buffered from the previous track so the switch is
                    // heard at once.
                    if (line != null) line.flush();
                    player.load(archive, true);
                    loadedGeneration = ourGeneration;
                    loaded = true;
                    status = "Music: authentic OSRS instruments";
                }
                if (line == null) {
                    // After a failure the line is not reopened until the 5 s delay passes,
                    // checking every 200 ms.
                    if (System.currentTimeMillis() < retryAt) {
                        Thread.sleep(200);
                        continue;
                    }
                    // 22,050 Hz, 16-bit, stereo, signed little-endian; the 16 KiB buffer holds
                    // 4096 frames, about 186 ms.
                    AudioFormat format = new AudioFormat(22_050.0f, 16, 2, true, false);
                    line = AudioSystem.getSourceDataLine(format);
                    line.open(format, 16 * 1024);
                    line.start();
                }
                if (!line.isRunning()) line.start();
                player.volume(Client.musicVolume);
                player.renderInto(512, mix, pcm);
                // A block rendered for an older generation, or after the mode was disabled, is
                // discarded rather than played.
                if (ourGeneration == generation && enabled) line.write(pcm, 0, pcm.length);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                return;
            } catch (Exception e) {
                // loadedGeneration is left untouched, so a load that threw is retried on the next
                // pass.
                loaded = false;
                status = "OSRS music unavailable: " + e.getClass().getSimpleName();
                if (line != null) {
                    line.close();
                    line = null;
                }
                retryAt = System.currentTimeMillis() + 5_000L;
                try {
                    Thread.sleep(250);
                } catch (InterruptedException ie) {
                    return;
                }
            }
        }
    }

    private MusicAudio() {}
}
