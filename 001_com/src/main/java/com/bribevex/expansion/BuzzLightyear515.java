/*
 * Supplies a pet: an item definition, an NPC definition, cached inventory icons and a model
 * rebuilt for every tick. ensureModel registers two embedded model resources, skins the body model
 * and reads one material byte per triangle. pose, reached through model, copies that shared raw
 * model, swings its leg and arm vertex groups, sways one group and tilts the whole body, then
 * shade colours each face from its material byte and the tick. Every cache is static and fills on
 * first use, and pose calls ensureModel itself.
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
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Buzz Lightyear pet: item and NPC definitions, inventory icons and the animated,
 * per-tick shaded model.
 */
public final class BuzzLightyear515 {

    private BuzzLightyear515() {}

    public static final int ITEM = 31251;
    public static final int NPC = 15403;

    private static Model raw;
    private static ItemDefinition item;
    private static NpcDefinition npc;
    /**
     * Indexed as [size is 90 or not][rank negative, zero or positive], so each such pair is built
     * once.
     */
    private static final Sprite[][] icons = new Sprite[2][3];
    /**
     * One byte per triangle of raw; it sets the base face alpha in ensureModel and picks each
     * face's colour rule in shade.
     */
    private static byte[] materials;
    /**
     * Synchronized so that concurrent first calls load the resources once; after raw is set, it
     * returns at once.
     */
    public static synchronized void ensureModel() {
        if (raw != null) return;
        try {
            Field field = Model.class.getDeclaredField("modelHeader");
            field.setAccessible(true);
            Object[] headers = (Object[]) field.get(null);
            // Model's static header table is widened to 300000 entries by reflection so that ids
            // 299172 and 299173 fit; it is only ever grown.
            if (headers.length < 300000) field.set(null, Arrays.copyOf(headers, 300000));
            for (int id = 299172; id <= 299173; id++) {
                try (InputStream in = BuzzLightyear515.class.getResourceAsStream("/buzz515/" + id + ".dat");
                     ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                    if (in == null) throw new FileNotFoundException("Buzz Lightyear model " + id);
                    byte[] b = new byte[8192];
                    for (int n; (n = in.read(b)) != -1;) out.write(b, 0, n);
                    Model.register(out.toByteArray(), id);
                }
            }
            raw = Model.getModel(299173);
            raw.skin();
            try (DataInputStream in = new DataInputStream(
                    BuzzLightyear515.class.getResourceAsStream("/buzz515/materials.bin"))) {
                // The file must start with a count equal to the triangle count and hold exactly
                // that many bytes after it; a mismatch or a trailing byte raises IOException,
                // which is wrapped below as IllegalStateException.
                if (in.readInt() != raw.numTriangles) throw new IOException("Buzz material count");
                materials = new byte[raw.numTriangles];
                in.readFully(materials);
                if (in.read() != -1) throw new IOException("Buzz material length");
            }
            raw.face_alpha = new int[raw.numTriangles];
            for (int i = 0; i < materials.length; i++) {
                // Base alpha by material: 1 gives 188, 3 gives 42, 5 gives 226, 96 to 109 give
                // 255, and every other value gives 0; shade writes alpha again for the bulb
                // materials on each pose.
                raw.face_alpha[i] = materials[i] == 1 ? 188 : materials[i] == 3 ? 42
                        : materials[i] == 5 ? 226 : (materials[i] & 0xff) >= 96 && (materials[i] & 0xff) < 110 ? 255 : 0;
            }
        } catch (Exception e) { throw new IllegalStateException("Buzz Lightyear pet assets", e); }
    }

