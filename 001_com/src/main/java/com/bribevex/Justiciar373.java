package com.bribevex;

import com.bribevex.entity.model.Model;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Depth layer tags for the faces of the Justiciar chestguard: worn tags the torso item's faces,
 * copy and merge carry the tags, layer reports 0x40 for a tagged face so CapeDepthBuffer masks it.
 */
public final class Justiciar373 {
    static final int CHESTGUARD = 22327;
    static final int SHELL = 0x40;
    private static final Map<Model, byte[]> tags = new WeakHashMap<>();

    private Justiciar373() {
    }

    public static synchronized void worn(Model model, int torsoItemId) {
        if (model == null) {
            return;
        }
        if (torsoItemId != CHESTGUARD) {
            tags.remove(model);
            return;
        }
        byte[] faces = new byte[model.numTriangles];
        java.util.Arrays.fill(faces, (byte) SHELL);
        tags.put(model, faces);
    }

    public static synchronized boolean has(Model model) {
        return model != null && tags.containsKey(model);
    }

    /** Faces it does not own keep the given layer; an untagged layer on a tagged face becomes 0x40. */
    public static synchronized int layer(int layer, Model model, int face) {
        byte[] faces = model == null ? null : tags.get(model);
        if (faces == null || face < 0 || face >= faces.length || faces[face] == 0 || layer != 0) {
            return layer;
        }
        return faces[face] & 0xff;
    }

    public static synchronized void copy(Model target, Model source) {
        byte[] faces = source == null ? null : tags.get(source);
        if (target == null) {
            return;
        }
        if (faces != null && faces.length == target.numTriangles) {
            tags.put(target, faces);
        } else {
            tags.remove(target);
        }
    }

    /** Tags are concatenated in piece order (null pieces skipped), as the merge lays out faces. */
    public static synchronized void merge(Model target, Model[] sources) {
        if (target == null || sources == null) {
            return;
        }
        int total = 0;
        boolean found = false;
        for (Model piece : sources) {
            if (piece != null) {
                total += piece.numTriangles;
                found |= tags.containsKey(piece);
            }
        }
        if (!found || total != target.numTriangles) {
            tags.remove(target);
            return;
        }
        byte[] faces = new byte[total];
        int at = 0;
        for (Model piece : sources) {
            if (piece != null) {
                byte[] part = tags.get(piece);
                if (part != null) {
                    System.arraycopy(part, 0, faces, at, Math.min(part.length, piece.numTriangles));
                }
                at += piece.numTriangles;
            }
        }
        tags.put(target, faces);
    }
}
