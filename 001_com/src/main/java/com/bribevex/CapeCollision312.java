/*
 * Tags each triangle of a model with body-part bits kept in a shared weak map, then uses those
 * tags when fitting and drawing. part, kit, head, neitiznot and skatewearTop set the tags, and
 * copy and merge carry them over to derived or combined models. fit reads them: prepare builds
 * face and vertex lists once per entry, and solve clips armour faces against cape faces in the X–Y
 * plane to find how far each cape-only vertex must move along Z. Results are cached by a hash of
 * the vertex positions, and a moved clone is returned. layer and skatewearFace answer per-face
 * questions for rendering.
 */
package com.bribevex;

import com.bribevex.entity.model.Model;
import com.bribevex.expansion.NeitiznotFit450;
import com.bribevex.expansion.Rasta487;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Tags model faces as cape, armour, robe or leg parts and pushes movable cape vertices out of
 * overlapping armour faces. When no overlap is found the model is returned unchanged.
 */
public final class CapeCollision312 {

    /**
     * The keys are weak, so an entry goes away once its model is no longer strongly reachable.
     * prepare and the face loops index a tag array by triangle, so each array needs one byte per
     * triangle; copy and merge check the counts before storing.
     */
    private static final Map<Model, Data> parts = new WeakHashMap<>();
    /**
     * Part bits are combined with OR. prepare and merge test CAPE with exact equality, so a face
     * counts as cape only when it has no other bit set. The values 16 and 32 and the 0x40
     * skatewear flag live in the same byte.
     */
    private static final int CAPE = 1;
    private static final int ARMOUR = 2;
    private static final int ROBE = 4;
    private static final int LEGS = 8;

    private CapeCollision312() {}

