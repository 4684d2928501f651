/*
 * Tests three links of the armour depth chain: the depth-order check on worn equipment, the
 * Barrows head fit on a helm model, and the chestguard face layer as it survives merge and copy.
 * worn builds a 12-slot equipment array holding one item, and head builds a three-vertex, one-face
 * model, so every expected number can be traced by hand. The model tests check two things: that a
 * fitted model is a new object while the input keeps its values, and that face layers follow faces
 * to their merged index.
 */
package com.bribevex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bribevex.entity.model.Model;

import org.junit.jupiter.api.Test;

/** The links of the armour depth chain, through the content code that calls them. */
class DepthChainTest {
    /**
     * Every other slot stays zero, and an array of all zeros needs no depth order, as the last
     * assertion of depthOrderRules shows.
     */
    private static int[] worn(int slot, int item) {
        int[] equipment = new int[12];
        // Items are stored as id plus 512, the form the checks read; the tests put helms in slot
        // 0, capes in 1, torso items in 4 and 7.
        equipment[slot] = item + 512;
        return equipment;
    }

    @Test
    void depthOrderRules() {
        assertTrue(ArmourDepthCompatibility.requiresDepthOrder(worn(1, 6570)), "fire cape");
        assertTrue(ArmourDepthCompatibility.requiresDepthOrder(worn(1, 21295)), "infernal cape");
        assertFalse(ArmourDepthCompatibility.requiresDepthOrder(worn(1, 1052)), "other cape alone");
        assertTrue(ArmourDepthCompatibility.requiresDepthOrder(worn(0, 11663)), "void mage helm");
        assertFalse(ArmourDepthCompatibility.requiresDepthOrder(worn(0, 1163)), "other helm");
        assertTrue(ArmourDepthCompatibility.requiresDepthOrder(worn(4, 24291)), "Dagon'hai top (DagonDepth380)");
        assertTrue(ArmourDepthCompatibility.requiresDepthOrder(worn(7, 11830)), "Armadyl chainskirt (TorsoDepth381)");
        // A cape that needs no ordering on its own does once any item sits in torso slot 4.
        int[] capeOverTorso = worn(1, 1052);
        capeOverTorso[4] = 1127 + 512;
        assertTrue(ArmourDepthCompatibility.requiresDepthOrder(capeOverTorso), "cape over a torso item");
        assertFalse(ArmourDepthCompatibility.requiresDepthOrder(new int[12]));
    }

    /**
     * Three vertices high on the model with Z at -10, -1 and 8, so the fit's effect on each depth
     * is visible.
     */
    private static Model head() {
        Model m = new Model(false);
        m.numVertices = 3;
        m.vertexX = new int[] {0, 10, 0};
        m.vertexY = new int[] {-150, -150, -170};
        m.vertexZ = new int[] {-10, -1, 8};
        m.numTriangles = 1;
        m.facePointA = new int[] {0};
        m.facePointB = new int[] {1};
        m.facePointC = new int[] {2};
        m.triangleColours = new short[1];
        return m;
    }

    @Test
    void karilCoifIsRecessedOnlyOnTheHead() {
        Model coif = head();
        // Fitting with item 4732 in slot 0 gives a new model whose Z values -10 and -1 become -7
        // and 0, while 8 stays put; the input model keeps -10, -1, 8.
        Model fitted = BarrowsHeadFit313.fit(coif, worn(0, 4732), 0, 0);
        assertNotSame(coif, fitted);
        assertArrayEquals(new int[] {-7, 0, 8}, fitted.vertexZ);
        assertArrayEquals(new int[] {-10, -1, 8}, coif.vertexZ);
        Model other = head();
        // Any other helm returns the very model passed in, unfitted.
        assertSame(other, BarrowsHeadFit313.fit(other, worn(0, 1163), 0, 0));
    }

    @Test
    void justiciarChestguardFacesKeepTheirLayerThroughMergeAndCopy() {
        Model chest = head(), arms = head();
        // Marks chest's faces for item 22327; merging arms then chest puts chest's face at index
        // 1, so face 0 reads layer 0 and face 1 reads 0x40.
        Justiciar373.worn(chest, 22327);
        Model merged = new Model(2, new Model[] {arms, chest});
        assertTrue(Justiciar373.has(merged));
        assertEquals(0, CapeCollision312.layer(merged, 0));
        assertEquals(0x40, CapeCollision312.layer(merged, 1));
        // The copy constructor carries the face layer across, still 0x40 on face 1.
        Model copy = new Model(true, true, false, merged);
        assertEquals(0x40, CapeCollision312.layer(copy, 1));
        // A different item id leaves the model unmarked.
        Justiciar373.worn(arms, 1127);
        assertFalse(Justiciar373.has(arms));
    }
}
