/*
 * Checks that NpcDefinition.lookup runs patches after decoding and that provider npcs come first.
 * A plain npc without models yields no animated model. Npc 11246 from a provider yields a model
 * through the render hooks.
 */
package com.bribevex.cache.def;

import com.bribevex.entity.model.CustomModelLoader;
import com.bribevex.entity.model.Model;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

class NpcDefinitionLookupTest {
    @Test
    void patchesRunAfterDecode() {
        assertEquals("Bob Barter (Decant)", NpcDefinition.lookup(5449).name);
        assertEquals(7974, NpcDefinition.lookup(319).walkAnim);
        NpcDefinition plain = NpcDefinition.lookup(1);
        assertEquals(1, plain.id);
        assertEquals(1, plain.size);
        // -1, -1 and null ask for the model with no animation.
        assertNull(plain.getAnimatedModel(-1, -1, null));
    }

    @Test
    void providersComeFirstAndTheModelPassesTheRenderHooks() {
        // Models and custom models are loaded before the boss model is built.
        Model.init();
        CustomModelLoader.load();
        NpcDefinition boss = NpcDefinition.lookup(11246);
        assertEquals("Revenant maledictus", boss.name);
        Model model = boss.getAnimatedModel(-1, -1, null);
        assertEquals(1, model.numVertices);
        // The built model is marked as not fitting a single square.
        assertFalse(model.fits_on_single_square);
    }
}