    /**
     * Tags every face LEGS when at least three vertex labels are in the listed set. Otherwise any
     * existing entry is left alone. The same model is returned.
     */
    public static Model kit(Model model) {
        if (model != null && model.vertexVSkin != null) {
            int legs = 0;
            for (int label : model.vertexVSkin) {
                if (label == 31 || label == 32 || label == 34 || label == 35 ||
                    label == 37 || label == 38) legs++;
            }
            // Example: labels {31, 31, 40, 35} give a count of 3, so all faces are tagged.
            if (legs >= 3) {
                byte[] faces = new byte[model.numTriangles];
                Arrays.fill(faces, (byte) LEGS);
                parts.put(model, new Data(faces));
            }
        }
        return model;
    }
    public static Model part(Model model, int slot) { return part(model, null, slot); }
    /**
     * For slot 0 the model first goes through Rasta487.fit, and the object that comes back is the
     * one tagged and returned. The branches are tried in order: dread item, then Neitiznot match,
     * then the plain slot bits.
     */
    public static Model part(Model model, int[] equipment, int slot) {
        if (slot == 0) model = Rasta487.fit(model, equipment);
        // Values in equipment are compared after subtracting 512.
        if (model != null && slot == 0 && equipment != null && equipment.length > 0 && equipment[0] - 512 == 31245) {
            // The face tags stay all zero, so layer treats these faces as untagged and prepare
            // finds no capes or armour. Only the dread arrays are filled here; merge reads them
            // later.
            Data data = new Data(new byte[model.numTriangles]);
            data.dreadFaces = Rasta487.backLocks(model);
            data.dreadBones = Rasta487.lockBones(model);
            data.dreadRings = Rasta487.rings(model, data.dreadFaces);
            parts.put(model, data);
            return model;
        }
        // neitiznot reads triangleColours without a null check.
        if (model != null && slot == 0 && equipment != null && equipment.length > 0 && NeitiznotFit450.matches(equipment[0] - 512)) {
            neitiznot(model);
            return model;
        }
        if (model == null) return model;
        // Slot 1 gives 1, slot 7 gives 10 (ARMOUR|LEGS), and slot 4 gives 2. Any other slot
        // removes the entry at the else branch, so tags from an earlier call do not stay.
        int bits = slot == 1 ? CAPE : slot == 7 ? ARMOUR | LEGS : slot == 4 ? ARMOUR : 0;
        if (bits != 0) {
            byte[] faces = new byte[model.numTriangles];
            Arrays.fill(faces, (byte) bits);
            // A face becomes a robe face only when all three of its vertices carry skirt labels.
            // Such a face ends up as 6 (ARMOUR|ROBE): it still counts as armour for the solver,
            // and layer reports it as ROBE.
            if (slot == 4 && equipment != null && equipment[4] - 512 == 10338 &&
                model.vertexVSkin != null) {
                for (int face = 0; face < model.numTriangles; face++) {
                    if (skirtBone(model.vertexVSkin[model.facePointA[face]]) &&
                        skirtBone(model.vertexVSkin[model.facePointB[face]]) &&
                        skirtBone(model.vertexVSkin[model.facePointC[face]])) {
                        faces[face] |= ROBE;
                    }
                }
            }
            parts.put(model, new Data(faces));
        } else {
            parts.remove(model);
        }
        return model;
    }
    public static Model skatewearTop(Model model) {
        if (model == null)
            return null;
        return skatewearTop(model, model.numTriangles);
    }
    /**
     * Stores a new Data, which drops the old entry's dread data, prepared lists and fit cache. The
     * old tags are kept only when their length still matches. Example: for a 40-face model with
     * faceCount 10, faces 0–9 get 0x40.
     */
    public static Model skatewearTop(Model model, int faceCount) {
        Data data = parts.get(model);
        byte[] faces = data != null && data.faces.length == model.numTriangles ?
            data.faces.clone() : new byte[model.numTriangles];
        // When an entry exists but its length does not match, the new array stays zero instead of
        // being set to ARMOUR.
        if (data == null)
            Arrays.fill(faces, (byte) ARMOUR);
        // prepare compares CAPE exactly, so a flagged cape face (0x41) no longer counts as cape.
        for (int face = 0; face < Math.min(faceCount, faces.length); face++)
            faces[face] |= 0x40;
        parts.put(model, new Data(faces));
        return model;
    }
    /**
     * Returns false for untagged models and for face indexes out of range.
     */
    public static boolean skatewearFace(Model model, int face) {
        Data data = parts.get(model);
        return data != null && face >= 0 && face < data.faces.length &&
            (data.faces[face] & 0x40) != 0;
    }
    /**
     * layer passes the values 32 and 16 straight to Justiciar373.layer. Colour 0 gives 0. With no
     * colours, nothing changes and any earlier entry stays.
     */
    public static void head(Model model) {
        if (model.triangleColours != null) {
            byte[] faces = new byte[model.numTriangles];
            for (int face = 0; face < faces.length; face++) {
                int colour = model.triangleColours[face] & 0xffff;
                faces[face] = (byte) (colour == 4550 || colour == 4541 || colour == 4537
                    ? 32 : colour == 0 ? 0 : 16);
            }
            parts.put(model, new Data(faces));
        }
    }
    /**
     * Uses the same 32/16/0 scheme as head with a different colour set; 5272 also maps to 0.
     */
    public static void neitiznot(Model model) {
        byte[] faces = new byte[model.numTriangles];
        for (int face = 0; face < faces.length; face++) {
            int colour = model.triangleColours[face] & 0xffff;
            faces[face] = (byte) (colour == 4550 ? 32
                : colour == 5272 || colour == 0 ? 0 : 16);
        }
        parts.put(model, new Data(faces));
    }

    /**
     * Shares the same Data instance instead of copying it, so prepared lists and the fit cache
     * built for one model also serve the other.
     */
    public static void copy(Model model, Model source) {
        Data data = parts.get(source);
        if (data != null && model.numTriangles == source.numTriangles)
            parts.put(model, data);
        else
            parts.remove(model);
    }

