/*
 * Builds one NPC's client assets from classpath resources and hard-coded tables, and writes them
 * into the game's global static registries. Models are read from resource files and passed to
 * Model.register. Frame sets are parsed from binary resources into Frame.animationlist. Animation
 * sequences and spot graphics are built through reflection into Animation.animations and
 * Graphic.cache, and those arrays are grown first when too short. The graphics copy sequence
 * references out of Animation.animations while they are built, so installSequences must run before
 * installGraphics, and lookup hands out a lazily built definition cached in a static field.
 */
package com.bribevex.cache.def;

import com.bribevex.cache.anim.Animation;
import com.bribevex.cache.anim.Frame;
import com.bribevex.cache.anim.FrameBase;
import com.bribevex.cache.anim.Graphic;
import com.bribevex.entity.model.Model;
import com.bribevex.io.Buffer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Static-only holder. Each install method wraps any exception in an IllegalStateException whose
 * message names the asset kind, with the original exception kept as the cause.
 */
public final class MaledictusAssets {
    /**
     * Cache for lookup. It stays null until the first lookup of the handled id, and that same
     * instance is then returned on every later call.
     */
    private static NpcDefinition definition;

    private MaledictusAssets() {
    }

    /**
     * Reads a whole resource from the "/maledictus/" classpath folder into a byte array. The
     * stream is closed by try-with-resources whether reading succeeds or throws.
     */
    private static byte[] bytes(String fileName) throws IOException {
        try (InputStream in = MaledictusAssets.class.getResourceAsStream("/maledictus/" + fileName)) {
            // getResourceAsStream returns null for a missing resource, so absence becomes an
            // IOException whose message is just the file name.
            if (in == null) {
                throw new IOException(fileName);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 only at end of stream, and each chunk of up to 8192 bytes is
            // appended, so a file of any length is collected whole.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        }
    }

    /**
     * Registers the NPC's models with Model.register, reading each model's raw bytes through
     * bytes().
     */
    public static void installModels() {
        try {
            // The bounds are inclusive, giving six files, 94120.dat to 94125.dat, each registered
            // under the number in its file name. The graphics below use 94121 to 94125, and lookup
            // uses 94120.
            for (int id = 94120; id <= 94125; id++) {
                Model.register(bytes(id + ".dat"), id);
            }
        } catch (Exception exception) {
            throw new IllegalStateException("Maledictus model", exception);
        }
    }

    /**
     * Returns the definition for id 11246 and null for every other id. The object is built on the
     * first call and reused afterwards, so changes a caller makes to it are seen by every later
     * caller.
     */
    public static NpcDefinition lookup(int npcId) {
        if (npcId != 11246) {
            return null;
        }
        // Reached only for 11246, so the single cached field can serve that one id.
        if (definition != null) {
            return definition;
        }
        NpcDefinition result = new NpcDefinition();
        result.id = npcId;
        // interfaceType is given the same value as the NPC id.
        result.interfaceType = npcId;
        result.name = "Revenant maledictus";
        // String.getBytes uses the platform default charset, which is enough for this ASCII text.
        result.description = "A powerful spirit haunting the Revenant Caves.".getBytes();
        result.modelId = new int[]{94120};
        result.size = 5;
        result.combatLevel = 397;
        // Five action slots, and only index 1 holds an option; the other slots are null.
        result.actions = new String[]{null, "Attack", null, null, null};
        // These ids point at the sequences that installSequences stores in slots 11301 and 11302.
        result.standAnim = 11301;
        result.walkAnim = 11302;
        result.scaleXZ = 112;
        result.scaleY = 112;
        result.lightModifier = 40;
        result.shadowModifier = 200;
        result.clickable = true;
        result.drawMinimapDot = true;
        definition = result;
        return result;
    }

    /**
     * Builds fourteen sequences and stores them in Animation.animations slots 11301 to 11314. Each
     * sequence gets a frame count, a list of primary frame ids, a matching secondary list and
     * per-frame durations.
     */
    public static void installSequences() {
        try {
            // Copying to length 11315 makes index 11314 valid. Arrays.copyOf keeps existing
            // entries and pads with null, and an array that is already long enough is left as it
            // is.
            if (Animation.animations.length <= 11314) {
                Animation.animations = Arrays.copyOf(Animation.animations, 11315);
            }
            // The no-argument constructor is fetched as a declared constructor and made
            // accessible, so it can be called whatever its access level. The same constructor
            // object is reused for every sequence below.
            Constructor<Animation> constructor = Animation.class.getDeclaredConstructor();
            constructor.setAccessible(true);
            Animation stand = constructor.newInstance();
            // frameCount is set to match the lengths of the primary and duration arrays, which are
            // 20 here. The durations add up to 90: two runs of 5+5+4+4+4+3+5+5+5+5.
            stand.frameCount = 20;
            stand.primaryFrames = new int[]{1252065281, 1252065282, 1252065283, 1252065284, 1252065285, 1252065286,
                    1252065287, 1252065288, 1252065289, 1252065290, 1252065291, 1252065292, 1252065293, 1252065294,
                    1252065295, 1252065296, 1252065297, 1252065298, 1252065299, 1252065300};
            // The secondary list is allocated at frameCount length and every entry is set to -1.
            // Each sequence below repeats this pattern.
            stand.secondaryFrames = new int[stand.frameCount];
            java.util.Arrays.fill(stand.secondaryFrames, -1);
            stand.durations = new int[]{5, 5, 4, 4, 4, 3, 5, 5, 5, 5, 5, 5, 4, 4, 4, 3, 5, 5, 5, 5};
            Animation.animations[11301] = stand;
            Animation walk = constructor.newInstance();
            // The walk durations also add up to 90: one 8, six 7s and five 8s.
            walk.frameCount = 12;
            walk.primaryFrames = new int[]{1251934209, 1251934212, 1251934211, 1251934213, 1251934210, 1251934217,
                    1251934214, 1251934215, 1251934216, 1251934218, 1251934219, 1251934220};
            walk.secondaryFrames = new int[walk.frameCount];
            java.util.Arrays.fill(walk.secondaryFrames, -1);
            walk.durations = new int[]{8, 7, 7, 7, 7, 7, 7, 8, 8, 8, 8, 8};
            // forcedPriority is set to 4 for walk, 6 for the three attacks and death, and 10 for
            // the two stance sequences. Sequences that never assign it keep the constructor's
            // value.
            walk.forcedPriority = 4;
            Animation.animations[11302] = walk;
            Animation attack1 = constructor.newInstance();
            attack1.frameCount = 24;
            attack1.primaryFrames = new int[]{1251737601, 1251737614, 1251737613, 1251737620, 1251737605, 1251737610,
                    1251737606, 1251737603, 1251737607, 1251737602, 1251737621, 1251737624, 1251737604, 1251737622,
                    1251737608, 1251737609, 1251737618, 1251737612, 1251737619, 1251737623, 1251737611, 1251737616,
                    1251737615, 1251737617};
            attack1.secondaryFrames = new int[attack1.frameCount];
            java.util.Arrays.fill(attack1.secondaryFrames, -1);
            attack1.durations = new int[]{3, 3, 3, 3, 3, 4, 4, 3, 3, 4, 4, 4, 4, 4, 3, 3, 3, 5, 6, 6, 5, 4, 3, 3};
            attack1.forcedPriority = 6;
            Animation.animations[11303] = attack1;
            Animation attack2 = constructor.newInstance();
            attack2.frameCount = 23;
            attack2.primaryFrames = new int[]{1251868673, 1251868674, 1251868675, 1251868676, 1251868677, 1251868678,
                    1251868679, 1251868680, 1251868681, 1251868682, 1251868683, 1251868684, 1251868685, 1251868686,
                    1251868687, 1251868688, 1251868689, 1251868690, 1251868691, 1251868692, 1251868693, 1251868694,
                    1251868695};
            attack2.secondaryFrames = new int[attack2.frameCount];
            java.util.Arrays.fill(attack2.secondaryFrames, -1);
            attack2.durations = new int[]{3, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 3};
            attack2.forcedPriority = 6;
            Animation.animations[11304] = attack2;
            Animation attack3 = constructor.newInstance();
            attack3.frameCount = 23;
            attack3.primaryFrames = new int[]{1251999745, 1251999746, 1251999747, 1251999748, 1251999749, 1251999750,
                    1251999751, 1251999752, 1251999753, 1251999754, 1251999755, 1251999756, 1251999757, 1251999758,
                    1251999759, 1251999760, 1251999761, 1251999762, 1251999763, 1251999764, 1251999765, 1251999766,
                    1251999767};
            attack3.secondaryFrames = new int[attack3.frameCount];
            java.util.Arrays.fill(attack3.secondaryFrames, -1);
            attack3.durations = new int[]{3, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 3};
            attack3.forcedPriority = 6;
            Animation.animations[11305] = attack3;
            Animation rangeStance = constructor.newInstance();
            rangeStance.frameCount = 23;
            rangeStance.primaryFrames = new int[]{1252130817, 1252130818, 1252130819, 1252130820, 1252130821, 1252130822,
                    1252130823, 1252130824, 1252130825, 1252130826, 1252130827, 1252130828, 1252130829, 1252130830,
                    1252130831, 1252130832, 1252130833, 1252130834, 1252130839, 1252130836, 1252130835, 1252130837,
                    1252130838};
            rangeStance.secondaryFrames = new int[rangeStance.frameCount];
            java.util.Arrays.fill(rangeStance.secondaryFrames, -1);
            rangeStance.durations = new int[]{3, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 3};
            // loopOffset is assigned only on this sequence. Every other sequence keeps the
            // constructor's value.
            rangeStance.loopOffset = 1;
            rangeStance.forcedPriority = 10;
            Animation.animations[11306] = rangeStance;
            Animation rangeStanceReverse = constructor.newInstance();
            rangeStanceReverse.frameCount = 23;
            // This primary list is rangeStance's list in reverse order. The durations are not a
            // mirror image: the 3 moves from the first position to the fifth.
            rangeStanceReverse.primaryFrames = new int[]{1252130838, 1252130837, 1252130835, 1252130836, 1252130839, 1252130834,
                    1252130833, 1252130832, 1252130831, 1252130830, 1252130829, 1252130828, 1252130827, 1252130826,
                    1252130825, 1252130824, 1252130823, 1252130822, 1252130821, 1252130820, 1252130819, 1252130818,
                    1252130817};
            rangeStanceReverse.secondaryFrames = new int[rangeStanceReverse.frameCount];
            java.util.Arrays.fill(rangeStanceReverse.secondaryFrames, -1);
            rangeStanceReverse.durations = new int[]{4, 4, 4, 4, 3, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 3};
            rangeStanceReverse.forcedPriority = 10;
            Animation.animations[11307] = rangeStanceReverse;
            Animation death = constructor.newInstance();
            death.frameCount = 23;
            death.primaryFrames = new int[]{1251803137, 1251803138, 1251803139, 1251803140, 1251803141, 1251803142,
                    1251803143, 1251803144, 1251803145, 1251803146, 1251803147, 1251803148, 1251803149, 1251803150,
                    1251803151, 1251803152, 1251803153, 1251803154, 1251803155, 1251803156, 1251803157, 1251803158,
                    1251803159};
            death.secondaryFrames = new int[death.frameCount];
            java.util.Arrays.fill(death.secondaryFrames, -1);
            death.durations = new int[]{3, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 3};
            death.forcedPriority = 6;
            Animation.animations[11308] = death;
            Animation clearBomb = constructor.newInstance();
            clearBomb.frameCount = 17;
            clearBomb.primaryFrames = new int[]{1252261889, 1252261890, 1252261891, 1252261892, 1252261893, 1252261894,
                    1252261895, 1252261896, 1252261897, 1252261898, 1252261899, 1252261900, 1252261901, 1252261902,
                    1252261903, 1252261904, 1252261905};
            clearBomb.secondaryFrames = new int[clearBomb.frameCount];
            java.util.Arrays.fill(clearBomb.secondaryFrames, -1);
            // Seventeen frames of duration 1 each, so the whole sequence lasts 17 units, the
            // shortest one here.
            clearBomb.durations = new int[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
            Animation.animations[11309] = clearBomb;
            Animation aoeBomb = constructor.newInstance();
            aoeBomb.frameCount = 12;
            aoeBomb.primaryFrames = new int[]{1252327425, 1252327426, 1252327427, 1252327428, 1252327429, 1252327430,
                    1252327431, 1252327432, 1252327433, 1252327434, 1252327435, 1252327436};
            aoeBomb.secondaryFrames = new int[aoeBomb.frameCount];
            java.util.Arrays.fill(aoeBomb.secondaryFrames, -1);
            aoeBomb.durations = new int[]{2, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3};
            Animation.animations[11310] = aoeBomb;
            Animation wind = constructor.newInstance();
            wind.frameCount = 57;
            wind.primaryFrames = new int[]{1252392961, 1252392962, 1252392963, 1252392964, 1252392965, 1252392966,
                    1252392967, 1252392968, 1252392969, 1252392970, 1252392971, 1252392972, 1252392973, 1252392974,
                    1252392975, 1252392976, 1252392977, 1252392978, 1252392979, 1252392980, 1252392981, 1252392982,
                    1252392983, 1252392984, 1252392985, 1252392986, 1252392987, 1252392988, 1252392989, 1252392990,
                    1252392991, 1252392992, 1252392993, 1252392994, 1252392995, 1252392996, 1252392997, 1252392998,
                    1252392999, 1252393000, 1252393001, 1252393002, 1252393003, 1252393004, 1252393005, 1252393006,
                    1252393007, 1252393008, 1252393009, 1252393010, 1252393011, 1252393012, 1252393013, 1252393014,
                    1252393015, 1252393016, 1252393017};
            wind.secondaryFrames = new int[wind.frameCount];
            java.util.Arrays.fill(wind.secondaryFrames, -1);
            wind.durations = new int[]{3, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4,
                    4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4};
            Animation.animations[11311] = wind;
            Animation rangeAttack = constructor.newInstance();
            rangeAttack.frameCount = 14;
            rangeAttack.primaryFrames = new int[]{1252458497, 1252458498, 1252458499, 1252458500, 1252458501,
                    1252458502, 1252458503, 1252458504, 1252458505, 1252458506, 1252458507, 1252458508, 1252458509,
                    1252458510};
            rangeAttack.secondaryFrames = new int[rangeAttack.frameCount];
            java.util.Arrays.fill(rangeAttack.secondaryFrames, -1);
            rangeAttack.durations = new int[]{1, 4, 4, 4, 3, 3, 3, 4, 4, 4, 4, 4, 6, 7};
            Animation.animations[11312] = rangeAttack;
            Animation bombExplode = constructor.newInstance();
            bombExplode.frameCount = 8;
            bombExplode.primaryFrames = new int[]{1252524069, 1252524070, 1252524071, 1252524072, 1252524073, 1252524074,
                    1252524075, 1252524076};
            bombExplode.secondaryFrames = new int[bombExplode.frameCount];
            java.util.Arrays.fill(bombExplode.secondaryFrames, -1);
            bombExplode.durations = new int[]{11, 11, 10, 10, 10, 10, 10, 10};
            Animation.animations[11313] = bombExplode;
            Animation bombDetonation = constructor.newInstance();
            // Eighty frames. The primary ids interleave several runs, so the order of this list is
            // the playback order, not a sorted set.
            bombDetonation.frameCount = 80;
            bombDetonation.primaryFrames = new int[]{1252524077, 1252524086, 1252524078, 1252524087, 1252524079,
                    1252524088, 1252524080, 1252524089, 1252524081, 1252524090, 1252524082, 1252524091, 1252524083,
                    1252524092, 1252524084, 1252524085, 1252524111, 1252524112, 1252524113, 1252524114, 1252524115,
                    1252524116, 1252524117, 1252524118, 1252524119, 1252524120, 1252524121, 1252524122, 1252524123,
                    1252524124, 1252524125, 1252524126, 1252524046, 1252524037, 1252524036, 1252524035, 1252524048,
                    1252524034, 1252524049, 1252524033, 1252524061, 1252524050, 1252524060, 1252524040, 1252524059,
                    1252524051, 1252524041, 1252524062, 1252524052, 1252524039, 1252524053, 1252524038, 1252524054,
                    1252524042, 1252524055, 1252524043, 1252524056, 1252524044, 1252524057, 1252524045, 1252524058,
                    1252524047, 1252524093, 1252524094, 1252524095, 1252524096, 1252524097, 1252524098, 1252524099,
                    1252524100, 1252524101, 1252524102, 1252524103, 1252524104, 1252524105, 1252524106, 1252524107,
                    1252524108, 1252524109, 1252524110};
            bombDetonation.secondaryFrames = new int[bombDetonation.frameCount];
            java.util.Arrays.fill(bombDetonation.secondaryFrames, -1);
            // Every frame lasts 2 except the last, which lasts 26, so the final pose holds far
            // longer than the rest.
            bombDetonation.durations = new int[]{2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2,
                    2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2,
                    2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 26};
            Animation.animations[11314] = bombDetonation;
        } catch (Exception exception) {
            throw new IllegalStateException("Maledictus sequences", exception);
        }
    }

    /**
     * Loads frame sets from "frames-<slot>.bin" resources into Frame.animationlist. 19107 is not
     * in the list, so that entry is left unchanged.
     */
    public static void installFrames() {
        try {
            // Growing to length 19113 makes slot 19112, the highest loaded, a valid index. Entries
            // already present are kept.
            if (Frame.animationlist.length <= 19112) {
                Frame.animationlist = Arrays.copyOf(Frame.animationlist, 19113);
            }
            load(19100);
            load(19101);
            load(19102);
            load(19103);
            load(19104);
            load(19105);
            load(19106);
            load(19108);
            load(19109);
            load(19110);
            load(19111);
            load(19112);
        } catch (Exception exception) {
            throw new IllegalStateException("Maledictus frames", exception);
        }
    }

    // The file holds a FrameBase followed by a frame count and, per frame, its id and (index, x, y, z) transforms.
    private static void load(int slot) throws Exception {
        // The whole file is read at once so the same bytes can feed both the Buffer for the base
        // and the stream for the frames.
        byte[] data = bytes("frames-" + slot + ".bin");
        Buffer frameHeader = new Buffer(data);
        // The FrameBase constructor consumes its part of the buffer. The buffer's currentPosition
        // afterwards marks where the frame count begins, which is why the stream below starts at
        // that offset.
        FrameBase base = new FrameBase(frameHeader);
        // DataInputStream reads big-endian, so every short and int in the file must be stored
        // most-significant byte first.
        DataInputStream in = new DataInputStream(
                new ByteArrayInputStream(data, frameHeader.currentPosition, data.length - frameHeader.currentPosition));
        int frames = in.readUnsignedShort();
        // The array starts at length 1 and grows to id+1 whenever an id does not fit. For example,
        // ids 0 then 5 give length 6 with slots 1 to 4 left null. Ids may come in any order, and a
        // repeated id overwrites the earlier frame.
        Frame[] result = new Frame[1];
        for (int f = 0; f < frames; f++) {
            int id = in.readUnsignedShort();
            // Each frame record starts with 4 bytes, an unsigned short id and an unsigned short
            // transform count, each between 0 and 65535.
            int transforms = in.readUnsignedShort();
            if (id >= result.length) {
                result = Arrays.copyOf(result, id + 1);
            }
            Frame frame = new Frame();
            frame.base = base;
            frame.transformationCount = transforms;
            frame.transformationIndices = new int[transforms];
            frame.transformX = new int[transforms];
            frame.transformY = new int[transforms];
            frame.transformZ = new int[transforms];
            for (int t = 0; t < transforms; t++) {
                frame.transformationIndices[t] = in.readUnsignedShort();
                // Each transform takes 14 bytes: an unsigned short index and three signed 32-bit
                // ints. A frame with 3 transforms therefore takes 4 + 42 = 46 bytes.
                frame.transformX[t] = in.readInt();
                frame.transformY[t] = in.readInt();
                frame.transformZ[t] = in.readInt();
            }
            result[id] = frame;
        }
        // For a ByteArrayInputStream, available is exactly the number of unread bytes, so the file
        // must be consumed exactly. Leftover bytes throw before the store below, leaving the slot
        // unchanged.
        if (in.available() != 0) {
            throw new IOException("trailing frame data");
        }
        // The slot's whole array is replaced, not merged with any frames already there.
        Frame.animationlist[slot] = result;
    }

    /**
     * Writes a named Graphic field reflectively. A wrong name throws NoSuchFieldException, which
     * installGraphics wraps.
     */
    private static void set(Graphic graphic, String name, Object value) throws Exception {
        Field field = Graphic.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(graphic, value);
    }

    /**
     * Builds ten graphics in Graphic.cache slots 6010 to 6019. Each graphic's anInt404 field is
     * set to its own slot number.
     */
    public static void installGraphics() {
        try {
            // Grows only, to 6020 entries, so slot 6019 is valid.
            if (Graphic.cache.length <= 6019) {
                Graphic.cache = Arrays.copyOf(Graphic.cache, 6020);
            }
            // Like the Animation constructor above, this one is made accessible once and reused
            // for every graphic.
            Constructor<Graphic> constructor = Graphic.class.getDeclaredConstructor();
            constructor.setAccessible(true);

            Graphic clear = constructor.newInstance();
            set(clear, "anInt404", 6010);
            set(clear, "modelId", 94121);
            set(clear, "animationId", 11309);
            // The sequence object is copied from Animation.animations now, not looked up later. If
            // installSequences has not run, this is null. If the array is still shorter than
            // 11310, the index throws and the catch wraps the exception.
            clear.animationSequence = Animation.animations[11309];
            clear.modelBrightness = 0;
            clear.modelShadow = 0;
            // Both resize values are 200 here, while the other graphics use 64, 128 or 256.
            clear.resizeXY = 200;
            clear.resizeZ = 200;
            set(clear, "originalModelColours", new int[]{10341});
            set(clear, "modifiedModelColours", new int[]{54319});
            Graphic.cache[6010] = clear;

            Graphic aoe = constructor.newInstance();
            set(aoe, "anInt404", 6011);
            set(aoe, "modelId", 94122);
            set(aoe, "animationId", 11310);
            aoe.animationSequence = Animation.animations[11310];
            aoe.modelBrightness = 50;
            aoe.modelShadow = 50;
            aoe.resizeXY = 64;
            aoe.resizeZ = 64;
            set(aoe, "originalModelColours", new int[]{960, 6080, 24256});
            set(aoe, "modifiedModelColours", new int[]{82, 127, 61});
            Graphic.cache[6011] = aoe;

            Graphic windupBomb = constructor.newInstance();
            set(windupBomb, "anInt404", 6012);
            set(windupBomb, "modelId", 94123);
            set(windupBomb, "animationId", 11311);
            windupBomb.animationSequence = Animation.animations[11311];
            windupBomb.modelBrightness = 0;
            windupBomb.modelShadow = 0;
            windupBomb.resizeXY = 128;
            windupBomb.resizeZ = 128;
            set(windupBomb, "originalModelColours", new int[]{37999});
            set(windupBomb, "modifiedModelColours", new int[]{37954});
            Graphic.cache[6012] = windupBomb;

            // No recolour arrays are set here, so this graphic keeps whatever the constructor left
            // in them.
            Graphic bombFly = constructor.newInstance();
            set(bombFly, "anInt404", 6013);
            set(bombFly, "modelId", 94124);
            set(bombFly, "animationId", 11312);
            bombFly.animationSequence = Animation.animations[11312];
            bombFly.modelBrightness = 0;
            bombFly.modelShadow = 0;
            bombFly.resizeXY = 128;
            bombFly.resizeZ = 128;
            Graphic.cache[6013] = bombFly;

            // Slot 6019 is filled before 6014 to 6018. The order does not matter because each
            // write targets its own slot.
            Graphic ring = constructor.newInstance();
            set(ring, "anInt404", 6019);
            set(ring, "modelId", 94125);
            set(ring, "animationId", 11314);
            ring.animationSequence = Animation.animations[11314];
            ring.resizeXY = 64;
            ring.resizeZ = 64;
            ring.modelBrightness = 40;
            // Its colours come from palette, not from explicit arrays. Slots 6014 to 6019 all
            // share model 94125 and differ only in sequence, size, hue and the glow flag.
            palette(ring, 0, false);
            Graphic.cache[6019] = ring;

            // Uses sequence 11313 and stretches XY to 256 while Z stays at 64, unlike the ring
            // graphics, which use 64 for both.
            Graphic expand = constructor.newInstance();
            set(expand, "anInt404", 6014);
            set(expand, "modelId", 94125);
            set(expand, "animationId", 11313);
            expand.animationSequence = Animation.animations[11313];
            expand.resizeXY = 256;
            expand.resizeZ = 64;
            expand.modelBrightness = 40;
            // With glow true, all six source colours are replaced at a fixed lightness.
            palette(expand, 40, true);
            Graphic.cache[6014] = expand;

            Graphic expandBlue = constructor.newInstance();
            set(expandBlue, "anInt404", 6015);
            set(expandBlue, "modelId", 94125);
            set(expandBlue, "animationId", 11313);
            expandBlue.animationSequence = Animation.animations[11313];
            expandBlue.resizeXY = 256;
            expandBlue.resizeZ = 64;
            expandBlue.modelBrightness = 40;
            palette(expandBlue, 0, true);
            Graphic.cache[6015] = expandBlue;

            Graphic expandGreen = constructor.newInstance();
            set(expandGreen, "anInt404", 6016);
            set(expandGreen, "modelId", 94125);
            set(expandGreen, "animationId", 11313);
            expandGreen.animationSequence = Animation.animations[11313];
            expandGreen.resizeXY = 256;
            expandGreen.resizeZ = 64;
            expandGreen.modelBrightness = 40;
            palette(expandGreen, 48, true);
            Graphic.cache[6016] = expandGreen;

            Graphic ringGreen = constructor.newInstance();
            set(ringGreen, "anInt404", 6017);
            set(ringGreen, "modelId", 94125);
            set(ringGreen, "animationId", 11314);
            ringGreen.animationSequence = Animation.animations[11314];
            ringGreen.resizeXY = 64;
            ringGreen.resizeZ = 64;
            ringGreen.modelBrightness = 40;
            // Same sequence and size as the ring in slot 6019. Only the hue passed to palette
            // differs, 48 here against 0 there.
            palette(ringGreen, 48, false);
            Graphic.cache[6017] = ringGreen;

            Graphic ringYellow = constructor.newInstance();
            set(ringYellow, "anInt404", 6018);
            set(ringYellow, "modelId", 94125);
            set(ringYellow, "animationId", 11314);
            ringYellow.animationSequence = Animation.animations[11314];
            ringYellow.resizeXY = 64;
            ringYellow.resizeZ = 64;
            ringYellow.modelBrightness = 40;
            palette(ringYellow, 40, false);
            Graphic.cache[6018] = ringYellow;
        } catch (Exception exception) {
            throw new IllegalStateException("Maledictus graphics", exception);
        }
    }

    // Recolours the model to the given hue; without glow, only colours with lightness >= 12 are replaced.
    private static void palette(Graphic graphic, int hue, boolean glow) throws Exception {
        // LinkedHashMap keeps the order of the source list and merges duplicate keys. The source
        // values are all distinct, so the order of the output arrays matches the source list.
        Map<Integer, Integer> colours = new LinkedHashMap<>();
        // Entry 0 has lightness 0, so it is kept only when glow is true.
        int[] sources = {22464, 33981, 38036, 38040, 43968, 0};
        for (int source : sources) {
            // Masking keeps the low 16 bits. Every listed value is below 65536, so these values
            // pass through unchanged.
            int clean = source & 0xFFFF;
            int lightness = clean & 0x7F;
            if (glow || lightness >= 12) {
                // The new colour packs the hue shifted left by 10, a fixed 0x200, and a lightness
                // clamped to 24..60, or 50 when glowing. Worked example with hue 48 and source
                // 22464: the lightness is 22464 & 127 = 64, clamped to 60, and 49152 | 512 | 60 =
                // 49724. Sources 38036 and 38040 have lightness 20, so they clamp up to 24.
                colours.put(clean, (hue << 10) | 0x200 | (glow ? 50 : Math.min(60, Math.max(24, lightness))));
            }
        }
        // The arrays hold 5 entries when glow is false, because source 0 is skipped, and 6 entries
        // when glow is true.
        int[] original = new int[colours.size()];
        int[] replacement = new int[colours.size()];
        int index = 0;
        // The two arrays are filled at the same index, so each original colour lines up with its
        // replacement.
        for (Map.Entry<Integer, Integer> entry : colours.entrySet()) {
            original[index] = entry.getKey();
            replacement[index++] = entry.getValue();
        }
        set(graphic, "originalModelColours", original);
        set(graphic, "modifiedModelColours", replacement);
    }
}
