package com.bribevex.expansion;

import com.bribevex.cache.anim.Animation;
import com.bribevex.cache.anim.Frame;
import com.bribevex.cache.anim.FrameBase;
import com.bribevex.io.Buffer;

import java.util.Arrays;

/**
 * Makes the Royal Titans arena scenery sequences exist when the cache lacks them: each missing
 * sequence gets one still frame (a blank placeholder: no transforms) in the private frame group
 * GROUP. Sequences and frames already present are left alone, so every call after the first does
 * nothing.
 */
public final class RoyalTitansDevAssets959 {
    public static final int[] SEQUENCES = { 11964, 11965, 11967, 11968, 11988, 11989, 11993, 11994, 12005, 12010, 12015, 14750, 14751, 14752 };
    public static final int GROUP = 32_745;

    private RoyalTitansDevAssets959() {
    }

    public static synchronized void prepareArenaSequences() {
        if (Frame.animationlist == null) Frame.animationlist = new Frame[GROUP + 1][];
        else if (Frame.animationlist.length <= GROUP) Frame.animationlist = Arrays.copyOf(Frame.animationlist, GROUP + 1);
        if (Frame.animationlist[GROUP] == null) {
            FrameBase base = new FrameBase(new Buffer(new byte[2]));
            Frame[] frames = new Frame[SEQUENCES.length];
            for (int i = 0; i < frames.length; i++) {
                Frame frame = new Frame();
                frame.base = base;
                frame.transformationIndices = frame.transformX = frame.transformY = frame.transformZ = new int[0];
                frames[i] = frame;
            }
            Frame.animationlist[GROUP] = frames;
        }
        int last = SEQUENCES[SEQUENCES.length - 1];
        if (Animation.animations == null) Animation.animations = new Animation[last + 1];
        else if (Animation.animations.length <= last) Animation.animations = Arrays.copyOf(Animation.animations, last + 1);
        for (int i = 0; i < SEQUENCES.length; i++) {
            if (Animation.animations[SEQUENCES[i]] != null) continue;
            Animation animation = new Animation();
            animation.frameCount = 1;
            animation.primaryFrames = new int[] { GROUP << 16 | i };
            animation.secondaryFrames = new int[] { -1 };
            animation.durations = new int[] { 1 };
            Animation.animations[SEQUENCES[i]] = animation;
        }
    }
}
