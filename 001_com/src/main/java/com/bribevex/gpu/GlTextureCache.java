package com.bribevex.gpu;

import com.dravatra.hd.HdTextures;
import com.jogamp.opengl.GL2;

import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Scene textures on the GL side (GL thread only), from the client's 128x128 texture pixels: one texture per id for the
 * fixed-function path, and a 16x16-slot atlas for the shader path. Black texels are transparent, as in the software
 * texture fill. An id without pixels is remembered as missing.
 */
final class GlTextureCache {
    static final int SIZE = 128, SLOTS = 16;
    private static final int MISSING = -2;

    private final Map<Integer, Integer> textures = new HashMap<>();
    private final Map<Integer, Integer> slots = new HashMap<>();
    private int atlas = -1;
    private int used;

    /** Binds the texture of an id; false when the client has no pixels for it. */
    boolean bind(GL2 gl, int textureId) {
        int name = textures.computeIfAbsent(textureId, id -> {
            int[] argb = pixels(id);
            if (argb == null) return MISSING;
            int created = create(gl, SIZE, SIZE);
            gl.glTexSubImage2D(GL2.GL_TEXTURE_2D, 0, 0, 0, SIZE, SIZE, GL2.GL_BGRA,
                    GL2.GL_UNSIGNED_INT_8_8_8_8_REV, IntBuffer.wrap(argb));
            return created;
        });
        if (name == MISSING) return false;
        gl.glBindTexture(GL2.GL_TEXTURE_2D, name);
        return true;
    }

    void bindAtlas(GL2 gl) {
        if (atlas < 0) atlas = create(gl, SIZE * SLOTS, SIZE * SLOTS);
        gl.glBindTexture(GL2.GL_TEXTURE_2D, atlas);
    }

    /** The atlas slot holding a texture (row-major, 16 per row), uploading it on first use; -1 when unavailable. */
    float atlasSlotFor(GL2 gl, int textureId) {
        Integer slot = slots.get(textureId);
        if (slot == null) {
            int[] argb = used < SLOTS * SLOTS ? pixels(textureId) : null;
            slot = argb == null ? -1 : used++;
            if (argb != null) {
                bindAtlas(gl);
                gl.glTexSubImage2D(GL2.GL_TEXTURE_2D, 0, slot % SLOTS * SIZE, slot / SLOTS * SIZE, SIZE, SIZE,
                        GL2.GL_BGRA, GL2.GL_UNSIGNED_INT_8_8_8_8_REV, IntBuffer.wrap(argb));
            }
            slots.put(textureId, slot);
        }
        return slot;
    }

    void disposeAll(GL2 gl) {
        for (int name : textures.values()) {
            if (name >= 0) gl.glDeleteTextures(1, new int[]{name}, 0);
        }
        if (atlas >= 0) gl.glDeleteTextures(1, new int[]{atlas}, 0);
        textures.clear();
        slots.clear();
        atlas = -1;
        used = 0;
    }

    /** ARGB texels with black made transparent, or null when the id has no pixels. */
    static int[] pixels(int textureId) {
        int[] rgb;
        try {
            rgb = HdTextures.pixels(textureId);
        } catch (RuntimeException missing) {
            return null;
        }
        if (rgb == null) return null;
        int[] argb = new int[rgb.length];
        for (int i = 0; i < rgb.length; i++) {
            int c = rgb[i] & 0xFFFFFF;
            argb[i] = c == 0 ? 0 : 0xFF000000 | c;
        }
        return argb;
    }

    private static int create(GL2 gl, int w, int h) {
        int[] names = new int[1];
        gl.glGenTextures(1, names, 0);
        gl.glBindTexture(GL2.GL_TEXTURE_2D, names[0]);
        gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MIN_FILTER, GL2.GL_NEAREST);
        gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MAG_FILTER, GL2.GL_NEAREST);
        gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_S, GL2.GL_REPEAT);
        gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_T, GL2.GL_REPEAT);
        gl.glTexImage2D(GL2.GL_TEXTURE_2D, 0, GL2.GL_RGBA8, w, h, 0, GL2.GL_BGRA,
                GL2.GL_UNSIGNED_INT_8_8_8_8_REV, null);
        return names[0];
    }
}
