/*
 * Generates triangle meshes of a growing plant for five species and several growth stages, writing
 * into a SkatePark554.Mesh through its vertex, quad and beam helpers and its face list. plant is
 * the entry point: it lays out stems and branches, then calls fan for leaf clusters and cola for
 * flower heads. Those in turn use blade, bract and hair for the smallest shapes. Per-species
 * tables supply colour, height and width, and tint shades colours so neighbouring faces differ.
 * hangingBranch and flower build standalone pieces, and compact can run afterwards to merge equal
 * vertices and drop faces with no area.
 */
package com.bribevex.expansion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the growing-plant meshes for each species and growth stage.
 */
final class GrowPlants604 {
    // Leaf and flower colours, heights and width factors per species.
    private static final int[] GREEN = {0x3C883E, 0x6F963C, 0x668E6F, 0x635878, 0x467F86};
    /**
     * All four tables hold five entries, so any method that reads them needs a species index sp
     * from 0 to 4.
     */
    private static final int[] FLOWER = {0x76A34B, 0xA4A64B, 0xB1C3A2, 0x896391, 0x719DB2};
    private static final double[] HEIGHT = {235.0, 252.0, 226.0, 219.0, 240.0};
    private static final double[] WIDTH = {1.12, 0.85, 1.03, 1.08, 0.96};
    private static final double TAU = Math.PI * 2.0;

    private GrowPlants604() {
    }

    /**
     * Every colour this class puts on a face passes through here, so a face's fourth entry holds
     * this result rather than the raw RGB value.
     */
    private static int colour(int id) {
        return SkatePark554.colour(id);
    }

    /**
     * Scales each 8-bit channel by a and clamps it at 255; for example, a channel of 200 with a =
     * 1.35 gives 270, which is stored as 255.
     */
    private static int tint(int rgb, double a) { return Math.min(255, (int) (((rgb >> 16) & 255) * a)) << 16 | Math.min(255, (int) (((rgb >> 8) & 255) * a)) << 8 | Math.min(255, (int) ((rgb & 255) * a)); }
    private static double[] v(double x, double y, double z) { return new double[]{x, y, z}; }

    /**
     * Adds the triangle in both windings, so it shows from either side whatever culling the mesh
     * uses.
     */
    private static void tri(SkatePark554.Mesh m, double[] a, double[] b, double[] c, int rgb) {
        int av = m.vertex(a[0], a[1], a[2]), bv = m.vertex(b[0], b[1], b[2]), cv = m.vertex(c[0], c[1], c[2]), col = colour(rgb);
        m.f.add(new int[]{av, bv, cv, col});
        m.f.add(new int[]{cv, bv, av, col});
    }

    private static void quad(SkatePark554.Mesh m, double[] a, double[] b, double[] c, double[] d, int rgb) {
        m.quad(a[0], a[1], a[2], b[0], b[1], b[2], c[0], c[1], c[2], d[0], d[1], d[2], colour(rgb));
    }

    private static void stem(SkatePark554.Mesh m, double x0, double y0, double z0,
                             double x1, double y1, double z1, double r, int rgb) {
        m.beam(x0, y0, z0, x1, y1, z1, r, colour(rgb));
    }

    private static void blade(SkatePark554.Mesh m, double x, double y, double z, double yaw,
                              double len, double wid, double curl, double droop, int rgb, boolean sheath) {
        // Sheath blades use 6 segments below length 33 and 10 otherwise; plain blades always use
        // 8.
        int seg = sheath ? (len < 33 ? 6 : 10) : 8;
        double cx = Math.cos(yaw), cz = Math.sin(yaw), px = -cz, pz = cx;
        double[][] top = new double[seg + 1][], left = new double[seg + 1][], right = new double[seg + 1][];
        for (int i = 0; i <= seg; i++) {
            // Width follows sin(pi*s)^0.9, which is zero at both ends, so every blade tapers to a
            // point at its base and its tip.
            double s = i / (double) seg, shape = Math.pow(Math.sin(Math.PI * s), 0.9);
            double half = shape * len * wid;
            if (sheath && i > 0 && i < seg) half *= i % 2 == 0 ? 1.16 : 0.77; // alternate wider and narrower segments
            double bx = x + cx * len * s, bz = z + cz * len * s;
            // Height along the blade rises by curl per unit of length, arches by droop in the
            // middle and sags by 0.09*len*s^2 toward the tip.
            double by = y + curl * len * s + droop * Math.sin(Math.PI * s) - len * 0.09 * s * s;
            // The top ridge sits 0.19 of the half-width above the centre line, giving the blade a
            // shallow V section.
            top[i] = v(bx, by + half * 0.19, bz);
            left[i] = v(bx + px * half, by, bz + pz * half);
            right[i] = v(bx - px * half, by, bz - pz * half);
        }
        for (int i = 0; i < seg; i++) {
            // The left face cycles through the factors 0.91, 0.945 and 0.98 by segment, while the
            // right face is a fixed 1.08, so the two halves of the blade shade differently.
            int base = tint(rgb, 0.91 + (i % 3) * 0.035);
            quad(m, top[i], left[i], left[i + 1], top[i + 1], base);
            quad(m, top[i], top[i + 1], right[i + 1], right[i], tint(rgb, 1.08));
        }
        // Light vein triangles start at every third segment; with 10 segments they start at 1, 4
        // and 7, and each points to the ridge three segments on, clamped at the tip.
        for (int i = 1; i < seg - 1; i += 3) {
            double[] c = top[i], n = top[Math.min(seg, i + 3)];
            tri(m, v(c[0] + px * 0.45, c[1] + 0.5, c[2] + pz * 0.45),
                    v(c[0] - px * 0.45, c[1] + 0.5, c[2] - pz * 0.45),
                    v(n[0], n[1] + 0.5, n[2]), tint(rgb, 1.35));
        }
    }

