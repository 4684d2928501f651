/*
 * Builds animation sequences by hand into fixed slots of Animation.animations and parses bundled
 * frame files into Frame.animationlist. install() grows the sequence table if needed and creates
 * each Animation through its no-argument constructor. It fills in frame ids and per-frame
 * durations, and puts -1 in every secondary frame. It then calls animations() on Berserker341,
 * Miasmic342 and Fang343. installFrames() grows the frame table, parses ids 19300 to 19303 with
 * load, then calls frames() on the same three classes. Any failure inside either table step is
 * rethrown as IllegalStateException before those follow-up calls run.
 */
package com.bribevex.cache.anim;

import com.bribevex.Berserker341;
import com.bribevex.Fang343;
import com.bribevex.Miasmic342;
import com.bribevex.io.Buffer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.Arrays;

public final class CurseAnimations310 {
    private CurseAnimations310() {}

    /**
     * Reads a whole resource under /curses/ into memory in 8 KB chunks. A missing resource raises
     * IOException carrying the path, and try-with-resources closes the stream on every exit.
     */
    private static byte[] bytes(String path) throws IOException {
        try (InputStream in = CurseAnimations310.class.getResourceAsStream("/curses/" + path)) {
            if (in == null) {
                throw new IOException(path);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int read;
            while ((read = in.read(chunk)) != -1) {
                out.write(chunk, 0, read);
            }
            return out.toByteArray();
        }
    }

    public static void install() {
        try {
            // 21651 is the smallest length that holds index 21650, the highest slot written below.
            // copyOf keeps existing entries and pads with null, and a table that is already larger
            // is left as is.
            if (Animation.animations.length <= 21650) {
                Animation.animations = Arrays.copyOf(Animation.animations, 21651);
            }
            // getDeclaredConstructor plus setAccessible lets the no-argument constructor be called
            // whatever its visibility. The same constructor object is reused for all seven
            // sequences.
            Constructor<Animation> constructor = Animation.class.getDeclaredConstructor();
            constructor.setAccessible(true);

            Animation leech = constructor.newInstance();
            // frameCount must match the length of primaryFrames and durations: here 30 ids and 30
            // durations of 3.
            leech.frameCount = 30;
            leech.primaryFrames = new int[] {
                1264844825,1264844809,1264844828,1264844870,1264844918,1264845000,1264844871,1264844942,
                1264844955,1264845025,1264844894,1264844999,1264844827,1264844946,1264844949,1264844952,
                1264844889,1264845018,1264844989,1264845013,1264844983,1264844932,1264844868,1264844906,
                1264844881,1264844800,1264844811,1264844839,1264844956,1264844924
            };
            // secondaryFrames is sized from frameCount, so frameCount has to be set first. It
            // holds -1 for every frame, the same pattern used for every sequence in this method.
            leech.secondaryFrames = new int[leech.frameCount];
            Arrays.fill(leech.secondaryFrames, -1);
            leech.durations = new int[] {
                3,3,3,3,3,3,3,3,3,3,
                3,3,3,3,3,3,3,3,3,3,
                3,3,3,3,3,3,3,3,3,3
            };
            leech.playerOffhand = 0;
            leech.playerMainhand = 0;
            leech.animatingPrecedence = 3;
            leech.priority = 1;
            Animation.animations[11500] = leech;

            Animation split = constructor.newInstance();
            // Twenty-four frames whose last id repeats the first. The durations are 1 + 10 + 10 +
            // 2 + 1 = 24 entries: 9, twenty-two 3s, then 15, for 90 in total.
            split.frameCount = 24;
            split.primaryFrames = new int[] {
                1264910338,1264910352,1264910357,1264910344,1264910349,1264910341,1264910350,1264910336,
                1264910353,1264910347,1264910337,1264910355,1264910342,1264910351,1264910346,1264910348,
                1264910356,1264910340,1264910343,1264910339,1264910358,1264910345,1264910354,1264910338
            };
            split.secondaryFrames = new int[split.frameCount];
            Arrays.fill(split.secondaryFrames, -1);
            split.durations = new int[] {
                9,
                3,3,3,3,3,3,3,3,3,3,
                3,3,3,3,3,3,3,3,3,3,
                3,3,
                15
            };
            Animation.animations[11501] = split;

            Animation left = constructor.newInstance();
            left.frameCount = 16;
            left.primaryFrames = new int[] {
                1264975877,1264975909,1264975907,1264975914,1264975875,1264975943,1264975926,1264975891,
                1264975936,1264975942,1264975937,1264975896,1264975890,1264975928,1264975902,1264975903
            };
            left.secondaryFrames = new int[left.frameCount];
            Arrays.fill(left.secondaryFrames, -1);
            left.durations = new int[] {2,2,2,2,2,2,2,2,2,2,2,2,2,2,2,2};
            Animation.animations[11502] = left;

            Animation guard = constructor.newInstance();
            // Seventeen frames: eight durations of 4 followed by nine of 3, 59 in total.
            guard.frameCount = 17;
            guard.primaryFrames = new int[] {
                1264975960,1264975965,1264975894,1264975883,1264975941,1264975922,1264975938,1264975919,
                1264975879,1264975950,1264975923,1264975920,1264975959,1264975930,1264975921,1264975934,
                1264975900
            };
            guard.secondaryFrames = new int[guard.frameCount];
            Arrays.fill(guard.secondaryFrames, -1);
            guard.durations = new int[] {4,4,4,4,4,4,4,4,3,3,3,3,3,3,3,3,3};
            Animation.animations[11503] = guard;

            Animation turmoil = constructor.newInstance();
            turmoil.frameCount = 18;
            turmoil.primaryFrames = new int[] {
                1264844805,1264844873,1264844851,1264844823,1264844886,1264845009,1264844953,1264845026,
                1264844985,1264844891,1264844810,1264844847,1264844933,1264844815,1264844838,1264844965,
                1264844976,1264844835
            };
            turmoil.secondaryFrames = new int[turmoil.frameCount];
            Arrays.fill(turmoil.secondaryFrames, -1);
            turmoil.durations = new int[] {5,5,5,4,4,3,5,3,2,5,5,5,5,5,5,5,5,5};
            turmoil.playerOffhand = 0;
            turmoil.playerMainhand = 0;
            // Only this sequence sets forcedPriority, and it sets animatingPrecedence and priority
            // to 0 where leech uses 3 and 1.
            turmoil.forcedPriority = 6;
            turmoil.animatingPrecedence = 0;
            turmoil.priority = 0;
            Animation.animations[11504] = turmoil;

            Animation combatTeleport311 = constructor.newInstance();
            // The 83 ids run consecutively from 1265041408 to 1265041490. Their durations are
            // filled with 1 rather than written out, so the array length follows frameCount
            // automatically.
            combatTeleport311.frameCount = 83;
            combatTeleport311.primaryFrames = new int[] {
                1265041408,1265041409,1265041410,1265041411,1265041412,1265041413,1265041414,1265041415,
                1265041416,1265041417,1265041418,1265041419,1265041420,1265041421,1265041422,1265041423,
                1265041424,1265041425,1265041426,1265041427,1265041428,1265041429,1265041430,1265041431,
                1265041432,1265041433,1265041434,1265041435,1265041436,1265041437,1265041438,1265041439,
                1265041440,1265041441,1265041442,1265041443,1265041444,1265041445,1265041446,1265041447,
                1265041448,1265041449,1265041450,1265041451,1265041452,1265041453,1265041454,1265041455,
                1265041456,1265041457,1265041458,1265041459,1265041460,1265041461,1265041462,1265041463,
                1265041464,1265041465,1265041466,1265041467,1265041468,1265041469,1265041470,1265041471,
                1265041472,1265041473,1265041474,1265041475,1265041476,1265041477,1265041478,1265041479,
                1265041480,1265041481,1265041482,1265041483,1265041484,1265041485,1265041486,1265041487,
                1265041488,1265041489,1265041490
            };
            combatTeleport311.secondaryFrames = new int[combatTeleport311.frameCount];
            Arrays.fill(combatTeleport311.secondaryFrames, -1);
            combatTeleport311.durations = new int[combatTeleport311.frameCount];
            Arrays.fill(combatTeleport311.durations, 1);
            Animation.animations[21420] = combatTeleport311;

            Animation spell11 = constructor.newInstance();
            spell11.frameCount = 26;
            spell11.primaryFrames = new int[] {
                1264975888,1264975945,1264975906,1264975927,1264975946,1264975949,1264975873,1264975878,
                1264975880,1264975957,1264975898,1264975932,1264975954,1264975874,1264975886,1264975895,
                1264975913,1264975924,1264975944,1264975897,1264975911,1264975893,1264975961,1264975904,
                1264975905,1264975887
            };
            // 1 + 10 + 10 + 5 = 26 entries, matching frameCount: 31 then twenty-five 1s, 56 in
            // total.
            spell11.durations = new int[] {
                31,
                1,1,1,1,1,1,1,1,1,1,
                1,1,1,1,1,1,1,1,1,1,
                1,1,1,1,1
            };
            spell11.secondaryFrames = new int[spell11.frameCount];
            Arrays.fill(spell11.secondaryFrames, -1);
            spell11.priority = 1;
            Animation.animations[21650] = spell11;
        } catch (Exception e) {
            throw new IllegalStateException("Ancient Curses sequences", e);
        }
        Berserker341.animations();
        Miasmic342.animations();
        Fang343.animations();
    }

    public static void installFrames() {
        try {
            // 19311 holds ids up to 19310, which covers the four ids loaded below.
            if (Frame.animationlist.length <= 19310) {
                Frame.animationlist = Arrays.copyOf(Frame.animationlist, 19311);
            }
            load(19300);
            load(19301);
            load(19302);
            load(19303);
        } catch (Exception e) {
            throw new IllegalStateException("Ancient Curses frames", e);
        }
        Berserker341.frames();
        Miasmic342.frames();
        Fang343.frames();
    }

    /**
     * Parses one frames-<id>.bin resource. A FrameBase is decoded from the start of the data, and
     * the rest is read big-endian through DataInputStream. The frames array starts at length 1 and
     * grows to slot + 1 when needed, so slots never listed stay null and a repeated slot
     * overwrites the earlier frame. A short file throws EOFException, which installFrames wraps.
     */
    private static void load(int id) throws Exception {
        byte[] data = bytes("frames-" + id + ".bin");
        Buffer b = new Buffer(data);
        FrameBase base = new FrameBase(b);
        // After the frame base: frame count, then per frame its slot, transform count and transforms.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, b.currentPosition, data.length - b.currentPosition));
        int frameCount = in.readUnsignedShort();
        Frame[] frames = new Frame[1];
        for (int i = 0; i < frameCount; i++) {
            int slot = in.readUnsignedShort();
            int count = in.readUnsignedShort();
            // Example: slots 0 then 5 grow the array from 1 to 6 entries, leaving 1 to 4 null.
            if (slot >= frames.length) {
                frames = Arrays.copyOf(frames, slot + 1);
            }
            Frame frame = new Frame();
            frame.base = base;
            frame.transformationCount = count;
            frame.transformationIndices = new int[count];
            frame.transformX = new int[count];
            frame.transformY = new int[count];
            frame.transformZ = new int[count];
            // Each transform takes 14 bytes: a 2-byte unsigned index and three 4-byte signed ints
            // for x, y and z.
            for (int j = 0; j < count; j++) {
                frame.transformationIndices[j] = in.readUnsignedShort();
                frame.transformX[j] = in.readInt();
                frame.transformY[j] = in.readInt();
                frame.transformZ[j] = in.readInt();
            }
            frames[slot] = frame;
        }
        // For a ByteArrayInputStream, available() is the count of unread bytes. Any leftover means
        // the layout did not match, and the file is rejected before the table is touched.
        if (in.available() != 0) {
            throw new IOException("trailing frame data");
        }
        // The table slot is written only after the whole file has parsed without error.
        Frame.animationlist[id] = frames;
    }
}
