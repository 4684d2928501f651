/*
 * Checks that Npc.getRotatedModel asks its NpcDefinition for an animated model and copies the
 * model's base height into the Npc. While idle it passes the current stand frame, and once animate
 * is called it passes the emote frame instead.
 */
package com.bribevex.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.bribevex.cache.anim.Animation;
import com.bribevex.cache.def.NpcDefinition;
import com.bribevex.entity.model.Model;

import org.junit.jupiter.api.Test;

class NpcTest {
    @Test
    void modelComesFromTheDefinitionInTheStandFrameThenTheEmoteFrame() {
        // Animation.animations is a static table shared with other tests, so it is replaced only
        // when it is too short to hold ids 9000 and 9001.
        if (Animation.animations == null || Animation.animations.length <= 9001) Animation.animations = new Animation[9002];
        Animation stand = new Animation();
        // Both stand frames share upper bits 7 and differ in index, 0 and 1, and each lasts 3
        // cycles.
        stand.primaryFrames = new int[] {7 << 16, 7 << 16 | 1};
        stand.frameCount = 2;
        stand.durations = new int[] {3, 3};
        Animation emote = new Animation();
        emote.primaryFrames = new int[] {8 << 16};
        emote.frameCount = 1;
        Animation.animations[9000] = stand;
        Animation.animations[9001] = emote;
        Model body = PlayerTest.part(1);
        int[] frames = new int[2];
        NpcDefinition definition = new NpcDefinition() {
            @Override
            public Model getAnimatedModel(int secondary, int primary, int[] interleave) {
                frames[0] = secondary;
                frames[1] = primary;
                return body;
            }
        };
        definition.standAnim = 9000;
        Npc npc = new Npc();
        npc.desc = definition;
        npc.setPos(5, 5, true);
        // Four cycles outlast the 3-cycle first frame, so the stand animation has moved on to its
        // second frame.
        for (int i = 0; i < 4; i++) npc.cycle();
        assertSame(body, npc.getRotatedModel());
        assertEquals(7 << 16 | 1, frames[1]);
        assertEquals(body.modelBaseY, npc.height);
        npc.animate(9001, 0);
        npc.getRotatedModel();
        assertEquals(8 << 16, frames[1]);
        // While the emote plays, the secondary frame is passed as -1.
        assertEquals(-1, frames[0]);
    }
}
