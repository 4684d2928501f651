/*
 * Builds the Cosmic Cow item and NPC definitions and draws a posed model each frame for a family
 * of NPC ids, using bundled model, mask and icon resources. handles, variant, stage and progress
 * turn an id into a colour variant, an animation stage and a fraction through that stage.
 * model(Npc) adds time spent in the current id, tracked per NPC in a weak map, and passes the
 * result to pose. pose loads the shared base model through ensureModel, moves each vertex by its
 * group, then recolours, shades and fades each face using the per-triangle group and material
 * masks. The item, the NPC definitions and the icons are cached in static fields after they are
 * first built.
 */
package com.bribevex.expansion;

import com.bribevex.Client;
import com.bribevex.cache.def.ItemDefinition;
import com.bribevex.cache.def.NpcDefinition;
import com.bribevex.entity.Npc;
import com.bribevex.entity.model.Model;
import com.bribevex.graphics.sprite.Sprite;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public final class AbductionCow594 {

    public static final int ITEM = 31296;
    public static final int NPC = 15409;
    public static final int UFO = 15430;
    public static final int STEPS = 16;
    public static final int PROBE = 15900;

    /**
     * Records which id an NPC last showed and the client tick at which that id was first seen, so
     * model() can measure time spent in the current id.
     */
    private static final class Phase {
        int id;
        int tick;

        Phase(int id) {
            this.id = id;
            this.tick = Client.tick;
        }
    }

    /**
     * Shared base model read by every pose call. It is assigned last in ensureModel, so a non-null
     * value also means both masks are loaded.
     */
    private static Model raw;
    /**
     * One byte per triangle of the base model, read as unsigned. pose uses groups to choose how a
     * face moves and whether it shows, and materials to choose its colouring.
     */
    private static byte[] materials;
    private static byte[] groups;
    private static ItemDefinition item;
    private static final Map<Integer, NpcDefinition> definitions = new HashMap<>();
    /**
     * Weak keys let NPCs that are no longer referenced elsewhere drop out of the map without
     * explicit removal.
     */
    private static final Map<Npc, Phase> phases = new WeakHashMap<>();
    /**
     * Indexed as [quality][state] by icon(). Quality is 1 only for size 90. State is 0, 1 or 2 for
     * a negative, zero or positive exact.
     */
    private static final Sprite[][] icons = new Sprite[2][3];

    private AbductionCow594() {}

    /**
     * Accepts the base id, the eight ids after it, the UFO id, 15500 to 15643, 15716 to 15843, and
     * the sixteen ids starting at PROBE.
     */
    public static boolean handles(int id) {
        return id == NPC || (id >= NPC + 1 && id <= NPC + 8) || id == UFO
                || (id >= 15500 && id < 15644)
                || (id >= 15716 && id < 15844)
                || (id >= PROBE && id < PROBE + STEPS);
    }

    /**
     * Every sixteen ids in a block form one variant. For example, 15537 gives (15537 - 15500) / 16
     * = 2. The second block is measured from 15700, so its first id, 15716, gives variant 1 and
     * 15843 gives 8. Base and UFO ids give 0.
     */
    public static int variant(int id) {
        if (id >= PROBE && id < PROBE + STEPS) {
            return 8;
        }
        if (id >= NPC + 1 && id <= NPC + 8) {
            return id - NPC;
        }
        if (id >= 15500 && id < 15644) {
            return (id - 15500) / STEPS;
        }
        if (id >= 15716 && id < 15844) {
            return (id - 15700) / STEPS;
        }
        return 0;
    }

    /**
     * The base id and the eight after it are stage 0, the 15500 block is 1, UFO is 2, the 15716
     * block is 3 and probe ids are 4.
     */
    public static int stage(int id) {
        return id >= PROBE && id < PROBE + STEPS ? 4
                : id >= 15500 && id < 15644 ? 1
                : id == UFO ? 2
                : id >= 15716 && id < 15844 ? 3 : 0;
    }

    /**
     * Uses the id's position within its block of sixteen. For example, 15537 gives 37 % 16 = 5, so
     * 5/16 = 0.3125. Stages 0 and 2 always give 0.
     */
    public static double progress(int id) {
        return stage(id) == 4 ? (id - PROBE) / 16.00
                : stage(id) == 1 ? (id - 15500) % STEPS / (double) STEPS
                : stage(id) == 3 ? (id - 15700) % STEPS / (double) STEPS : 0.0;
    }

    /**
     * Turns a missing classpath resource into FileNotFoundException instead of returning null.
     */
    private static InputStream resource(String name) throws IOException {
        InputStream in = AbductionCow594.class.getResourceAsStream("/cow594/" + name);
        if (in == null) {
            throw new FileNotFoundException(name);
        }
        return in;
    }

    /**
     * Synchronized and guarded by raw, so loading runs once. A failure throws
     * IllegalStateException and leaves raw null, so the next call tries again.
     */
    public static synchronized void ensureModel() {
        if (raw != null) {
            return;
        }
        try {
            // Widens Model's static header array through reflection to at least 300,000 slots, so
            // the ids registered below fit. An array that is already large enough is left as it
            // is.
            Field field = Model.class.getDeclaredField("modelHeader");
            field.setAccessible(true);
            Object[] headers = (Object[]) field.get(null);
            if (headers.length < 300_000) {
                field.set(null, Arrays.copyOf(headers, 300_000));
            }
            // Registers 299802, used by the item, and 299803, used by the NPC, reading each stream
            // fully into memory first.
            for (int id = 299_802; id <= 299_803; id++) {
                try (InputStream in = resource(id + ".dat");
                     ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                    Model.register(out.toByteArray(), id);
                }
            }
            Model model = Model.getModel(299_803);
            model.skin();
            // Each mask must hold exactly one byte per triangle of this model, or readMask throws
            // and the load fails.
            materials = readMask("materials.bin", model.numTriangles);
            groups = readMask("facegroups.bin", model.numTriangles);
            raw = model;
        } catch (Exception e) {
            throw new IllegalStateException("Cosmic Cow assets", e);
        }
    }

    /**
     * Expects a count as a big-endian int that equals expected, followed by exactly that many
     * bytes. A wrong count, a short stream or any trailing byte throws.
     */
    private static byte[] readMask(String name, int expected) throws IOException {
        try (DataInputStream in = new DataInputStream(resource(name))) {
            if (in.readInt() != expected) {
                throw new IOException(name + " count");
            }
            byte[] data = new byte[expected];
            in.readFully(data);
            if (in.read() != -1) {
                throw new IOException(name + " length");
            }
            return data;
        }
    }

    /**
     * Creates the definition through reflection, using the declared no-argument constructor and
     * setDefaults, then overrides the fields the cow needs and caches the result.
     */
    public static ItemDefinition item() {
        if (item != null) {
            return item;
        }
        try {
            Constructor<ItemDefinition> constructor =
                    ItemDefinition.class.getDeclaredConstructor();
            constructor.setAccessible(true);
            ItemDefinition definition = constructor.newInstance();
            Method method = ItemDefinition.class.getDeclaredMethod("setDefaults");
            method.setAccessible(true);
            method.invoke(definition);
            definition.id = ITEM;
            definition.name = "Cosmic Cow";
            definition.inventory_model = 299_802;
            definition.modelZoom = 900;
            definition.rotation_x = 160;
            definition.rotation_y = 160;
            definition.actions = new String[]{null, null, null, null, "Drop"};
            definition.groundActions = new String[]{null, null, "Take", null, null};
            definition.noted_item_id = -1;
            definition.unnoted_item_id = -1;
            definition.value = 0;
            item = definition;
            return definition;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns null for ids that handles() rejects. Otherwise one definition is built per id and
     * kept. All of them use model 299803 and differ only in id, interfaceType and the UFO id's
     * name.
     */
    public static NpcDefinition npc(int id) {
        if (!handles(id)) {
            return null;
        }
        NpcDefinition cached = definitions.get(id);
        if (cached != null) {
            return cached;
        }
        NpcDefinition definition = new NpcDefinition();
        definition.id = id;
        definition.interfaceType = id;
        definition.name = id == UFO ? "Cosmic Cow's UFO" : "Cosmic Cow";
        definition.description = "A little cow with some extraordinary visitors.".getBytes();
        definition.modelId = new int[]{299_803};
        definition.additionalModels = new int[]{299_803};
        definition.standAnim = 808;
        definition.walkAnim = 819;
        definition.turn180AnimIndex = 820;
        definition.turn90CWAnimIndex = 821;
        definition.turn90CCWAnimIndex = 822;
        definition.size = 1;
        definition.actions = new String[]{"Pick-up", null, null, null, null};
        definition.combatLevel = 0;
        definition.clickable = true;
        definitions.put(id, definition);
        return definition;
    }

    public static Model model(Npc npc) {
        int id = npc.desc.id;
        Phase phase = phases.get(npc);
        // A new phase starts when the NPC is new, when its id changed, or when the client tick is
        // behind the stored tick, so elapsed time counts from the start of the current id.
        if (phase == null || phase.id != id || Client.tick < phase.tick) {
            phase = new Phase(id);
            phases.put(npc, phase);
        }
        // Elapsed ticks are capped at 30 and divided by 30 × 16 = 480, so at most 1/16 is added. A
        // stage-1 id at 5/16 seen for 15 ticks gets 0.3125 + 0.03125 = 0.34375. The sum is capped
        // at 1.
        double value = Math.min(1.0, progress(id) + Math.min(30,
                Math.max(0, Client.tick - phase.tick)) / (double) (30 * STEPS));
        Model model = pose(variant(id), stage(id), value, Client.tick,
                npc.movementAnimation != npc.idleAnimation);
        npc.height = model.modelBaseY;
        return model;
    }

    /**
     * Clamps the input to 0..1 and applies 3v² − 2v³. For example, 0.5 stays 0.5 and 0.25 becomes
     * 0.15625.
     */
    private static double smooth(double value) {
        value = Math.max(0, Math.min(1, value));
        return value * value * (3 - 2 * value);
    }

    /**
     * Hue wraps into 6 bits, saturation is clamped to 0..7 in 3 bits and lightness to 2..126 in 7
     * bits. For example, hsl(.30, .88, .55) gives hue 19, saturation 7 and lightness 70, so 19456
     * + 896 + 70 = 20422.
     */
    private static int hsl(double hue, double saturation, double lightness) {
        return ((int) (hue * 64) & 63) << 10
                | Math.max(0, Math.min(7, (int) (saturation * 8))) << 7
                | Math.max(2, Math.min(126, (int) (lightness * 128)));
    }

    public static Model pose(int variant, int stage, double value, int tick, boolean moving) {
        ensureModel();
        Model model = new Model(false, false, false, raw);
        double p = Math.max(0, Math.min(1, value));
        // In stage 1, rise stays 0 until p = 0.2 and reaches 1 at p = 1. In stage 3 it falls from
        // 1 to 0 as p goes from 0 to 0.78. For example, stage 1 at p = 0.6 gives rise 0.5, squash
        // 0.52 and a lift of 41.
        double rise = stage == 1 ? smooth((p - .20) / .80)
                : stage == 3 ? 1 - smooth(p / .78) : 0;
        double squash = 1 - 0.96 * rise;
        // Starts at −110, settles to 0 over the first 22% of stage 1, and returns to −110 over the
        // last 22% of stage 3.
        double tilt = stage == 1 ? -110 * (1 - smooth(p / .22))
                : stage == 3 ? -110 * smooth((p - .78) / .22) : 0;
        // Ramps in over p from 0.12 to 0.28 in stage 1 and out over p from 0.75 to 0.93 in stage
        // 3. It stays 0 in other stages, so groups 23 and above are hidden there.
        double visible = stage == 1 ? smooth((p - .12) / .16)
                : stage == 3 ? 1 - smooth((p - .75) / .18) : 0;
        // Cow groups are drawn except in stage 2 and once rise is almost 1.
        boolean charge = stage != 2 && rise < .995;
        boolean ufo = stage >= 1 && stage <= 3;
        // Stage 4 opens the wings, then the arms, then the antennae, in overlapping windows of p.
        // Every other stage holds all three at 1.
        double wingOpen = stage == 4 ? smooth((p - .30) / .25) : 1;
        double armFold = stage == 4 ? smooth((p - .50) / .18) : 1;
        double antennae = stage == 4 ? smooth((p - .65) / .30) : 1;
        boolean wings = variant == 8 && stage != 3 && wingOpen > .015;

        for (int g = 0; g < raw.vertexGroups.length; g++) {
            for (int v : raw.vertexGroups[g]) {
                // Groups below 20 need charge. Groups 0 to 9 always show, 10 only for variant 1,
                // 11 for variants 2 to 7, and 12 to 16 only with wings. Groups 20 and up need
                // stages 1 to 3, and 23 and up also need visible > 0.
                boolean show = g < 20 ? charge && (g < 10 || g == 10 && variant == 1
                        || g == 11 && variant >= 2 && variant <= 7 || g >= 12 && g <= 16 && wings)
                        : ufo && (g < 23 || visible > 0);
                if (!show) {
                    // A hidden vertex is collapsed to (0, −20, 0). The face loop below runs the
                    // same test to mark its faces.
                    model.vertexX[v] = 0;
                    model.vertexY[v] = -20;
                    model.vertexZ[v] = 0;
                    continue;
                }
                double x = raw.vertexX[v];
                double y = raw.vertexY[v];
                double z = raw.vertexZ[v];
                if (g < 20) {
                    // While moving in stages 0 and 4, groups 2 to 5 swing by up to 0.34 rad about
                    // y = −23. The pivot is z = −12 for groups 2 and 3 and z = 23 for groups 4 and
                    // 5. Groups 2 and 5 swing in phase, opposite to 3 and 4.
                    if (g >= 2 && g <= 5 && moving && (stage == 0 || stage == 4)) {
                        double a = Math.sin(tick * .22 + (g == 2 || g == 5 ? 0 : Math.PI)) * .34;
                        double py = y + 23;
                        double pz = z - (g <= 3 ? -12 : 23);
                        y = -23 + py * Math.cos(a) - pz * Math.sin(a);
                        z = (g <= 3 ? -12 : 23) + py * Math.sin(a) + pz * Math.cos(a);
                    }
                    if (g == 6) {
                        x += Math.sin(tick * .07) * 2.5;
                    }
                    if (g >= 12 && g <= 16) {
                        // Groups 14 to 16 rotate about y = −39 from an angle of 0.06 rad to 0.06 +
                        // 1.5108 = π/2 as antennae goes from 0 to 1.
                        if (g >= 14) {
                            double down = y + 39;
                            double radius = Math.sqrt(x * x + down * down);
                            double angle = .06 + antennae * 1.5107963267948965;
                            x *= Math.sin(angle);
                            y = -39 + down * Math.sin(angle);
                            z = 51 + (z - 51) * antennae + radius * Math.cos(angle);
                        }
                        if (g >= 13) {
                            // Groups 13 to 16 turn about (y = −25, z = 43) by up to −atan2(14, 8)
                            // ≈ −1.05 rad, and reach 0 when armFold is 1.
                            double angle = -Math.atan2(14, 8) * (1 - armFold);
                            double py = y + 25;
                            double pz = z - 43;
                            y = -25 + py * Math.cos(angle) - pz * Math.sin(angle);
                            z = 43 + py * Math.sin(angle) + pz * Math.cos(angle);
                        }
                        // Scales toward (0, −25, 28). At wingOpen 0 a quarter of the width is kept
                        // and y and z collapse onto the pivot.
                        x *= 0.25 + 0.75 * wingOpen;
                        y = -25 + (y + 25) * wingOpen;
                        z = 28 + (z - 28) * wingOpen;
                    }
                    x *= squash;
                    // Shrinks toward y = −28 and then lifts by 82 × rise, so a fully risen cow
                    // sits 82 units higher.
                    y = -28 + (y + 28) * squash - 82 * rise;
                    z *= squash;
                    if (stage == 0 || stage == 4) {
                        // Hops by up to 1 unit while walking, or drifts by up to 0.4 when idle.
                        y -= moving ? Math.abs(Math.sin(tick * .22)) : Math.sin(tick * .04) * .4;
                    }
                } else if (g < 23) {
                    // Groups 20 to 22 spin about the vertical axis at 0.025 rad per tick, and are
                    // offset by tilt plus a bob of up to 1.2.
                    double a = tick * .025;
                    double cosine = Math.cos(a);
                    double sine = Math.sin(a);
                    double oldX = x;
                    x = oldX * cosine - z * sine;
                    z = oldX * sine + z * cosine;
                    y += tilt + Math.sin(tick * .06) * 1.2;
                } else if (g == 24) {
                    // Group 24 slides down by 0 to 19.33 over each 30-tick cycle. Its radius then
                    // follows y, from 9 at y = −109 to 32 at y = −8. Vertices on the axis are
                    // skipped to avoid dividing by zero.
                    y += tick % 30 / 30.00 * 20;
                    double scaled = 9 + (109 + y) * 23 / 101;
                    double current = Math.sqrt(x * x + z * z);
                    if (current > 0) {
                        x *= scaled / current;
                        z *= scaled / current;
                    }
                }
                model.vertexX[v] = (int) Math.round(x);
                model.vertexY[v] = (int) Math.round(y);
                model.vertexZ[v] = (int) Math.round(z);
            }
        }

        model.faceDrawType = new int[model.numTriangles];
        model.faceHslA = new int[model.numTriangles];
        model.faceHslB = new int[model.numTriangles];
        model.faceHslC = new int[model.numTriangles];
        double[] nx = new double[model.numVertices];
        double[] ny = new double[model.numVertices];
        double[] nz = new double[model.numVertices];
        int[] textureLight = new int[model.numVertices];
        // Sums unnormalised face normals into each vertex of a cow face only, so larger faces
        // weigh more.
        for (int f = 0; f < model.numTriangles; f++) {
            if ((groups[f] & 255) >= 20) {
                continue;
            }
            int a = model.facePointA[f];
            int b = model.facePointB[f];
            int c = model.facePointC[f];
            double ux = model.vertexX[b] - model.vertexX[a];
            double uy = model.vertexY[b] - model.vertexY[a];
            double uz = model.vertexZ[b] - model.vertexZ[a];
            double vx = model.vertexX[c] - model.vertexX[a];
            double vy = model.vertexY[c] - model.vertexY[a];
            double vz = model.vertexZ[c] - model.vertexZ[a];
            double x = uy * vz - uz * vy;
            double y = uz * vx - ux * vz;
            double z = ux * vy - uy * vx;
            nx[a] += x;
            ny[a] += y;
            nz[a] += z;
            nx[b] += x;
            ny[b] += y;
            nz[b] += z;
            nx[c] += x;
            ny[c] += y;
            nz[c] += z;
        }
        for (int v = 0; v < model.numVertices; v++) {
            double length = Math.sqrt(nx[v] * nx[v] + ny[v] * ny[v] + nz[v] * nz[v]);
            // Light is 100 plus 0.4 × the unit normal's dot product with (−20, −50, −30). A normal
            // of (0, −1, 0) gives 120, and a zero normal gives 100.
            textureLight[v] = length < 1.0E-6 ? 100
                    : (int) (100 + (-20 * nx[v] - 50 * ny[v] - 30 * nz[v]) / length * .4);
        }
        // Indexed by variant for material 2 faces, which covers variants 0 to 7.
        double[] largeHues = {0, 0, 0, .59, .32, .78, .14, 0};
        for (int f = 0; f < model.numTriangles; f++) {
            int group = groups[f] & 255;
            int material = materials[f] & 255;
            int a = model.facePointA[f];
            int b = model.facePointB[f];
            int c = model.facePointC[f];
            boolean show = group < 20 ? charge && (group < 10 || group == 10 && variant == 1
                    || group == 11 && variant >= 2 && variant <= 7 || group >= 12 && group <= 16 && wings)
                    : ufo && (group < 23 || visible > 0);
            if (!show) {
                model.faceDrawType[f] = -1;
                model.face_alpha[f] = 0xff;
                continue;
            }
            int colour = raw.triangleColours[f] & 0xffff;
            if (material == 2) {
                colour = hsl(largeHues[variant], variant == 7 ? .05 : .85,
                        variant == 7 ? .86 : .51);
            }
            if (material == 5 || material == 6 || material == 7) {
                // Material 5 pulses lightness between 0.44 and 0.64. Materials 6 and 7 stay at
                // 0.55.
                int saucer = hsl(.30, .88, material == 5 ? .54 + .10 * Math.sin(tick * .09) : .55);
                model.faceHslC[f] = model.faceHslB[f] = model.faceHslA[f] = saucer;
            } else if (group < 20) {
                model.faceHslA[f] = Model.litHsl(colour, textureLight[a], 0);
                model.faceHslB[f] = Model.litHsl(colour, textureLight[b], 0);
                model.faceHslC[f] = Model.litHsl(colour, textureLight[c], 0);
            } else {
                double ux = model.vertexX[b] - model.vertexX[a];
                double uy = model.vertexY[b] - model.vertexY[a];
                double uz = model.vertexZ[b] - model.vertexZ[a];
                double vx = model.vertexX[c] - model.vertexX[a];
                double vy = model.vertexY[c] - model.vertexY[a];
                double vz = model.vertexZ[c] - model.vertexZ[a];
                double x = uy * vz - uz * vy;
                double y = uz * vx - ux * vz;
                double z = ux * vy - uy * vx;
                double length = Math.sqrt(x * x + y * y + z * z);
                int light = length < 1.0E-6 ? 100
                        : (int) (100 + (-20 * x - 50 * y - 30 * z) / length * .4);
                model.faceHslC[f] = model.faceHslB[f] = model.faceHslA[f] =
                        Model.litHsl(colour, light, 0);
            }
            // As visible reaches 1, material 6 alpha drops by up to 65 and material 7 by up to
            // 140, so visible 0.5 on material 7 gives 185. All other visible faces get 0.
            model.face_alpha[f] = material == 6 ? (int) (0xff - 65 * visible)
                    : material == 7 ? (int) (0xff - 140 * visible) : 0;
        }

        model.calculateDistances();
        model.fits_on_single_square = true;
        return PetModels638.mark(model);
    }

    public static Sprite icon(int size, int exact) {
        // Any size other than 90 shares quality 0, so for each state the first such sprite cached
        // is returned for later non-90 sizes.
        int quality = size == 90 ? 1 : 0;
        int state = exact < 0 ? 0 : exact == 0 ? 1 : 2;
        if (icons[quality][state] != null) {
            return icons[quality][state];
        }
        // Reads one big-endian int per pixel and rejects any trailing byte.
        try (DataInputStream in = new DataInputStream(resource("icon" + size + ".rgb"))) {
            Sprite sprite = new Sprite(size, size);
            for (int i = 0; i < sprite.myPixels.length; i++) {
                sprite.myPixels[i] = in.readInt();
            }
            if (in.read() != -1) {
                throw new IOException("icon size");
            }
            // Every icon gets outline(1). A positive exact adds a white outline and a zero exact
            // adds a shadow.
            sprite.outline(1);
            if (exact > 0) {
                sprite.outline(0xffffff);
            }
            if (exact == 0) {
                sprite.shadow(0x302020);
            }
            sprite.maxWidth = 32;
            sprite.maxHeight = -1;
            icons[quality][state] = sprite;
            return sprite;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
