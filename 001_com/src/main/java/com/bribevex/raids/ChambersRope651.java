package com.bribevex.raids;

import com.bribevex.Client;
import com.bribevex.entity.Mob;

/** Restarts emote 4772 while the mob is still within its forced movement window. */
public final class ChambersRope651 {
    private ChambersRope651() {}

    public static void afterAnimation(Mob mob, int id) {
        // Only after the emote has ended (-1) and while tick is in [start, end). It restarts at
        // frame 0 so the animation covers the whole forced move.
        if (id == 4772 && mob.emoteAnimation == -1
                && Client.tick >= mob.startForceMovement && Client.tick < mob.endForceMovement) {
            mob.emoteAnimation = id;
            mob.displayedEmoteFrames = 0;
            mob.emoteFrameCycles = 0;
            mob.currentAnimationLoops = 0;
            mob.animationDelay = 0;
        }
    }
}
