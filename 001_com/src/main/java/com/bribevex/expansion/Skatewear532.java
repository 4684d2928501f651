/*
 * Prepares a skatewear top model before it goes to CapeCollision312.skatewearTop. If the source
 * has per-vertex skin labels, top() collects each drawable triangle that touches a vertex labelled
 * 39, 40, 42, 43 or 44. It appends a copy of each with reversed winding, recolours part 4 from
 * materials, and passes the grown model on with the original triangle count. A model without
 * labels, or with no such triangle, goes to the single-argument skatewearTop unchanged.
 */
package com.bribevex.expansion;

import com.bribevex.CapeCollision312;
import com.bribevex.Justiciar373;
import com.bribevex.entity.model.Model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Skatewear532 {
    private Skatewear532() {}

    public static Model top(Model source, int[] materials) {
        if (source == null)
            return null;
        if (source.vertexVSkin == null)
            return CapeCollision312.skatewearTop(source);
        List<Integer> cuffs = new ArrayList<>();
        for (int triangle = 0; triangle < source.numTriangles; ++triangle) {
            // Faces whose draw type is -1 are left out of the copy set.
            if (source.faceDrawType != null && source.faceDrawType[triangle] == -1)
                continue;
            for (int point : new int[] {source.facePointA[triangle],
                    source.facePointB[triangle], source.facePointC[triangle]}) {
                int material = source.vertexVSkin[point];
                if (material == 39 || material == 40 || material == 42
                        || material == 43 || material == 44) {
                    cuffs.add(triangle);
                    // A triangle is recorded only once, even when two or three of its vertices
                    // carry a listed label.
                    break;
                }
            }
        }
        if (cuffs.isEmpty())
            return CapeCollision312.skatewearTop(source);

        // Each per-face array present on the source is replaced by a copy lengthened to total;
        // copyOf keeps the first base entries and zero-fills the tail, which the loop below then
        // overwrites.
        Model colored = new Model(true, true, true, source);
        // Example: 500 triangles with 12 matches gives base 500 and total 512, so the copies fill
        // slots 500 to 511.
        int base = colored.numTriangles;
        int total = base + cuffs.size();
        colored.facePointA = Arrays.copyOf(source.facePointA, total);
        colored.facePointB = Arrays.copyOf(source.facePointB, total);
        colored.facePointC = Arrays.copyOf(source.facePointC, total);
        if (source.triangleColours != null)
            colored.triangleColours = Arrays.copyOf(source.triangleColours, total);
        if (source.faceDrawType != null)
            colored.faceDrawType = Arrays.copyOf(source.faceDrawType, total);
        if (source.face_alpha != null)
            colored.face_alpha = Arrays.copyOf(source.face_alpha, total);
        if (source.face_render_priorities != null) {
            colored.face_render_priorities = Arrays.copyOf(
                    source.face_render_priorities, total);
        }
        if (source.triangleTSkin != null)
            colored.triangleTSkin = Arrays.copyOf(source.triangleTSkin, total);
        if (source.texture != null)
            colored.texture = Arrays.copyOf(source.texture, total);
        if (source.texture_coordinates != null) {
            colored.texture_coordinates = Arrays.copyOf(
                    source.texture_coordinates, total);
        }
        for (int copy = 0; copy < cuffs.size(); ++copy) {
            int source_triangle = cuffs.get(copy);
            int target = base + copy;
            // B and C are swapped, which reverses the winding so the duplicate faces the opposite
            // way from its source triangle; every other per-face value is copied as is.
            colored.facePointA[target] = source.facePointA[source_triangle];
            colored.facePointB[target] = source.facePointC[source_triangle];
            colored.facePointC[target] = source.facePointB[source_triangle];
            if (colored.triangleColours != null)
                colored.triangleColours[target] = source.triangleColours[source_triangle];
            if (colored.faceDrawType != null)
                colored.faceDrawType[target] = source.faceDrawType[source_triangle];
            if (colored.face_alpha != null)
                colored.face_alpha[target] = source.face_alpha[source_triangle];
            if (colored.face_render_priorities != null) {
                colored.face_render_priorities[target] = source.face_render_priorities[source_triangle];
            }
            if (colored.triangleTSkin != null)
                colored.triangleTSkin[target] = source.triangleTSkin[source_triangle];
            if (colored.texture != null)
                colored.texture[target] = source.texture[source_triangle];
            if (colored.texture_coordinates != null) {
                colored.texture_coordinates[target] = source.texture_coordinates[source_triangle];
            }
        }
        // The count is raised only after every array has room for the appended faces.
        colored.numTriangles = total;
        CapeCollision312.part(colored, materials, 4);
        // The fifth material minus 512 goes to Justiciar373.worn only when at least five are
        // supplied; a null or shorter array skips this step.
        if (materials != null && materials.length > 4)
            Justiciar373.worn(colored, materials[4] - 512);
        // base tells the callee where the appended faces begin.
        return CapeCollision312.skatewearTop(colored, base);
    }
}
