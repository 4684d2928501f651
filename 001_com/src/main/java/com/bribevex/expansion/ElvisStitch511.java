/*
 * Builds a custom pet from two bundled model resources: a cached inventory item definition, a
 * cached NPC definition, cached outlined icons and a freshly posed NPC model for each call.
 * ensureModel registers both resources by reflection into Model's static header array and keeps
 * the loaded body in raw, whose vertex arrays and vertexGroups act as the rest pose. pose writes a
 * new model from raw by bending the arms along curves, moving the hand group with the strumming
 * forearm, swinging the leg groups when walking, tilting and swaying the body, and then relighting
 * every vertex. model picks walking or idle by looking up the current animation frames.
 */
package com.bribevex.expansion;

import com.bribevex.Client;
import com.bribevex.cache.anim.Animation;
import com.bribevex.cache.def.ItemDefinition;
import com.bribevex.cache.def.NpcDefinition;
import com.bribevex.entity.model.Model;
import com.bribevex.graphics.sprite.Sprite;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

public final class ElvisStitch511 {

    public static final int ITEM = 31250;
    public static final int NPC  = 15402;

    private ElvisStitch511() {}

    /**
     * Rest pose shared by every pose call: later steps read rest positions and vertex groups from
     * raw and write only into the new model.
     */
    private static Model raw;
    private static ItemDefinition item;
    private static NpcDefinition npc;
    /**
     * Row 1 holds size 90 and row 0 any other size; the column is 0 for negative style, 1 for zero
     * and 2 for positive style.
     */
    private static final Sprite[][] icons = new Sprite[2][3]; // [size 90 or other][style below, at or above zero]

    /**
     * Synchronized so the registration runs once; raw is assigned only after both ids load, so a
     * failed attempt leaves it null and the next call tries again.
     */
    public static synchronized void ensureModel() {
        if (raw != null) return;
        try {
            Field f = Model.class.getDeclaredField("modelHeader");
            f.setAccessible(true);
            Object[] arr = (Object[]) f.get(null);
            // Grows the static array by copying it to 300000 slots, keeping existing entries,
            // before the two ids below are registered.
            if (arr.length < 300000) f.set(null, Arrays.copyOf(arr, 300000));
            // Id 299170 is the item's inventory model and 299171 is the NPC body.
            for (int id = 299170; id <= 299171; id++) {
                try (var in = ElvisStitch511.class.getResourceAsStream("/stitch511/" + id + ".dat");
                     var out = new ByteArrayOutputStream()) {
                    if (in == null) throw new FileNotFoundException("Evil Elvitch model " + id);
                    byte[] buf = new byte[8192];
                    // Reads the whole resource into memory, since register takes a complete byte
                    // array.
                    for (int n; (n = in.read(buf)) != -1;) out.write(buf, 0, n);
                    Model.register(out.toByteArray(), id);
                }
            }
            raw = Model.getModel(299171);
            raw.skin();
        } catch (Exception e) {
            // Wraps reflection and I/O failures in one unchecked error.
            throw new IllegalStateException("Evil Elvitch pet assets", e);
        }
    }

