/*
 * Adds five custom items (ids 31240 to 31244) to the client, with their definitions, bundled
 * models and animation frames, two animations, two smoke graphics, a screen wave pass and
 * per-player model layering. Reflection reaches private constructors, fields and methods of client
 * classes and enlarges their static tables before new entries are written. install() must run
 * after animation 6696 is loaded, because animation 15901 copies its length, and effects()
 * registers graphics 15996 and 15997. For rendering, capture() hands the raw model to layer()
 * through a thread-local. layer() caches vertex sets per model and stores a lip anchor per player
 * that smoke() reads, while phase() keeps each player's puff schedule across calls.
 */
package com.bribevex.expansion;

import com.dravatra.hd.HdRuntime;
import com.bribevex.Client;
import com.bribevex.OculusOrb577;
import com.bribevex.cache.anim.Animation;
import com.bribevex.cache.anim.Frame;
import com.bribevex.cache.anim.FrameBase;
import com.bribevex.cache.anim.Graphic;
import com.bribevex.cache.def.ItemDefinition;
import com.bribevex.draw.Rasterizer2D;
import com.bribevex.entity.Mob;
import com.bribevex.entity.Player;
import com.bribevex.entity.model.Model;
import com.bribevex.io.Buffer;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

public final class Novelty469 {

    /**
     * BLUNT is both the blunt's item id and the start of the five-id range in itemId. PUFF is the
     * animation slot, GROUP is the frame group packed into the high 16 bits of frame ids, and
     * CONFIG indexes the client's settings array.
     */
    public static final int BLUNT = 31240;
    public static final int CONFIG = 1190;
    public static final int PUFF = 15900;
    public static final int GROUP = 32759;

    /**
     * True for the five ids 31240 to 31244 inclusive.
     */
    public static boolean itemId(int item) {
        return item >= BLUNT && item <= 31244;
    }

    /**
     * A setting value of 4 offers "Enable", and any other value offers "Disable". The "Disable"
     * label is also returned when there is no client instance or the settings array is too short
     * to hold index CONFIG.
     */
    public static String waveAction() {
        int[] values = Client.instance == null ? null : Client.instance.settings;
        return values != null && values.length > CONFIG && values[CONFIG] == 4 ? "Enable wavy effect" : "Disable wavy effect";
    }

    /**
     * Set only after all seven models register, so a failed load is retried on the next item()
     * call.
     */
    private static boolean loaded;

