/*
 * Checks how Model decodes registered raw data, the texture faces given to one id, lighting and
 * recolouring, and drawing with picking. Each test registers a hand-built single-triangle model
 * under its own id and fetches it back through getModel.
 */
package com.bribevex.entity.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.bribevex.draw.Rasterizer2D;
import com.bribevex.draw.Rasterizer3D;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;

class ModelTest {
    /** One front-facing triangle (-40,-40) (0,40) (40,-40), all three vertices labelled {@code label}. */
    static byte[] triangle(int label) {
        ByteBuffer b = ByteBuffer.allocate(4 + 3 * 7 + 12);
        b.putShort((short) 3).putShort((short) 1);
        int[][] v = {{-40, -40}, {0, 40}, {40, -40}};
        for (int[] p : v) b.putShort((short) p[0]).putShort((short) p[1]).putShort((short) 0).put((byte) label);
        b.putShort((short) 0).putShort((short) 1).putShort((short) 2).putShort((short) 0x2a50).put((byte) 0).put((byte) 0)
                .put((byte) 0).put((byte) 0);
        return b.array();
    }

    @Test
    void decodeRejectsBadDataAndAcceptsGzip() throws Exception {
        byte[] good = triangle(0);
        // One trailing byte beyond the expected length makes decoding throw
        // IllegalArgumentException when the model is fetched, not when it is registered.
        Model.register(Arrays.copyOf(good, good.length + 1), 90001);
        assertThrows(IllegalArgumentException.class, () -> Model.getModel(90001));
        byte[] badIndex = good.clone();
        // Offset 4 + 21 + 1 is the low byte of the first face index, which makes it 3 when only
        // vertices 0 to 2 exist.
        badIndex[4 + 21 + 1] = 3;
        Model.register(badIndex, 90002);
        assertThrows(IllegalArgumentException.class, () -> Model.getModel(90002));
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        // The same bytes gzipped decode to the same three vertices, so getModel accepts compressed
        // data.
        try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
            out.write(good);
        }
        Model.register(zipped.toByteArray(), 200001);
        assertEquals(3, Model.getModel(200001).numVertices);
        // After unregister, the id yields null.
        Model.unregister(200001);
        assertNull(Model.getModel(200001));
    }

    @Test
    void loadingASkatePrintModelAppliesItsTextureFaces() {
        // The same data gets a texture array with -1 for its face under 299540, but stays without
        // one under 90005.
        Model.register(triangle(0), 299540);
        Model.register(triangle(0), 90005);
        assertEquals(-1, Model.getModel(299540).texture[0]);
        assertNull(Model.getModel(90005).texture);
    }

    @Test
    void lightingKeepsFaceColoursForRecolouring() {
        Model.register(triangle(0), 90003);
        Model model = Model.getModel(90003);
        // After lighting, triangleColours still holds the decoded colour, and faceHslA agrees with
        // it in the bits under 0xff80.
        model.light(64, 768, -50, -10, -50, true);
        assertEquals(0x2a50, model.triangleColours[0] & 0xffff);
        assertEquals(0x2a50 & 0xff80, model.faceHslA[0] & 0xff80);
        // recolor finds the face by its stored colour and replaces that colour.
        model.recolor(0x2a50, 0x1234);
        assertEquals(0x1234, model.triangleColours[0]);
    }

    @Test
    void drawingWithAUidFillsTheFaceAndRecordsTheUidUnderTheMouse() {
        // initDrawingArea and useViewport set up a 100-by-100 target for the 3D draw.
        Rasterizer2D.initDrawingArea(100, 100, new int[100 * 100]);
        Rasterizer3D.useViewport();
        Model.register(triangle(0), 90004);
        Model model = Model.getModel(90004);
        long uid = (5L << 32) | (2L << 28) | (3 << 14) | 4;
        // With picking on, a draw whose face covers (pickX, pickY) appends its uid to hoveredUids
        // and increments hoveredCount. Both are static, so the count is reset before each draw.
        Model.pickingEnabled = true;
        Model.hoveredCount = 0;
        Model.pickX = 50;
        Model.pickY = 30;
        model.renderAtPoint(0, 0, 65536, 0, 65536, 0, 0, 500, uid);
        assertEquals(1, Model.hoveredCount);
        assertEquals(uid, Model.hoveredUids[0]);
        // The face is drawn in the RGB of its HSL colour 0x2a50, while (5,95) stays empty.
        assertEquals(Rasterizer3D.hslToRgb[0x2a50], Rasterizer2D.pixels[30 * 100 + 50]);
        assertEquals(0, Rasterizer2D.pixels[95 * 100 + 5]);
        Model.pickX = 5;
        Model.pickY = 95;
        Model.hoveredCount = 0;
        model.renderAtPoint(0, 0, 65536, 0, 65536, 0, 0, 500, uid);
        // With the pick point moved to the empty corner, nothing is recorded.
        assertEquals(0, Model.hoveredCount);
        // tagOf and uidOf round-trip the uid, and the tag has bits set under the mask 0x7fff <<
        // 14.
        assertEquals(uid, Model.uidOf(Model.tagOf(uid)));
        assertNotEquals(0, Model.tagOf(uid) & 0x7fff << 14);
    }
}
