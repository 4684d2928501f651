package com.bribevex.cache.anim;

public class Animation {
    public static com.bribevex.cache.anim.Animation[] animations;
    public int animatingPrecedence;
    public int[] durations;
    public int forcedPriority;
    public int frameCount;
    public int[] interleaveOrder;
    public int loopOffset;
    public int maximumLoops;
    public int playerMainhand;
    public int playerOffhand;
    public int[] primaryFrames;
    public int priority;
    public int replayMode;
    public int[] secondaryFrames;
    public boolean stretches;
    public int duration(int a0) { return 0; }
}
