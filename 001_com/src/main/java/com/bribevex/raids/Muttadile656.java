/*
 * Replaces the model of NPC type 7561 during its idle sequence with one posed by a composite
 * frame. That frame combines the current walk frame (8 possible) with the current idle frame (23
 * possible). Each of the 184 combinations is built once by compose() and stored in a lazily
 * created slot group of Frame.animationlist. The NPC definition is then asked for a model using
 * that frame. Any missing sequence, frame or table leaves the original model in place.
 */
package com.bribevex.raids;

import com.bribevex.cache.anim.Animation;
import com.bribevex.cache.anim.Frame;
import com.bribevex.entity.Npc;
import com.bribevex.entity.model.Model;

import java.util.Map;
import java.util.TreeMap;

/** Blends the Muttadile's idle and walk frames into cached composite frames. */
public final class Muttadile656 {
    private static final int GROUP = 20_381;

    public static Model adjust(Model model, Npc entity) {
        if (model == null || entity.desc == null || entity.desc.id != 7561
                || entity.emoteAnimation != 33_295 || entity.animationDelay != 0) {
            return model;
        }

        // floorMod keeps both indices non-negative, which frame() relies on because it checks only
        // the upper bound.
        int idleFrame = Math.floorMod(entity.displayedEmoteFrames, 23);
        int walkFrame = Math.floorMod(entity.displayedMovementFrames, 8);
        Frame idle = frame(33_295, idleFrame);
        Frame walk = frame(33_298, walkFrame);
        if (idle == null || walk == null || Frame.animationlist == null
                || Frame.animationlist.length <= GROUP) {
            return model;
        }
        // Walk-major index in 0 to 183: walk frame 2 with idle frame 5 gives 2×23 + 5 = 51.
        int frameId = walkFrame * 23 + idleFrame;
        // A missing or too-short group is replaced, which also discards any composites cached in a
        // shorter array.
        if (Frame.animationlist[GROUP] == null
                || Frame.animationlist[GROUP].length < 8 * 23) {
            Frame.animationlist[GROUP] = new Frame[8 * 23];
        }
        if (Frame.animationlist[GROUP][frameId] == null) {
            Frame.animationlist[GROUP][frameId] =
                    compose(walk, idle, idleFrame);
        }

        // 0x4F9D is GROUP (20381) in the upper 16 bits, with the composite index in the lower
        // bits.
        Model derived = entity.desc.getAnimatedModel(-1,
                0x4F9D_0000 | frameId, null);
        return derived == null ? model : derived;
    }

    private static Frame frame(int sequence, int index) {
        if (Animation.animations == null || sequence >= Animation.animations.length) {
            return null;
        }
        Animation animation = Animation.animations[sequence];
        if (animation == null || animation.primaryFrames == null
                || index >= animation.primaryFrames.length) {
            return null;
        }
        return Frame.lookup(animation.primaryFrames[index]);
    }

    /**
     * Vertical offset for the idle pose. It rises by 3 per frame to 21 at frame 7, holds at 24 for
     * frames 8 to 15, then falls to 0 at frame 22 (frame 16 gives 144/7 = 20). Out-of-range frames
     * give 0.
     */
    public static int lift(int idleFrame) {
        if (idleFrame < 0 || idleFrame >= 23) {
            return 0;
        }
        if (idleFrame < 8) {
            return idleFrame * 3;
        }
        if (idleFrame <= 15) {
            return 24;
        }
        return (22 - idleFrame) * 24 / 7;
    }

    public static Frame compose(Frame walk, Frame idle, int idleFrame) {
        // The TreeMap is keyed by transformation index, so the composed frame lists indices in
        // ascending order and a later put for the same index overrides an earlier one.
        TreeMap<Integer, int[]> transforms = new TreeMap<>();
        for (int i = 0; i < walk.transformationCount; i++) {
            transforms.put(walk.transformationIndices[i], new int[] {
                walk.transformX[i], walk.transformY[i], walk.transformZ[i]
            });
        }
        // Only idle transforms at indices 1 and 2 override or join the walk pose.
        for (int i = 0; i < idle.transformationCount; i++) {
            if (idle.transformationIndices[i] == 1
                    || idle.transformationIndices[i] == 2) {
                transforms.put(idle.transformationIndices[i], new int[] {
                    idle.transformX[i], idle.transformY[i], idle.transformZ[i]
                });
            }
        }

        int lift = lift(idleFrame);
        int[] waist = transforms.get(6);
        // The map values are fresh arrays, so adjusting the waist (index 6) and head (index 4)
        // leaves the source frames unchanged.
        if (waist != null) {
            waist[1] -= lift;
        }
        int[] head = transforms.get(4);
        if (head != null) {
            head[0] -= lift / 2;
        }

        Frame composed = new Frame();
        composed.base = walk.base;
        composed.transformationCount = transforms.size();
        composed.transformationIndices = new int[transforms.size()];
        composed.transformX = new int[transforms.size()];
        composed.transformY = new int[transforms.size()];
        composed.transformZ = new int[transforms.size()];
        int i = 0;
        for (Map.Entry<Integer, int[]> entry : transforms.entrySet()) {
            composed.transformationIndices[i] = entry.getKey();
            composed.transformX[i] = entry.getValue()[0];
            composed.transformY[i] = entry.getValue()[1];
            composed.transformZ[i++] = entry.getValue()[2];
        }
        return composed;
    }
}
