/*
 * Gives players in emotes 23000–23005 a procedurally bent arm and a small held prop drawn at the
 * palm. install() fills those six animation slots with static placeholder sequences that reuse one
 * frame of animation 808. Each frame, pose() bends the arm toward a fixed goal on the model named
 * regular, using two-bone inverse kinematics on vertex groups cached per source model in RIGS. It
 * also stores the new palm position in HANDS. attach() then reads that stored position, builds the
 * prop mesh there and merges it with the base model, so pose() must run before attach() for the
 * prop to follow the current frame.
 */
package com.bribevex.expansion;

import com.bribevex.cache.anim.Animation;
import com.bribevex.cache.anim.Frame;
import com.bribevex.entity.Player;
import com.bribevex.entity.model.Model;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

public final class Joint602 {

    /**
     * SMOKE and ROLL bound an inclusive range of six ids. active() and install() treat every id in
     * it alike, and only ROLL gets its own timing, goals and prop.
     */
    public static final int SMOKE = 23000;
    public static final int ROLL = 23005;

    /**
     * The third constructor argument makes this map access-ordered, so get() moves a model to the
     * tail. The eviction loop in pose() removes the head, which is the least recently used model,
     * keeping at most 24 rigs.
     */
    private static final Map<Model, Rig[]> RIGS =
            new LinkedHashMap<>(16, 0.75F, true);

    /**
     * Entries disappear once a Player is otherwise unreachable. Each value is the palm position
     * last returned by arm() for that player, in model coordinates.
     */
    private static final Map<Player, double[]> HANDS =
            new WeakHashMap<>();

    private Joint602() {
    }

    /**
     * A maxHealth of zero or less counts as "no health known", so the player stays active
     * regardless of currentHealth. Otherwise a player at zero health is excluded.
     */
    public static boolean active(Player player) {
        return player != null
                && player.emoteAnimation >= SMOKE
                && player.emoteAnimation <= ROLL
                && (player.maxHealth <= 0 || player.currentHealth > 0);
    }

    /**
     * Animation.animations must already be loaded, including entry 808, before this runs. The
     * table is only grown to ROLL + 1 when it is too short, and existing entries are kept by
     * copyOf.
     */
    public static void install() {
        try {
            if (Animation.animations.length <= ROLL)
                Animation.animations = Arrays.copyOf(Animation.animations, ROLL + 1);

            // setAccessible lets the no-argument constructor be used even when it is not public.
            Constructor<Animation> ctor = Animation.class.getDeclaredConstructor();
            ctor.setAccessible(true);
            for (int id = SMOKE; id <= ROLL; id++) {
                Animation animation = ctor.newInstance();
                // With a duration of 2 per frame, ROLL lasts 90 × 2 = 180 duration units and the
                // other five last 120 × 2 = 240. The weight curve in pose() is built around these
                // 90 and 120 frame counts.
                animation.frameCount = id == ROLL ? 90 : 120;
                animation.primaryFrames = new int[animation.frameCount];
                animation.secondaryFrames = new int[animation.frameCount];
                animation.durations = new int[animation.frameCount];
                // Every frame repeats the first primary frame of animation 808, so the body pose
                // itself stays static. All arm movement comes from pose().
                Arrays.fill(animation.primaryFrames, Animation.animations[808].primaryFrames[0]);
                Arrays.fill(animation.secondaryFrames, -1);
                Arrays.fill(animation.durations, 2);
                animation.loopOffset = -1;
                animation.maximumLoops = 1;
                animation.forcedPriority = 5;
                animation.animatingPrecedence = 2;
                animation.priority = 2;
                animation.replayMode = 1;
                Animation.animations[id] = animation;
            }
        } catch (Exception exception) {
            // Any failure, such as a missing entry 808 or a reflection error, is rethrown as an
            // unchecked exception, so startup fails loudly at this point.
            throw new IllegalStateException("Joint animations", exception);
        }
    }

    /**
     * Vertex sets for one arm, resolved once per source model. offset 0 gives rigs[0] and offset 8
     * gives rigs[1]. shoulder, elbow and palm are index lists that arm() averages into joint
     * centres. arm lists every vertex to move, while lower and hand are per-vertex masks that
     * choose which rotation each of those vertices gets.
     */
    private static final class Rig {
        final int[] shoulder;
        final int[] elbow;
        final int[] palm;
        final int[] arm;
        final boolean[] lower;
        final boolean[] hand;