    /**
     * The combined model's triangles must be the pieces' triangles joined in array order. Null
     * pieces are skipped both when counting and when copying.
     */
    public static void merge(Model model, Model[] models) {
        boolean found = false;
        int total = 0;
        for (Model piece : models) {
            if (piece != null) {
                total += piece.numTriangles;
                found |= parts.containsKey(piece);
            }
        }
        // If no piece is tagged or the counts differ, the slice offsets would not line up, so the
        // entry is cleared.
        if (!found || total != model.numTriangles) {
            parts.remove(model);
            return;
        }

        // Untagged pieces leave zeros in their slice. Example: with pieces of 10 and 20 triangles
        // where only the second is tagged, its tags fill faces 10–29.
        byte[] faces = new byte[total];
        byte[] locks = new byte[total];
        // Each face has three bone bytes, so the bone offset and length are the face offset and
        // count times 3.
        byte[] bones = new byte[total * 3];
        boolean dread = false;
        int offset = 0;
        for (Model piece : models) {
            if (piece == null) continue;
            Data data = parts.get(piece);
            if (data != null) {
                System.arraycopy(data.faces, 0, faces, offset, piece.numTriangles);
                if (data.dreadFaces != null) {
                    System.arraycopy(data.dreadFaces, 0, locks, offset, piece.numTriangles);
                    System.arraycopy(data.dreadBones, 0, bones, offset * 3, piece.numTriangles * 3);
                    dread = true;
                }
            }
            offset += piece.numTriangles;
        }

        Data data = new Data(faces);
        if (dread) {
            // separate receives the joined lock and bone arrays before the rings are computed from
            // the locks.
            Rasta487.separate(model, locks, bones);
            data.dreadFaces = locks;
            data.dreadBones = bones;
            data.dreadRings = Rasta487.rings(model, locks);
            // The body list holds faces that are neither locks nor exact CAPE. They are counted
            // first to size the array, then written in the same order.
            int body = 0;
            for (int face = 0; face < total; face++) {
                if (locks[face] == 0 && faces[face] != CAPE) body++;
            }
            data.dreadBody = new int[body];
            int index = 0;
            for (int face = 0; face < total; face++) {
                if (locks[face] == 0 && faces[face] != CAPE) data.dreadBody[index++] = face;
            }
        }
        parts.put(model, data);
    }

    /**
     * Runs only for the matching slot-4 item on a tagged model. face_alpha is replaced with a
     * clone or a new zero array, so the array the model held before is not written. LEGS faces
     * that are also ARMOUR, or whose lowest vertex Y is below -28, get alpha 255, and visible()
     * then skips them.
     */
    public static void hideCoveredRobeLegs(Model model, int[] equipment) {
        if (model != null && equipment != null && equipment.length > 4 && equipment[4] - 512 == 31246) {
            Data data = parts.get(model);
            if (data == null) return;
            model.face_alpha = model.face_alpha == null ? new int[model.numTriangles] : model.face_alpha.clone();
            for (int face = 0; face < model.numTriangles; face++) {
                if ((data.faces[face] & LEGS) != 0 &&
                    ((data.faces[face] & ARMOUR) != 0 ||
                    Math.min(model.vertexY[model.facePointA[face]],
                    Math.min(model.vertexY[model.facePointB[face]],
                    model.vertexY[model.facePointC[face]])) < -28)) {
                    model.face_alpha[face] = 255;
                }
            }
        }
    }

    private static boolean skirtBone(int label) {
        return label == 29 || label == 39 || label == 40 || label == 42 || label == 43
            || label == 44 || label == 57 || label == 86;
    }

