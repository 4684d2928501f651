/*
 * Builds one custom item, one custom NPC definition, cached inventory icons and a per-tick posed
 * 3D model for that NPC, all from classpath resources under /zurg518/. ensureModel loads the two
 * model files, then one material byte per triangle and one weight byte per vertex, into static
 * state that pose reads; pose calls it first, so callers need no set-up order. model decides from
 * the current animation frames whether the NPC is moving, and pose then copies the base model and
 * rotates and moves vertex groups by angles derived from the tick. The three shot groups are
 * placed last before shading, which colours faces by their material code and by light from
 * accumulated vertex normals.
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

public final class EmperorZurg518 {
    public static final int ITEM = 31252;
    public static final int NPC = 15404;
    private static Model raw;
    private static ItemDefinition item;
    private static NpcDefinition npc;
    /**
     * Cached icons indexed by [size == 90 ? 1 : 0][state bucket]; every size other than 90 maps to
     * row 0.
     */
    private static final Sprite[][] icons = new Sprite[2][3];
    /**
     * materials holds one byte per triangle and hoseWeights one per vertex, both set once by
     * ensureModel and read by pose and shade.
     */
    private static byte[] materials, hoseWeights;

    private EmperorZurg518() {
    }

    /**
     * Synchronized and returns at once after raw is set; every failure is rethrown as
     * IllegalStateException.
     */
    public synchronized static void ensureModel() {
        if (raw != null) return;
        try {
            // Grow the model header table so the custom model ids fit
            Field headers = Model.class.getDeclaredField("modelHeader");
            headers.setAccessible(true);
            Object[] loaded = (Object[]) headers.get(null);
            // Arrays.copyOf pads with nulls to 300000 entries so ids 299174 and 299175 index
            // inside the table.
            if (loaded.length < 300000)
                headers.set(null, Arrays.copyOf(loaded, 300000));
            for (int id = 299174; id <= 299175; id++)
                try (InputStream input = EmperorZurg518.class.getResourceAsStream("/zurg518/" + id + ".dat");
                     ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                    if (input == null) throw new FileNotFoundException("Emperor Zurg model " + id);
                    byte[] chunk = new byte[8192];
                    for (int size; (size = input.read(chunk)) != -1; ) buffer.write(chunk, 0, size);
                    Model.register(buffer.toByteArray(), id);
                }
            raw = Model.getModel(299175);
            raw.skin();
            try (DataInputStream input = new DataInputStream(EmperorZurg518.class.getResourceAsStream("/zurg518/materials.bin"))) {
                // Format: a 4-byte big-endian count equal to the triangle count, exactly that many
                // bytes, then end of stream; any mismatch throws.
                if (input.readInt() != raw.numTriangles) throw new IOException("Zurg material count");
                materials = new byte[raw.numTriangles];
                input.readFully(materials);
                if (input.read() != -1) throw new IOException("Zurg material length");
            }
            raw.face_alpha = new int[raw.numTriangles];
            for (int i = 0; i < materials.length; i++)
                raw.face_alpha[i] = materials[i] == 3 ? 150 : materials[i] >= 10 ? 255 : 0;
            try (DataInputStream weights = new DataInputStream(EmperorZurg518.class.getResourceAsStream("/zurg518/hoseweights.bin"))) {
                // Same layout as materials.bin, but counted against the vertex count.
                if (weights.readInt() != raw.numVertices) throw new IOException("DreadVolt hose vertex count");
                hoseWeights = new byte[raw.numVertices];
                weights.readFully(hoseWeights);
                if (weights.read() != -1) throw new IOException("DreadVolt hose weight length");
            }
        } catch (Exception bad) {
            throw new IllegalStateException("Emperor Zurg pet assets", bad);
        }
    }

    /**
     * Built once and cached; reflection reaches the no-arg constructor and setDefaults regardless
     * of their access.
     */
    public static ItemDefinition item() {
        if (item != null) return item;
        try {
            Constructor<ItemDefinition> constructor = ItemDefinition.class.getDeclaredConstructor();
            constructor.setAccessible(true);
            ItemDefinition value = constructor.newInstance();
            Method defaults = ItemDefinition.class.getDeclaredMethod("setDefaults");
            defaults.setAccessible(true);
            defaults.invoke(value);
            value.id = ITEM;
            value.name = "DreadVolt";
            value.inventory_model = 299174;
            value.modelZoom = 1450;
            value.rotation_x = 160;
            value.rotation_y = 160;
            // Only slot 4 of the inventory actions ("Drop") and slot 2 of the ground actions
            // ("Take") are filled.
            value.actions = new String[]{null, null, null, null, "Drop"};
            value.groundActions = new String[]{null, null, "Take", null, null};
            value.noted_item_id = -1;
            value.unnoted_item_id = -1;
            value.value = 0;
            return item = value;
        } catch (Exception bad) {
            throw new IllegalStateException(bad);
        }
    }

    /**
     * Returns null for any other id so callers can fall back to their normal lookup; the one
     * instance is cached.
     */
    public static NpcDefinition npc(int id) {
        if (id != NPC) return null;
        if (npc != null) return npc;
        NpcDefinition value = new NpcDefinition();
        value.id = id;
        value.interfaceType = id;
        value.name = "DreadVolt";
        value.description = "DreadVolt: a glowing green grin and a spinning ion blaster.".getBytes();
        value.modelId = new int[]{299175};
        value.additionalModels = new int[]{299175};
        value.standAnim = 808;
        value.walkAnim = 819;
        value.turn180AnimIndex = 820;
        value.turn90CWAnimIndex = 821;
        value.turn90CCWAnimIndex = 822;
        value.size = 1;
        value.actions = new String[]{"Pick-up", null, null, null, null};
        value.combatLevel = 0;
        value.clickable = true;
        return npc = value;
    }

    /**
     * State buckets: negative maps to 0, zero to 1, positive to 2, so icon(90, 5) uses slot
     * [1][2].
     */
    public static Sprite icon(int size, int state) {
        int sizes = size == 90 ? 1 : 0;
        int states = state < 0 ? 0 : state == 0 ? 1 : 2;
        if (icons[sizes][states] != null) return icons[sizes][states];
        try (DataInputStream input = new DataInputStream(new BufferedInputStream(EmperorZurg518.class.getResourceAsStream(
                "/zurg518/icon" + size + ".rgb")))) {
            Sprite value = new Sprite(size, size);
            for (int i = 0; i < value.myPixels.length; i++) value.myPixels[i] = input.readInt();
            if (input.read() != -1) throw new IOException("Unexpected icon length");
            value.outline(1);
            // Outline 1 is always applied, a second 0xffffff outline is added when state is
            // positive, and a shadow only when it is zero.
            if (state > 0) value.outline(0xffffff);
            if (state == 0) value.shadow(3153952);
            value.maxWidth = 32;
            value.maxHeight = -1;
            return icons[sizes][states] = value;
        } catch (IOException | RuntimeException bad) {
            throw new IllegalStateException("Emperor Zurg icon", bad);
        }
    }

    /**
     * True when the frame appears in the primary frames of sequence 819, 820, 821, 822 or 824;
     * absent or out-of-range sequences are skipped.
     */
    private static boolean walking(int frame) {
        if (frame < 0 || Animation.animations == null) return false;
        for (int id : new int[]{819, 820, 821, 822, 824})
            if (id < Animation.animations.length && Animation.animations[id] != null)
                for (int value : Animation.animations[id].primaryFrames) if (value == frame) return true;
        return false;
    }

    /**
     * Moving if either frame belongs to those sequences; interleave is not read.
     */
    public static Model model(NpcDefinition definition, int secondary, int primary, int[] interleave) {
        return definition == null || definition.id != NPC ? null
                : pose(Client.tick, walking(primary) || walking(secondary));
    }

    /**
     * Rotates one vertex about an axis parallel to X through (y, z); e.g. y = -110, z = -1 around
     * (-120, -1) by pi/2 moves it to y = -120, z = 9.
     */
    private static void rx(Model model, int vertex, double y, double z, double angle) {
        double localY = model.vertexY[vertex] - y, localZ = model.vertexZ[vertex] - z;
        model.vertexY[vertex] = (int) Math.round(y + localY * Math.cos(angle) - localZ * Math.sin(angle));
        model.vertexZ[vertex] = (int) Math.round(z + localY * Math.sin(angle) + localZ * Math.cos(angle));
    }

    /**
     * Cycle ticks at which shots 0, 1 and 2 are fired; each stays visible for SHOT_FLIGHT_TICKS,
     * so the last one ends at tick 105 of the 160-tick cycle.
     */
    private static final int[] SHOT_TICKS = {40, 49, 58};
    private static final int SHOT_FLIGHT_TICKS = 48;
    private static final double SHOT_RANGE = 256;
    private static final int CYCLE = 160;

    /**
     * Clamps to [0, 1], then applies 3t^2 - 2t^3; 0.5 gives 0.5 and 0.25 gives 0.15625.
     */
    private static double smooth(double value) {
        double local = Math.max(0, Math.min(1, value));
        return local * local * (3 - 2 * local);
    }

    // Barrel spin within one cycle: slow turn, ease in, full speed, ease out, slow turn again
    private static double angleWithin(int index) {
        // Ticks 0-23 turn 0.045 per tick, reaching 1.08 at tick 24.
        if (index < 24) return 0.045 * index;
        double value = 1.08;
        if (index < 36) {
            double local = index - 24;
            // Twelve easing ticks add 0.54 + 2.01 = 2.55, and the rate grows from 0.045 to 0.38,
            // matching the next segment.
            return value + 0.045 * local + 0.335 * local * local / 24.0;
        }
        value += 2.55;
        // Thirty-six ticks at 0.38 add 13.68, reaching 17.31 at tick 72.
        if (index < 72) return value + 0.38 * (index - 36);
        value += 13.68;
        if (index < 92) {
            double local = index - 72;
            // Twenty easing ticks add 7.6 - 3.35 = 4.25 and bring the rate back to 0.045.
            return value + 0.38 * local - 0.335 * local * local / 40.0;
        }
        // At index 160 this gives 21.56 + 68 * 0.045 = 24.62, the angle of one full cycle.
        return value + 4.25 + 0.045 * (index - 92);
    }

    /**
     * Whole cycles times 24.62 plus the angle within the cycle keep it continuous across cycle
     * ends; tick 170 gives 24.62 + 0.45 = 25.07, and floorDiv and floorMod keep negative ticks
     * continuous too.
     */
    static double barrelAngle(int tick) {
        return Math.floorDiv(tick, CYCLE) * angleWithin(CYCLE)
                + angleWithin(Math.floorMod(tick, CYCLE));
    }

    /**
     * Idle: 1.35 until tick 12, eases to 0 by tick 32, stays 0 through tick 84, and returns to
     * 1.35 by tick 108; shots at 40-58 fall inside the zero span.
     */
    private static double carryAngle(int cycleTick, boolean moving) {
        if (moving) return 1.35;
        return 1.35 * (1 - smooth((cycleTick - 12) / 20d)
                * (1 - smooth((cycleTick - 84) / 24d)));
    }

    public static Model pose(int tick, boolean moving) {
        ensureModel();
        Model model = new Model(false, false, false, raw);
        int cycleTick = Math.floorMod(tick, CYCLE);
        // idleSway is nonzero only while moving.
        double turn = barrelAngle(tick), cosTurn = Math.cos(turn), sinTurn = Math.sin(turn), carry = carryAngle(cycleTick, moving),
                idleSway = moving ? 0.22 * Math.sin(tick * .12) : 0, recoil = 0;
        // Idle only: a half sine lasting 6 ticks after each shot, peaking at 1.8 (cycle tick 43
        // gives 1.8, rounded to 2 where applied).
        if (!moving) for (int shotTick : SHOT_TICKS)
            if ((cycleTick - shotTick) >= 0 && cycleTick - shotTick < 6)
                recoil = Math.max(recoil, 1.8 * Math.sin(Math.PI * (cycleTick - shotTick) / 6));
        // Group 4 spins in the X-Y plane about (-44, -120) by the barrel angle.
        for (int vertex : raw.vertexGroups[4]) {
            double localY = model.vertexX[vertex] + 44, localZ = model.vertexY[vertex] + 120;
            model.vertexX[vertex] = (int) Math.round(-44 + localY * cosTurn - localZ * sinTurn);
            model.vertexY[vertex] = (int) Math.round(-120 + localY * sinTurn + localZ * cosTurn);
        }
        for (int group : new int[]{2, 3, 4}) for (int vertex : raw.vertexGroups[group])
            model.vertexZ[vertex] += Math.round(recoil);
        // Groups 3 and 4 tilt by the carry angle about y = -120, z = -1, after recoil so the
        // recoil follows the tilt.
        for (int group : new int[]{3, 4})
            for (int vertex : raw.vertexGroups[group]) rx(model, vertex, -120, -1, carry);
        for (int group : new int[]{2, 3, 4}) for (int vertex : raw.vertexGroups[group])
            rx(model, vertex, -139, 0, idleSway);
        // Group 7 gets the same recoil, carry and sway, then is pulled back toward its old Y and Z
        // by its weight: 255 follows fully, 0 stays put, 128 moves about half; X needs no blend
        // since these steps leave it unchanged.
        for (int vertex : raw.vertexGroups[7]) {
            int oldY = model.vertexY[vertex], oldZ = model.vertexZ[vertex];
            double amount = (hoseWeights[vertex] & 255) / 255d;
            model.vertexZ[vertex] += Math.round(recoil);
            rx(model, vertex, -120, -1, carry);
            rx(model, vertex, -139, 0, idleSway);
            model.vertexY[vertex] = (int) Math.round(oldY + (model.vertexY[vertex] - oldY) * amount);
            model.vertexZ[vertex] = (int) Math.round(oldZ + (model.vertexZ[vertex] - oldZ) * amount);
        }
        for (int vertex : raw.vertexGroups[5]) {
            // Blend is 0 at or below y = -145 and 1 at y = -5, with no upper clamp.
            double blend = Math.max(0, (model.vertexY[vertex] + 145) / 140d);
            model.vertexX[vertex] += Math.round(Math.sin(tick * .045 + model.vertexY[vertex] * .025) * 1.6 * blend);
            model.vertexZ[vertex] += Math.round(Math.cos(tick * .04) * .8 * blend);
        }
        // Carry 1.35 turns group 8 by pi and carry 0 leaves it unturned.
        for (int vertex : raw.vertexGroups[8]) rx(model, vertex, -122, 0, Math.PI * carry / 1.35);
        double wristAngle = moving ? -idleSway : 0.035 * Math.sin(tick * .05);
        for (int group : new int[]{6, 8})
            for (int vertex : raw.vertexGroups[group]) rx(model, vertex, -139, 0, wristAngle);
        double bodyTurn = .025 * Math.sin(tick * .025);
        // Group 1 yaws about the vertical axis through the origin by at most 0.025 rad.
        for (int vertex : raw.vertexGroups[1]) {
            double localX = model.vertexX[vertex], localZ = model.vertexZ[vertex];
            model.vertexX[vertex] = (int) Math.round(localX * Math.cos(bodyTurn)
                    + localZ * Math.sin(bodyTurn));
            model.vertexZ[vertex] = (int) Math.round(localZ * Math.cos(bodyTurn)
                    - localX * Math.sin(bodyTurn));
        }
        boolean[] firing = new boolean[3];
        for (int i = 0; i < 3; i++) {
            int shotAge = cycleTick - SHOT_TICKS[i];
            firing[i] = !moving && shotAge >= 0 && shotAge < SHOT_FLIGHT_TICKS;
            // Shots leave from whichever of the three barrels is lowest at the moment of firing
            double baseAngle = barrelAngle(tick - cycleTick + SHOT_TICKS[i]), shotAngle = baseAngle;
            for (int branch = 1; branch < 3; branch++) {
                // The barrels are 2*pi/3 apart; the candidate with the smallest sine is kept.
                double candidate = baseAngle + branch * Math.PI * 2 / 3;
                if (Math.sin(candidate) < Math.sin(shotAngle)) shotAngle = candidate;
            }
            double originX = -44 + 6.4 * Math.cos(shotAngle), originY = -120 + 6.4 * Math.sin(shotAngle),
                    travel = firing[i] ? -68 - SHOT_RANGE * shotAge / (SHOT_FLIGHT_TICKS - 1) : -30;
            for (int vertex : raw.vertexGroups[10 + i]) {
                model.vertexX[vertex] += Math.round(originX);
                model.vertexY[vertex] += Math.round(originY);
                model.vertexZ[vertex] += Math.round(travel);
            }
        }
        // Rounds to 0 or 1 in both cases, since Math.round(-0.5) is 0.
        int bob = (int) Math.round(moving ? Math.abs(Math.sin(tick * .12)) * 1.2 : 0.5 * Math.sin(tick * .04));
        for (int vertex = 0; vertex < model.numVertices; vertex++) model.vertexY[vertex] -= bob;
        // Cloned so edits below never reach raw's array.
        model.faceDrawType = raw.faceDrawType == null ? new int[model.numTriangles]
                : raw.faceDrawType.clone();
        for (int face = 0; face < model.numTriangles; face++) {
            int material = materials[face] & 255;
            // Materials 10-12 belong to shots 0-2: a firing shot gets alpha 0 and draw type 0,
            // otherwise alpha 255 and draw type -1.
            if (material >= 10 && material < 13) {
                model.face_alpha[face] = firing[material - 10] ? 0 : 255;
                model.faceDrawType[face] = firing[material - 10] ? 0 : -1;
            }
        }
        // The charged colour covers idle ticks 36-82, which begin with the full-speed spin.
        shade(model, !moving && cycleTick >= 36 && cycleTick < 83);
        model.calculateDistances();
        model.fits_on_single_square = true;
        return PetModels638.mark(model);
    }

    /**
     * Packs 6-bit hue, 3-bit saturation and 7-bit lightness, clamped to 2-126; hsl(.26, .9, .4)
     * gives 16<<10 | 7<<7 | 51 = 17331.
     */
    private static int hsl(double h, double s, double l) {
        return ((int) (h * 64) & 63) << 10 | Math.min(7, (int) (s * 8)) << 7
                | Math.max(2, Math.min(126, (int) (l * 128)));
    }

    /**
     * Face normals come from unnormalised cross products, so larger faces weigh more in each
     * vertex sum.
     */
    private static void shade(Model model, boolean charged) {
        double[] x = new double[model.numVertices], y = new double[model.numVertices], z = new double[model.numVertices];
        for (int face = 0; face < model.numTriangles; face++) {
            int a = model.facePointA[face], b = model.facePointB[face], c = model.facePointC[face];
            double ux = model.vertexX[b] - model.vertexX[a], uy = model.vertexY[b] - model.vertexY[a],
                    uz = model.vertexZ[b] - model.vertexZ[a], vx = model.vertexX[c] - model.vertexX[a],
                    vy = model.vertexY[c] - model.vertexY[a], vz = model.vertexZ[c] - model.vertexZ[a],
                    nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
            for (int vertex : new int[]{a, b, c}) {
                x[vertex] += nx;
                y[vertex] += ny;
                z[vertex] += nz;
            }
        }
        int[] light = new int[model.numVertices];
        for (int vertex = 0; vertex < model.numVertices; vertex++) {
            double length = Math.sqrt(x[vertex] * x[vertex] + y[vertex] * y[vertex] + z[vertex] * z[vertex]);
            if (length < 1e-6) length = 1;
            // Dot with (-25, -55, -40) over the normal length, scaled by 0.45, swings about 32.6
            // around 95; a zero normal is given length 1 and so gets exactly 95.
            light[vertex] = (int) Math.round(95 + (-25 * x[vertex] - 55 * y[vertex] - 40 * z[vertex]) / length * .45);
        }
        model.faceHslA = new int[model.numTriangles];
        model.faceHslB = new int[model.numTriangles];
        model.faceHslC = new int[model.numTriangles];
        for (int face = 0; face < model.numTriangles; face++) {
            int material = materials[face] & 255, colour = model.triangleColours[face] & 65535, a = model.facePointA[face],
                    b = model.facePointB[face], c = model.facePointC[face];
            // Material 1 is recoloured each pose and brightens from lightness .4 to .6 while
            // charged.
            if (material == 1) {
                colour = hsl(.26, .9, charged ? .6 : .4);
                model.triangleColours[face] = (short) colour;
            }
            // Materials 1, 2, 4 and 10 or above are drawn flat and unlit; every other face is lit
            // per corner.
            if (material == 1 || material == 2 || material == 4 || material >= 10) {
                model.faceHslA[face] = model.faceHslB[face] = model.faceHslC[face] = colour;
            } else {
                model.faceHslA[face] = Model.litHsl(colour, light[a], 0);
                model.faceHslB[face] = Model.litHsl(colour, light[b], 0);
                model.faceHslC[face] = Model.litHsl(colour, light[c], 0);
            }
        }
    }
}
