/*
 * Builds a procedural skate bowl and serves it to the client as 24 placeable objects. Object
 * definitions, placeholder animations and a single bowl mesh are each created lazily and cached in
 * static fields. The mesh is built once from the BowlLayout profile, together with a 64-unit grid
 * index over its triangles. surface() and clearance() use that index for height queries, and
 * model() cuts the mesh into per-object pieces. advance() moves players that are riding along the
 * sampled bowl path, and sequences() must run exactly once, because a second call finds its own
 * animation slots filled and throws.
 */
package com.bribevex.expansion;

import com.dravatra.skating.BowlLayout;
import com.bribevex.Client;
import com.bribevex.cache.anim.Animation;
import com.bribevex.cache.def.ObjectDefinition;
import com.bribevex.entity.Mob;
import com.bribevex.entity.Player;
import com.bribevex.entity.model.Model;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class SkateBowl582 {
    /**
     * Cached definitions, one slot per handled id at index id - 21274, filled on first request by
     * object().
     */
    private static final ObjectDefinition[] defs = new ObjectDefinition[24];
    /**
     * Cached geometry for each of the 24 pieces, using the same index as defs and filled by
     * model().
     */
    private static final Model[] parts = new Model[24];
    /**
     * The whole bowl mesh, null until build() runs; surface, model and clearance only read it
     * afterwards.
     */
    private static Model mesh;
    /**
     * Angular and radial cell counts of the pool; ring index RINGS reaches radius 1.0, since
     * radial(72) = .52 + .48 * sin(PI / 2).
     */
    private static final int ANGLES = 512;
    private static final int RINGS = 72;
    // Triangle indexes of the bowl mesh, bucketed by 64-unit grid cell (x in the high word, z in the low word).
    private static final Map<Long, List<Integer>> support = new HashMap<>();

    /**
     * Accepts the 24 consecutive ids 21274 to 21297, matching the cache array sizes; object() and
     * model() index with type - 21274, so other ids would fall outside the arrays.
     */
    public static boolean handles(int id) {
        return id >= 21274 && id < 21298;
    }

    public static ObjectDefinition object(int type) {
        ObjectDefinition def = defs[type - 21274];
        if (def == null) {
            def = new ObjectDefinition();
            def.reset();
            def.type = type;
            def.name = "DravaTra skate bowl";
            def.description = "Carve the pool, transfer the hip and queue a flowing line.";
            def.objectSizeX = 4;
            // The footprint is 4 tiles wide and as long as the layout part, which model() later
            // uses to centre each piece.
            def.objectSizeY = BowlLayout.partLength(type);
            def.solid = false;
            def.impenetrable = false;
            def.castsShadow = false;
            def.occludes = false;
            def.contouredGround = false;
            def.isInteractive = true;
            def.modelIds = null;
            def.modelTypes = null;
            // Interaction labels in menu order.
            def.interactions = new String[] {"Ride bowl", "Queue grind", "Queue air", "Queue combo", "Get out"};
            defs[type - 21274] = def;
        }
        return def;
    }

    public static void sequences() {
        try {
            // Reflection with setAccessible lets the no-argument constructor be called whatever
            // its access level.
            Constructor<Animation> ctor = Animation.class.getDeclaredConstructor();
            ctor.setAccessible(true);
            // Grows the table to at least 32704 entries, keeping existing entries, and never
            // shrinks it because of the max.
            Animation.animations = Arrays.copyOf(Animation.animations,
                    Math.max(Animation.animations.length, 32704));
            // Refuses to overwrite any slot in the bowl range, so a clash with other animations
            // fails early instead of being silently replaced.
            for (int i = 24000; i < 32704; i++)
                if (Animation.animations[i] != null)
                    throw new IllegalStateException("Bowl animation collision " + i);
            // These three arrays are shared by reference by all 8704 animations, so all of them
            // have 600 frames of duration 1 and identical frame data.
            int[] f = new int[600], secondary = new int[f.length], durations = new int[f.length];
            Arrays.fill(f, 2146304000);
            Arrays.fill(secondary, -1);
            Arrays.fill(durations, 1);
            for (int i = 24000; i < 32704; i++) {
                Animation a = ctor.newInstance();
                a.frameCount = f.length;
                a.primaryFrames = f;
                a.secondaryFrames = secondary;
                a.durations = durations;
                a.loopOffset = -1;
                a.maximumLoops = 1;
                a.forcedPriority = 5;
                a.animatingPrecedence = 2;
                a.priority = 2;
                a.replayMode = 1;
                Animation.animations[i] = a;
            }
        } catch (Exception e) {
            throw new IllegalStateException("Bowl sequences", e);
        }
    }

    /**
     * Maps a grind index from 0 to 10 to a MiniHalfpipe567 trick kind; any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final int[] MINI_GRINDS = {7, 8, 9, 10, 20, 22, 24, 26, 28, 30, 32};

    public static int miniGrindKind(int index) {
        return MINI_GRINDS[index];
    }

    /**
     * Returns {yaw, pitch, truck offset, height}, with yaw measured as a quarter turn minus the
     * coping yaw. The rear-truck and crook tests take precedence over the fixed kinds. For
     * example, index 1 gives kind 8, so height is -14, and index 9 gives kind 30, so height is -4.
     */
    public static double[] grindProfile(int animation) {
        int kind = miniGrindKind(animation);
        double truck = MiniHalfpipe567.rearTruck(kind) ? 32.0 : MiniHalfpipe567.crook(kind) ? -32.0
                : kind == 10 ? 48.0 : kind == 9 ? 32.0 : 0.0;
        double height = kind == 8 || kind == 20 ? -14.0 : kind == 10 ? -16.0 : -4.0;
        return new double[] {Math.PI / 2.0 - MiniHalfpipe567.copingYaw(kind),
                MiniHalfpipe567.copingPitch(kind), truck, height};
    }

    /**
     * Fraction of the forced-movement window already elapsed, scaled at 30 ticks per layout
     * duration tick. For example, with durationTicks 4 the window is 120 ticks, and with 30 ticks
     * left the phase is 1 - 30/120 = 0.75.
     */
    public static double phase(Player player) {
        return BowlLayout
                .clamp(1.0 - (double) (player.endForceMovement - Client.tick) / (30 * BowlLayout.durationTicks(player.emoteAnimation)));
    }

    public static BowlLayout.Sample motion(Player player) {
        return BowlLayout.sample(player.emoteAnimation, phase(player));
    }

    /**
     * Maps a layout point to mesh units, with the origin at layout (-16, 17) and 128 units per
     * layout unit; for example, x = -8 and z = 29 become (1024, 1536).
     */
    private static double[] vertex(double angle, double radius) {
        double[] point = BowlLayout.point(angle, radius);
        return new double[] {(point[0] - -16.0) * 128.0,
                BowlLayout.height(point[0], point[1]),
                (point[1] - 17.0) * 128.0};
    }

    private static void quad(SkatePark554.Mesh mesh, double[] a, double[] b, double[] c, double[] d, int colour) {
        mesh.quad(a[0], a[1], a[2], b[0], b[1], b[2], c[0], c[1], c[2], d[0], d[1], d[2], SkatePark554.colour(colour));
    }

    /**
     * The floor grows linearly to radius .52 over rings 0 to 8, then rises along a sine to 1.0 at
     * ring 72; for example, ring 4 gives .26.
     */
    private static double radial(int ring) {
        return ring <= 8 ? .52 * ring / 8 : .52 + .48 * Math.sin((ring - 8) * Math.PI / 128.0);
    }

    /**
     * Packs an 0xRRGGBB colour blended from (130, 144, 143) at ring 8 toward (191, 199, 193) at
     * ring 71.
     */
    private static int shade(int ring) {
        double t = BowlLayout.clamp((ring - 8) / 63.0);
        return (int) BowlLayout.lerp(130, 191, t) << 16 | (int) BowlLayout.lerp(144, 199, t) << 8 | (int) BowlLayout.lerp(143, 193, t);
    }

    /**
     * Only players in a bowl animation whose forced movement is still active are moved. Each call
     * shifts the position by the gap between the sampled path and the current park position,
     * scaled by 128 and rounded, so earlier rounding does not accumulate.
     */
    public static void advance(Mob entity) {
        if (!(entity instanceof Player) || !BowlLayout.animation(entity.emoteAnimation) || entity.endForceMovement <= entity.startForceMovement)
            return;
        Player player = (Player) entity;
        double[] current = Skateboard529.parkWorld(player);
        BowlLayout.Sample sample = motion(player);
        player.x += (int) Math.round((sample.x - current[0]) * 128.0);
        player.y += (int) Math.round((sample.y - current[1]) * 128.0);
    }

    // Projects the rim direction outwards until it meets the surrounding rectangular deck.
    private static double[] edge(double angle) {
        // Scaling by the smaller ratio lands the point on the nearer side of a rectangle with
        // half-sizes 8 and 12 around (-8, 29), and 1e-5 stops a division by zero on the axes. For
        // example, angle 0 gives x = 0 and z = 10, so scale = 1.2 and the result is (1024, 0,
        // 3072).
        double x = Math.sin(angle) * 6.5, z = Math.cos(angle) * 10.0;
        double scale = Math.min((x >= 0 ? 8.0 : 8.0) / Math.max(1e-5, Math.abs(x)),
                (z >= 0 ? 12.0 : 12.0) / Math.max(1e-5, Math.abs(z)));
        return new double[] {(-8.0 + x * scale - -16.0) * 128.0, 0.0,
                (29.0 + z * scale - 17.0) * 128.0};
    }

    /**
     * The base colour is sampled at the cell's centre angle and mid-ring radius; on the outermost
     * ring it alternates every two angle steps, giving a striped lip.
     */
    private static int paint(int angle, int ring) {
        return BowlGraffiti585.colour((angle + .5) * Math.PI * 2 / ANGLES, (radial(ring) + radial(ring + 1)) / 2,
                ring == RINGS - 1 ? ((angle % 4 < 2) ? 0x246c76 : 0xd8e6dd) : shade(ring));
    }

    /**
     * Corners run inner p0, inner p1, outer p1, outer p0, and a quad spans angleSpan by ringSpan
     * cells.
     */
    private static void poolQuad(SkatePark554.Mesh mesh, int angle, int ring, int angleSpan, int ringSpan, int colour) {
        double p0 = angle * Math.PI * 2 / ANGLES, p1 = (angle + angleSpan) * Math.PI * 2 / ANGLES;
        quad(mesh, vertex(p0, radial(ring)), vertex(p1, radial(ring)), vertex(p1, radial(ring + ringSpan)),
                vertex(p0, radial(ring + ringSpan)), colour);
    }

    /**
     * Synchronized with the null check, so concurrent first callers wait and the mesh and index
     * are built only once.
     */
    private static synchronized void build() {
        if (mesh != null)
            return;
        SkatePark554.Mesh built = new SkatePark554.Mesh();
        // Walks 256 by 36 blocks of 2x2 cells, so a single-colour block costs one quad instead of
        // four.
        for (int angle = 0; angle < ANGLES; angle += 2) {
            for (int ring = 0; ring < RINGS; ring += 2) {
                int p00 = paint(angle, ring), p10 = paint(angle + 1, ring), p01 = paint(angle, ring + 1),
                        p11 = paint(angle + 1, ring + 1);
                // Merge a 2x2 block into one quad when it is a single colour.
                if (p00 == p10 && p00 == p01 && p00 == p11)
                    poolQuad(built, angle, ring, 2, 2, p00);
                else
                    for (int da = 0; da < 2; da++)
                        for (int dr = 0; dr < 2; dr++)
                            poolQuad(built, angle + da, ring + dr, 1, 1, paint(angle + da, ring + dr));
            }
        }
        // Builds 128 rim segments, each with a deck quad out to the rectangle and a coping beam at
        // height 4; a thin joint line is added every 64 angle steps, 8 in all.
        for (int angle = 0; angle < ANGLES; angle += 4) {
            double p0 = angle * Math.PI * 2 / ANGLES, p1 = (angle + 4) * Math.PI * 2 / ANGLES;
            double[] v0 = vertex(p0, 1.0), v1 = vertex(p1, 1.0);
            quad(built, v0, v1, edge(p1), edge(p0), 0x959e9f);
            built.beam(v0[0], 4.0, v0[2], v1[0], 4.0, v1[2], 6.0, SkatePark554.colour(0xe5e1ce));
            if (angle % 64 == 0) {
                double[] e = edge(p0);
                built.beam(v0[0], .5, v0[2], e[0], .5, e[2], .7, SkatePark554.colour(0x858f91));
            }
        }
        // Mesh point (1024, 2432) is layout (-8, 36) under vertex()'s mapping, and the platform
        // sits 2 above the bowl height there.
        double deckX = 1024, deckZ = 2432, deckY = BowlLayout.height(-8, 36) + 2.0;
        built.box(deckX - 22, deckY - 2, deckZ - 22, deckX + 22, deckY, deckZ + 22, SkatePark554.colour(0x566d70));
        for (int x = -15; x <= 15; x += 6)
            built.beam(deckX + x, deckY + 1, deckZ - 17, deckX + x, deckY + 1, deckZ + 17, 1, SkatePark554.colour(0xc1d4d0));
        mesh = built.build(0, 0);
        // Only triangles whose index mod 4 is 0 or 1 are indexed, each into every 64-unit cell its
        // XZ bounding box overlaps, so a point lookup needs only its own cell.
        for (int i = 0; i < mesh.numTriangles; i++) {
            if (i % 4 >= 2)
                continue;
            int pa = mesh.facePointA[i], pb = mesh.facePointB[i], pc = mesh.facePointC[i];
            int minX = Math.min(mesh.vertexX[pa], Math.min(mesh.vertexX[pb], mesh.vertexX[pc]));
            int maxX = Math.max(mesh.vertexX[pa], Math.max(mesh.vertexX[pb], mesh.vertexX[pc]));
            int minZ = Math.min(mesh.vertexZ[pa], Math.min(mesh.vertexZ[pb], mesh.vertexZ[pc]));
            int maxZ = Math.max(mesh.vertexZ[pa], Math.max(mesh.vertexZ[pb], mesh.vertexZ[pc]));
            for (int bx = Math.floorDiv(minX, 64); bx <= Math.floorDiv(maxX, 64); bx++)
                for (int bz = Math.floorDiv(minZ, 64); bz <= Math.floorDiv(maxZ, 64); bz++)
                    support.computeIfAbsent(((long) bx << 32) ^ (bz & 0xFFFFFFFFL), ignored -> new ArrayList<>()).add(i);
        }
    }

    /**
     * Takes layout coordinates and returns the bowl height there, using the same key as build() to
     * fetch the point's cell.
     */
    public static double surface(double x, double z) {
        build();
        double px = (x - -16.0) * 128.0,
                pz = (z - 17.0) * 128.0;
        long key = ((long) (int) Math.floor(px / 64.0) << 32) ^ ((int) Math.floor(pz / 64.0) & 0xFFFFFFFFL);
        List<Integer> indexes = support.get(key);
        double best = -10000.0;
        if (indexes != null)
            for (int i : indexes) {
                int a = mesh.facePointA[i], b = mesh.facePointB[i], c = mesh.facePointC[i];
                double x0 = mesh.vertexX[a], z0 = mesh.vertexZ[a], x1 = mesh.vertexX[b], z1 = mesh.vertexZ[b], x2 = mesh.vertexX[c],
                        z2 = mesh.vertexZ[c];
                // Skips triangles that are degenerate in the XZ plane.
                double denominator = (z1 - z2) * (x0 - x2) + (x2 - x1) * (z0 - z2);
                if (Math.abs(denominator) < 1e-8)
                    continue;
                // Barycentric weights with a small negative tolerance, so points exactly on shared
                // edges still count as inside.
                double wa = ((z1 - z2) * (px - x2) + (x2 - x1) * (pz - z2)) / denominator,
                        wb = ((z2 - z0) * (px - x2) + (x0 - x2) * (pz - z2)) / denominator, wc = 1 - wa - wb;
                if (wa >= -1e-6 && wb >= -1e-6 && wc >= -1e-6)
                    best = Math.max(best, -wa * mesh.vertexY[a] - wb * mesh.vertexY[b] - wc * mesh.vertexY[c]);
            }
        // Falls back to the analytic layout height when no indexed triangle covers the point, such
        // as outside the mesh.
        return best > -9999.0 ? best
                : BowlLayout.height(px / 128.0 + -16.0, pz / 128.0 + 17.0);
    }

    public static Model model(int type, int orientation) {
        build();
        int part = type - 21274;
        if (parts[part] == null) {
            SkatePark554.Mesh chunk = new SkatePark554.Mesh();
            // Triangles i and i + 1 are read as one quad whose fourth corner is facePointC of i +
            // 1.
            for (int i = 0; i < mesh.numTriangles; i += 2) {
                if (i % 4 != 0)
                    continue;
                int pa = mesh.facePointA[i], pb = mesh.facePointB[i], pc = mesh.facePointC[i], pd = mesh.facePointC[i + 1];
                double center = (mesh.vertexX[pa] + mesh.vertexX[pb] + mesh.vertexX[pc] + mesh.vertexX[pd]) / 4.0,
                        z = (mesh.vertexZ[pa] + mesh.vertexZ[pb] + mesh.vertexZ[pc] + mesh.vertexZ[pd]) / 4.0;
                // Quad centres are binned into a 4 by 6 grid of 512-unit cells, with outlying
                // quads clamped into border cells; a centre at (1300, 2900) gives bx 2 and bz 5,
                // so part 22.
                int bx = Math.max(0, Math.min(3, (int) (center / 512.0))), bz = Math.max(0, Math.min(5, (int) (z / 512.0)));
                if (bx + bz * 4 != part)
                    continue;
                chunk.quad(mesh.vertexX[pa], -mesh.vertexY[pa], mesh.vertexZ[pa], mesh.vertexX[pb], -mesh.vertexY[pb],
                        mesh.vertexZ[pb], mesh.vertexX[pc], -mesh.vertexY[pc], mesh.vertexZ[pc], mesh.vertexX[pd], -mesh.vertexY[pd],
                        mesh.vertexZ[pd], mesh.triangleColours[i] & 0xffff);
            }
            // The origin is offset by half the footprint: 256 is half of 4 tiles of 128, and
            // partLength * 64 is half of partLength * 128.
            parts[part] = chunk.build((BowlLayout.partX(type) - -16) * 128 + 256,
                    (BowlLayout.partY(type) - 17) * 128 + BowlLayout.partLength(type) * 64);
        }
        // A new lit Model is created per call around the cached piece.
        Model out = new Model(false, true, false, parts[part]);
        out.light(80, 900, -30, -60, -40, true);
        out.calculateDistances();
        return out;
    }

    /**
     * Returns null for any shape other than 10. Corners 100, 104, 96 and 100 average to 400 >> 2 =
     * 100, so the model moves by -116 on y.
     */
    public static Model modelAt(int type, int shape, int orientation, int a, int b, int c, int d) {
        if (shape != 10)
            return null;
        Model out = model(type, orientation);
        out.translate(0, -((a + b + c + d) >> 2) - 16, 0);
        return out;
    }

    // Height the model must be lifted so that none of its triangles sink into the bowl surface.
    public static double clearance(Model model, double x, double z, double yaw, double floorY) {
        build();
        // Starts at 0, so the lift returned is never negative.
        double required = 0.0, cos = Math.cos(yaw), sin = Math.sin(yaw);
        double[][] vertices = new double[model.numVertices][3];
        double minX = 1.0e9, maxX = -1.0e9, minZ = 1.0e9, maxZ = -1.0e9;
        // Rotates each vertex by yaw into mesh units and first tests it against surface()
        // directly.
        for (int i = 0; i < model.numVertices; i++) {
            vertices[i][0] = (x - -16.0) * 128.0 + model.vertexX[i] * cos + model.vertexZ[i] * sin;
            vertices[i][1] = model.vertexY[i];
            vertices[i][2] = (z - 17.0) * 128.0 + model.vertexZ[i] * cos - model.vertexX[i] * sin;
            minX = Math.min(minX, vertices[i][0]);
            maxX = Math.max(maxX, vertices[i][0]);
            minZ = Math.min(minZ, vertices[i][2]);
            maxZ = Math.max(maxZ, vertices[i][2]);
            required = Math.max(required, surface(vertices[i][0] / 128.0 + -16.0,
                    vertices[i][2] / 128.0 + 17.0) + vertices[i][1] - floorY + 1.0);
        }
        // Gathers every indexed triangle from the cells under the rotated bounds; the set drops
        // triangles indexed in several cells.
        Set<Integer> candidates = new HashSet<>();
        for (int bx = (int) Math.floor(minX / 64.0); bx <= (int) Math.floor(maxX / 64.0); bx++)
            for (int bz = (int) Math.floor(minZ / 64.0); bz <= (int) Math.floor(maxZ / 64.0); bz++) {
                List<Integer> block = support.get(((long) bx << 32) ^ (bz & 0xFFFFFFFFL));
                if (block != null)
                    candidates.addAll(block);
            }
        double[][] model0 = new double[3][], mesh0 = new double[3][3];
        for (int index : candidates) {
            if (index % 4 >= 2)
                continue;
            int[] p = {mesh.facePointA[index], mesh.facePointB[index], mesh.facePointC[index]};
            for (int vertex = 0; vertex < 3; vertex++) {
                mesh0[vertex][0] = mesh.vertexX[p[vertex]];
                mesh0[vertex][1] = -mesh.vertexY[p[vertex]];
                mesh0[vertex][2] = mesh.vertexZ[p[vertex]];
            }
            double tx0 = Math.min(mesh0[0][0], Math.min(mesh0[1][0], mesh0[2][0])),
                    tx1 = Math.max(mesh0[0][0], Math.max(mesh0[1][0], mesh0[2][0])),
                    tz0 = Math.min(mesh0[0][2], Math.min(mesh0[1][2], mesh0[2][2])),
                    tz1 = Math.max(mesh0[0][2], Math.max(mesh0[1][2], mesh0[2][2]));
            for (int tri = 0; tri < model.numTriangles; tri++) {
                model0[0] = vertices[model.facePointA[tri]];
                model0[1] = vertices[model.facePointB[tri]];
                model0[2] = vertices[model.facePointC[tri]];
                // mx0 and mz0 hold maxima and mx1 and mz1 minima; the pair is skipped when the two
                // XZ boxes are disjoint.
                double mx0 = Math.max(model0[0][0], Math.max(model0[1][0], model0[2][0])),
                        mx1 = Math.min(model0[0][0], Math.min(model0[1][0], model0[2][0])),
                        mz0 = Math.max(model0[0][2], Math.max(model0[1][2], model0[2][2])),
                        mz1 = Math.min(model0[0][2], Math.min(model0[1][2], model0[2][2]));
                if (mx0 < tx0 || mx1 > tx1 || mz0 < tz0 || mz1 > tz1)
                    continue;
                // Tests each vertex against the other triangle in both directions, ignoring NaN
                // misses.
                for (int vertex = 0; vertex < 3; vertex++) {
                    double heightOnMesh = on(mesh0, model0[vertex][0], model0[vertex][2]);
                    if (!Double.isNaN(heightOnMesh))
                        required = Math.max(required, heightOnMesh + model0[vertex][1] - floorY + 1.0);
                    double heightOnModel = on(model0, mesh0[vertex][0], mesh0[vertex][2]);
                    if (!Double.isNaN(heightOnModel))
                        required = Math.max(required, heightOnModel + mesh0[vertex][1] - floorY + 1.0);
                }
                // Solves p00 + u * U = p10 + v * V in XZ; when both parameters lie within [0, 1]
                // the edges cross, and the interpolated heights of both edges at that point add to
                // the bound.
                for (int edgeA = 0; edgeA < 3; edgeA++)
                    for (int edgeB = 0; edgeB < 3; edgeB++) {
                        double[] p00 = mesh0[edgeA], p01 = mesh0[(edgeA + 1) % 3], p10 = model0[edgeB], p11 = model0[(edgeB + 1) % 3];
                        double ux = p01[0] - p00[0], uz = p01[2] - p00[2], vx = p11[0] - p10[0], vz = p11[2] - p10[2];
                        double denominator = ux * vz - uz * vx;
                        if (Math.abs(denominator) < 1e-8)
                            continue;
                        double wx = p10[0] - p00[0], wz = p10[2] - p00[2], u = (wx * vz - wz * vx) / denominator,
                                v = (wx * uz - wz * ux) / denominator;
                        if (!(u >= 0 && u <= 1 && v >= 0 && v <= 1))
                            continue;
                        required = Math.max(required,
                                p00[1] + u * (p01[1] - p00[1]) + p10[1] + v * (p11[1] - p10[1]) - floorY + 1.0);
                    }
            }
        }
        // Returns the largest lift found across all vertex and edge tests.
        return required;
    }

    // Height of the triangle at (x, z) by barycentric interpolation, or NaN when the point lies outside it.
    private static double on(double[][] triangle, double x, double z) {
        // Returns NaN for a triangle that is degenerate in XZ.
        double denominator = (triangle[1][2] - triangle[2][2]) * (triangle[0][0] - triangle[2][0]) + (triangle[2][0] - triangle[1][0])
                * (triangle[0][2] - triangle[2][2]);
        if (Math.abs(denominator) < 1e-8)
            return Double.NaN;
        double a = ((triangle[1][2] - triangle[2][2]) * (x - triangle[2][0]) + (triangle[2][0] - triangle[1][0]) * (z - triangle[2][2]))
                / denominator;
        double b = ((triangle[2][2] - triangle[0][2]) * (x - triangle[2][0]) + (triangle[0][0] - triangle[2][0]) * (z - triangle[2][2]))
                / denominator;
        double c = 1 - a - b;
        // Tolerance of 1e-8 lets points on an edge count as inside.
        return a < -1e-8 || b < -1e-8 || c < -1e-8 ? Double.NaN
                : a * triangle[0][1] + b * triangle[1][1] + c * triangle[2][1];
    }
}
