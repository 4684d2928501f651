/*
 * Runs the client's model and animation start-up against an empty temporary cache, then builds npc
 * 11246 and checks the idle and walk sequences its definition gives. The test checks the frame
 * counts of both sequences and that the frames of their first entries are loaded. It also checks
 * the model ids of two graphics the same assets install.
 */
package com.bribevex.cache.def;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.bribevex.Client;
import com.bribevex.cache.anim.Animation;
import com.bribevex.cache.anim.Frame;
import com.bribevex.cache.anim.Graphic;
import com.bribevex.entity.Npc;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** Needs a display for the Applet: HEADLESS=false. */
class MaledictusAssetsTest {
    @Test
    void maledictusStandsAndWalksWithTheSequencesItsAssetsInstall() throws Exception {
        // An empty folder as cache means only installed assets are present.
        System.setProperty("zenith.cacheDir", Files.createTempDirectory("nocache").toString());
        new Client().loadModelsAndAnimations();
        Npc boss = new Npc();
        boss.desc = NpcDefinition.lookup(11246);
        // Sets idleAnimation and walkAnimation from the definition assigned above.
        boss.refreshDefinition();
        Animation stand = Animation.animations[boss.idleAnimation], walk = Animation.animations[boss.walkAnimation];
        assertEquals(20, stand.frameCount);
        assertEquals(12, walk.frameCount);
        // The upper 16 bits of a frame entry, taken with >>> 16, index Frame.animationlist.
        assertNotNull(Frame.animationlist[stand.primaryFrames[0] >>> 16], "stand frames loaded by installFrames");
        assertNotNull(Frame.animationlist[walk.primaryFrames[0] >>> 16], "walk frames loaded by installFrames");
        assertEquals(94124, Graphic.cache[6013].modelId, "the flying bomb keeps its graphic");
        assertEquals(94125, Graphic.cache[6019].modelId, "the ring has a graphic of its own");
    }
}