    /**
     * Uses the private constructor and setDefaults by reflection, then overrides fields; the
     * result is cached after the first successful call.
     */
    public static ItemDefinition item() {
        if (item != null) return item;
        try {
            Constructor<ItemDefinition> c = ItemDefinition.class.getDeclaredConstructor();
            c.setAccessible(true);
            ItemDefinition d = c.newInstance();
            Method m = ItemDefinition.class.getDeclaredMethod("setDefaults");
            m.setAccessible(true);
            m.invoke(d);
            d.id = ITEM;
            d.name = "Evil Elvitch";
            d.inventory_model = 299170;
            d.modelZoom = 1100;
            d.rotation_x = 160;
            d.rotation_y = 160;
            // Only slot 4 ("Drop") and ground slot 2 ("Take") are filled; -1 below leaves the item
            // without a noted or unnoted counterpart.
            d.actions = new String[] {null, null, null, null, "Drop"};
            d.groundActions = new String[] {null, null, "Take", null, null};
            d.noted_item_id = -1;
            d.unnoted_item_id = -1;
            d.value = 0;
            return item = d;
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /**
     * Returns null for any other id so callers can fall back to normal lookup; the single
     * definition is built on first request and reused.
     */
    public static NpcDefinition npc(int id) {
        if (id != NPC) return null;
        if (npc != null) return npc;
        NpcDefinition n = new NpcDefinition();
        n.id = id;
        n.interfaceType = id;
        n.name = "Evil Elvitch";
        n.description = "A wicked little showman strumming his ukulele.".getBytes();
        n.modelId = new int[] {299171};
        n.additionalModels = new int[] {299171};
        n.standAnim = 808;
        n.walkAnim = 819;
        n.turn180AnimIndex = 820;
        n.turn90CWAnimIndex = 821;
        n.turn90CCWAnimIndex = 822;
        n.size = 1;
        n.actions = new String[] {"Pick-up", null, null, null, null};
        n.combatLevel = 0;
        n.clickable = true;
        return npc = n;
    }

    /**
     * Example: icon(90, 5) maps to slot [1][2] and gets the 1 outline and then a white outline,
     * icon(32, 0) maps to [0][1] and gets the outline and then a shadow, and a negative style gets
     * only the first outline.
     */
    public static Sprite icon(int size, int style) {
        int si = size == 90 ? 1 : 0;
        int ti = style < 0 ? 0 : style == 0 ? 1 : 2;
        Sprite cached = icons[si][ti];
        if (cached != null) return cached;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                ElvisStitch511.class.getResourceAsStream("/stitch511/icon" + size + ".rgb")))) {
            Sprite s = new Sprite(size, size);
            // Reads one big-endian int per pixel; a file that is too short throws EOFException,
            // which is caught below.
            for (int i = 0; i < s.myPixels.length; i++) s.myPixels[i] = in.readInt();
            // Any trailing byte also rejects the file, so the resource must hold exactly one int
            // per pixel.
            if (in.read() != -1) throw new IOException("Unexpected icon length");
            s.outline(1);
            if (style > 0) s.outline(0xffffff);
            if (style == 0) s.shadow(0x302020);
            s.maxWidth = 32;
            s.maxHeight = -1;
            return icons[si][ti] = s;
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("Evil Elvitch icon", e);
        }
    }

    /**
     * True when the frame appears in the primary frames of any of animations 819–822 or 824; ids
     * beyond the table or not loaded are skipped, and a negative frame or missing table gives
     * false.
     */
    private static boolean walking(int frame) {
        if (frame < 0 || Animation.animations == null) return false;
        for (int id : new int[] {819, 820, 821, 822, 824})
            if (id < Animation.animations.length && Animation.animations[id] != null)
                for (int f : Animation.animations[id].primaryFrames)
                    if (f == frame) return true;
        return false;
    }

    public static Model model(NpcDefinition n, int secondary, int primary, int[] interleave) {
        // The interleave argument is not used; any NPC other than this pet gets null.
        return n != null && n.id == NPC ? pose(Client.tick, walking(primary) || walking(secondary)) : null;
    }

    /**
     * Rest joint positions in model units for the right (R) and left (L) shoulder, elbow and
     * wrist.
     */
    private static final double[]
            RS = {-25, -60, 0},
            RE = {-49, -51, -42},
            RW = {-17, -44, -42},
            LS = {25, -60, 0},
            LE = {39, -12, -37},
            LW = {21.7012, -43.03778, -40};

    private static double[] sub(double[] x, double[] y) { return new double[] {x[0] - y[0], x[1] - y[1], x[2] - y[2]}; }
    private static double[] cross(double[] x, double[] y) { return new double[] {x[1] * y[2] - x[2] * y[1], x[2] * y[0] - x[0] * y[2], x[0] * y[1] - x[1] * y[0]}; }
    private static double dot(double[] x, double[] y) { return x[0] * y[0] + x[1] * y[1] + x[2] * y[2]; }
    private static double[] normalize(double[] v) { double length = Math.sqrt(dot(v, v)); return new double[] {v[0] / length, v[1] / length, v[2] / length}; }

    // Rotates v by the rotation that turns direction "from" onto direction "to" (Rodrigues' formula).
    private static double[] rotate(double[] v, double[] from, double[] to) {
        double[] a = normalize(from), b = normalize(to), axis = cross(a, b);
        double sine = Math.sqrt(dot(axis, axis)), cosine = dot(a, b);
        // Parallel or opposite directions give a zero axis, and v comes back unrotated.
        if (sine < 0.000000001) return v.clone();
        // Makes the axis unit length, as the formula below requires.
        for (int i = 0; i < 3; i++) axis[i] /= sine;
        double[] cross = cross(axis, v);
        double parallel = dot(axis, v);
        return new double[] {
            v[0] * cosine + cross[0] * sine + axis[0] * parallel * (1 - cosine),
            v[1] * cosine + cross[1] * sine + axis[1] * parallel * (1 - cosine),
            v[2] * cosine + cross[2] * sine + axis[2] * parallel * (1 - cosine)
        };
    }

    // Lays 17 rings of 12 vertices along a quadratic curve from shoulder via elbow to wrist.
    private static void arm(Model target, double[] shoulder, double[] elbow, double[] wrist, int band) {
        // Quadratic Bézier with u = row / 16; at row 8, u = 0.5 gives 0.25·shoulder + 0.5·elbow +
        // 0.25·wrist.
        double[][] line = new double[17][3];
        for (int row = 0; row <= 16; row++) {
            double u = row / 16.0;
            for (int i = 0; i < 3; i++)
                line[row][i] = (1 - u) * (1 - u) * shoulder[i] + 2 * (1 - u) * u * elbow[i] + u * u * wrist[i];
        }
        for (int row = 0; row <= 16; row++) {
            // Central difference for the tangent, clamped to a one-sided difference at the first
            // and last rows.
            double[] forward = normalize(sub(line[Math.min(row + 1, 16)], line[Math.max(row - 1, 0)]));
            // side lies in the XY plane, perpendicular to the arm, and up completes the ring
            // frame.
            double[] side = normalize(cross(forward, new double[] {0, 0, 1})), up = cross(forward, side);
            // Tapers from radius 4.8 at the shoulder to 3.2 at the wrist.
            double radius = 4.8 - 1.6 * row / 16;
            for (int x = 0; x < 12; x++) {
                // Rows map to vertex groups band..band+16, which are 20–36 for the right arm and
                // 40–56 for the left, each needing at least 12 vertices.
                int i = raw.vertexGroups[band + row][x];
                double t = x * Math.PI / 6;
                target.vertexX[i] = (int) Math.round(line[row][0] + radius * (side[0] * Math.cos(t) + up[0] * Math.sin(t)));
                target.vertexY[i] = (int) Math.round(line[row][1] + radius * (side[1] * Math.cos(t) + up[1] * Math.sin(t)));
                target.vertexZ[i] = (int) Math.round(line[row][2] + radius * (side[2] * Math.cos(t) + up[2] * Math.sin(t)));
            }
        }
    }

    public static Model pose(int tick, boolean walking) {
        ensureModel();
        Model model = new Model(true, false, false, raw);
        // floorMod keeps negative ticks in 0..71, so strum spans 0 to just under 4π and pluck
        // repeats every 36 ticks; at tick 9 strum is π/2, pluck is 1, and the wrist's Y becomes
        // -44 + 4.5 = -39.5.
        double strum = Math.floorMod(tick, 72) * Math.PI / 18, pluck = Math.sin(strum);
        double[] wrist = {RW[0] + 0.7 * Math.cos(strum), RW[1] + 4.5 * pluck, RW[2] - 0.5 * Math.sin(strum * 2)},
                elbow = {RE[0] - 0.7 * pluck, RE[1] + 1.5 * pluck, RE[2]};
        // Only the right arm is animated; the left arm is rebuilt from its fixed rest joints.
        arm(model, RS, elbow, wrist, 20);
        arm(model, LS, LE, LW, 40);
        // Group 4 moves rigidly with the forearm: each vertex's offset from the rest wrist is
        // turned by the rotation taking the rest forearm RE→RW onto the current elbow→wrist, then
        // added to the new wrist.
        for (int i : raw.vertexGroups[4]) {
            double[] d = rotate(new double[] {raw.vertexX[i] - RW[0], raw.vertexY[i] - RW[1], raw.vertexZ[i] - RW[2]},
                    sub(RW, RE), sub(wrist, elbow));
            model.vertexX[i] = (int) Math.round(wrist[0] + d[0]);
            model.vertexY[i] = (int) Math.round(wrist[1] + d[1]);
            model.vertexZ[i] = (int) Math.round(wrist[2] + d[2]);
        }
        for (int band : new int[] {2, 3})
            for (int i : raw.vertexGroups[band]) {
                // Groups 2 and 3 swing in opposite directions by up to 0.34 rad about an
                // X-parallel axis through y = -24, z = 3; standing still gives t = 0 and restores
                // the rest Y and Z.
                double t = walking ? Math.sin(tick * 0.22) * (band == 2 ? 0.34 : -0.34) : 0;
                double y = raw.vertexY[i] + 24, z = raw.vertexZ[i] - 3;
                model.vertexY[i] = (int) Math.round(-24 + y * Math.cos(t) - z * Math.sin(t));
                model.vertexZ[i] = (int) Math.round(3 + y * Math.sin(t) + z * Math.cos(t));
            }
        for (int band : new int[] {6, 7})
            for (int i : raw.vertexGroups[band]) {
                // Mirrored groups 6 and 7 rock by at most 0.022 rad about pivots at x = ±29, y =
                // -102, with phases offset by side.
                double side = band == 6 ? -1 : 1, t = side * 0.022 * Math.sin(tick * 0.07 + side);
                double x = model.vertexX[i] - side * 29, y = model.vertexY[i] + 102;
                model.vertexX[i] = (int) Math.round(side * 29 + x * Math.cos(t) - y * Math.sin(t));
                model.vertexY[i] = (int) Math.round(-102 + x * Math.sin(t) + y * Math.cos(t));
            }
        // One breathing cycle every 72 ticks; it tilts groups 1, 6, 7 and 12 about an X-parallel
        // axis at y = -64, on top of the rocking above.
        double breathe = 0.025 * Math.sin(strum * 0.5);
        for (int band : new int[] {1, 6, 7, 12})
            for (int i : raw.vertexGroups[band]) {
                double y = model.vertexY[i] + 64, z = model.vertexZ[i];
                model.vertexY[i] = (int) Math.round(-64 + y * Math.cos(breathe) - z * Math.sin(breathe));
                model.vertexZ[i] = (int) Math.round(y * Math.sin(breathe) + z * Math.cos(breathe));
            }
        // Sway turns every vertex about a Z-parallel axis at y = -25. When walking, bob dips by up
        // to 2 units twice per step cycle, because it uses the absolute sine; when idle it follows
        // pluck by ±0.7.
        double sway = 0.022 * Math.sin(strum * 0.5),
                bob = walking ? -Math.abs(Math.sin(tick * 0.22)) * 2.0 : Math.sin(strum) * 0.7;
        for (int i = 0; i < model.numVertices; i++) {
            double x = model.vertexX[i], y = model.vertexY[i] + 25;
            model.vertexX[i] = (int) Math.round(x * Math.cos(sway) - y * Math.sin(sway));
            model.vertexY[i] = (int) Math.round(-25 + x * Math.sin(sway) + y * Math.cos(sway) + bob);
        }
        // Lighting and distances run last because they depend on the final vertex positions.
        shade(model);
        model.calculateDistances();
        model.fits_on_single_square = true;
        return PetModels638.mark(model);
    }

    private static void shade(Model model) {
        // Sums unnormalised face cross products into each corner, so larger faces weigh more in
        // the vertex normal.
        double[] nx = new double[model.numVertices], ny = new double[model.numVertices], nz = new double[model.numVertices];
        for (int i = 0; i < model.numTriangles; i++) {
            int a = model.facePointA[i], b = model.facePointB[i], c = model.facePointC[i];
            double ux = model.vertexX[b] - model.vertexX[a], uy = model.vertexY[b] - model.vertexY[a],
                    uz = model.vertexZ[b] - model.vertexZ[a], vx = model.vertexX[c] - model.vertexX[a],
                    vy = model.vertexY[c] - model.vertexY[a], vz = model.vertexZ[c] - model.vertexZ[a],
                    crossX = uy * vz - uz * vy, crossY = uz * vx - ux * vz, crossZ = ux * vy - uy * vx;
            nx[a] += crossX; ny[a] += crossY; nz[a] += crossZ;
            nx[b] += crossX; ny[b] += crossY; nz[b] += crossZ;
            nx[c] += crossX; ny[c] += crossY; nz[c] += crossZ;
        }
        int[] tone = new int[model.numVertices];
        for (int i = 0; i < model.numVertices; i++) {
            double length = Math.sqrt(nx[i] * nx[i] + ny[i] * ny[i] + nz[i] * nz[i]);
            // Dots the normal with a fixed light vector of length about 88.6, so tones range from
            // about 49 to 125; a unit normal (0, -1, 0) gives 87 + 65·0.43 ≈ 115, and a
            // zero-length normal gets 90.
            tone[i] = length == 0 ? 90 : (int) Math.round(87 + (-40 * nx[i] - 65 * ny[i] - 45 * nz[i]) / length * 0.43);
        }
        // Group 12 is never shaded darker than tone 108.
        for (int i : raw.vertexGroups[12]) tone[i] = Math.max(108, tone[i]);
        model.faceHslA = new int[model.numTriangles];
        model.faceHslB = new int[model.numTriangles];
        model.faceHslC = new int[model.numTriangles];
        for (int i = 0; i < model.numTriangles; i++) {
            // Only the low 16 bits of each face colour are passed to the lighting call.
            int hue = model.triangleColours[i] & 65535;
            model.faceHslA[i] = Model.litHsl(hue, tone[model.facePointA[i]], 0);
            model.faceHslB[i] = Model.litHsl(hue, tone[model.facePointB[i]], 0);
            model.faceHslC[i] = Model.litHsl(hue, tone[model.facePointC[i]], 0);
        }
    }
}
