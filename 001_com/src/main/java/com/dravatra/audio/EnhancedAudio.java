/*
 * Runs sound effects through one daemon scheduler thread. submit or drain filters a request and
 * schedules it after its delay. render fetches audio file bytes from SoundEffects, cached by id,
 * loops and settings. play then converts, scales and starts a javax Clip. A shared generation
 * counter lets stopPlaying and reset cancel scheduled work, since each task compares the
 * generation it captured before playing. Bundled replacement WAVs listed in ids.txt are loaded by
 * replacement, given a short stereo delay and repeated for loops, while enhance and header build
 * WAVs from raw samples.
 */
package com.dravatra.audio;

import com.bribevex.io.Buffer;
import com.bribevex.soundeffects.SoundEffects;
import com.bribevex.soundeffects.SoundPlayer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineUnavailableException;

/** Plays sound effects on a separate output path, optionally using bundled replacement effects. */
public final class EnhancedAudio {
    /**
     * At this rate the 749- and 1013-frame delays used in space and enhance are about 17 ms and 23
     * ms.
     */
    private static final int RATE = 44100;
    /**
     * Upper bound on submit tasks waiting or running; requests beyond it are dropped rather than
     * queued.
     */
    private static final int MAX_PENDING = 48;
    /**
     * play opens no new clip once this many are in PLAYING.
     */
    private static final int MAX_CLIPS = 16;
    /**
     * A single daemon thread runs every scheduled effect, preview and delayed close, so rendering
     * and playback are serialized and never keep the JVM alive.
     */
    private static final ScheduledThreadPoolExecutor AUDIO = new ScheduledThreadPoolExecutor(1, r -> {
        Thread thread = new Thread(r, "DravaTra-audio");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Open clips; entries leave only through close, called from the STOP listener, the scheduled
     * backstop, stopPlaying or reset.
     */
    private static final Set<Clip> PLAYING = ConcurrentHashMap.newKeySet();
    /**
     * Counts submit tasks scheduled but not finished; incremented in submit and decremented in
     * each task's finally.
     */
    private static final AtomicInteger PENDING = new AtomicInteger();
    /**
     * Bumped by stopPlaying and reset; tasks capture it when scheduled and give up once it has
     * moved on.
     */
    private static final AtomicInteger GENERATION = new AtomicInteger();
    /**
     * Access-ordered map acting as an LRU cache: a get in render refreshes an entry, and inserting
     * a 65th evicts the least recently used. Guarded by locking on the map itself.
     */
    private static final LinkedHashMap<String, byte[]> CACHE = new LinkedHashMap<>(64, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, byte[]> eldest) { return size() > 64; }
    };
    /**
     * Must be initialized before any call to replacement, which consults it first.
     */
    private static final Set<Integer> IDS = loadIds();
    public static final AtomicLong submitted = new AtomicLong();
    public static final AtomicLong started = new AtomicLong();
    public static final AtomicLong fallbacks = new AtomicLong();
    public static volatile String status = "Ready";
    /**
     * Epoch millis before which play refuses to open an output line, set after a line failure.
     */
    private static volatile long retryOutputAfter;

    static {
        // Cancelled scheduled tasks leave the queue at once instead of lingering until their delay
        // expires.
        AUDIO.setRemoveOnCancelPolicy(true);
        // Closes open clips and clears the cache as the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(EnhancedAudio::reset, "DravaTra-audio-close"));
    }
    /**
     * Parses one integer per line and skips lines that fail to parse. A missing or unreadable
     * resource yields an empty set, so replacement then returns null for every id.
     */
    private static Set<Integer> loadIds() {
        HashSet<Integer> ids = new HashSet<>();
        try (InputStream input = EnhancedAudio.class.getResourceAsStream("/audio/enhanced/ids.txt")) {
            if (input != null) new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8)).lines()
                    .forEach(line -> { try { ids.add(Integer.parseInt(line.trim())); } catch (NumberFormatException ignored) {} });
        } catch (IOException ignored) {}
        return Collections.unmodifiableSet(ids);
    }
    public static int packSize() { return IDS.size(); }
    /**
     * A value set for the calling thread takes precedence over the persisted setting.
     */
    public static boolean isEnabled() { return PREVIEW.get() != null ? PREVIEW.get() : AudioSettings.enabled; }
    // Per-thread override of the enabled setting while a preview is rendered.
    private static final ThreadLocal<Boolean> PREVIEW = new ThreadLocal<>();
    /**
     * Caches the five reflected queue fields per owner class, made accessible once. A class
     * lacking any of them makes get throw IllegalStateException wrapping the lookup failure.
     */
    private static final ClassValue<Map<String, Field>> QUEUE = new ClassValue<>() {
        @Override protected Map<String, Field> computeValue(Class<?> type) {
            Map<String, Field> fields = new HashMap<>();
            try {
                for (String name : new String[]{"soundCount", "sounds", "soundLoops", "soundVolume", "soundDelay"}) {
                    Field field = type.getDeclaredField(name);
                    field.setAccessible(true);
                    fields.put(name, field);
                }
                return fields;
            } catch (Exception exception) {
                throw new IllegalStateException(exception);
            }
        }
    };

    /**
     * Reads the owner's sound queue via reflection, empties it, and submits
     * each queued effect to this playback path.
     */
    public static void drain(Object owner) {
        try {
            Map<String, Field> fields = QUEUE.get(owner.getClass());
            int[] sounds = (int[]) fields.get("sounds").get(owner);
            int[] loops = (int[]) fields.get("soundLoops").get(owner);
            int[] volumes = (int[]) fields.get("soundVolume").get(owner);
            int[] delays = (int[]) fields.get("soundDelay").get(owner);
            // Clamped to the sounds array length so a larger stored count cannot index past it.
            int count = Math.min(fields.get("soundCount").getInt(owner), sounds.length);
            // Zeroed before submitting so the same entries are not drained again; the arrays keep
            // their contents.
            fields.get("soundCount").setInt(owner, 0);
            for (int index = 0; index < count; index++) {
                submit(sounds[index], loops[index], volumes[index], delays[index]);
            }
        } catch (ReflectiveOperationException exception) {
            status = "Sound queue unavailable";
        }
    }

    /** Stops all playing clips and invalidates effects that are still scheduled. */
    public static void stopPlaying() {
        // Incremented before closing so tasks already scheduled skip play even if they start while
        // the loop runs.
        GENERATION.incrementAndGet();
        for (Clip clip : PLAYING) close(clip);
    }

    /**
     * Like stopPlaying, but it also drops every cached render and sets status to match the current
     * enabled setting.
     */
    public static void reset() {
        GENERATION.incrementAndGet();
        synchronized (CACHE) { CACHE.clear(); }
        for (Clip clip : PLAYING) close(clip);
        status = AudioSettings.enabled ? "OSRS effects enabled" : "Original effects enabled";
    }

    /**
     * Removes from PLAYING before stopping, so the repeated call made by the STOP listener finds
     * nothing to remove; errors from an already closed clip are ignored.
     */
    private static void close(Clip clip) {
        PLAYING.remove(clip);
        try { clip.stop(); clip.close(); } catch (Exception ignored) {}
    }

    /**
     * The last eight submit requests as id/loops/mode strings, recorded before any filtering and
     * guarded by the deque's own lock.
     */
    private static final ArrayDeque<String> RECENT = new ArrayDeque<>();
    public static String recentEvents() { synchronized (RECENT) { return RECENT.toString(); } }

    /** Plays the bundled replacement for an effect id, regardless of the enabled setting. */
    public static void previewEffect(int id) {
        // Captured so a stopPlaying or reset before the task runs cancels the preview.
        int generation = GENERATION.get();
        AUDIO.execute(() -> {
            try {
                byte[] wav = replacement(id, 1);
                // An origin of player volume plus 8 gives a gain difference of 8, that is -10 dB,
                // or about 0.316 times AudioSettings.volume/100.
                if (wav != null) play(wav, Math.max(1, SoundPlayer.getVolume() + 8), generation);
            } catch (Exception exception) { status = "Preview unavailable: " + exception.getClass().getSimpleName(); }
        });
    }

    public static void submit(int id, int loops, int volume, int delay) {
        synchronized (RECENT) { if (RECENT.size() == 8) RECENT.removeFirst(); RECENT.addLast(id + "/" + loops + "/" + (AudioSettings.enabled ? "OSRS" : "original")); }
        // Rejects ids outside 0..4999, non-positive volumes, a player volume of 4, volumes not
        // above the player volume and a zero settings volume, all before PENDING is touched.
        if (id < 0 || id >= 5000 || volume <= 0 || SoundPlayer.getVolume() == 4
                || volume - SoundPlayer.getVolume() <= 0 || AudioSettings.volume == 0) return;
        // Incrementing and then checking reserves a slot atomically; the 49th outstanding request
        // undoes its increment and is dropped.
        if (PENDING.incrementAndGet() > MAX_PENDING) { PENDING.decrementAndGet(); return; }
        int generation = GENERATION.get();
        submitted.incrementAndGet();
        // The delay is clamped to 0..10000 ms, so -5 runs at once and 60000 waits 10 s.
        AUDIO.schedule(() -> {
            try {
                if (generation != GENERATION.get()) return;
                byte[] wav = render(id, loops);
                // Generation is checked again after render because a stop may happen while
                // rendering.
                if (wav != null && generation == GENERATION.get()) play(wav, volume, generation);
            }
            catch (Exception exception) { status = "Sound skipped: " + exception.getClass().getSimpleName(); }
            finally { PENDING.decrementAndGet(); }
        }, Math.max(0, Math.min(10_000, delay)), TimeUnit.MILLISECONDS);
    }

    public static void preview(boolean enhanced) {
        int generation = GENERATION.get();
        AUDIO.execute(() -> {
            try {
                byte[] wav;
                // The enhanced branch plays bundled replacement 202. Otherwise SoundEffects
                // renders 202 with PREVIEW forced false, so isEnabled reports false on this
                // thread; the override is removed in finally.
                if (enhanced) wav = replacement(202, 1);
                else { try { PREVIEW.set(false); synchronized (SoundEffects.class) {
                    Buffer buffer = SoundEffects.data(1, 202); wav = buffer == null ? null : Arrays.copyOf(buffer.payload, buffer.currentPosition);
                } } finally { PREVIEW.remove(); } }
                if (wav != null) play(wav, Math.max(1, SoundPlayer.getVolume() + 8), generation);
            } catch (Exception exception) { status = "Preview unavailable: " + exception.getClass().getSimpleName(); }
        });
    }

    public static byte[] render(int id, int loops) {
        // The key includes enabled and space, for example 202:1:true:15, so changing either
        // setting produces a separate entry.
        String key = id + ":" + loops + ":" + AudioSettings.enabled + ":" + AudioSettings.space;
        // Lookup and insert lock CACHE separately, so two threads may render the same key, and the
        // later put replaces the entry.
        synchronized (CACHE) { byte[] hit = CACHE.get(key); if (hit != null) return hit; }
        byte[] data;
        // SoundEffects is locked while rendering, and its buffer is copied up to currentPosition
        // inside the lock.
        synchronized (SoundEffects.class) {
            // loops is clamped to 1..8; a null buffer means there is nothing to play.
            Buffer buffer = SoundEffects.data(Math.max(1, Math.min(8, loops)), id);
            if (buffer == null) return null;
            data = Arrays.copyOf(buffer.payload, buffer.currentPosition);
        }
        // Results over 4 MiB are returned but not cached.
        if (data.length <= 4_194_304) {
            synchronized (CACHE) { CACHE.put(key, data); }
        }
        return data;
    }

    public static byte[] replacement(int id, int loops) {
        if (!IDS.contains(id)) return null;
        // Any failure while reading or processing counts as a fallback and returns null.
        try (InputStream input = EnhancedAudio.class.getResourceAsStream("/audio/enhanced/" + id + ".wav")) {
            if (input == null) return null;
            byte[] wav = input.readAllBytes();
            // Rejects files shorter than the 44-byte header assumed below, or whose marker bytes
            // at offsets 0 and 8 differ.
            if (wav.length < 44 || wav[0] != 'R' || wav[8] != 'W') return null;
            // Every id except 334 gets the stereo delay from space.
            if (id != 334) wav = space(wav);
            int count = Math.max(1, Math.min(8, loops));
            if (count == 1) return wav;
            // Loops repeat everything after the first 44 bytes. A 1044-byte file with loops 3 has
            // payload 1000 and combined length 3044, and its size fields become 3036 at offset 4
            // and 3000 at offset 40.
            int payload = wav.length - 44;
            byte[] combined = new byte[44 + payload * count];
            System.arraycopy(wav, 0, combined, 0, 44);
            for (int i = 0; i < count; i++) System.arraycopy(wav, 44, combined, 44 + i * payload, payload);
            put32(combined, 4, combined.length - 8);
            put32(combined, 40, combined.length - 44);
            return combined;
        } catch (Exception exception) { fallbacks.incrementAndGet(); return null; }
    }

    /**
     * Reads the data as 16-bit little-endian stereo frames of 4 bytes and averages both channels
     * to mono. Each channel is then written as mono plus a copy delayed 749 (left) or 1013 (right)
     * frames, scaled by space*0.002 (0.03 at the default 15) and clamped to ±31000. Bytes past the
     * last whole frame keep their values from the clone.
     */
    private static byte[] space(byte[] wav) {
        int frames = (wav.length - 44) / 4; float[] mono = new float[frames];
        for (int i = 0; i < frames; i++) { int off = 44 + i * 4; mono[i] = ((short) ((wav[off] & 255) | (wav[off + 1] << 8))
                + (short) ((wav[off + 2] & 255) | (wav[off + 3] << 8))) * 0.5f; }
        byte[] out = wav.clone(); double wet = AudioSettings.space * 0.002;
        for (int i = 0; i < frames; i++) { put16(out, 44 + i * 4, (int) Math.max(-31000, Math.min(31000, mono[i] + (i >= 749 ? mono[i - 749] * wet : 0))));
            put16(out, 46 + i * 4, (int) Math.max(-31000, Math.min(31000, mono[i] + (i >= 1013 ? mono[i - 1013] * wet : 0)))); }
        return out;
    }

    /**
     * Resamples to 44100 Hz by linear interpolation, capped at 30 s (1,323,000 frames). It
     * normalizes so the peak reaches at most 30000/32768 of full scale, then applies the same
     * stereo delay as space.
     */
    public static byte[] enhance(int[] samples, int rate) {
        int outputLength = (int) Math.min(samples.length * (long) RATE / rate, 30L * RATE);
        float[] mono = new float[outputLength];
        double peak = 1;
        // peak starts at 1 so all-zero input still gives a finite gain; a peak of 60000 gives
        // 0.5/32768.
        for (int sample : samples) peak = Math.max(peak, Math.abs((double) sample));
        double gain = Math.min(1, 30_000.0 / peak) / 32768.0;
        for (int i = 0; i < outputLength; i++) {
            // At rate 22050, output frame 3 reads source position 1.5 and averages samples 1 and
            // 2; indices clamp to the last sample at the end.
            double src = i * (double) rate / RATE;
            int left = (int) src;
            double frac = src - left;
            mono[i] = (float) ((samples[Math.min(left, samples.length - 1)] * (1 - frac)
                    + samples[Math.min(left + 1, samples.length - 1)] * frac) * gain);
        }
        byte[] wav = header(outputLength, 2, RATE, 16);
        double wet = AudioSettings.space * 0.002;
        // A linear fade of up to 90 frames at each end, shortened to half the length for short
        // output; a one-frame output gets fade 0 and no ramp.
        int fade = Math.min(90, outputLength / 2);
        for (int i = 0; i < outputLength; i++) {
            double edge = fade == 0 ? 1 : Math.min(1, Math.min(i + 1, outputLength - i) / (double) fade);
            double left = mono[i] + (i >= 749 ? mono[i - 749] * wet : 0);
            double right = mono[i] + (i >= 1013 ? mono[i - 1013] * wet : 0);
            // Clamped to ±0.97 before scaling to 16 bits.
            put16(wav, 44 + i * 4, (int) (Math.max(-0.97, Math.min(0.97, left * edge)) * 32767));
            put16(wav, 46 + i * 4, (int) (Math.max(-0.97, Math.min(0.97, right * edge)) * 32767));
        }
        return wav;
    }

    /**
     * Copies a fixed 44-byte template, then writes total size minus 8, channels, rate, byte rate,
     * block alignment, bit depth and data size. For example, 100 frames of 2 channels at 16 bits
     * give 444 bytes, with 436 and 400 as the sizes.
     */
    public static byte[] header(int frames, int channels, int rate, int bits) {
        byte[] wav = new byte[44 + frames * channels * (bits / 8)];
        System.arraycopy(new byte[]{82, 73, 70, 70, 0, 0, 0, 0, 87, 65, 86, 69, 102, 109, 116, 32, 16, 0, 0, 0, 1, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 100, 97, 116, 97, 0, 0, 0, 0}, 0, wav, 0, 44);
        put32(wav, 4, wav.length - 8); put16(wav, 22, channels); put32(wav, 24, rate);
        put32(wav, 28, rate * channels * bits / 8); put16(wav, 32, channels * bits / 8); put16(wav, 34, bits); put32(wav, 40, wav.length - 44);
        return wav;
    }

    /**
     * Writes little-endian; put32 stores the low 16 bits, then the high 16 bits.
     */
    private static void put16(byte[] bytes, int offset, int value) { bytes[offset] = (byte) value; bytes[offset + 1] = (byte) (value >>> 8); }
    private static void put32(byte[] bytes, int offset, int value) { put16(bytes, offset, value); put16(bytes, offset + 2, value >>> 16); }
    /**
     * Converts the request's origin volume minus the player volume to decibels. A difference of
     * 1..9 gives (diff-9)*10 dB, so 5 gives -40 dB; 10 gives +6 dB; anything else gives 0 dB. The
     * linear factor is scaled by the settings volume, so a difference of 9 at volume 80 gives 0.8.
     */
    private static double gain(int origin) { int diff = origin - SoundPlayer.getVolume();
        int dial = diff >= 1 && diff <= 9 ? (diff - 9) * 10 : diff == 10 ? 6 : 0;
        return Math.pow(10, dial / 20.0) * AudioSettings.volume / 100.0; }

    private static void play(byte[] wav, int origin, int generation) throws Exception {
        // Rechecks the generation and mute conditions because they may have changed while the task
        // waited.
        if (generation != GENERATION.get() || SoundPlayer.getVolume() == 4 || AudioSettings.volume == 0) return;
        if (System.currentTimeMillis() < retryOutputAfter) return;
        // Checked without reserving a slot; play, the only method that adds to PLAYING, runs only
        // on the audio thread.
        if (PLAYING.size() >= MAX_CLIPS) return;
        Clip clip = null;
        try (AudioInputStream stream = AudioSystem.getAudioInputStream(new ByteArrayInputStream(wav))) {
            AudioFormat source = stream.getFormat();
            // Re-encodes to signed 16-bit little-endian at the source rate and channel count, so
            // the gain loop can treat every two bytes as one sample.
            AudioFormat format = new AudioFormat(source.getSampleRate(), 16, source.getChannels(), true, false);
            try (AudioInputStream converted = AudioSystem.getAudioInputStream(format, stream)) {
                byte[] pcm = converted.readAllBytes();
                double dial = gain(origin);
                // Multiplies each sample in place by the gain and clamps it to ±32767.
                for (int i = 0; i + 1 < pcm.length; i += 2)
                    put16(pcm, i, (int) Math.max(-32767, Math.min(32767, (short) ((pcm[i] & 255) | (pcm[i + 1] << 8)) * dial)));
                clip = AudioSystem.getClip();
                Clip finishing = clip;
                // Closing on STOP removes clips that finish normally from PLAYING.
                clip.addLineListener(event -> { if (event.getType() == LineEvent.Type.STOP) close(finishing); });
                clip.open(format, pcm, 0, pcm.length);
                // A stop during conversion or open means this clip must not start.
                if (generation != GENERATION.get()) { clip.close(); return; }
                PLAYING.add(clip); clip.start(); started.incrementAndGet();
                status = AudioSettings.enabled ? "Playing OSRS effects" : "Playing original effects";
                // A backstop close after the clip's length plus 250 ms, and at least 100 ms,
                // covers the case where no STOP event arrives; a 1.2 s clip is closed after 1450
                // ms.
                AUDIO.schedule(() -> close(finishing), Math.max(100, clip.getMicrosecondLength() / 1000 + 250),
                        TimeUnit.MILLISECONDS);
            }
        } catch (LineUnavailableException | IllegalArgumentException exception) {
            // No usable output line: skip playback and back off for five seconds.
            if (clip != null) close(clip);
            retryOutputAfter = System.currentTimeMillis() + 5_000L;
            status = "Audio output unavailable — check your sound device";
        }
    }

    public static int activeClips() { return PLAYING.size(); }
    public static int pending() { return PENDING.get(); }
    private EnhancedAudio() {}
}
