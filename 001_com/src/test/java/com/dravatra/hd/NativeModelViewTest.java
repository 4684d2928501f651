/*
 * Tests Adapters, which wraps a client Model in RuneLite model views, and ModelChunks, which
 * splits large models into pieces and caches the result. The helper builds a model of three
 * vertices in which every face is the same triangle and each face's first and third colour equal
 * its index.
 */
package com.dravatra.hd;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bribevex.entity.model.Model;

import org.junit.jupiter.api.Test;

class NativeModelViewTest {
    /**
     * Face colours carry the face index, so a chunk can be checked for the faces it holds.
     */
    static Model model(int faces) {
        Model model = new Model(true);
        model.numVertices = 3;
        model.vertexX = new int[]{0, 128, 0};
        model.vertexY = new int[]{0, 0, 0};
        model.vertexZ = new int[]{0, 0, 128};
        model.numTriangles = faces;
        model.facePointA = new int[faces];
        model.facePointB = new int[faces];
        model.facePointC = new int[faces];
        model.faceHslA = new int[faces];
        model.faceHslB = new int[faces];
        model.faceHslC = new int[faces];
        for (int i = 0; i < faces; i++) {
            model.facePointB[i] = 1;
            model.facePointC[i] = 2;
            model.faceHslA[i] = model.faceHslC[i] = i;
        }
        return model;
    }

    @Test
    void answersOverTheClientModelAndForgetsUploadStateOnReset() {
        Model model = model(2);
        net.runelite.api.Model view = Adapters.wrap(net.runelite.api.Model.class, model);

        assertEquals(2, view.getFaceCount());
        assertEquals(3, view.getVerticesCount());
        assertSame(model.vertexX, view.getVerticesX());
        // getFaceColors1 returns faceHslA, whose entries are 0 and 1 in a two-face model.
        assertArrayEquals(new int[]{0, 1}, view.getFaceColors1());
        // Wrapping the same model as another interface returns the identical view, so views are
        // cached per model.
        assertSame(view, Adapters.wrap(net.runelite.api.Renderable.class, model));

        view.setSceneId(7);
        assertEquals(7, view.getSceneId());
        // resetModel sets the stored scene id back to 0.
        Adapters.resetModel(model);
        assertEquals(0, view.getSceneId());
    }

    @Test
    void modelsOverTheFaceLimitAreDrawnInChunks() {
        ModelChunks.clear();
        // 6144 + 10 = 6154 faces, which is over the 6144-face limit per piece.
        net.runelite.api.Model big = Adapters.wrap(net.runelite.api.Model.class, model(6144 + 10));
        net.runelite.api.Model[] pieces = ModelChunks.forDraw(big);

        assertEquals(2, pieces.length);
        assertEquals(6144, pieces[0].getFaceCount());
        assertEquals(10, pieces[1].getFaceCount());
        // The second piece starts at face 6144, and that face's colour value is 6144.
        assertEquals(6144, pieces[1].getFaceColors1()[0]);
        assertTrue(ModelChunks.hasStatic(big));
        // A second call returns the same cached array until clear is called.
        assertSame(pieces, ModelChunks.forDraw(big));
        ModelChunks.clear();
        assertFalse(ModelChunks.hasStatic(big));
    }
}