    /**
     * Built once through reflection: the private no-arg constructor and setDefaults run first,
     * then the listed fields overwrite the defaults. Reflection failures are wrapped as
     * IllegalStateException.
     */
    public static ItemDefinition item() {
        if (item != null) return item;
        try {
            Constructor<ItemDefinition> ctor = ItemDefinition.class.getDeclaredConstructor();
            ctor.setAccessible(true); ItemDefinition d = ctor.newInstance();
            Method defaults = ItemDefinition.class.getDeclaredMethod("setDefaults");
            defaults.setAccessible(true); defaults.invoke(d);
            // inventory_model is the first resource that ensureModel registers.
            d.id = ITEM; d.name = "DarkYear"; d.inventory_model = 299172; d.modelZoom = 1250;
            d.rotation_x = 160; d.rotation_y = 160; d.actions = new String[] {null, null, null, null, "Drop"};
            d.groundActions = new String[] {null, null, "Take", null, null};
            d.noted_item_id = -1; d.unnoted_item_id = -1; d.value = 0; return item = d;
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /**
     * Returns null for any other id so that callers can move on; the one cached definition is
     * shared.
     */
    public static NpcDefinition npc(int id) {
        if (id != NPC) return null; if (npc != null) return npc;
        NpcDefinition d = new NpcDefinition(); d.id = id; d.interfaceType = id; d.name = "DarkYear";
        d.description = "A clear-suited space ranger with colorful lights and visible mechanisms.".getBytes();
        // Both model lists use the body model that pose animates.
        d.modelId = new int[]{299173}; d.additionalModels = new int[]{299173};
        d.standAnim = 808; d.walkAnim = 819; d.turn180AnimIndex = 820; d.turn90CWAnimIndex = 821; d.turn90CCWAnimIndex = 822;
        d.size = 1; d.actions = new String[]{"Pick-up", null, null, null, null}; d.combatLevel = 0; d.clickable = true;
        return npc = d;
    }

    public static Sprite icon(int size, int rank) {
        // Example: size 90 with rank 3 maps to icons[1][2]; any other size with rank -1 maps to
        // icons[0][0].
        int s = size == 90 ? 1 : 0, r = rank < 0 ? 0 : rank == 0 ? 1 : 2; if (icons[s][r] != null) return icons[s][r];
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                BuzzLightyear515.class.getResourceAsStream("/buzz515/icon" + size + ".rgb")))) {
            // Reads size times size big-endian ints as pixels; a short file fails in readInt, and
            // any trailing byte is rejected next.
            Sprite s2 = new Sprite(size, size); for (int i = 0; i < s2.myPixels.length; i++) s2.myPixels[i] = in.readInt();
            if (in.read() != -1) throw new IOException("Unexpected icon length");
            // Every icon gets outline(1); a positive rank adds a white outline, and rank zero adds
            // a shadow instead.
            s2.outline(1); if (rank > 0) s2.outline(0xffffff);
            if (rank == 0) s2.shadow(0x302020);
            s2.maxWidth = 32; s2.maxHeight = -1; return icons[s][r] = s2;
        } catch (IOException | RuntimeException e) { throw new IllegalStateException("Buzz Lightyear icon", e); }
    }

    /**
     * Reports whether frameId appears among the primary frames of animations 819 to 822 or 824,
     * skipping ids past the table or unloaded. A negative frame or no table gives false.
     */
    private static boolean walking(int frameId) {
        if (frameId < 0 || Animation.animations == null) return false;
        for (int id : new int[]{819, 820, 821, 822, 824}) if (id < Animation.animations.length &&
                Animation.animations[id] != null) for (int frame : Animation.animations[id].primaryFrames) if (frame == frameId) return true;
        return false;
    }

    /**
     * Returns null for every other NPC, so callers can try other sources.
     */
    public static Model model(NpcDefinition d, int secondary, int primary, int[] interleave) {
        // The interleave argument is ignored. The pose follows Client.tick, and the animations only
        // choose between walking and idle.
        return d != null && d.id == NPC ? pose(Client.tick, walking(primary) || walking(secondary)) : null;
    }

    // Rotates a vertex about the X axis around the pivot (py, pz).
    private static void rx(Model m, int v, double py, double pz, double angle) {
        // Example: with angle π/2 and offsets y = 1, z = 0, the vertex moves to y = 0, z = 1
        // relative to the pivot.
        double y = m.vertexY[v] - py, z = m.vertexZ[v] - pz;
        m.vertexY[v] = (int) Math.round(py + y * Math.cos(angle) - z * Math.sin(angle));
        m.vertexZ[v] = (int) Math.round(pz + y * Math.sin(angle) + z * Math.cos(angle));
    }

    public static Model pose(int tick, boolean moving) {
        // Geometry is read from raw's vertex groups and written only to the copy m.
        ensureModel(); Model m = new Model(false, false, false, raw);
        // swing repeats about every 33 ticks (2π / 0.19), idle about every 140 ticks (2π / 0.045).
        double swing = Math.sin(tick * 0.19), idle = Math.sin(tick * 0.045);
        for (int side = -1; side <= 1; side += 2) {
            // side -1 drives groups 2, 4 and 6 and side 1 drives groups 3, 5 and 7; multiplying by
            // side makes the legs swing in opposite directions.
            int base = side < 0 ? 2 : 3, mid = base + 2, tip = base + 4;
            double leg = side * (moving ? swing * 0.20 : idle * 0.045);
            for (int g : new int[]{base, mid, tip}) for (int v : raw.vertexGroups[g]) {
                // The knee bend about y = -111 runs before the hip swing about y = -134, so it
                // pivots in rest coordinates. While moving, each knee bends only in the half cycle
                // where side * swing is positive.
                if (g != base) rx(m, v, -111, 0, moving ? -0.060 * Math.max(0, side * swing) : -0.025 * idle);
                rx(m, v, -134, 0, leg);
            }
            // Arms use groups 8, 10, 12 and 9, 11, 13 and move only while walking, with the sign
            // opposite to the legs, so each arm swings against the leg on its side.
            int arm = side < 0 ? 8 : 9, axm = arm + 2, atip = arm + 4;
            if (moving) for (int g : new int[]{arm, axm, atip}) for (int v : raw.vertexGroups[g]) {
                if (g != arm) rx(m, v, -46, 0, Math.max(0, -side * swing) * 0.26);
                rx(m, v, -78, 1, -side * swing * 0.23);
            }
        }
        // Group 1 turns about the Y axis through the origin by up to 0.055 radians, with a period
        // of about 251 ticks.
        double thrust = 0.055 * Math.sin(tick * 0.025);
        for (int v : raw.vertexGroups[1]) {
            double x = m.vertexX[v], z = m.vertexZ[v];
            m.vertexX[v] = (int) Math.round(x * Math.cos(thrust) + z * Math.sin(thrust));
            m.vertexZ[v] = (int) Math.round(z * Math.cos(thrust) - x * Math.sin(thrust));
        }
        double tilt = moving ? 0.012 * Math.sin(tick * 0.19) : 0.006 * idle;
        // Every vertex is tilted about the Z axis around y = -80. While moving, up to 1.5 more is
        // subtracted from Y, peaking twice per swing cycle.
        for (int v = 0; v < m.numVertices; v++) {
            double x = m.vertexX[v], y = m.vertexY[v] + 80;
            m.vertexX[v] = (int) Math.round(x * Math.cos(tilt) - y * Math.sin(tilt));
            m.vertexY[v] = (int) Math.round(-80 + x * Math.sin(tilt) + y * Math.cos(tilt) -
                    (moving ? Math.abs(swing) * 1.5 : 0));
        }
        // Shading runs after all movement so that the normals match the posed shape.
        shade(m, tick); m.calculateDistances(); m.fits_on_single_square = true; return PetModels638.mark(m);
    }

    private static int hsl(double h, double s, double l) {
        // Packs 6 bits of hue (wrapping, from h * 64), 3 bits of saturation capped at 7 and 7 bits
        // of lightness clamped to 2..126. Example: hsl(0.30, 0.95, 0.57) = 19<<10 | 7<<7 | 72 =
        // 20424.
        return ((int) (h * 64) & 63) << 10 | Math.min(7, (int) (s * 8)) << 7 | Math.max(2, Math.min(126, (int) (l * 128)));
    }

    private static int chrome(double nx, double ny, double nz) {
        // The fifth power keeps the highlight tight: only normals close to (0.77, 0, 0.64)
        // brighten much, while normals with negative y add up to 0.12 more.
        double r = Math.pow(Math.abs(nx * 0.77 + nz * 0.64), 5);
        return hsl(0.59, 0.06, Math.min(0.96, 0.22 + 0.61 * r + 0.12 * Math.max(0, -ny)));
    }

    /**
     * One hue per flash stage 0 to 13; the stage comes from the material byte.
     */
    private static final double[] BULB_HUES = {0.30, 0.92, 0.30, 0.92, 0.14, 0.14, 0.14, 0.14,
            0.92, 0.92, 0.92, 0.92, 0.92, 0.92};

    // Fourteen bulb stages, each lit during [start, end) tick pairs of a 180-tick cycle.
    private static final int[][] FLASH_WINDOWS = {
            {0, 17, 49, 63, 101, 116}, {8, 23, 77, 94}, {0, 17, 57, 72, 111, 128},
            {27, 43, 77, 94}, {3, 21, 61, 76, 125, 140}, {16, 31, 82, 98},
            {3, 21, 41, 56, 125, 140}, {31, 47, 82, 98}, {23, 38, 88, 105, 139, 153},
            {31, 46, 88, 105, 149, 163}, {45, 62, 117, 132}, {54, 71, 117, 132},
            {65, 83, 147, 163}, {73, 91, 155, 171}};

    static double flash(int tick, int stage) {
        // floorMod keeps negative ticks in 0..179. Each window ramps up over 2 ticks and down over
        // 2, capped at 1; for {0, 17}, t = 0 gives 0.5, t = 1 gives 1 and t = 16 gives 0.5.
        // Overlapping windows take the maximum.
        int t = Math.floorMod(tick, 180); double level = 0; int[] s = FLASH_WINDOWS[stage];
        for (int i = 0; i < s.length; i += 2)
            if (t >= s[i] && t < s[i + 1])
                level = Math.max(level, Math.min(1, Math.min((t - s[i] + 1) / 2.0, (s[i + 1] - t) / 2.0)));
        return level;
    }

    private static void shade(Model m, int tick) {
        // Vertex normals are sums of unnormalised face cross products, so larger faces weigh more.
        double[] nx = new double[m.numVertices], ny = new double[m.numVertices], nz = new double[m.numVertices];
        for (int t = 0; t < m.numTriangles; t++) {
            int a = m.facePointA[t], b = m.facePointB[t], c = m.facePointC[t];
            double ux = m.vertexX[b] - m.vertexX[a], uy = m.vertexY[b] - m.vertexY[a], uz = m.vertexZ[b] - m.vertexZ[a],
                    vx = m.vertexX[c] - m.vertexX[a], vy = m.vertexY[c] - m.vertexY[a], vz = m.vertexZ[c] - m.vertexZ[a],
                    cx = uy * vz - uz * vy, cy = uz * vx - ux * vz, cz = ux * vy - uy * vx;
            for (int p : new int[]{a, b, c}) { nx[p] += cx; ny[p] += cy; nz[p] += cz; }
        }
        int[] lit = new int[m.numVertices], chrome = new int[m.numVertices];
        for (int p = 0; p < m.numVertices; p++) {
            // A zero sum, as for a vertex used by no triangle, stays zero because the length is
            // forced to 1 to avoid dividing by zero.
            double l = Math.sqrt(nx[p] * nx[p] + ny[p] * ny[p] + nz[p] * nz[p]); if (l < 1e-6) l = 1;
            nx[p] /= l; ny[p] /= l; nz[p] /= l;
            // The dot product with (-40, -65, -45), length about 88.6, scaled by 0.40 keeps lit
            // within about 56 to 126.
            lit[p] = (int) Math.round(91 + (-40 * nx[p] - 65 * ny[p] - 45 * nz[p]) * 0.40);
            chrome[p] = chrome(nx[p], ny[p], nz[p]);
        }
        m.faceHslA = new int[m.numTriangles]; m.faceHslB = new int[m.numTriangles]; m.faceHslC = new int[m.numTriangles];
        for (int t = 0; t < m.numTriangles; t++) {
            // base is the face's stored colour read as an unsigned 16-bit value.
            int a = m.facePointA[t], b = m.facePointB[t], c = m.facePointC[t], material = materials[t] & 0xff, base = m.triangleColours[t] & 0xffff;
            // Three 14-wide bulb ranges match the 14 flash stages. For 128 to 141, alpha is 255
            // when unlit, else 70 * (1 - gate); for 96 to 109, alpha is 255 - 55 * gate; for 64 to
            // 77, lightness rises with gate and alpha is 0.
            if ((material >= 64 && material < 78) || (material >= 96 && material < 110) || (material >= 128 && material < 142)) {
                int stage = material >= 128 ? material - 128 : material >= 96 ? material - 96 : material - 64;
                double gate = flash(tick, stage); int rgb;
                if (material >= 128) { rgb = hsl(BULB_HUES[stage], 0.12, 0.15 + 0.80 * gate); m.face_alpha[t] = gate == 0 ? 255 : (int) (70 * (1 - gate)); }
                else if (material >= 96) { rgb = hsl(BULB_HUES[stage], 0.95, 0.57); m.face_alpha[t] = gate == 0 ? 255 : (int) (255 - 55 * gate); }
                else { rgb = hsl(BULB_HUES[stage], 0.90, 0.12 + 0.49 * gate); m.face_alpha[t] = 0; }
                m.triangleColours[t] = (short) rgb; m.faceHslA[t] = m.faceHslB[t] = m.faceHslC[t] = rgb;
            } else if (material == 45 || material == 46 || material == 47) {
                m.faceHslA[t] = m.faceHslB[t] = m.faceHslC[t] = base;
            } else if (material == 40) {
                int[] corners = {a, b, c}, out = new int[3];
                for (int i = 0; i < 3; i++) {
                    // Blends the normal lighting 1:2 with a position term; at x = 0, y = -161,
                    // illum is 104, and with lit = 91 the result is (91 + 208) / 3 = 99.
                    int p = corners[i], illum = (int) (104 - 0.28 * m.vertexX[p] - 0.11 * (m.vertexY[p] + 161));
                    out[i] = Model.litHsl(base, (lit[p] + 2 * illum) / 3, 0);
                }
                m.faceHslA[t] = out[0]; m.faceHslB[t] = out[1]; m.faceHslC[t] = out[2];
            } else if (material == 2) {
                m.faceHslA[t] = chrome[a]; m.faceHslB[t] = chrome[b]; m.faceHslC[t] = chrome[c];
            } else {
                // Every other material is lit per corner from its vertex normal.
                m.faceHslA[t] = Model.litHsl(base, lit[a], 0); m.faceHslB[t] = Model.litHsl(base, lit[b], 0); m.faceHslC[t] = Model.litHsl(base, lit[c], 0);
            }
        }
    }

}