    private static void fan(SkatePark554.Mesh m, double x, double y, double z, double yaw,
                            double len, int leaves, int sp, double droop, double tint) {
        // The short leaf stalk is 0.24 of len and climbs by a fifth of its own length before the
        // blades start.
        double stemLength = len * 0.24, tx = x + Math.cos(yaw) * stemLength, tz = z + Math.sin(yaw) * stemLength, ty = y + stemLength * 0.2;
        stem(m, x, y, z, tx, ty, tz, 0.75, 0x6B8C48);
        int h = leaves / 2;
        // Spans -h to h, so leaves = 7 gives 7 blades and an even count gives one more than asked.
        // Each step turns 0.48 rad and shortens the blade by 18%, so the outer pair of a
        // seven-leaf fan is 0.46 of len.
        for (int i = -h; i <= h; i++) {
            double spread = i * 0.48;
            // The fan's droop feeds blade's curl argument and grows 0.035 per step outward, while
            // the blade's middle arch is fixed at 4.2. The double parameter tint is the factor
            // handed to the tint method, since Java keeps variable and method names apart.
            blade(m, tx, ty, tz, yaw + spread, len * (1.0 - Math.abs(i) * 0.18), 0.105 * WIDTH[sp],
                    droop + Math.abs(i) * 0.035, 4.2, tint(GREEN[sp], tint), true);
        }
    }

    static void smallLeaf(SkatePark554.Mesh m, double x, double y, double z,
                          double yaw, double len, int rgb) {
        // Five blades whose lengths fall from 1 to 0.77 and 0.54 of len going outward.
        for (int i = -2; i <= 2; i++) blade(m, x, y, z, yaw + i * 0.5, len * (1 - Math.abs(i) * 0.23),
                0.13, 0.12, 2.0, rgb, true);
    }

    /**
     * Single free-standing cola scaled by {@code h}.
     */
    static void flower(SkatePark554.Mesh m, double x, double y, double z,
                       int sp, double h, boolean umbel) {
        // The cola is always called with umbel true, and this method's umbel flag goes to cola's
        // white argument.
        cola(m, x, y - 4 * h, z, sp, 31 * h, 7 * h, true, umbel);
    }

    /**
     * Stem with a main cola and two side branches, each carrying a smaller cola and leaves,
     * mirrored vertically after construction.
     */
    static void hangingBranch(SkatePark554.Mesh m, double x, double y, double z,
                              int sp, boolean umbel, int seed) {
        // Records where this call's vertices begin so that the flip below touches only them.
        int start = m.v.size();
        // The branch is built upright between heights 0 and 85 and mirrored afterwards.
        stem(m, x, 0, z, x + 2, 85, z, 1.3, umbel ? 0x80704B : 0x66834B);
        cola(m, x + 2, 33, z, sp, 55, 8.3, true, umbel);
        for (int i = 0; i < 2; i++) {
            // The two side branches lie pi apart, rotated by seed * 0.7, and end 12 units from the
            // main stem.
            double yaw = i * Math.PI + seed * 0.7;
            double sx = x + Math.cos(yaw) * 12, sz = z + Math.sin(yaw) * 12;
            stem(m, x, 22, z, sx, 49, sz, 1, 0x73804E);
            cola(m, sx, 39, sz, sp, 30, 5.5, true, umbel);
            smallLeaf(m, sx, 38, sz, yaw, 23, tint(GREEN[sp], umbel ? 0.78 : 0.95));
        }
        // Flip the added vertices vertically, offset by the given height.
        for (int i = start; i < m.v.size(); i++) m.v.get(i)[1] = -(int) y - m.v.get(i)[1];
    }