        Rig(Model model, int offset) {
            // Reads skin lists from frame 119 of the Novelty469.GROUP frame group. pose() calls
            // Novelty469.frames before constructing a Rig.
            Frame hold = Frame.animationlist[Novelty469.GROUP][119];
            shoulder = indices(model, hold.base.skinList[20 + offset]);
            elbow = indices(model, hold.base.skinList[23 + offset]);
            palm = indices(model, hold.base.skinList[25 + offset]);
            arm = indices(model, hold.base.skinList[22 + offset]);
            lower = mask(model, hold.base.skinList[24 + offset]);
            hand = mask(model, hold.base.skinList[27 + offset]);
        }
    }

    /**
     * Out-of-range group numbers are skipped. The vertex numbers inside a group must be below
     * numVertices, or the write throws. A vertex listed in several groups is simply marked once.
     */
    private static boolean[] mask(Model model, int[] groups) {
        boolean[] result = new boolean[model.numVertices];
        for (int group : groups) {
            if (group < 0 || group >= model.vertexGroups.length)
                continue;
            for (int vertex : model.vertexGroups[group])
                result[vertex] = true;
        }
        return result;
    }

    /**
     * Two passes over the mask give an ascending, duplicate-free list. For example, a mask of
     * {false, true, false, true} counts 2 and yields {1, 3}.
     */
    private static int[] indices(Model model, int[] groups) {
        boolean[] mask = mask(model, groups);
        int count = 0;
        for (boolean active : mask)
            if (active)
                count++;

        int[] result = new int[count];
        for (int vertex = 0, out = 0; vertex < mask.length; vertex++)
            if (mask[vertex])
                result[out++] = vertex;
        return result;
    }

    /**
     * Returns the average position of the vertices. An empty list skips the division and yields
     * the origin (0, 0, 0).
     */
    private static double[] centre(Model model, int[] vertices) {
        double[] value = new double[3];
        for (int vertex : vertices) {
            value[0] += model.vertexX[vertex];
            value[1] += model.vertexY[vertex];
            value[2] += model.vertexZ[vertex];
        }
        if (vertices.length > 0)
            for (int index = 0; index < 3; index++)
                value[index] /= vertices.length;
        return value;
    }

    private static double[] sub(double[] a, double[] b) {
        return new double[]{a[0] - b[0], a[1] - b[1], a[2] - b[2]};
    }

    private static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    private static double length(double[] value) {
        return Math.sqrt(dot(value, value));
    }

    /**
     * A near-zero vector is replaced by the x axis, so callers never divide by zero. This means a
     * degenerate direction silently becomes (1, 0, 0).
     */
    private static double[] unit(double[] value) {
        double size = length(value);
        return size < 0.001D
                ? new double[]{1, 0, 0}
                : new double[]{value[0] / size, value[1] / size, value[2] / size};
    }

    private static double[] cross(double[] a, double[] b) {
        return new double[]{
                a[1] * b[2] - a[2] * b[1],
                a[2] * b[0] - a[0] * b[2],
                a[0] * b[1] - a[1] * b[0]};
    }

    /**
     * Smoothstep on the input clamped to [0, 1]. For example, 0.5 gives 0.25 × 2 = 0.5 and 0.25
     * gives 0.0625 × 2.5 = 0.15625.
     */
    private static double smooth(double value) {
        double x = Math.max(0.0D, Math.min(1.0D, value));
        return x * x * (3.0D - 2.0D * x);
    }

    /**
     * A rotation that turns direction from onto direction to, stored as a unit axis plus the
     * cosine and sine of the angle. apply() uses it in Rodrigues' formula.
     */
    private static final class Turn {
        final double[] axis;
        final double c;
        final double s;

        Turn(double[] from, double[] to) {
            double[] a = unit(from);
            double[] b = unit(to);
            double[] axis = cross(a, b);
            // Parallel or opposite inputs give a near-zero cross product. The fallback crosses a
            // with whichever of the x or y axis is less aligned with it, so an opposite pair
            // becomes a 180° turn about a perpendicular axis.
            if (length(axis) < 0.0001D)
                axis = cross(a, Math.abs(a[0]) < 0.8D ? new double[]{1, 0, 0} : new double[]{0, 1, 0});

            this.axis = unit(axis);
            // Clamping keeps rounding error from pushing the cosine past ±1, so the square root
            // for s stays real.
            c = Math.max(-1.0D, Math.min(1.0D, dot(a, b)));
            s = Math.sqrt(Math.max(0.0D, 1.0D - c * c));
        }

