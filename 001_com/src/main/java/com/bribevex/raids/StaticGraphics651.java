/*
 * Null-tolerant helpers. frame() returns the frame id at an index of a graphic's sequence, or -1
 * when anything is missing or out of range. distance() turns exactly zero into 1.0 and passes
 * every other value through.
 */
package com.bribevex.raids;

import com.bribevex.cache.anim.Graphic;

/** Frame lookup for graphics that may lack a sequence, and a zero-distance guard. */
public final class StaticGraphics651 {
    private StaticGraphics651() {}

    public static int frame(Graphic graphic, int frame) {
        if (graphic == null || graphic.animationSequence == null
                || graphic.animationSequence.primaryFrames == null) {
            return -1;
        }
        int[] frames = graphic.animationSequence.primaryFrames;
        return frame >= 0 && frame < frames.length ? frames[frame] : -1;
    }

    public static double distance(double squaredDistance) {
        return squaredDistance == 0.0d ? 1.0d : squaredDistance;
    }
}
