/*
 * Keeps the emblem anchor vertices of a fitted cape at the positions they had before fitting,
 * lifted clear of the cloth beneath them. fit matches the base model against a template by vertex
 * count, face count and a face hash. It then snapshots the anchor positions, lets CapeFit310 fit
 * the model, records a Binding for the result in a weak map and writes the anchors back through
 * attach. animated, copy and merge carry those bindings onto models derived from a bound one,
 * shifting face offsets when models are merged, so each later stage can snapshot and reattach the
 * same anchors.
 */
package com.bribevex;

import com.bribevex.entity.model.Model;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/*
 * Keeps skill cape emblems attached to the cape surface while the cape
 * model is fitted, merged and animated.
 *
 * Emblem templates (anchor vertices, the cloth faces they sit on and a
 * face fingerprint of the matching model) are read from a bundled
 * resource.
 */
public final class SkillCapeEmblems379 {

    /**
     * Filled once when the class loads. An empty map, which is what any read failure leaves, sends
     * every cape down the plain fitting paths.
     */
    private static final Map<Integer, Template> templates = load();
    /**
     * Weakly keyed, so an entry lasts only while its model is otherwise reachable. Each value
     * lists the templates bound to that model and the face index where each one starts.
     */
    private static final Map<Model, Binding[]> bindings = new WeakHashMap<>();

    private SkillCapeEmblems379() {
    }

    /**
     * Stream layout, read big-endian: a header int, the template count, each template, then a
     * count of triples giving cape, gender and an index into the templates just read.
     */
    private static Map<Integer, Template> load() {
        HashMap<Integer, Template> result = new HashMap<>();
        try (InputStream input = SkillCapeEmblems379.class.getResourceAsStream(
                "/skill-cape-emblems379.bin")) {
            if (input == null) {
                throw new IOException("Missing skill cape attachment data");
            }
            DataInputStream data = new DataInputStream(input);
            if (data.readInt() != 0x53434531) {
                throw new IOException("Invalid cape attachment data");
            }
            Template[] templates = new Template[data.readInt()];
            for (int i = 0; i < templates.length; i++) {
                templates[i] = new Template(data);
            }
            int bindings = data.readInt();
            for (int i = 0; i < bindings; i++) {
                int cape = data.readInt();
                int gender = data.readInt();
                int template = data.readInt();
                // The key is cape * 2 + gender, where gender 0 or 1 selects the model variant. For
                // example, cape 5 with gender 1 is stored under 11.
                result.put(cape * 2 + gender, templates[template]);
            }
        } catch (IOException exception) {
            System.err.println("Skill cape attachment data unavailable: "
                    + exception.getMessage());
            // Clearing discards entries stored before the failure, so a partly read file binds no
            // cape at all.
            result.clear();
        }
        return result;
    }

    /**
     * The cape number is the second worn entry minus 512, so 517 gives 5. A null or shorter array
     * gives -1.
     */
    private static int cape(int[] worn) {
        return worn == null || worn.length < 2 ? -1 : worn[1] - 512;
    }

    public static Model kit(Model base, int[] worn, int slot) {
        Model kitted = CapeCollision312.kit(base);
        // Only parts 4 and 7 are split, and only for capes that have a template under their gender-0
        // key.
        if (slot != 4 && slot != 7
                || !templates.containsKey(cape(worn) * 2)) {
            return kitted;
        }
        return CapeCollision312.part(kitted, worn, slot);
    }

    public static Model fit(Model base, int[] worn, int slot, int gender) {
        // Templates apply to part 1 and to gender 0 or 1 only. Any other case fits normally.
        Template template = slot == 1 && gender >= 0 && gender <= 1
                ? templates.get(cape(worn) * 2 + gender) : null;
        if (base == null || template == null || !template.matches(base)) {
            return CapeFit310.fit(base, worn, slot, gender);
        }

        // A freshly fitted single model has its template faces starting at offset 0.
        Binding[] binding = {new Binding(template, 0)};
        // The snapshot is taken from base before CapeFit310.fit runs, so the rest positions are
        // the unfitted anchor coordinates that attach restores.
        int[][] rest = snapshot(base, binding);
        Model fitted = CapeFit310.fit(base, worn, slot, gender);
        // Registering the fitted model lets animated, copy and merge find its binding later.
        bindings.put(fitted, binding);
        return attach(fitted, binding, rest);
    }