    /**
     * Reads a whole classpath resource under /novelty469/ into memory. A missing resource raises
     * FileNotFoundException, which callers wrap in IllegalStateException, and try-with-resources
     * closes both streams.
     */
    private static byte[] bytes(String name) throws IOException {
        try (InputStream in = Novelty469.class.getResourceAsStream("/novelty469/" + name);
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            if (in == null) {
                throw new FileNotFoundException(name);
            }
            byte[] buffer = new byte[4096];
            // read returns -1 at end of stream, and each chunk of up to 4096 bytes is appended in
            // order.
            for (int read; (read = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }

    private static void models() {
        if (loaded) {
            return;
        }
        try {
            // modelHeader is private and static, so it is read and replaced through reflection.
            // copyOf keeps existing entries and pads with nulls up to 300000, so ids 299000 to
            // 299006 fit.
            Field field = Model.class.getDeclaredField("modelHeader");
            field.setAccessible(true);
            Object[] headers = (Object[]) field.get(null);
            if (headers.length < 300000) {
                field.set(null, Arrays.copyOf(headers, 300000));
            }
            // Registers seven models from files named after their ids, such as "299000.dat".
            for (int id = 299000; id <= 299006; id++) {
                Model.register(bytes(id + ".dat"), id);
            }
            loaded = true;
        } catch (Exception cause) {
            throw new IllegalStateException("Novelty models", cause);
        }
    }

    /**
     * One definition per item id, built once and then only updated for its third action label.
     */
    private static final Map<Integer, ItemDefinition> defs = new HashMap<>();

    /**
     * Last settings[CONFIG] value read by wave(), or 0 when it could not be read. item() uses it
     * for the menu label.
     */
    private static int state;
    private static Field settings;
    private static int[] row = new int[0];

    /**
     * Returns null for ids outside the range; otherwise returns the cached definition, building it
     * on first use.
     */
    public static ItemDefinition item(int item) {
        if (!itemId(item)) {
            return null;
        }
        models();
        ItemDefinition def = defs.get(item);
        if (def == null) {
            try {
                // The no-arg constructor and setDefaults are private, so they are invoked
                // reflectively to get a blank definition.
                Constructor<ItemDefinition> ctor = ItemDefinition.class.getDeclaredConstructor();
                ctor.setAccessible(true);
                def = ctor.newInstance();
                Method defaults = ItemDefinition.class.getDeclaredMethod("setDefaults");
                defaults.setAccessible(true);
                defaults.invoke(def);
                // Each non-blunt item copies every instance field from a base item: 31241 from
                // 431, 31242 from 1917, 31243 from 229, anything else (31244) from 1919. int[] and
                // String[] values are cloned so later edits don't reach the source definition,
                // while other arrays and objects are shared by reference.
                if (item != BLUNT) {
                    ItemDefinition source = ItemDefinition.lookup(item == 31241 ? 431 : item == 31242 ? 1917
                            : item == 31243 ? 229 : 1919);
                    for (Field field : ItemDefinition.class.getDeclaredFields()) {
                        if (Modifier.isStatic(field.getModifiers())) {
                            continue;
                        }
                        field.setAccessible(true);
                        Object value = field.get(source);
                        if (value instanceof int[]) {
                            value = ((int[]) value).clone();
                        } else if (value instanceof String[]) {
                            value = ((String[]) value).clone();
                        }
                        field.set(def, value);
                    }
                }
                // These overrides run after the copy, so the copied name, model and actions are
                // replaced.
                def.id = item;
                def.name = item == BLUNT ? "Karamja Kush Blunt" : item == 31241 ? "Ferox firewater"
                        : item == 31242 ? "Varrock rum" : item == 31243 ? "Empty firewater bottle" : "Empty rum mug";
                def.inventory_model = item == BLUNT ? 299000 : item == 31241 ? 299003
                        : item == 31242 ? 299002 : item == 31243 ? 299004 : 299005;
                if (item == BLUNT) {
                    def.modelZoom = 1400;
                    def.rotation_x = 256;
                    def.rotation_y = 360;
                }
                // Slot 0 holds "Drink" for the two drinks, slot 1 holds "Wear" for the blunt, and
                // slot 4 holds "Drop". Slot 2 is filled at the end of every call.
                def.actions = new String[]{item == 31241 || item == 31242 ? "Drink" : null,
                        item == BLUNT ? "Wear" : null, null, null, "Drop"};
                def.groundActions = new String[]{null, null, "Take", null, null};
                if (item == BLUNT) {
                    def.equipped_model_male_1 = 299001;
                    def.equipped_model_female_1 = 299006;
                } else {
                    // Recolours colour 61 to 3998 for 31241 and to 127 for 31242 to 31244. The
                    // blunt keeps its colours.
                    def.original_model_colors = new int[]{61};
                    def.modified_model_colors = new int[]{item == 31241 ? 3998 : 127};
                }
                // These values are forced regardless of what was copied from the base item.
                def.noted_item_id = -1;
                def.unnoted_item_id = -1;
                def.value = 0;
                defs.put(item, def);
            } catch (Exception cause) {
                throw new IllegalStateException(cause);
            }
        }
        // Recomputed on every call, so the label follows wave()'s latest reading. Only ids up to
        // 31242 (the blunt and both drinks) get it; for example state 4 gives "Enable wavy
        // effect". The empty bottle and mug get null.
        def.actions[2] = item <= 31242 ? state == 4 ? "Enable wavy effect" : "Disable wavy effect" : null;
        return def;
    }

    /**
     * Grows the animation table to hold PUFF, builds animation 15900, then builds 15901 through
     * installOperate().
     */
    public static void install() {
        if (Animation.animations.length <= PUFF) {
            Animation.animations = Arrays.copyOf(Animation.animations, PUFF + 1);
        }
        Animation puff;
        try {
            Constructor<Animation> ctor = Animation.class.getDeclaredConstructor();
            ctor.setAccessible(true);
            puff = ctor.newInstance();
        } catch (Exception cause) {
            throw new IllegalStateException(cause);
        }
        // Frame indices 113 to 119 play forward and then back, giving 10 frames whose durations
        // total 70.
        int[] frames = {113, 114, 115, 116, 119, 119, 116, 115, 114, 113};
        puff.frameCount = frames.length;
        puff.primaryFrames = new int[puff.frameCount];
        puff.secondaryFrames = new int[puff.frameCount];
        puff.durations = new int[]{4, 4, 5, 6, 23, 10, 5, 5, 4, 4};
        Arrays.fill(puff.secondaryFrames, -1);
        for (int i = 0; i < puff.frameCount; i++) {
            // Each frame id packs the group in the high 16 bits and the frame index in the low 16
            // bits, which frames() later unpacks with >>> 16. Example: 32759 << 16 is 2146893824,
            // plus 113 gives 2146893937, still a positive int.
            puff.primaryFrames[i] = (GROUP << 16) | frames[i];
        }
        puff.loopOffset = -1;
        puff.maximumLoops = 1;
        puff.forcedPriority = 2;
        puff.animatingPrecedence = 0;
        puff.priority = 0;
        puff.replayMode = 1;
        // Stored before installOperate() so slot 15900 is filled even if the second animation
        // fails.
        Animation.animations[PUFF] = puff;
        installOperate();
    }

    /**
     * Loads frame groups 32759 and 32758 from the same puff-frames.dat and splits the pose between
     * them. Group 32759 keeps only transforms with indices 20 to 26, while 32758 keeps only those
     * below 20 or above 27, so index 27 is dropped from both. Other groups, and groups already
     * loaded, return at once.
     */
    public static void frames(int primary) {
        int group = primary >>> 16;
        if (group != GROUP && group != 32758) {
            return;
        }
        // Growing to GROUP + 1 also covers 32758, the other handled group.
        if (Frame.animationlist.length <= GROUP) {
            Frame.animationlist = Arrays.copyOf(Frame.animationlist, GROUP + 1);
        }
        if (Frame.animationlist[group] != null) {
            return;
        }
        try {
            Frame.load(group, bytes("puff-frames.dat"));
            for (Frame frame : Frame.animationlist[group]) {
                if (frame == null) {
                    continue;
                }
                int kept = 0;
                // The first pass counts the kept transforms so the new arrays can be sized
                // exactly. The second pass copies them in their original order.
                for (int i : frame.transformationIndices) {
                    if (group == GROUP ? i >= 20 && i <= 26 : i < 20 || i > 27) {
                        kept++;
                    }
                }
                int[] index = new int[kept];
                int[] x = new int[kept];
                int[] y = new int[kept];
                int[] z = new int[kept];
                int n = 0;
                for (int i = 0; i < frame.transformationCount; i++) {
                    if (group == GROUP ? frame.transformationIndices[i] >= 20 && frame.transformationIndices[i] <= 26
                            : frame.transformationIndices[i] < 20 || frame.transformationIndices[i] > 27) {
                        index[n] = frame.transformationIndices[i];
                        x[n] = frame.transformX[i];
                        y[n] = frame.transformY[i];
                        z[n++] = frame.transformZ[i];
                    }
                }
                // The count is updated together with the arrays, so readers of the frame see only
                // the kept transforms.
                frame.transformationCount = kept;
                frame.transformationIndices = index;
                frame.transformX = x;
                frame.transformY = y;
                frame.transformZ = z;
            }
        } catch (Exception cause) {
            throw new IllegalStateException("Puff pose", cause);
        }
    }

    /**
     * Creates a blank Animation through its private constructor.
     */
    private static Animation animation() {
        try {
            Constructor<Animation> ctor = Animation.class.getDeclaredConstructor();
            ctor.setAccessible(true);
            return ctor.newInstance();
        } catch (Exception cause) {
            throw new IllegalStateException(cause);
        }
    }

    /**
     * Builds animation 15901 from group 32758 frames, using the same index sequence as the puff
     * with slower timings. Its total length is matched to animation 6696, which must already be in
     * the table.
     */
    private static void installOperate() {
        Animation operate = animation();
        if (Animation.animations.length <= 15901) {
            Animation.animations = Arrays.copyOf(Animation.animations, 15902);
        }
        operate.frameCount = 10;
        operate.primaryFrames = new int[operate.frameCount];
        operate.secondaryFrames = new int[operate.frameCount];
        Arrays.fill(operate.secondaryFrames, -1);
        int[] frames = {113, 114, 115, 116, 119, 119, 116, 115, 114, 113};
        for (int i = 0; i < operate.frameCount; i++) {
            operate.primaryFrames[i] = (32758 << 16) | frames[i];
        }
        operate.durations = new int[]{8, 8, 8, 8, 36, 12, 12, 8, 5, 5};
        // Stretch the last frame so the total length matches animation 6696.
        int a = 0;
        // Each frame counts as its duration plus one. For the operate durations this gives 110 +
        // 10 = 120 for b. If 6696 totals 150, the last duration becomes 5 + 30 = 35, and if 6696
        // is shorter the last duration is reduced by the difference.
        for (int d : Animation.animations[6696].durations) {
            a += d + 1;
        }
        int b = 0;
        for (int d : operate.durations) {
            b += d + 1;
        }
        operate.durations[9] += a - b;
        operate.forcedPriority = Animation.animations[6696].forcedPriority;
        operate.maximumLoops = 1;
        operate.loopOffset = -1;
        operate.animatingPrecedence = 2;
        operate.priority = 2;
        operate.replayMode = 1;
        Animation.animations[15901] = operate;
    }

    /**
     * Maps the exact Graphic instances made by effects() to 0 (small cloud) or 1 (large cloud).
     * Identity keys make effect() match only those instances.
     */
    private static final Map<Graphic, Integer> smokeEffects = new IdentityHashMap<>();

    /**
     * Installs the two smoke-cloud graphics 15996 and 15997. Each is drawn as a drifting cluster of ball shells
     * (5 for the small cloud, 10 for the large one), see {@link #effect(Graphic)}.
     */
    public static void effects() {
        try {
            // Cleared first so graphics from an earlier call no longer resolve to a cloud.
            smokeEffects.clear();
            Constructor<Graphic> ctor = Graphic.class.getDeclaredConstructor();
            ctor.setAccessible(true);
            // Grown to 16000 so slots 15996 and 15997 exist.
            if (Graphic.cache.length < 16000) {
                Graphic.cache = Arrays.copyOf(Graphic.cache, 16000);
            }
            for (int k = 0; k < 2; k++) {
                Graphic effect = ctor.newInstance();
                // The id field is private and is set reflectively to 15996 or 15997.
                Field id = Graphic.class.getDeclaredField("anInt404");
                id.setAccessible(true);
                id.setInt(effect, 15996 + k);
                // The small cloud is scaled 128 on every axis, and the large one 190 across and
                // 180 in height. 180 is also impactHeight's fallback.
                effect.resizeXY = k == 0 ? 128 : 190;
                effect.resizeZ = k == 0 ? 128 : 180;
                effect.modelBrightness = 45;
                Animation animation = animation();
                animation.frameCount = 1;
                // A single frame, frame 0 of group 32757, held for 44. smokeFrame() registers that
                // group as one empty frame.
                animation.primaryFrames = new int[]{32757 << 16};
                animation.secondaryFrames = new int[]{-1};
                animation.durations = new int[]{44};
                effect.animationSequence = animation;
                Graphic.cache[15996 + k] = effect;
                smokeEffects.put(effect, k);
            }
        } catch (Exception cause) {
            throw new IllegalStateException("Smoke effects", cause);
        }
    }

    /**
     * Built once at class load: index 0 holds the vertices and index 1 the triangles, each as
     * index triples.
     */
    private static final int[][][] BALL = ball();
    private static Field count;
    private static Field text;
    private static Field type;
    private static Field selected;
    private static Field first;
    private static Field second;

    /** A sphere of radius 1024 as model vertices and triangles: 62 vertices on 5 rings plus the poles, 120 faces. */
    private static int[][][] ball() {
        // Vertex 0 is the pole at y -1024 and vertex 61 the pole at y 1024. Ring r (1 to 5) sits
        // at polar angle pi*r/6 and holds 12 points spaced 30 degrees apart. Example: ring 3,
        // point 0 has a = pi/2, giving vertex 25 at (1024, 0, 0).
        int[][] v = new int[62][3];
        int[][] f = new int[120][3];
        v[0] = new int[]{0, -1024, 0};
        v[61] = new int[]{0, 1024, 0};
        for (int ring = 1; ring < 6; ring++) {
            for (int i = 0; i < 12; i++) {
                double a = Math.PI * ring / 6.0;
                double b = Math.PI * i / 6.0;
                v[1 + (ring - 1) * 12 + i] = new int[]{(int) (1024 * Math.sin(a) * Math.cos(b)), (int)
                        (-1024 * Math.cos(a)), (int) (1024 * Math.sin(a) * Math.sin(b))};
            }
        }
        int e = 0;
        // Twelve fan triangles join pole 0 to ring 1 (vertices 1 to 12). (i + 1) % 12 wraps the
        // last point back to the first.
        for (int i = 0; i < 12; i++) {
            f[e++] = new int[]{0, 1 + i, 1 + (i + 1) % 12};
        }
        for (int ring = 0; ring < 4; ring++) {
            for (int i = 0; i < 12; i++) {
                // a and b are neighbours on one ring, and c and d are the same positions on the
                // next ring. Each quad becomes two triangles, so 4 bands give 96 faces. Example:
                // ring 0, i 11 gives a 12, b 1, c 24, d 13.
                int a = 1 + ring * 12 + i;
                int b = 1 + ring * 12 + (i + 1) % 12;
                int c = a + 12;
                int d = b + 12;
                f[e++] = new int[]{a, c, b};
                f[e++] = new int[]{b, c, d};
            }
        }
        for (int i = 0; i < 12; i++) {
            // Twelve fan triangles join pole 61 to the last ring (vertices 49 to 60), bringing the
            // total to 12 + 96 + 12 = 120.
            f[e++] = new int[]{61, 49 + (i + 1) % 12, 49 + i};
        }
        return new int[][][]{v, f};
    }

    /** Registers frame group 32757 as a single empty frame for the smoke graphics' animation. */
    private static void smokeFrame() {
        // The table is created when absent or grown to hold index 32757, and an existing entry is
        // left untouched.
        if (Frame.animationlist == null) {
            Frame.animationlist = new Frame[32758][];
        } else if (Frame.animationlist.length <= 32757) {
            Frame.animationlist = Arrays.copyOf(Frame.animationlist, 32758);
        }
        if (Frame.animationlist[32757] != null) {
            return;
        }
        Frame frame = new Frame();
        // A frame with zero transforms over a base read from two zero bytes.
        frame.base = new FrameBase(new Buffer(new byte[]{0, 0}));
        frame.transformationCount = 0;
        frame.transformationIndices = new int[0];
        frame.transformX = new int[0];
        frame.transformY = new int[0];
        frame.transformZ = new int[0];
        Frame.animationlist[32757] = new Frame[]{frame};
    }

    /**
     * Graphics other than 15997 keep their stored height. For 15997 the height is max(80, mob
     * height - 18) times 128 divided by the graphic's resizeZ, and max(1, ...) prevents division
     * by zero. Example: height 200 and resizeZ 180 give 182 * 128 / 180 = 129 with integer
     * division.
     */
    public static int impactHeight(Mob mob) {
        if (mob.graphic != 15997) {
            return mob.graphicHeight;
        }
        int floor = Graphic.cache != null && Graphic.cache.length > 15997 && Graphic.cache[15997] != null
                ? Graphic.cache[15997].resizeZ : 180;
        return Math.max(80, mob.height - 18) * 128 / Math.max(1, floor);
    }

    /**
     * Returns null for any graphic not installed by effects(). Otherwise it builds a new model on
     * every call, so the shells move with wall-clock time and callers may transform the result.
     */
    public static Model effect(Graphic graphic) {
        Integer k = smokeEffects.get(graphic);
        if (k == null) {
            return null;
        }
        // Makes sure frame group 32757, used by the graphic's animation, exists before the model
        // is drawn.
        smokeFrame();
        Model model = new Model(0, new Model[0]);
        model.face_priority = 10;
        int shells = k == 0 ? 5 : 10;
        model.numVertices = shells * 62;
        model.numTriangles = shells * 120;
        model.vertexX = new int[model.numVertices];
        model.vertexY = new int[model.numVertices];
        model.vertexZ = new int[model.numVertices];
        model.facePointA = new int[model.numTriangles];
        model.facePointB = new int[model.numTriangles];
        model.facePointC = new int[model.numTriangles];
        model.triangleColours = new short[model.numTriangles];
        model.face_alpha = new int[model.numTriangles];
        model.vertexVSkin = null;
        model.triangleTSkin = null;
        model.vertexGroups = null;
        model.faceGroups = null;
        // Seconds from System.nanoTime. Each shell l offsets the phases by its index, so the
        // shells drift independently.
        double time = System.nanoTime() / 1_000_000_000.0;
        for (int l = 0; l < shells; l++) {
            int span = k == 0 ? 8 : 12;
            // Shell radius varies between 12 and 20. Centres stay within plus or minus 8 for the
            // small cloud and plus or minus 12 for the large one.
            int scale = 16 + (int) (4 * Math.sin(time * 3 + l));
            int x = (int) (span * Math.sin(time + l * 2.4));
            int y = (int) (span * Math.cos(time * 0.7 + l * 1.8));
            int z = (int) (span * Math.cos(time + l * 2.6));
            for (int i = 0; i < 62; i++) {
                int idx = l * 62 + i;
                // The unit ball has radius 1024, so multiplying by scale / 1024 gives radius
                // scale. Example: vertex (1024, 0, 0) at scale 16 becomes x + 16.
                model.vertexX[idx] = x + BALL[0][i][0] * scale / 1024;
                model.vertexY[idx] = y + BALL[0][i][1] * scale / 1024;
                model.vertexZ[idx] = z + BALL[0][i][2] * scale / 1024;
            }
            for (int i = 0; i < 120; i++) {
                int idx = l * 120 + i;
                // Face corners are offset by l * 62 so each shell's triangles point at its own
                // block of vertices.
                model.facePointA[idx] = l * 62 + BALL[1][i][0];
                model.facePointB[idx] = l * 62 + BALL[1][i][1];
                model.facePointC[idx] = l * 62 + BALL[1][i][2];
                // Colour and alpha cycle every four shells: colours 110, 114, 118 and 122, with
                // alphas 145, 160, 175 and 190.
                model.triangleColours[idx] = (short) (110 + (l % 4) * 4);
                model.face_alpha[idx] = 145 + (l % 4) * 15;
            }
        }
        return model;
    }

    // Reads the wavy effect setting and applies the screen pass; setting values 1 and 2 also add a scanline wave.
    public static void wave(Client client) {
        // When OculusOrb577 is active, the pass runs with no pixels and state 0, and the setting
        // is not re-read.
        double elapsed = System.nanoTime() / 1_000_000_000.0;
        if (OculusOrb577.active()) {
            JointHigh609.apply(null, 0, 0, elapsed, 0);
            return;
        }
        try {
            // The Field handle is looked up once and reused on later frames.
            if (settings == null) {
                settings = Client.class.getDeclaredField("settings");
                settings.setAccessible(true);
            }
            int[] values = (int[]) settings.get(client);
            state = values != null && values.length > CONFIG ? values[CONFIG] : 0;
        } catch (Exception cause) {
            state = 0;
        }
        // The setting is read before this check, so the menu label stays current on the GPU path
        // too.
        if (HdRuntime.gpu) {
            JointHigh609.apply(null, 0, 0, elapsed, 0);
            return;
        }
        // Shading runs before the screen pass and the row wave, so both operate on the shaded
        // pixels.
        Nex719Assets.shade(client);
        JointHigh609.apply(Rasterizer2D.pixels, Rasterizer2D.width, Rasterizer2D.height, elapsed, state);
        if (state == 1 || state == 2) {
            // Setting value 2 gives strength 4, and value 1 gives strength 2.
            distort(Rasterizer2D.pixels, Rasterizer2D.width, Rasterizer2D.height, elapsed, state == 2 ? 4 : 2);
        }
    }

    // Shifts each row horizontally by a sine-based offset and fills the uncovered end with the row's edge pixel.
    public static void distort(int[] pixels, int width, int height, double time, int strength) {
        // Returns without changes on null pixels, non-positive sizes, or a buffer smaller than
        // width * height.
        if (pixels == null || width < 1 || height < 1 || pixels.length < width * height) {
            return;
        }
        for (int y = 0; y < height; y++) {
            // Two sines with amplitudes strength and 0.35 * strength, so the offset never exceeds
            // 1.35 * strength (5.4 pixels at strength 4). Clamping to plus or minus (width - 1)
            // keeps the copy lengths positive on very narrow buffers.
            double wave = Math.sin(y * 0.038 + time * 1.8) * strength + Math.sin(y * 0.013 - time * 0.9) * strength * 0.35;
            int shift = Math.max(-width + 1, Math.min(width - 1, (int) Math.round(wave)));
            if (shift == 0) {
                continue;
            }
            int row = y * width;
            // A positive shift moves the row left. The rightmost pixel is saved before the
            // overlapping copy and fills the vacated end. Example: width 10 and shift 2 move
            // pixels 2 to 9 into 0 to 7, then set 8 and 9 to the old pixel 9.
            if (shift > 0) {
                int edge = pixels[row + width - 1];
                System.arraycopy(pixels, row + shift, pixels, row, width - shift);
                Arrays.fill(pixels, row + width - shift, row + width, edge);
            } else {
                int edge = pixels[row];
                // A negative shift moves the row right, and the saved leftmost pixel fills the
                // first -shift positions.
                System.arraycopy(pixels, row, pixels, row - shift, width + shift);
                Arrays.fill(pixels, row, row - shift, edge);
            }
        }
    }

    /**
     * Looks up a declared Client field and makes it accessible.
     */
    private static Field field(String name) throws Exception {
        Field f = Client.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    public static void menu(Client client) {
    }

    /**
     * rawModel passes the clone from capture() to layer() on the same thread. Passing true to the
     * LinkedHashMap constructor sets access order, so the first key is the least recently used and
     * layer() evicts from the front.
     */
    private static final ThreadLocal<Model> rawModel = new ThreadLocal<>();
    private static final LinkedHashMap<Model, Poses> poses = new LinkedHashMap<>(16, 0.75f, true);

    /**
     * Only the clone is kept, and it remains set for this thread until the next call.
     */
    public static void capture(Model model, Model clone) {
        rawModel.set(clone);
    }

    /**
     * Weak keys let both per-player maps drop entries once a Player is no longer referenced.
     * layer() writes lipOrigins and smoke() reads it.
     */
    private static final Map<Player, int[]> lipOrigins = new WeakHashMap<>();
    private static final Map<Player, PuffTiming> timing = new WeakHashMap<>();

    /**
     * due is the tick at which the next idle puff may start, and started is the puff's start tick
     * or -1. quietSince is the first tick of the current idle stretch, lastTick is the tick
     * already processed, and phase is the last returned value, where 100 means rest.
     */
    private static class PuffTiming {
        int due;
        int started = -1;
        int quietSince = -1;
        int lastTick = -1;
        int phase = 100;

        /**
         * The first idle puff comes no sooner than 250 ticks after the player is first seen.
         */
        PuffTiming(int now) {
            due = now + 250;
        }
    }

    /**
     * Returns the puff progress of a living player holding item 31752 in equipment slot 5 as 0..100, where 100 is at rest.
     * While animation 15901 plays the progress follows its frames; otherwise an idle player puffs on client ticks,
     * one puff per 250-tick cycle.
     */
    public static int phase(Player unit) {
        int now = Client.tick;
        // Not holding 31752 in slot 5, or dead (maxHealth above 0 and currentHealth 0 or less),
        // discards the schedule, so the 250-tick wait restarts next time.
        if (unit.equipment[5] != 31752
                || unit.maxHealth > 0 && unit.currentHealth <= 0) {
            timing.remove(unit);
            return 100;
        }
        PuffTiming plan = timing.get(unit);
        if (plan == null) {
            plan = new PuffTiming(now);
            timing.put(unit, plan);
        }
        if (unit.emoteAnimation == 15901) {
            // While 15901 plays, the idle schedule is pushed 250 ticks past the current tick.
            plan.started = -1;
            plan.due = now + 250;
            plan.quietSince = -1;
            plan.lastTick = now;
            int k = unit.displayedEmoteFrames;
            // k is clamped to 0..9, so stops[k + 1] is always in range. Progress is interpolated
            // inside the frame: with k 4, a frame duration of 36 and 18 cycles elapsed, within is
            // 0.5 and the result is 45 + 10 * 0.5 = 50.
            k = Math.max(0, Math.min(9, k));
            int[] stops = {0, 9, 18, 27, 45, 55, 66, 75, 84, 90, 100};
            Animation puff = Animation.animations[15901];
            double within = puff.duration(Math.max(0, Math.min(9, k)));
            within = Math.max(0.0, Math.min(1.0, unit.emoteFrameCycles / Math.max(1.0, within)));
            return plan.phase = (int) Math.round(stops[k] + (stops[k + 1] - stops[k]) * within);
        }
        // Any other animation interrupts a running puff and holds the rest pose.
        if (unit.emoteAnimation >= 0) {
            // A puff cut short is rescheduled for the next tick instead of waiting another 250.
            if (plan.started >= 0) {
                plan.started = -1;
                plan.due = now + 1;
            }
            plan.quietSince = -1;
            plan.lastTick = now;
            return plan.phase = 100;
        }
        // layer() and smoke() both call this method, so a second call in the same tick returns the
        // stored phase instead of advancing it.
        if (plan.lastTick == now) {
            return plan.phase;
        }
        plan.lastTick = now;
        if (plan.quietSince < 0) {
            plan.quietSince = now;
        }
        if (plan.started < 0) {
            // Start only once the puff is due and the player has been idle for at least 2 ticks.
            if (now < plan.due || now - plan.quietSince < 2) {
                return plan.phase = 100;
            }
            plan.started = now;
        }
        // Progress rises 3 per tick: a puff that started at tick 1000 gives 99 at tick 1033, ends
        // at tick 1034 (102), and makes the next puff due at tick 1250.
        int progress = (now - plan.started) * 3;
        if (progress >= 100) {
            plan.due = plan.started + 250;
            plan.started = -1;
            return plan.phase = 100;
        }
        return plan.phase = progress;
    }

    /**
     * Vertex sets of a raw player model, computed once per model: the vertices of skin group 22 of the puff frame base,
     * the blunt vertices (faces of the blunt's colours lying inside its resting bounds), its mouth and cherry end vertices,
     * and the face vertex nearest to the lips.
     */
    private static class Poses {
        int[] indices;
        int[] blunt;
        int mouth = -1;
        int cherry = -1;
        int axisX;
        int axisY;
        int lip = -1;

        /**
         * Loads group 32759 and reads frame 119, so that frame must exist. Every vertex group
         * listed in skin 22 of its base is marked in hand, ignoring groups past the clone's group
         * table.
         */
        Poses(Model clone) {
            frames(GROUP << 16);
            Frame frame = Frame.animationlist[GROUP][119];
            boolean[] hand = new boolean[clone.numVertices];
            for (int group : frame.base.skinList[22]) {
                if (clone.vertexGroups != null && group < clone.vertexGroups.length) {
                    for (int vertex : clone.vertexGroups[group]) {
                        hand[vertex] = true;
                    }
                }
            }
            // A face belongs to the blunt when it has one of these colours and all three corners lie inside the blunt's bounds.
            int[] corners = {22470, 22485, 21565, 22595, 20080, 22495, 5805, 939, 5780, 5800, 6550, 6554, 6558};
            boolean[] unhanded = new boolean[clone.numVertices];
            for (int face = 0; face < clone.numTriangles; face++) {
                // Masking with 0xffff reads the short colour as unsigned, so it compares equal to
                // the listed values.
                int colour = clone.triangleColours[face] & 0xffff;
                boolean body = false;
                for (int big : corners) {
                    if (colour == big) {
                        body = true;
                    }
                }
                if (!body) {
                    continue;
                }
                int[] faceVertices = {clone.facePointA[face], clone.facePointB[face], clone.facePointC[face]};
                boolean inside = true;
                for (int vertex : faceVertices) {
                    // The bounds are x 20 to 38, y -103 to -84 and z -46 to 26, and all three
                    // corners must pass.
                    inside &= clone.vertexX[vertex] >= 20 && clone.vertexX[vertex] <= 38 && clone.vertexY[vertex] >= -103 && clone.vertexY[vertex] <= -84 && clone.vertexZ[vertex] >= -46 && clone.vertexZ[vertex] <= 26;
                }
                if (inside) {
                    for (int vertex : faceVertices) {
                        unhanded[vertex] = true;
                    }
                }
            }
            int count = 0;
            for (boolean b : unhanded) {
                if (b) {
                    count++;
                }
            }
            blunt = new int[count];
            int n = 0;
            for (int vertex = 0; vertex < unhanded.length; vertex++) {
                if (unhanded[vertex]) {
                    blunt[n++] = vertex;
                }
                // The mouth end is a blunt vertex at z 25, at either (31, -96) or (27, -91). axisX
                // records which placement matched and stays 0 if neither did. When several
                // vertices match, the highest index wins.
                if (unhanded[vertex] && clone.vertexZ[vertex] == 25 && (clone.vertexX[vertex] == 31 && clone.vertexY[vertex] == -96 || clone.vertexX[vertex] == 27 && clone.vertexY[vertex] == -91)) {
                    mouth = vertex;
                    axisX = clone.vertexX[vertex];
                    axisY = clone.vertexY[vertex];
                }
                // The cherry end has the same x and y options at z -45.
                if (unhanded[vertex] && clone.vertexZ[vertex] == -45 && (clone.vertexX[vertex] == 31 && clone.vertexY[vertex] == -96 || clone.vertexX[vertex] == 27 && clone.vertexY[vertex] == -91)) {
                    cherry = vertex;
                }
            }
            int nearest = Integer.MAX_VALUE;
            // The lip target is (0, -179, -14) when the mouth matched at x 27, and (0, -182, -19)
            // otherwise.
            int lipY = axisX == 27 ? -179 : -182;
            int lipZ = axisX == 27 ? -14 : -19;
            for (int vertex = 0; vertex < clone.numVertices; vertex++) {
                // Only non-blunt vertices within the box |x| <= 5, y -190 to -171 and z -30 to -10
                // are considered. The nearest by squared distance wins, with ties going to the
                // lower index, and lip stays -1 if none is found.
                if (!unhanded[vertex] && Math.abs(clone.vertexX[vertex]) <= 5 && clone.vertexY[vertex] <= -171 && clone.vertexY[vertex] >= -190 && clone.vertexZ[vertex] <= -10 && clone.vertexZ[vertex] >= -30) {
                    int distance = clone.vertexX[vertex] * clone.vertexX[vertex] + (clone.vertexY[vertex] - lipY) * (clone.vertexY[vertex] - lipY) + (clone.vertexZ[vertex] - lipZ) * (clone.vertexZ[vertex] - lipZ);
                    if (distance < nearest) {
                        nearest = distance;
                        lip = vertex;
                    }
                }
            }
            count = 0;
            for (boolean b : hand) {
                if (b) {
                    count++;
                }
            }
            // Hand vertices are listed in ascending index order.
            indices = new int[count];
            n = 0;
            for (int vertex = 0; vertex < hand.length; vertex++) {
                if (hand[vertex]) {
                    indices[n++] = vertex;
                }
            }
        }
    }

    public static Model layer(Model composed, Player player) {
        Model clone = rawModel.get();
        // Phase is computed before any early return, so the timing advances even when nothing is
        // posed.
        int phase = phase(player);
        boolean blunted = player.maxHealth <= 0 || player.currentHealth > 0;
        // Vertex indices found on the clone are used on composed, so both must have the same
        // vertex count, and the clone needs vertex groups for the hand set.
        if (!blunted || player.equipment[5] != 31752 || clone == null || clone.numVertices != composed.numVertices || clone.vertexGroups == null) {
            return composed;
        }
        // get() also marks the entry as most recently used. Eviction removes the least recently
        // used entries until at most 16 remain.
        Poses poses = Novelty469.poses.get(clone);
        if (poses == null) {
            poses = new Poses(clone);
            Novelty469.poses.put(clone, poses);
            while (Novelty469.poses.size() > 16) {
                Novelty469.poses.remove(Novelty469.poses.keySet().iterator().next());
            }
        }
        // Anchor just above the lip vertex, or a fixed point when no lip vertex was found.
        int[] anchor = poses.lip >= 0 ? new int[]{composed.vertexX[poses.lip], composed.vertexY[poses.lip] + 7, composed.vertexZ[poses.lip] + 1} : new int[]{0, poses.axisX == 27 ? -172 : -175, poses.axisX == 27 ? -13 : -18};
        // Stored before the phase check, so smoke() has an anchor even while the arm is at rest.
        lipOrigins.put(player, anchor);
        // Phases 90 to 100 (the last stretch of the puff and the rest pose) leave composed
        // untouched.
        if (phase >= 90) {
            return composed;
        }
        // Passes the cached vertex sets, blunt end points, lip anchor and phase to
        // BluntArm479.pose.
        BluntArm479.pose(composed, clone, poses.indices, poses.blunt, poses.mouth, poses.cherry, anchor, phase);
        return composed;
    }

    public static Model smoke(Model composed, Player player) {
        // A null model, a dead player, or one not holding 31752 gets no smoke.
        if (composed == null || player.maxHealth > 0 && player.currentHealth <= 0 || player.equipment[5] != 31752) {
            return composed;
        }
        // The ember position defaults to (40, -86, -60). When faces of colour 939 exist, it
        // becomes the mean of their corners, with shared corners counted once per face.
        int vx = 40;
        int vy = -86;
        int vz = -60;
        int count = 0;
        if (composed.triangleColours != null) {
            int ax = 0;
            int ay = 0;
            int az = 0;
            for (int face = 0; face < composed.numTriangles; face++) {
                if ((composed.triangleColours[face] & 0xffff) == 939) {
                    int[] v = {composed.facePointA[face], composed.facePointB[face], composed.facePointC[face]};
                    for (int vertex : v) {
                        ax += composed.vertexX[vertex];
                        ay += composed.vertexY[vertex];
                        az += composed.vertexZ[vertex];
                        count++;
                    }
                }
            }
            if (count > 0) {
                vx = ax / count;
                vy = ay / count;
                vz = az / count;
            } else {
                vx = 40;
                vy = -86;
                vz = -60;
            }
        }
        // Without an anchor from layer(), this uses the same fixed point that layer() falls back
        // to when the mouth did not match at x 27.
        int[] lip = lipOrigins.get(player);
        int ox = lip == null ? 0 : lip[0];
        int oy = lip == null ? -175 : lip[1];
        int oz = lip == null ? -18 : lip[2];
        int phase = phase(player);
        // The release window is phases 52 to 99, which begins within frame 4 of the stops table
        // (45 to 55).
        boolean release = phase >= 52 && phase < 100;
        // During the exhale of animation 15901, attach the small smoke cloud in front of the lips.
        if (release && player.emoteAnimation == 15901 && Graphic.cache != null && Graphic.cache.length > 15996 && Graphic.cache[15996] != null) {
            // effect() returns a new model, so translating and lighting it leave the cached
            // graphic alone. The cloud sits 2 above and 28 before the anchor.
            Model cloud = effect(Graphic.cache[15996]);
            cloud.translate(ox, oy - 2, oz - 28);
            cloud.light(90, 768, -30, -50, -30, true);
            Model combo = new Model(new Model[]{composed, cloud});
            combo.fits_on_single_square = true;
            return combo;
        }
        double time = System.nanoTime() / 1_000_000_000.0;
        Model smoke = new Model(0, new Model[0]);
        boolean spell = player.emoteAnimation == 15901;
        // 18 puffs during the animated exhale, 7 during an idle exhale, and otherwise a thin trail
        // of 3 from the ember.
        int puffs = release ? spell ? 18 : 7 : 3;
        smoke.face_priority = 10;
        smoke.numVertices = puffs * 6;
        smoke.numTriangles = puffs * 8;
        smoke.vertexX = new int[puffs * 6];
        smoke.vertexY = new int[puffs * 6];
        smoke.vertexZ = new int[puffs * 6];
        smoke.facePointA = new int[puffs * 8];
        smoke.facePointB = new int[puffs * 8];
        smoke.facePointC = new int[puffs * 8];
        smoke.triangleColours = new short[puffs * 8];
        smoke.face_alpha = new int[puffs * 8];
        smoke.vertexVSkin = null;
        smoke.triangleTSkin = null;
        int[][] octa = {{0, 2, 4}, {2, 1, 4}, {1, 3, 4}, {3, 0, 4}, {2, 0, 5}, {1, 2, 5}, {3, 1, 5}, {0, 3, 5}};
        for (int p = 0; p < puffs; p++) {
            // phi is each puff's place in a cycle that repeats every 1.25 seconds, staggered by p
            // / puffs. Example: an animated exhale with phi 0.5 gives size 2 + 6 = 8.
            double phi = (time * 0.8 + p / (double) puffs) % 1.0;
            int size = (int) (2 + phi * (release ? spell ? 12 : 5 : 3));
            int cx = (release ? ox : vx) + (int) (Math.sin(time + p) * 3);
            // As phi grows, y decreases by up to 18 during release or 26 from the ember, and
            // release puffs also move up to 30 toward negative z.
            int cy = (release ? oy : vy) - (int) (phi * (release ? 18 : 26));
            int cz = (release ? oz - 2 : vz) - (release ? (int) (phi * 30) : 0);
            // Six points at plus or minus size on each axis form an octahedron. The eight
            // triangles in octa fan around points 4 and 5.
            int[][] corners = {{cx - size, cy, cz}, {cx + size, cy, cz}, {cx, cy - size, cz}, {cx, cy + size, cz}, {cx, cy, cz - size}, {cx, cy, cz + size}};
            for (int i = 0; i < 6; i++) {
                smoke.vertexX[p * 6 + i] = corners[i][0];
                smoke.vertexY[p * 6 + i] = corners[i][1];
                smoke.vertexZ[p * 6 + i] = corners[i][2];
            }
            for (int i = 0; i < 8; i++) {
                smoke.facePointA[p * 8 + i] = p * 6 + octa[i][0];
                smoke.facePointB[p * 8 + i] = p * 6 + octa[i][1];
                smoke.facePointC[p * 8 + i] = p * 6 + octa[i][2];
                smoke.triangleColours[p * 8 + i] = 115;
                // Alpha rises from 155 to 245 as phi grows, all faces use colour 115, and the
                // puffs are lit before being combined with composed.
                smoke.face_alpha[p * 8 + i] = (int) (155 + phi * 90);
            }
        }
        smoke.light(90, 768, -30, -50, -30, true);
        Model combo = new Model(new Model[]{composed, smoke});
        combo.fits_on_single_square = true;
        return combo;
    }
}
