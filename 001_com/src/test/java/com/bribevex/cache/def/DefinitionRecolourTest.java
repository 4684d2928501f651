package com.bribevex.cache.def;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.bribevex.entity.model.Model;

import java.nio.ByteBuffer;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

/** Item and object recolours turn the colour found in the model into the new one. */
class DefinitionRecolourTest {
    /** Builds with a model under id holding a face of colour from and one of colour 5; then puts back what id held. */
    private static Model built(int id, int from, Supplier<Model> build) {
        ByteBuffer b = ByteBuffer.allocate(4 + 3 * 7 + 2 * 12);
        b.putShort((short) 3).putShort((short) 2);
        for (int[] p : new int[][] {{-40, -40}, {0, 40}, {40, -40}})
            b.putShort((short) p[0]).putShort((short) p[1]).putShort((short) 0).put((byte) 0);
        for (int colour : new int[] {from, 5})
            b.putShort((short) 0).putShort((short) 1).putShort((short) 2).putShort((short) colour).putInt(0);
        byte[] before = id < Model.modelHeader.length ? Model.modelHeader[id] : null;
        Model.register(b.array(), id);
        try {
            return build.get();
        } finally {
            Model.modelHeader[id] = before;
        }
    }

    private static void assertItemTurns(int item, int from, int to) {
        ItemDefinition def = ItemDefinition.lookup(item);
        Model model = built(def.inventory_model, from, () -> def.getModel(1));
        assertEquals(to, model.triangleColours[0] & 0xffff, def.name + " " + item);
        assertEquals(5, model.triangleColours[1], def.name + " keeps its other colours");
    }

    @Test
    void itemVariantsRecolourTheirSourceModel() {
        assertItemTurns(27686, 528, 23421); // whip colour 528 → Light Green Whip (ColoredWhipPatch)
        assertItemTurns(28878, 4552, 38333); // sunlight bolt model → moonlight bolts (Sunlight442)
        assertItemTurns(25489, 16311, 49129); // Crystalline wings (ChristmasCustomItemPatch)
        assertItemTurns(27717, 38119, 111); // crystal helm → Ithell (DravaTraExpansionOldxx)
        assertItemTurns(24551, 33001, 827); // one Blade of saeldor model, one colour per (c) variant (BreachItems467)
        assertItemTurns(25870, 33001, 111);
        assertItemTurns(31241, 61, 3998); // container colour 61 → Ferox firewater (Novelty469)
        assertItemTurns(29876, 478, 43237); // Voidwaker gem: "478 becomes 43237" (VoidwakerClient)
    }

    @Test
    void objectRecoloursTurnTheColourTheObjectFilesKeepInModified() {
        ObjectDefinition def = ObjectDefinition.lookup(32706); // GodwarsAssets348: modified 6689, original 0
        Model model = built(def.modelIds[0], 6689, () -> def.modelAt(10, 0, 0, 0, 0, 0, -1));
        assertEquals(0, model.triangleColours[0]);
        assertEquals(5, model.triangleColours[1]);
    }
}