    public static Model animated(Model reference) {
        // Without a binding for reference, rest stays null and attach returns the CapeCollision312
        // result untouched. With a binding, the anchors are read from reference before that call
        // and written back onto its result.
        Binding[] binding = reference == null
                ? null : bindings.get(reference);
        int[][] rest = binding == null ? null : snapshot(reference, binding);
        return attach(CapeCollision312.fit(reference), binding, rest);
    }

    /**
     * Mirrors source's binding onto reference with the same offsets, or removes reference's entry
     * when source has none, so an earlier binding on reference never outlives a copy.
     */
    public static void copy(Model reference, Model source) {
        Binding[] binding = bindings.get(source);
        if (binding == null) {
            bindings.remove(reference);
        } else {
            bindings.put(reference, binding);
        }
    }

    /**
     * Each binding's offset is shifted by the triangle counts of the non-null sources before it.
     * For sources of 100 and 80 triangles, a binding at offset 0 on the second becomes 100. Null
     * sources add nothing.
     */
    public static void merge(Model reference, Model[] sources) {
        ArrayList<Binding> result = new ArrayList<>();
        int offset = 0;
        for (Model source : sources) {
            if (source == null) {
                continue;
            }
            Binding[] binding = bindings.get(source);
            if (binding != null) {
                for (Binding part : binding) {
                    result.add(new Binding(part.template,
                            part.offset + offset));
                }
            }
            offset += source.numTriangles;
        }
        // When no source is bound, the reference loses any earlier binding instead of keeping it.
        if (result.isEmpty()) {
            bindings.remove(reference);
        } else {
            bindings.put(reference,
                    result.toArray(new Binding[result.size()]));
        }
    }

    /**
     * Corner 0 gives point A, 1 gives point B and any other value gives C.
     */
    private static int corner(Model model, int face, int corner) {
        return corner == 0 ? model.facePointA[face]
                : corner == 1 ? model.facePointB[face]
                : model.facePointC[face];
    }

    /**
     * Returns one array per binding holding x, y and z for each anchor in turn, so anchor i sits
     * at indices i * 3 to i * 3 + 2.
     */
    private static int[][] snapshot(Model model, Binding[] bindings) {
        int[][] result = new int[bindings.length][];
        for (int b = 0; b < bindings.length; b++) {
            Binding binding = bindings[b];
            Template template = binding.template;
            int[] coordinates = result[b] = new int[template.anchors.length * 3];
            for (int i = 0; i < template.anchors.length; i++) {
                int vertex = corner(model, binding.offset + template.anchors[i],
                        template.corners[i]);
                coordinates[i * 3] = model.vertexX[vertex];
                coordinates[i * 3 + 1] = model.vertexY[vertex];
                coordinates[i * 3 + 2] = model.vertexZ[vertex];
            }
        }
        return result;
    }