        /**
         * Rotates the vertex's offset from pivot and then adds the result to target instead of
         * pivot, so the joint's translation is folded into the same step. Coordinates are rounded
         * back to int.
         */
        void apply(Model model, int vertex, double[] pivot, double[] target) {
            double[] vector = {model.vertexX[vertex] - pivot[0],
                    model.vertexY[vertex] - pivot[1],
                    model.vertexZ[vertex] - pivot[2]};
            double[] matrix = cross(axis, vector);
            // These are the terms of Rodrigues' formula: v·c, plus (k × v)·s, plus k(k·v)(1 − c).
            double straight = dot(axis, vector) * (1.0D - c);
            model.vertexX[vertex] = (int) Math.round(target[0] + vector[0] * c + matrix[0] * s + axis[0] * straight);
            model.vertexY[vertex] = (int) Math.round(target[1] + vector[1] * c + matrix[1] * s + axis[1] * straight);
            model.vertexZ[vertex] = (int) Math.round(target[2] + vector[2] * c + matrix[2] * s + axis[2] * straight);
        }
    }

    // Two-bone inverse kinematics: bends the arm so the palm reaches the goal.
    private static double[] arm(Model model, Rig rig, double[] goal, double blend) {
        // If any joint has no vertices, the model is left untouched and a fixed point is returned,
        // which pose() still stores as the palm.
        if (rig.shoulder.length == 0 || rig.elbow.length == 0 || rig.palm.length == 0)
            return new double[]{30, -96, 0};

        double[] shoulder = centre(model, rig.shoulder);
        double[] elbow = centre(model, rig.elbow);
        double[] hand = centre(model, rig.palm);
        double[] target = new double[3];
        // blend interpolates from the current palm toward the goal. A blend of 0 keeps the target
        // at the hand and 1 puts it at the goal.
        for (int index = 0; index < 3; index++)
            target[index] = hand[index] + (goal[index] - hand[index]) * blend;

        double upper = length(sub(elbow, shoulder));
        double lower = length(sub(hand, elbow));
        // Bones shorter than one unit are treated as degenerate. No vertex moves and the current
        // palm is returned.
        if (upper < 1.0D || lower < 1.0D)
            return hand;

        double[] offset = sub(target, shoulder);
        double[] axis = unit(offset);
        // Reach is clamped so that a triangle with sides upper, lower and reach exists, and the
        // target is pulled onto that distance along the same direction. For example, with upper
        // 40, lower 30 and an offset of 100, reach becomes 69.99.
        double reach = Math.max(Math.abs(upper - lower) + 0.01D,
                Math.min(upper + lower - 0.01D, length(offset)));
        for (int index = 0; index < 3; index++)
            target[index] = shoulder[index] + axis[index] * reach;

        // Uses the law of cosines to find how far along the axis the new elbow sits (distance) and
        // how far off the axis it sits (lift). For example, upper 40, lower 30 and reach 50 give
        // distance (1600 − 900 + 2500) / 100 = 32 and lift √(1600 − 1024) = 24.
        double distance = (upper * upper - lower * lower + reach * reach) / (2.0D * reach);
        double lift = Math.sqrt(Math.max(0.0D, upper * upper - distance * distance));
        // Removing the along-axis part of the current upper bone keeps the elbow bending to the
        // same side it already was. A straight arm falls back to a direction picked by the sign of
        // the shoulder's x.
        double[] bend = sub(elbow, shoulder);
        double along = dot(bend, axis);
        for (int index = 0; index < 3; index++)
            bend[index] -= axis[index] * along;
        if (length(bend) < 0.01D)
            bend = new double[]{shoulder[0] >= 0 ? 1 : -1, 0.3D, 0};
        bend = unit(bend);

        double[] mid = new double[3];
        for (int index = 0; index < 3; index++)
            mid[index] = shoulder[index] + axis[index] * distance + bend[index] * lift;

        // upperTurn carries the old upper bone onto shoulder→mid, and lowerTurn carries the old
        // forearm onto mid→target.
        Turn upperTurn = new Turn(sub(elbow, shoulder), sub(mid, shoulder));
        Turn lowerTurn = new Turn(sub(hand, elbow), sub(target, mid));
        // Hand vertices pivot on the old palm centre and land relative to the new target.
        // Lower-arm vertices pivot on the old elbow and land relative to mid. Everything else
        // rotates about the fixed shoulder. The hand mask is tested first, so it wins over lower.
        for (int vertex : rig.arm) {
            if (rig.hand[vertex])
                lowerTurn.apply(model, vertex, hand, target);
            else if (rig.lower[vertex])
                lowerTurn.apply(model, vertex, elbow, mid);
            else
                upperTurn.apply(model, vertex, shoulder, shoulder);
        }
        // Returns the clamped target, which is where the palm now sits.
        return target;
    }