    /**
     * Each coordinate is offset by 4096 and packed into a long key with fields 14 bits apart. The
     * first vertex seen at a position keeps its index and later copies map onto it.
     */
    static void compact(SkatePark554.Mesh m) {
        Map<Long, Integer> key = new HashMap<>();
        List<int[]> nv = new ArrayList<>();
        int[] map = new int[m.v.size()];
        for (int i = 0; i < m.v.size(); i++) {
            int[] p = m.v.get(i);
            long k = (long) (p[0] + 4096) << 28 | (long) (p[1] + 4096) << 14 | (p[2] + 4096);
            Integer id = key.get(k);
            if (id == null) { id = nv.size(); nv.add(p); key.put(k, id); }
            map[i] = id;
        }
        List<int[]> nf = new ArrayList<>();
        for (int[] f : m.f) {
            int a = map[f[0]], b = map[f[1]], c = map[f[2]];
            // Drop faces that have zero area after duplicate vertices were merged.
            int[] pa = nv.get(a), pb = nv.get(b), pc = nv.get(c);
            int abx = pb[0] - pa[0], aby = pb[1] - pa[1], abz = pb[2] - pa[2];
            int acx = pc[0] - pa[0], acy = pc[1] - pa[1], acz = pc[2] - pa[2];
            // The cross product of the two edges is zero only when the three points are collinear
            // or coincide. The reversed copy that tri adds still has area and is kept.
            if (aby * acz - abz * acy == 0 && abz * acx - abx * acz == 0
                    && abx * acy - aby * acx == 0) continue;
            nf.add(new int[]{a, b, c, f[3]});
        }
        // The existing lists are refilled rather than replaced, so the mesh keeps the same list
        // objects.
        m.v.clear(); m.v.addAll(nv); m.f.clear(); m.f.addAll(nf);
    }

    private static void bract(SkatePark554.Mesh m, double x, double y, double z, double yaw,
                              double len, double wid, int rgb) {
        // Builds a double pyramid over a ring of four points: two sideways at len, one 0.7 len
        // forward and one 0.6 len back, with a bottom apex and a raised tip.
        double cx = Math.cos(yaw), cz = Math.sin(yaw), px = -cz, pz = cx;
        double[] bot = v(x - cx * len * 0.3, y - wid * 0.45, z - cz * len * 0.3),
                tip = v(x + cx * len * 0.72, y + wid * 0.65, z + cz * len * 0.72),
                a = v(x + px * len, y, z + pz * len),
                b = v(x + cx * len * 0.7, y - wid * 0.05, z + cz * len * 0.7),
                c = v(x - px * len, y, z - pz * len),
                d = v(x - cx * len * 0.6, y + wid * 0.1, z - cz * len * 0.6);
        double[][] r = {a, b, c, d};
        for (int i = 0; i < 4; i++) {
            // The four bottom and four top triangles each come out double-sided through tri,
            // making 16 faces per bract, and each ring step brightens slightly.
            tri(m, bot, r[i], r[(i + 1) % 4], tint(rgb, 0.97 + i * 0.015));
            tri(m, tip, r[(i + 1) % 4], r[i], tint(rgb, 1.0 + i * 0.01));
        }
    }

    private static void hair(SkatePark554.Mesh m, double x, double y, double z, double yaw,
                             double len, int rgb) {
        // The strip's half-width is 0.48 at the base and narrows to 0.312 at the bend before
        // closing to a point at c.
        double cx = Math.cos(yaw), cz = Math.sin(yaw), px = -cz * 0.48, pz = cx * 0.48;
        double[] a = v(x, y, z), b = v(x + cx * len * 0.55, y + len * 0.65, z + cz * len * 0.55),
                c = v(x + cx * len * 0.85, y + len * 0.9, z + cz * len * 0.85);
        quad(m, v(a[0] + px, a[1], a[2] + pz), v(a[0] - px, a[1], a[2] - pz),
                v(b[0] - px * 0.65, b[1], b[2] - pz * 0.65), v(b[0] + px * 0.65, b[1], b[2] + pz * 0.65), rgb);
        tri(m, v(b[0] + px * 0.65, b[1], b[2] + pz * 0.65), v(b[0] - px * 0.65, b[1], b[2] - pz * 0.65), c, rgb);
    }

