package com.bribevex.cache.anim;

/**
 * A sequence: frameCount frames (primaryFrames ids group << 16 | index, secondaryFrames the
 * interleaved track or -1) shown for durations[i] client cycles each. Installers fill the public
 * fields and store instances in animations[id].
 */
public class Animation {
    public static Animation[] animations;
    public int animatingPrecedence = -1;
    public int[] durations;
    public int forcedPriority = 5;
    public int frameCount;
    public int[] interleaveOrder;
    public int loopOffset = -1;
    public int maximumLoops = 99;
    public int playerMainhand = -1;
    public int playerOffhand = -1;
    public int[] primaryFrames;
    public int priority = -1;
    public int replayMode = 2;
    public int[] secondaryFrames;
    public boolean stretches;

    public Animation() {}

    /** Cycles frame i is shown for; at least 1. */
    public int duration(int frame) {
        int value = durations == null || frame < 0 || frame >= durations.length ? 0 : durations[frame];
        return value <= 0 ? 1 : value;
    }
}