    /**
     * Edits regular in place, while source supplies vertex groups and acts as the rig cache key.
     * Equal vertex counts are required because the rig's indices are applied to regular. Any
     * failed check clears the player's palm so that attach() draws nothing.
     */
    public static void pose(Model regular, Model source, Player player) {
        if (!active(player) || source.vertexGroups == null
                || regular.numVertices != source.numVertices) {
            HANDS.remove(player);
            return;
        }

        // Novelty469.frames is called before any Rig reads from the Novelty469.GROUP frames.
        Novelty469.frames(2146893824);
        Rig[] rigs = RIGS.get(source);
        if (rigs == null) {
            rigs = new Rig[]{new Rig(source, 0), new Rig(source, 8)};
            RIGS.put(source, rigs);
            while (RIGS.size() > 24)
                RIGS.remove(RIGS.keySet().iterator().next());
        }

        // Half of emoteFrameCycles is added to the displayed frame, giving a fractional frame
        // position to match the duration of 2 set in install().
        double frame = player.displayedEmoteFrames + player.emoteFrameCycles / 2.0D;
        boolean roll = player.emoteAnimation == ROLL;
        // The weight eases from 0 to 1 over frames 0–22, holds at 1 until frame 85 (65 for ROLL),
        // and then eases back to 0 at frame 120 (90) over 35 (25) frames. For example, a non-roll
        // frame of 102.5 gives smooth(17.5 / 35) = 0.5.
        double weight = frame < 22
                ? smooth(frame / 22.0D)
                : frame < (roll ? 65 : 85)
                ? 1
                : smooth(((roll ? 90 : 120) - frame) / (roll ? 25.0D : 35.0D));

        // ROLL poses both arms toward near-mirrored goals whose y shake moves in opposite
        // directions, but only the rigs[0] palm is stored. The other emotes move only rigs[0].
        if (roll) {
            double shake = Math.sin(frame * 0.55D) * 2.0D;
            HANDS.put(player, arm(regular, rigs[0],
                    new double[]{7, -130 + shake, -27}, weight));
            arm(regular, rigs[1],
                    new double[]{-7, -130 - shake, -28}, weight);
        } else
            HANDS.put(player, arm(regular, rigs[0],
                    new double[]{4, -169, -28}, weight));
        regular.calculateDistances();
    }

    /**
     * Returns base unchanged when the player is inactive, base is null, or pose() stored no palm.
     * Otherwise it returns a new composite model on each call.
     */
    public static Model attach(Model base, Player player) {
        if (!active(player) || base == null)
            return base;
        double[] hand = HANDS.get(player);
        if (hand == null)
            return base;

        double frame = player.displayedEmoteFrames + player.emoteFrameCycles / 2.0D;
        SkatePark554.Mesh mesh = new SkatePark554.Mesh();
        boolean roll = player.emoteAnimation == ROLL;
        // The palm's y is negated for the mesh. For example, the non-roll goal y of −169 becomes
        // 170 here, close to the 174 base height of the smoke boxes below.
        double x = hand[0] - 2.0D;
        double y = -hand[1] + 1.0D;
        double z = hand[2];

        if (roll)
            mesh.beam(x - 9, y, z, x + 6, y, z, 1.1D, SkatePark554.colour(0xE8E1CB));
        else {
            mesh.beam(x, y, z - 9, x, y + 3, z + 7, 1.2D, SkatePark554.colour(0xE9E3D3));
            mesh.beam(x, y, z - 10, x, y, z - 8, 1.3D,
                    SkatePark554.colour(frame >= 30 && frame <= 70 ? 0xE58138 : 0x8A7462));
        }

        // Records the face count before the smoke boxes are added. Faces from this index onward
        // are the translucent ones.
        int opaque = mesh.f.size();
        // Smoke appears for non-roll frames 55–112. The seven boxes sit 1/7 apart in phase and
        // wrap via % 1, growing from 1.3 to 5.3 in size as dy rises 174→201 and dz moves −24→−51.
        // For example, at progress 0.5, cycle 3 has offset ≈ 0.929 and size ≈ 5.01.
        if (!roll && frame >= 55 && frame < 112) {
            double progress = (frame - 55.0D) / 57.0D;
            for (int cycle = 0; cycle < 7; cycle++) {
                double offset = (progress + cycle / 7.0D) % 1.0D;
                double size = 1.3D + offset * 4.0D;
                double dx = Math.sin(frame * 0.09D + cycle) * 3.0D;
                double dy = 174.0D + offset * 27.0D;
                double dz = -24.0D - offset * 27.0D;
                mesh.box(dx - size, dy - size, dz - size, dx + size, dy + size, dz + size,
                        SkatePark554.colour(0xD6D4CC));
            }
        }

        Model mark = mesh.build(0, 0);
        mark.face_priority = 0;
        // Faces from opaque onward get alpha 190. Earlier faces keep the array's default of 0.
        mark.face_alpha = new int[mark.numTriangles];
        for (int index = opaque; index < mark.numTriangles; index++)
            mark.face_alpha[index] = 190;

        Model composite = new Model(new Model[]{base, mark});
        composite.calculateDistances();
        return composite;
    }
}