    private static double radius(double s, double width) {
        // With s = 0 this gives 0.27*width; with s = 0.5 it gives 1.07*0.82, about 0.88*width;
        // with s = 1 the sine is zero, leaving 0.27*0.64, about 0.17*width.
        return width * (0.27 + 0.8 * Math.pow(Math.sin(Math.PI * s), 0.65)) * (1.0 - 0.36 * s);
    }

    /**
     * Bract-covered cola with hairs, an inner core shell and surrounding sugar leaves.
     */
    static void cola(SkatePark554.Mesh m, double x, double y, double z, int sp,
                     double h, double rw, boolean umbel, boolean white) {
        // At least four rings; h = 82 gives 11 rings and h = 10 gives 4.
        int rings = Math.max(4, (int) (h / 7.0)), petals = 8;
        int base = white ? tint(FLOWER[sp], 0.76) : FLOWER[sp];
        for (int r = 0; r < rings; r++) for (int p = 0; p < petals; p++) {
            // Rings sit a quarter ring above their slot, and each ring twists 0.43 rad plus a
            // per-species offset so that bracts interleave.
            double s = (r + 0.25) / rings, a = p * TAU / petals + r * 0.43 + sp * 0.21;
            double rad = radius(s, rw), py = y + h * s, px = x + Math.cos(a) * rad, pz = z + Math.sin(a) * rad;
            // (r*5 + p*3) % 7 runs from 0 to 6, giving shading factors from 0.88 to 1.15.
            int rgb = tint(base, 0.88 + ((r * 5 + p * 3) % 7) * 0.045);
            if (sp == 3 && (r + p) % 4 == 0) rgb = white ? 0x675366 : 0x73517F;
            if (sp == 4 && (r * 3 + p) % 7 == 0) rgb = white ? 0x5C7073 : 0x699595;
            bract(m, px, py, pz, a, rw * 0.26 * (1.0 - s * 0.45), h / rings * 1.0, rgb);
            // Bracts with an even r + p get two hairs; hair length reaches full size once h is 31
            // or more.
            if ((p + r) % 2 == 0) {
                int hr = umbel ? ((p + r) % 3 == 0 ? 0xB78345 : 0xD8D0A3) : 0xDFDFB8;
                double hl = (umbel ? 4.4 : 6.5) * Math.min(1.0, h / 31.0);
                hair(m, px + Math.cos(a) * rw * 0.21, py + 3, pz + Math.sin(a) * rw * 0.21, a + 0.3, hl, hr);
                hair(m, px + Math.cos(a) * rw * 0.18, py + 3, pz + Math.sin(a) * rw * 0.18, a - 0.25, hl * 0.8, hr);
            }
            if (umbel && !white && (p + r) % 2 == 0) {
                double mx = px + Math.cos(a) * rw * 0.3, mz = pz + Math.sin(a) * rw * 0.3;
                double s2 = sp == 2 ? 0.8 : 0.55;
                tri(m, v(mx - s2, py + 1, mz), v(mx + s2, py + 1, mz), v(mx, py + 2.4, mz + s2), sp == 2 ? 0xE1E5CD : 0xC3D0A3);
            }
        }
        // The inner shell of quads sits at 0.94 of the bract radius and is darker, so it fills the
        // gaps seen between bracts.
        for (int r = 0; r < rings; r++) for (int p = 0; p < petals; p++) {
            double s0 = r / (double) rings, s1 = (r + 1) / (double) rings;
            double a0 = p * TAU / petals, a1 = (p + 1) * TAU / petals;
            double r0 = radius(s0, rw) * 0.94, r1 = radius(s1, rw) * 0.94;
            quad(m, v(x + Math.cos(a0) * r0, y + s0 * h, z + Math.sin(a0) * r0),
                    v(x + Math.cos(a1) * r0, y + s0 * h, z + Math.sin(a1) * r0),
                    v(x + Math.cos(a1) * r1, y + s1 * h, z + Math.sin(a1) * r1),
                    v(x + Math.cos(a0) * r1, y + s1 * h, z + Math.sin(a0) * r1), tint(base, 0.8));
        }
        int leaves = umbel ? 10 : 6;
        for (int i = 0; i < leaves; i++) {
            // s runs from 0.1 in steps of 0.078 (up to 0.802 for ten leaves), and an angle step of
            // 2.4 rad spreads the leaves around the cola.
            double s = 0.1 + i * 0.078, a = i * 2.4 + sp * 0.4, rad = radius(s, rw) * 0.8;
            blade(m, x + Math.cos(a) * rad, y + s * h, z + Math.sin(a) * rad, a,
                    rw * (2.45 - s * 1.3), 0.12, 0.28, 1.5, tint(GREEN[sp], white ? 0.75 : 1.07), true);
        }
    }