    private static Model attach(Model model, Binding[] bindings,
            int[][] restCoordinates) {
        if (model == null || bindings == null || bindings.length == 0) {
            return model;
        }
        // Writes go to fresh copies of the vertex arrays rather than to the arrays the model held
        // before.
        model.vertexX = model.vertexX.clone();
        model.vertexY = model.vertexY.clone();
        model.vertexZ = model.vertexZ.clone();
        for (int b = 0; b < bindings.length; b++) {
            Binding binding = bindings[b];
            Template template = binding.template;
            int[] world = restCoordinates[b];

            // The three normal entries are anchor indices, multiplied by 3 to reach their
            // coordinates in the snapshot. The plane normal is the cross product of the edges from
            // the first anchor to the second and to the third.
            int a = template.normal[0] * 3;
            int c = template.normal[1] * 3;
            int d = template.normal[2] * 3;
            double ux = world[c] - world[a];
            double uy = world[c + 1] - world[a + 1];
            double uz = world[c + 2] - world[a + 2];
            double vx = world[d] - world[a];
            double vy = world[d + 1] - world[a + 1];
            double vz = world[d + 2] - world[a + 2];
            double nx = uy * vz - uz * vy;
            double ny = uz * vx - ux * vz;
            double nz = ux * vy - uy * vx;
            double length = Math.sqrt(nx * nx + ny * ny + nz * nz);

            /* Lift the emblem along its plane normal until it sits just
             * past the furthest point of the underlying cloth faces. */
            int offsetX = 0, offsetY = 0, offsetZ = 0;
            // A near-zero normal, from coincident or collinear anchors, leaves the offset at 0, so
            // the anchors return to their rest positions unlifted.
            if (length > 0.000001) {
                nx /= length;
                ny /= length;
                nz /= length;

                double minimum = Double.POSITIVE_INFINITY;
                double maximum = Double.NEGATIVE_INFINITY;
                // minimum is the lowest height of the rest anchors measured along the normal.
                for (int i = 0; i < world.length; i += 3) {
                    minimum = Math.min(minimum,
                            nx * world[i] + ny * world[i + 1]
                            + nz * world[i + 2]);
                }
                // maximum is the highest point of the current cloth along the normal. Each sample
                // point is blended from its face's three corners by the stored weights.
                for (int i = 0; i < template.cloth.length; i++) {
                    int face = binding.offset + template.cloth[i];
                    int a2 = model.facePointA[face],
                            b2 = model.facePointB[face],
                            c2 = model.facePointC[face];
                    double u = template.weights[i * 3],
                            v = template.weights[i * 3 + 1],
                            w = template.weights[i * 3 + 2];
                    maximum = Math.max(maximum,
                            nx * (u * model.vertexX[a2]
                            + v * model.vertexX[b2]
                            + w * model.vertexX[c2])
                            + ny * (u * model.vertexY[a2]
                            + v * model.vertexY[b2]
                            + w * model.vertexY[c2])
                            + nz * (u * model.vertexZ[a2]
                            + v * model.vertexZ[b2]
                            + w * model.vertexZ[c2]));
                }
                // The extra 2 keeps the emblem slightly in front of the cloth, and a negative gap
                // gives no lift. For example, minimum 10 and maximum 15 give lift 7, and a normal
                // of (0, 0, 1) moves each anchor 7 along z.
                double lift = Math.max(0, maximum - minimum + 2);
                offsetX = (int) Math.round(nx * lift);
                offsetY = (int) Math.round(ny * lift);
                offsetZ = (int) Math.round(nz * lift);
            }

            // Every anchor of a binding gets the same offset, so the emblem keeps its rest shape
            // and only moves.
            for (int i = 0; i < template.anchors.length; i++) {
                int vertex = corner(model, binding.offset + template.anchors[i],
                        template.corners[i]);
                model.vertexX[vertex] = world[i * 3] + offsetX;
                model.vertexY[vertex] = world[i * 3 + 1] + offsetY;
                model.vertexZ[vertex] = world[i * 3 + 2] + offsetZ;
            }
        }
        // Runs once, after all bindings have written their vertices.
        model.calculateDistances();
        return model;
    }

    /**
     * offset is the model face index where the template's face 0 lies. Anchor and cloth face
     * indices are added to it.
     */
    private static final class Binding {

        final Template template;
        final int offset;

        Binding(Template template, int offset) {
            this.template = template;
            this.offset = offset;
        }
    }

    /**
     * anchors and corners are parallel arrays naming a face and a corner for each anchor. normal
     * holds three anchor indices. cloth lists face indices, and weights holds three weights for
     * each of them.
     */
    private static final class Template {

        final int vertices;
        final int faces;
        final int fingerprint;
        final int[] anchors;
        final int[] corners;
        final int[] normal;
        final int[] cloth;
        final double[] weights;

        /**
         * Reads vertices, faces, fingerprint, the anchor count, the three normal indices, then the
         * anchor face and corner pairs. It then reads the cloth count, followed by each cloth face
         * and its three double weights.
         */
        Template(DataInputStream data) throws IOException {
            vertices = data.readInt();
            faces = data.readInt();
            fingerprint = data.readInt();
            int anchorCount = data.readInt();
            normal = new int[]{data.readInt(), data.readInt(), data.readInt()};
            anchors = new int[anchorCount];
            corners = new int[anchorCount];
            for (int i = 0; i < anchorCount; i++) {
                anchors[i] = data.readInt();
                corners[i] = data.readInt();
            }
            int clothCount = data.readInt();
            cloth = new int[clothCount];
            weights = new double[clothCount * 3];
            for (int i = 0; i < clothCount; i++) {
                cloth[i] = data.readInt();
                for (int j = 0; j < 3; j++) {
                    weights[i * 3 + j] = data.readDouble();
                }
            }
        }

        /**
         * The hash starts at 1 and folds in each face's A, B and C with multiplier 31, wrapping on
         * overflow. For one face (0, 1, 2) it goes 31, then 962, then 29824.
         */
        boolean matches(Model model) {
            if (model.numVertices != vertices || model.numTriangles != faces) {
                return false;
            }
            int hash = 1;
            for (int face = 0; face < faces; face++) {
                hash = 31 * hash + model.facePointA[face];
                hash = 31 * hash + model.facePointB[face];
                hash = 31 * hash + model.facePointC[face];
            }
            return hash == fingerprint;
        }
    }
}
