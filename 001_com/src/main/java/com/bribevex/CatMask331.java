/*
 * Reshapes the model of item 12361 in place by raising and pulling forward its front-facing
 * coloured vertices, and returns every other model unchanged. definition passes its item through
 * untouched.
 */
package com.bribevex;

import com.bribevex.cache.def.ItemDefinition;
import com.bribevex.entity.model.Model;

/** Cat mask definition and model vertex placement. */
public final class CatMask331 {
    private CatMask331() {}
    public static ItemDefinition definition(ItemDefinition item) {
        return item;
    }

    public static Model fit(Model model, int itemId, int gender) {
        if (model == null || itemId != 12361 || model.triangleColours == null) return model;
        boolean[] front = new boolean[model.numVertices];
        // A vertex is adjusted if it belongs to any face whose low 16 colour bits are neither 4550
        // nor 0.
        for (int face = 0; face < model.numTriangles; face++) { int colour = model.triangleColours[face] & 65535; if (colour == 4550 || colour == 0) continue; front[model.facePointA[face]] = front[model.facePointB[face]] = front[model.facePointC[face]] = true; }
        for (int vertex = 0; vertex < front.length; vertex++) {
            if (!front[vertex]) continue;
            // Both weights are clamped to 0..1. For example, z = -13 and y = -193 give front (13 -
            // 6) / 7 = 1 and eye 9 / 9 = 1, so y rises by 9 and z drops by 3; z of -6 or more
            // gives no change.
            double front_score = Math.min(1.0, Math.max(0.0, (-model.vertexZ[vertex] - 6) / 7.0));
            double eye = Math.min(1.0, Math.max(0.0, (model.vertexY[vertex] + 202) / 9.0));
            double m = front_score * eye;
            model.vertexY[vertex] += (int) Math.round(9.0 * m);
            model.vertexZ[vertex] -= (int) Math.round(3.0 * m);
        }
        return model;
    }
}