    static void plant(SkatePark554.Mesh m, int sp, int stage) {
        // Stage 0 adds nothing. Stage 1 is a seedling built around the fixed point (64, base 39,
        // 64).
        if (stage == 0) return;
        double cx = 64, cz = 64, base = 39;
        if (stage == 1) {
            stem(m, cx, base, cz, cx + 1, base + 23, cz, 1.0, 0x749149);
            for (int i = 0; i < 2; i++) blade(m, cx, base + 12, cz, i * Math.PI + 0.4, 12, 0.29, 0.12, 2.0, 0x83A35C, false);
            for (int i = 0; i < 2; i++) blade(m, cx + 1, base + 22, cz, i * Math.PI + 1.1, 21, 0.13, 0.24, 3.0, GREEN[sp], true);
            for (int i = 0; i < 2; i++) fan(m, cx + 1, base + 26, cz, i * Math.PI + 0.2, 11, 3, sp, 0.6, 1.13);
            return;
        }
        // Any stage above 3 uses full height. For example, species 0 at stage 2 gets H = 235*0.56
        // = 131.6 and top = 170.6.
        double layerScale = stage == 2 ? 0.56 : stage == 3 ? 0.87 : 1.0;
        double H = HEIGHT[sp] * layerScale, top = base + H;
        int stemColour = 0x648447;
        // The trunk is two beams meeting at 48% of H, with a slight sideways kink and a thinner
        // upper part.
        stem(m, cx, base, cz, cx + 1, base + H * 0.48, cz - 1, 2.5, stemColour);
        stem(m, cx + 1, base + H * 0.48, cz - 1, cx - 1, top, cz + 1, 1.7, stemColour);
        // Paired side branches with leaf fans, and colas from stage 3 on.
        int branches = stage == 2 ? 3 : 4;
        for (int i = 0; i < branches; i++) for (int side = 0; side < 2; side++) {
            double yaw = i * 1.35 + side * Math.PI + sp * 0.22;
            // Branch pairs start at 15% of H and climb 14.5% per level, reaching and leaning a
            // little less at each level.
            double y = base + H * (0.15 + i * 0.145);
            double reach = (stage == 2 ? 36 : 49) * (1.0 - i * 0.12) * WIDTH[sp];
            double lx = cx + Math.cos(yaw) * reach, lz = cz + Math.sin(yaw) * reach;
            double tipY = y + H * (0.22 - i * 0.012);
            double mx = cx + Math.cos(yaw) * reach * 0.66, mz = cz + Math.sin(yaw) * reach * 0.66, my = y + H * 0.065;
            stem(m, cx, y, cz, mx, my, mz, 1.65, stemColour);
            stem(m, mx, my, mz, lx, tipY, lz, 1.1, stemColour);
            fan(m, mx, my, mz, yaw, (stage == 2 ? 48 : 61) * (1.0 - i * 0.08), 7, sp, i % 2 == 0 ? -0.12 : 0.12, 0.91 + i * 0.045);
            fan(m, lx, tipY - 9, lz, yaw + 1.3, (stage == 2 ? 32 : 40) * (1.0 - i * 0.07), 5, sp, 0.18, 1.06);
            // Stage 4 gets larger colas with umbel set; stage 3 gets smaller plain ones.
            if (stage >= 3) cola(m, lx, tipY - 5, lz, sp, (stage == 4 ? 17 : 10) * (1.0 - i * 0.085), (stage == 4 ? 4.5 : 3.2) * WIDTH[sp], stage == 4, false);
        }
        // Leaf fans around the upper main stem.
        for (int i = 0; i < 3; i++) fan(m, cx, base + H * (0.61 + i * 0.1), cz, i * 2.4 + sp * 0.22,
                (stage == 2 ? 39 : 48) * (1.0 - i * 0.15), i == 2 ? 5 : 7, sp, 0.18, 1.08);
        // At stage 4 the main cola spans the top 82 units; at stage 3 it starts 40 below top and
        // rises 43, ending 3 above it. Earlier stages end in two small fans instead.
        if (stage >= 3) cola(m, cx - 1, top - (stage == 4 ? 82 : 40), cz + 1, sp, stage == 4 ? 82 : 43,
                (stage == 4 ? 16.5 : 9.0) * WIDTH[sp], stage == 4, false);
        else for (int i = 0; i < 2; i++) fan(m, cx, top - 6, cz, i * Math.PI + 0.8, 17, 5, sp, 0.5, 1.16);
    }
}
