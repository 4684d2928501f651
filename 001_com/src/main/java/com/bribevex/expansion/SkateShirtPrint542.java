/*
 * Attaches per-face texture mappings, read from a bundled .uv resource, to skate cap and shirt
 * models chosen by model id. The model is changed in place and returned; a null model, or an id
 * outside both ranges, passes through unchanged. Any read or format failure surfaces as an
 * IllegalStateException naming the id.
 */
package com.bribevex.expansion;

import com.bribevex.entity.model.Model;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;

/** Applies the shipped UV islands and palette indices to regular item meshes. */
public final class SkateShirtPrint542 {
    private SkateShirtPrint542() {}

    public static Model prepare(Model model, int id) {
        // Ids 299540-299557 read from the hat folder, and ids 299510-299530 from the shirt folder.
        boolean cap = id >= 299540 && id <= 299557;
        if (model == null || !(cap || id >= 299510 && id <= 299530)) return model;
        try (DataInputStream in = new DataInputStream(SkateShirtPrint542.class
            .getResourceAsStream((cap ? "/skatehats543/" : "/skateshirts542/") + id + ".uv"))) {
            // After a fixed header int come an unsigned-short face count and, for each face, a
            // triangle index, a palette index and three shorts for textures_face_a, b and c.
            if (in.readInt() != 0x53543543) throw new IOException("Shirt UV version");
            int faces = in.readUnsignedShort();
            // Triangles the file does not name keep -1 in both per-triangle arrays.
            model.texture = new short[model.numTriangles];
            Arrays.fill(model.texture, (short) -1);
            model.texture_coordinates = new byte[model.numTriangles];
            Arrays.fill(model.texture_coordinates, (byte) -1);
            model.numberOfTexturesFaces = faces;
            model.texture_type = new byte[faces];
            model.textures_face_a = new short[faces];
            model.textures_face_b = new short[faces];
            model.textures_face_c = new short[faces];
            for (int i = 0; i < faces; i++) {
                int triangle = in.readUnsignedShort();
                int palette = in.readUnsignedShort();
                if (triangle >= model.numTriangles) throw new IOException("Shirt face index");
                // A triangle listed twice keeps its last record.
                model.texture[triangle] = (short) palette;
                model.texture_coordinates[triangle] = (byte) i;
                model.textures_face_a[i] = (short) in.readUnsignedShort();
                model.textures_face_b[i] = (short) in.readUnsignedShort();
                model.textures_face_c[i] = (short) in.readUnsignedShort();
            }
            // Any byte after the last record fails the load.
            if (in.read() != -1) throw new IOException("Trailing UV data");
            return model;
        } catch (IOException exception) {
            throw new IllegalStateException("Skate shirt print " + id, exception);
        }
    }
}
