// Stand-in for the 117 HD plug-in's ModelHash (external, not available): one long identifying a drawn model.
package net.runelite.client.plugins.hd.utils;

public final class ModelHash {
    private ModelHash() {
    }

    /** Bits 0-6 scene x, 7-13 scene y, 14-15 type, 16 the flag, 17 and up the id. */
    public static long pack(int id, boolean flag, int type, int sceneX, int sceneY) {
        return (sceneX & 127) | (sceneY & 127) << 7 | (type & 3) << 14 | (flag ? 1L : 0L) << 16 | (long) id << 17;
    }
}