    /**
     * Runs once per entry; a non-null movable means it has already run. A counting pass sizes each
     * list exactly before the fill pass writes it. movable marks vertices used only by cape faces,
     * robeMovable those used only by robe faces, and legVertices those used only by LEGS faces.
     */
    private static void prepare(Model model, Data data) {
        if (data.movable != null) return;
        int capes = 0;
        int armours = 0;
        int robes = 0;
        int legs = 0;
        for (byte part : data.faces) {
            if (part == CAPE) capes++;
            if ((part & ARMOUR) != 0) armours++;
            if ((part & ROBE) != 0) robes++;
            if ((part & LEGS) != 0) legs++;
        }
        data.capeFaces = new int[capes];
        data.armourFaces = new int[armours];
        data.robeFaces = new int[robes];
        data.legFaces = new int[legs];
        data.movable = new boolean[model.numVertices];
        data.robeMovable = new boolean[model.numVertices];
        boolean[] nonCape = new boolean[model.numVertices];
        boolean[] nonRobe = new boolean[model.numVertices];
        int c = 0;
        int a = 0;
        int r = 0;
        int l = 0;
        for (int face = 0; face < model.numTriangles; face++) {
            int v0 = model.facePointA[face];
            int v1 = model.facePointB[face];
            int v2 = model.facePointC[face];
            // Exact match, so cape faces that also carry other bits are not treated as capes.
            if (data.faces[face] == CAPE) {
                data.capeFaces[c++] = face;
                data.movable[v0] = data.movable[v1] = data.movable[v2] = true;
            } else {
                nonCape[v0] = nonCape[v1] = nonCape[v2] = true;
            }
            if ((data.faces[face] & ARMOUR) != 0) data.armourFaces[a++] = face;
            if ((data.faces[face] & ROBE) != 0) {
                data.robeFaces[r++] = face;
                data.robeMovable[v0] = data.robeMovable[v1] = data.robeMovable[v2] = true;
            } else {
                nonRobe[v0] = nonRobe[v1] = nonRobe[v2] = true;
            }
            if ((data.faces[face] & LEGS) != 0) data.legFaces[l++] = face;
        }
        // A vertex that any non-cape face touches is pinned. Clearing after every face has been
        // seen makes the result independent of face order.
        for (int vertex = 0; vertex < model.numVertices; vertex++) {
            data.movable[vertex] &= !nonCape[vertex];
            data.robeMovable[vertex] &= !nonRobe[vertex];
        }

        boolean[] legVertices = new boolean[model.numVertices];
        boolean[] otherVertices = new boolean[model.numVertices];
        for (int face = 0; face < model.numTriangles; face++) {
            boolean[] target = (data.faces[face] & LEGS) != 0 ?
                legVertices : otherVertices;
            target[model.facePointA[face]] = target[model.facePointB[face]] =
                target[model.facePointC[face]] = true;
        }
        int count = 0;
        for (int vertex = 0; vertex < legVertices.length; vertex++) {
            if (legVertices[vertex] && !otherVertices[vertex]) count++;
        }
        data.legVertices = new int[count];
        int index = 0;
        for (int vertex = 0; vertex < legVertices.length; vertex++) {
            if (legVertices[vertex] && !otherVertices[vertex]) {
                data.legVertices[index++] = vertex;
            }
        }
    }
    /**
     * Rasta487.overCape runs only when the fitted model's entry has dread rings. The repeated
     * prepare call returns at once if it has already run.
     */
    public static Model fit(Model model) {
        Model fitted = fitArmour(model);
        Data data = parts.get(fitted);
        if (data == null || data.dreadRings == null) return fitted;
        prepare(fitted, data);
        return Rasta487.overCape(fitted, data.capeFaces, data.dreadBody, data.dreadRings);
    }
    private static Model fitArmour(Model model) {
        if (model == null) return null;
        Data data = parts.get(model);
        if (data == null) return model;
        prepare(model, data);
        // With no capes or no armour there is nothing to push apart, so the model is returned as
        // is.
        if (data.capeFaces.length == 0 || data.armourFaces.length == 0) return model;
        // FNV-1a style hash over the vertex positions, used as the cache key
        long key = 0xcbf29ce484222325L;
        // Every coordinate feeds the key, so any change in pose gives a different key, while a
        // pose seen before reuses its stored offsets.
        for (int vertex = 0; vertex < model.numVertices; vertex++) {
            key = ((key ^ model.vertexX[vertex]) * 0x100000001b3L ^ model.vertexY[vertex])
                * 0x100000001b3L ^ model.vertexZ[vertex];
            key *= 0x100000001b3L;
        }
        // An empty array is cached too, so poses that need no change are not solved again.
        int[] solved = data.cache.get(key);
        if (solved == null) {
            solved = solveAll(model, data);
            data.cache.put(key, solved);
        }
        if (solved.length == 0) return model;
        // Only the clone is moved; the source model's vertices stay as they were. The offsets
        // array holds X offsets in its first half and Z offsets in its second.
        Model clone = new Model(true, true, false, model);
        clone.faceHslA = model.faceHslA;
        clone.faceHslB = model.faceHslB;
        clone.faceHslC = model.faceHslC;
        clone.vertexGroups = model.vertexGroups;
        clone.faceGroups = model.faceGroups;
        for (int vertex = 0; vertex < model.numVertices; vertex++) {
            clone.vertexX[vertex] += solved[vertex];
            clone.vertexZ[vertex] += solved[model.numVertices + vertex];
        }
        // Called after the offsets are added, so it sees the moved positions.
        clone.calculateDistances();
        return clone;
    }
    /**
     * A face is hidden when its draw type is -1 or its alpha low byte is 255.
     */
    private static boolean visible(Model model, int face) {
        return (model.faceDrawType == null || model.faceDrawType[face] != -1) &&
               (model.face_alpha == null || (model.face_alpha[face] & 0xff) != 255);
    }
    /**
     * Cape vertices fade in with Y. Example: Y = -125 gives 0, -107.5 gives 0.5, and -90 or above
     * gives 1. Pinned vertices always get 0.
     */
    private static double weight(Model model, boolean[] movable, int vertex) {
        return movable[vertex] ? Math.max(0, Math.min(1, (model.vertexY[vertex] + 125) / 35.0)) : 0;
    }

