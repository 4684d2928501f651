/*
 * Computes smoothed per-vertex normals for shoe rubber, meaning vertices in skin groups 45 and 46,
 * and writes them into another model's vertex normals wherever a vertex sits at exactly the same
 * position. calculate sums area-weighted face normals over all-rubber triangles and normalises
 * them, then blends each with close, similarly facing neighbours in the same group. apply matches
 * vertices by a packed coordinate key and stores the result in fixed point. seed caches one result
 * per shoe item and gender, taken from the item's equipped model, while preview computes from the
 * given model without caching.
 */
package com.bribevex.expansion;

import com.bribevex.cache.def.ItemDefinition;
import com.bribevex.entity.model.Model;
import com.bribevex.entity.model.VertexNormal;

import java.util.HashMap;
import java.util.Map;

/** Smoothed per-vertex normals for the shoe skin groups 45 and 46, copied onto matching vertices. */
public final class SkateShoeShade541 {
    private SkateShoeShade541() {}
    /**
     * Holds source vertex positions with their smoothed normals; a zero normal marks a vertex to
     * leave alone.
     */
    private static final class Data { int[][] xyz; double[][] normals; }
    /**
     * Indexed by item id - SkateShoes535.FIRST, then by gender 0 or 1.
     */
    private static final Data[][] CACHE = new Data[5][2];

    /**
     * Offsets each coordinate by 0x8000 into 16 bits and packs x, y and z from high to low, so
     * distinct coordinates in -32768..32767 get distinct keys; for example, (0, 0, 0) becomes
     * 0x800080008000.
     */
    private static long key(int x, int y, int z) {
        return (long) (x + 0x8000) << 32 | (long) (y + 0x8000) << 16 | (z + 0x8000L);
    }

    private static double length(double[] v) {
        return Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
    }

    private static Data calculate(Model model) {
        int count = model.numVertices;
        double[][] normals = new double[count][3];
        boolean[] rubber = new boolean[count];
        // Without skin groups there is nothing to smooth, and a null result makes apply change
        // nothing.
        if (model.vertexVSkin == null) return null;
        for (int i = 0; i < count; i++) {
            rubber[i] = model.vertexVSkin[i] == 45 || model.vertexVSkin[i] == 46;
        }
        for (int i = 0; i < model.numTriangles; i++) {
            int a = model.facePointA[i], b = model.facePointB[i], c = model.facePointC[i];
            // Only triangles whose three corners are all rubber contribute.
            if (!rubber[a] || !rubber[b] || !rubber[c]) continue;
            double[] u = {
                model.vertexX[b] - model.vertexX[a],
                model.vertexY[b] - model.vertexY[a],
                model.vertexZ[b] - model.vertexZ[a]
            };
            double[] w = {
                model.vertexX[c] - model.vertexX[a],
                model.vertexY[c] - model.vertexY[a],
                model.vertexZ[c] - model.vertexZ[a]
            };
            // The cross product is not normalised, so larger triangles weigh more in the sum.
            double[] normal = {
                u[1] * w[2] - u[2] * w[1],
                u[2] * w[0] - u[0] * w[2],
                u[0] * w[1] - u[1] * w[0]
            };
            for (int vertex : new int[]{a, b, c}) {
                for (int axis = 0; axis < 3; axis++) normals[vertex][axis] += normal[axis];
            }
        }
        for (double[] normal : normals) {
            double length = length(normal);
            // Vertices with no rubber triangle keep a zero vector.
            if (length > 0) for (int i = 0; i < 3; i++) normal[i] /= length;
        }

        double[][] mean = new double[count][3];
        // Only rubber vertices that received a unit normal are smoothed; the others keep zero in
        // mean and are skipped by apply.
        for (int i = 0; i < count; i++) if (rubber[i] && length(normals[i]) > 0.5) {
            double total = 2;
            // The vertex's own normal counts with weight 2 against its neighbours.
            for (int axis = 0; axis < 3; axis++) mean[i][axis] = normals[i][axis] * 2;
            // Checks every other vertex, so the cost grows with the square of the vertex count.
            for (int near = 0; near < count; near++) if (i != near && rubber[near]
                    && model.vertexVSkin[i] == model.vertexVSkin[near]) {
                double dx = model.vertexX[i] - model.vertexX[near];
                double dy = model.vertexY[i] - model.vertexY[near];
                double dz = model.vertexZ[i] - model.vertexZ[near];
                double distance = dx * dx + dy * dy + dz * dz;
                double agreement = normals[i][0] * normals[near][0]
                    + normals[i][1] * normals[near][1]
                    + normals[i][2] * normals[near][2];
                // Neighbours within a squared distance of 16 (4 units) whose normals differ by
                // about 70 degrees or less (dot 0.35) add with weight 1 / (1 + d²). For example, a
                // neighbour 2 units away adds with weight 0.2.
                if (distance <= 16 && agreement >= 0.35) {
                    double weight = 1 / (1 + distance);
                    total += weight;
                    for (int axis = 0; axis < 3; axis++) mean[i][axis] += normals[near][axis] * weight;
                }
            }
            double length = length(mean[i]);
            if (length > 0) for (int axis = 0; axis < 3; axis++) mean[i][axis] /= length;
        }

        Data data = new Data();
        data.xyz = new int[count][3];
        data.normals = mean;
        for (int i = 0; i < count; i++) {
            data.xyz[i][0] = model.vertexX[i];
            data.xyz[i][1] = model.vertexY[i];
            data.xyz[i][2] = model.vertexZ[i];
        }
        return data;
    }

