package com.bribevex;

import com.bribevex.entity.model.Model;

/** Karil's coif (and its degraded forms) sits in front of the face: its front vertices are pushed back. */
public final class KarilMask314 {
    static final int DEPTH = 3;

    private KarilMask314() {
    }

    public static boolean matches(int item) {
        return item == 4732 || item >= 4928 && item <= 4931;
    }

    /** Returns a recessed copy for the head slot (0) with a coif worn, else the model itself. */
    public static Model recess(Model model, int[] equipment, int slot) {
        if (model == null || slot != 0 || equipment == null || equipment.length == 0 || !matches(equipment[0] - 512)) {
            return model;
        }
        Model copy = new Model(true, true, false, model);
        // Back is +z; only the mask front (z < 0) moves, never past the head's centre plane.
        copy.vertexZ = model.vertexZ.clone();
        for (int v = 0; v < copy.numVertices; v++) {
            if (copy.vertexZ[v] < 0) {
                copy.vertexZ[v] = Math.min(0, copy.vertexZ[v] + DEPTH);
            }
        }
        copy.calculateDistances();
        return copy;
    }
}