    /**
     * Untagged models and bad indexes pass 0. Skatewear faces always give 4. ROBE takes precedence
     * over LEGS. Example: 10 (ARMOUR|LEGS) passes LEGS, and a plain cape face (1) passes 0.
     */
    public static int layer(Model model, int face) {
        Data data = parts.get(model);
        if (data == null || face < 0 || face >= data.faces.length)
            return Justiciar373.layer(0, model, face);
        byte part = data.faces[face];
        if ((part & 0x40) != 0)
            return 4;
        return part == 16 || part == 32
            ? Justiciar373.layer(part, model, face)
            : Justiciar373.layer((part & ROBE) != 0 ? ROBE : (part & LEGS) != 0 ? LEGS : 0,
            model, face);
    }
    /**
     * Projects onto X–Y, treats Z as depth with a positive sign, and caps the push at 64. The
     * depth offsets go into the Z half, and the X half stays zero.
     */
    private static int[] solveAll(Model model, Data data) {
        int[] depth = solve(model, data.capeFaces, data.armourFaces, data.movable, 0, 1, 64);
        if (depth.length == 0) return depth;
        int[] result = new int[model.numVertices * 2];
        System.arraycopy(depth, 0, result, model.numVertices, model.numVertices);
        return result;
    }
    /**
     * Returns per-vertex pushes along the depth axis that place each cape face at least 3 units
     * beyond every armour face it overlaps in the projected plane. The array is empty when no
     * vertex moves.
     */
    private static int[] solve(Model model, int[] capes, int[] armours, boolean[] movable,
                               int primary, int secondary, int max) {
        // primary 0 uses X across and Z as depth; any other value swaps them.
        int[] first = primary == 0 ? model.vertexX : model.vertexZ;
        int[] second = primary == 0 ? model.vertexZ : model.vertexX;
        int[] result = new int[model.numVertices];
        boolean changed = false;
        // Clipping a triangle by three half-planes gives at most six corners, so eight slots are
        // enough.
        double[][] a = new double[8][2];
        double[][] b = new double[8][2];
        int count = armours.length;
        int[] minX = new int[count], maxX = new int[count];
        int[] minY = new int[count], maxY = new int[count];
        // The armour bounding boxes are computed once per call and reused for every cape face.
        for (int index = 0; index < count; index++) {
            int face = armours[index];
            int v0 = model.facePointA[face];
            int v1 = model.facePointB[face];
            int v2 = model.facePointC[face];
            minX[index] = Math.min(first[v0], Math.min(first[v1], first[v2]));
            maxX[index] = Math.max(first[v0], Math.max(first[v1], first[v2]));
            minY[index] = Math.min(model.vertexY[v0], Math.min(model.vertexY[v1], model.vertexY[v2]));
            maxY[index] = Math.max(model.vertexY[v0], Math.max(model.vertexY[v1], model.vertexY[v2]));
        }
        for (int face : capes) {
            if (!visible(model, face)) continue;
            int v0 = model.facePointA[face];
            int v1 = model.facePointB[face];
            int v2 = model.facePointC[face];
            double w0 = weight(model, movable, v0);
            double w1 = weight(model, movable, v1);
            double w2 = weight(model, movable, v2);
            // Skips faces with no movable weight, and faces whose summed depth has the opposite
            // sign to secondary; with secondary 1, that means summed Z below zero.
            if (w0 + w1 + w2 == 0 || secondary * (second[v0] + second[v1] + second[v2]) < 0) continue;
            double x0 = first[v0], y0 = model.vertexY[v0], x1 = first[v1],
                y1 = model.vertexY[v1], x2 = first[v2], y2 = model.vertexY[v2];
            // This is twice the signed area. Its sign gives the winding used for side, and it is
            // the barycentric denominator below.
            double capeArea = (y1 - y2) * (x0 - x2) + (x2 - x1) * (y0 - y2);
            if (Math.abs(capeArea) < 1.0e-8) continue;
            int left = (int) Math.min(x0, Math.min(x1, x2));
            int right = (int) Math.max(x0, Math.max(x1, x2));
            int bottom = (int) Math.min(y0, Math.min(y1, y2));
            int top = (int) Math.max(y0, Math.max(y1, y2));
            // Faces lying entirely below Y -110 are skipped, and armour overlap is only considered
            // from -110 upward.
            if (top < -110) continue;
            double needed = 0;
            for (int index = 0; index < count; index++) {
                if (maxX[index] < left || minX[index] > right ||
                    maxY[index] < Math.max(-110, bottom) || minY[index] > top) continue;
                int other = armours[index];
                if (!visible(model, other)) continue;
                int u0 = model.facePointA[other];
                int u1 = model.facePointB[other];
                int u2 = model.facePointC[other];
                double ox0 = first[u0], oy0 = model.vertexY[u0], ox1 = first[u1],
                    oy1 = model.vertexY[u1], ox2 = first[u2], oy2 = model.vertexY[u2];
                double otherArea = (oy1 - oy2) * (ox0 - ox2) + (ox2 - ox1) * (oy0 - oy2);
                if (Math.abs(otherArea) < 1.0e-8) continue;
                a[0][0] = ox0; a[0][1] = oy0;
                a[1][0] = ox1; a[1][1] = oy1;
                a[2][0] = ox2; a[2][1] = oy2;
                int vertices = 3;
                double[][] input = a, output = b;
                double[] cx = {x0, x1, x2}, cy = {y0, y1, y2};
                // Flips the edge test so that inside always means the same side as the third cape
                // vertex, whatever the winding.
                double side = capeArea > 0 ? 1 : -1;
                // clip the armour triangle against each edge of the cape triangle
                for (int clip = 0; clip < 3 && vertices > 0; clip++) {
                    int next = (clip + 1) % 3;
                    int written = 0;
                    double lx = cx[next] - cx[clip], ly = cy[next] - cy[clip];
                    for (int point = 0; point < vertices; point++) {
                        int previous = (point + vertices - 1) % vertices;
                        double pax = input[previous][0], pay = input[previous][1],
                            cax = input[point][0], cay = input[point][1];
                        double prev = side * (lx * (pay - cy[clip]) - ly * (pax - cx[clip]));
                        double curr = side * (lx * (cay - cy[clip]) - ly * (cax - cx[clip]));
                        // The small tolerance keeps points lying on a cape edge.
                        boolean previousInside = prev >= -1.0e-8, currentInside = curr >= -1.0e-8;
                        if (previousInside != currentInside) {
                            // The fraction along previous→current at which the signed distance
                            // crosses zero. Example: prev 2 and curr -2 give t 0.5, the midpoint.
                            double t = prev / (prev - curr);
                            output[written][0] = pax + t * (cax - pax);
                            output[written++][1] = pay + t * (cay - pay);
                        }
                        if (currentInside) {
                            output[written][0] = cax;
                            output[written++][1] = cay;
                        }
                    }
                    vertices = written;
                    // After the swap, input holds the newest polygon, so input is still the result
                    // once the loop ends.
                    double[][] swap = input;
                    input = output;
                    output = swap;
                }
                for (int point = 0; point < vertices; point++) {
                    double px = input[point][0], py = input[point][1];
                    if (py < -110) continue;
                    // The barycentric weights of the overlap corner in the cape triangle; t2
                    // completes them to 1.
                    double p0 = ((y1 - y2) * (px - x2) + (x2 - x1) * (py - y2)) / capeArea;
                    double p1 = ((y2 - y0) * (px - x2) + (x0 - x2) * (py - y2)) / capeArea;
                    double t2 = 1 - p0 - p1;
                    double opacity = p0 * w0 + p1 * w1 + t2 * w2;
                    // Nearly pinned points would need huge pushes because of the division, so they
                    // are ignored.
                    if (opacity < 0.04) continue;
                    double q0 = ((oy1 - oy2) * (px - ox2) + (ox2 - ox1) * (py - oy2)) / otherArea;
                    double q1 = ((oy2 - oy0) * (px - ox2) + (ox0 - ox2) * (py - oy2)) / otherArea;
                    double secondaryAt = q0 * second[u0] + q1 * second[u1] +
                        (1 - q0 - q1) * second[u2];
                    double capeAt = p0 * second[v0] + p1 * second[v1] + t2 * second[v2];
                    // The push is divided by opacity because each vertex later moves by needed
                    // times its weight. Example: armour depth 10, cape depth 5 and opacity 0.5
                    // give (10+3-5)/0.5 = 16.
                    needed = Math.max(needed,
                        (secondary * secondaryAt + 3 - secondary * capeAt) / opacity);
                }
            }
            // The cap applies before per-vertex scaling, so no vertex moves more than 64.
            needed = Math.min(max, needed);
            if (needed <= 0) continue;
            // Each vertex gets the face push scaled by its own weight and rounded up. Example:
            // needed 16 with weights 1 and 0.5 gives 16 and 8.
            int o0 = (int) Math.ceil(needed * w0);
            int o1 = (int) Math.ceil(needed * w1);
            int o2 = (int) Math.ceil(needed * w2);
            // Taking the maximum gives a vertex shared by several cape faces the largest push any
            // of them asks for.
            result[v0] = Math.max(result[v0], o0);
            result[v1] = Math.max(result[v1], o1);
            result[v2] = Math.max(result[v2], o2);
            changed |= o0 + o1 + o2 > 0;
        }
        return changed ? result : new int[0];
    }
    /**
     * Holds one model's tags and derived data. faces is fixed at construction; the lists and
     * movable flags stay null until prepare fills them.
     */
    private static final class Data {
        final byte[] faces;
        byte[] dreadFaces, dreadBones;
        int[][] dreadRings;
        int[] dreadBody;
        int[] capeFaces, armourFaces, robeFaces, legFaces;
        int[] legVertices;
        boolean[] movable, robeMovable;
        /**
         * Access order combined with removeEldestEntry keeps only the 16 most recently used pose
         * results.
         */
        final LinkedHashMap<Long, int[]> cache = new LinkedHashMap<Long, int[]>(
            16, 0.75f, true) {
            @Override protected boolean removeEldestEntry(Map.Entry<Long, int[]> eldest) {
                return size() > 16;
            }
        };
        Data(byte[] faces) { this.faces = faces; }
    }
}