    private static int apply(Model model, Data data) {
        if (data == null) return 0;
        Map<Long, Integer> index = new HashMap<>();
        // Positions shared by several vertices map to the highest index, so only that vertex is
        // updated.
        for (int i = 0; i < model.numVertices; i++)
            index.put(key(model.vertexX[i], model.vertexY[i], model.vertexZ[i]), i);
        // Normals are created empty when the model has none yet.
        if (model.vertexNormals == null) {
            model.vertexNormals = new VertexNormal[model.numVertices];
            for (int i = 0; i < model.numVertices; i++) model.vertexNormals[i] = new VertexNormal();
        }
        int applied = 0;
        for (int i = 0; i < data.xyz.length; i++) {
            double[] normal = data.normals[i];
            if (length(normal) < 0.5) continue;
            int[] point = data.xyz[i];
            Integer target = index.get(key(point[0], point[1], point[2]));
            if (target == null) continue;
            VertexNormal vn = model.vertexNormals[target];
            // Stores each unit component times 16384 over a magnitude of 64, a ratio of 256; for
            // example, (0, 1, 0) stores normalY 16384.
            vn.normalX = (int) Math.round(normal[0] * 256 * 64);
            vn.normalY = (int) Math.round(normal[1] * 256 * 64);
            vn.normalZ = (int) Math.round(normal[2] * 256 * 64);
            vn.magnitude = 64;
            applied++;
        }
        return applied;
    }

    /**
     * Returns how many vertices were updated. It returns 0 for ids outside SkateShoes535's range,
     * for genders other than 0 or 1, and when there is no equipped model. The result is computed
     * from the equipped model once per item and gender; a null result is not cached, so it is
     * recomputed on the next call.
     */
    public static synchronized int seed(Model model, int itemId, int gender) {
        if (itemId < SkateShoes535.FIRST || itemId > SkateShoes535.LAST || gender < 0 || gender > 1) return 0;
        Data data = CACHE[itemId - SkateShoes535.FIRST][gender];
        if (data == null) {
            Model equipped = ItemDefinition.lookup(itemId).getEquippedModel(gender);
            if (equipped == null) return 0;
            CACHE[itemId - SkateShoes535.FIRST][gender] = data = calculate(equipped);
        }
        return apply(model, data);
    }

    /**
     * Smooths the model against itself, without touching the cache.
     */
    public static int preview(Model model) {
        return apply(model, calculate(model));
    }
}
