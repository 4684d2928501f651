/*
 * Moves the vertices of a slot-1 model backwards along z so they clear the worn models from
 * equipment slots 4 and 7, then always passes the result to CapeCollision312.part. For each vertex
 * in a box behind the body, back finds the highest z of the worn triangles that cover its x,y
 * point. The vertex is moved to 2 units past that surface, by at most 12.
 */
package com.bribevex;

import com.bribevex.cache.def.ItemDefinition;
import com.bribevex.entity.model.Model;

public final class CapeFit310 {
    private CapeFit310() {}

    /**
     * Entries in wornItems of 512 or more are read as item id plus 512, and entries below 512
     * count as empty; worn decodes them. Only indices 4 and 7 are read.
     */
    public static Model fit(Model model, int[] wornItems, int slot, int genderSlot) {
        // Only slot 1 with at least 8 worn slots is fitted; every other case goes straight to
        // the collision pass unchanged.
        if (model == null || slot != 1 || wornItems == null || wornItems.length <= 7) return CapeCollision312.part(model, wornItems, slot);
        Model up = worn(wornItems[4], genderSlot), down = worn(wornItems[7], genderSlot);
        if (up == null && down == null) return CapeCollision312.part(model, wornItems, slot);
        // Offsets are collected first so the z array is cloned only when at least one vertex
        // actually moves.
        int[] push = new int[model.numVertices];
        boolean moved = false;
        for (int vertex = 0; vertex < model.numVertices; vertex++) {
            int x = model.vertexX[vertex], y = model.vertexY[vertex], z = model.vertexZ[vertex];
            // Vertices in front (negative z), above y = -170 or more than 55 from the centre line
            // on x are left alone.
            if (z < 0 || y < -170 || Math.abs(x) > 55) continue;
            double surface = Math.max(back(up, x, y), back(down, x, y));
            // Negative infinity means neither worn model covers this point, so the vertex keeps
            // its place.
            if (!Double.isFinite(surface)) continue;
            double clearance = 2;
            // The push closes the gap to surface plus 2 and is clamped to 0..12 before rounding
            // up. With surface 10 and z 5 the push is 7; with surface 20 and z 1 it is capped at
            // 12; with z already past 12 nothing moves.
            int extra = (int) Math.ceil(Math.max(0, Math.min(12, surface + clearance - z)));
            push[vertex] = extra; moved |= extra > 0;
        }
        if (moved) {
            // The model gets a fresh z array, so the array it referenced before keeps its old
            // values.
            model.vertexZ = model.vertexZ.clone();
            for (int vertex = 0; vertex < model.numVertices; vertex++) model.vertexZ[vertex] += push[vertex];
        }
        return CapeCollision312.part(model, wornItems, slot);
    }

    /**
     * Returns null for empty entries and when the item's equipped model for this gender slot is
     * not cached, so an unloaded model is treated as not worn.
     */
    private static Model worn(int shifted, int genderSlot) {
        if (shifted < 512) return null; ItemDefinition item = ItemDefinition.lookup(shifted - 512);
        return item.isEquippedModelCached(genderSlot) ? item.getEquippedModel(genderSlot) : null;
    }

    /**
     * Returns the largest z, interpolated with barycentric weights, among the triangles whose x,y
     * projection contains the point. A null model or no covering face gives negative infinity.
     * Faces with draw type -1 or an alpha low byte of 255 are ignored.
     */
    private static double back(Model model, int x, int y) {
        double far = Double.NEGATIVE_INFINITY; if (model == null) return far;
        for (int face = 0; face < model.numTriangles; face++) {
            if ((model.faceDrawType != null && model.faceDrawType[face] == -1) || (model.face_alpha != null && (model.face_alpha[face] & 255) == 255)) continue;
            int a = model.facePointA[face], b = model.facePointB[face], c = model.facePointC[face];
            double denominator = (double) (model.vertexY[b] - model.vertexY[c]) * (model.vertexX[a] - model.vertexX[c]) + (double) (model.vertexX[c] - model.vertexX[b]) * (model.vertexY[a] - model.vertexY[c]);
            // A triangle whose projection has near-zero area would divide by zero, so it is
            // skipped.
            if (Math.abs(denominator) < 1.0E-8) continue;
            double u = ((double) (model.vertexY[b] - model.vertexY[c]) * (x - model.vertexX[c]) + (double) (model.vertexX[c] - model.vertexX[b]) * (y - model.vertexY[c])) / denominator;
            double v = ((double) (model.vertexY[c] - model.vertexY[a]) * (x - model.vertexX[c]) + (double) (model.vertexX[a] - model.vertexX[c]) * (y - model.vertexY[c])) / denominator;
            // The small tolerances let points lying exactly on an edge or a corner count as
            // inside.
            if (u >= -1.0E-6 && v >= -1.0E-6 && u + v <= 1.000001) far = Math.max(far, u * model.vertexZ[a] + v * model.vertexZ[b] + (1 - u - v) * model.vertexZ[c]);
        }
        return far;
    }
}
