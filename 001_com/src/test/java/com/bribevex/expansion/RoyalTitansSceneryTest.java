/*
 * Checks scenery isolation for the Royal Titans arena. Object 731 draws from a private alias of
 * cache model 2297 under the royaltitans664 namespace, leaving the cache id untouched, and the
 * arena sequences are present after the lookup. SceneryIsolation710.install stores bytes once per
 * namespace and id, and hands out a separate alias for each namespace.
 */
package com.bribevex.expansion;

import com.bribevex.cache.anim.Animation;
import com.bribevex.cache.anim.Frame;
import com.bribevex.cache.def.ObjectDefinition;
import com.bribevex.entity.model.Model;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

/** SceneryIsolation710 and RoyalTitansDevAssets959 through the Royal Titans object lookups. */
class RoyalTitansSceneryTest {
    @Test
    void arenaObjectsUsePrivateModelsAndTheirSequencesExist() {
        Model.init();
        // Fresh animation and frame tables mean the asserts see only what the object lookup
        // installs.
        Animation.animations = new Animation[21417];
        Frame.animationlist = new Frame[32768][];
        ObjectDefinition pillar = ObjectDefinition.lookup(731);
        // aliases maps cache model ids to a namespace's private ids, and the pillar's first model
        // uses the alias instead of 2297.
        assertEquals(SceneryIsolation710.aliases(new int[] { 2297 }, "royaltitans664")[0], pillar.modelIds[0]);
        assertNotEquals(2297, pillar.modelIds[0]);
        assertNull(Model.modelHeader[2297], "the cache id keeps its own model");
        assertNotNull(pillar.modelAt(10, 0, 0, 0, 0, 0, -1));
        Animation spin = Animation.animations[14750];
        // The spin sequence's first frame resolves through Frame.lookup.
        assertNotNull(Frame.lookup(spin.primaryFrames[0]));
        for (int id : RoyalTitansDevAssets959.SEQUENCES) assertNotNull(Animation.animations[id], "sequence " + id);
        RoyalTitansDevAssets959.prepareArenaSequences();
        // prepareArenaSequences keeps the sequence already in slot 14750 rather than replacing it.
        assertSame(spin, Animation.animations[14750]);
    }

    @Test
    void installIsIdempotentPerNamespace() {
        // The bytes are only stored and never decoded here, so two arrays with the same content
        // are told apart by identity.
        byte[] first = new byte[23], second = new byte[23];
        first[1] = first[3] = second[1] = second[3] = 1;
        SceneryIsolation710.install(first, 1, "royaltitans665");
        // A second install under the same namespace and id leaves the first array in place.
        SceneryIsolation710.install(second, 1, "royaltitans665");
        int[] alias = SceneryIsolation710.aliases(new int[] { 1 }, "royaltitans665");
        assertSame(first, Model.modelHeader[alias[0]]);
        assertArrayEquals(alias, SceneryIsolation710.aliases(new int[] { 1 }, "royaltitans665"));
        // Another namespace gets its own alias, holding its own bytes.
        SceneryIsolation710.install(second, 1, "royaltitans662");
        int other = SceneryIsolation710.aliases(new int[] { 1 }, "royaltitans662")[0];
        assertNotEquals(alias[0], other);
        assertSame(second, Model.modelHeader[other]);
        // privateType gives object 731 a different type id.
        assertNotEquals(731, SceneryIsolation710.privateType(731));
    }
}
