package com.bribevex.scene;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bribevex.Client;
import com.bribevex.FpsOptions;
import com.bribevex.cache.def.ObjectDefinition;
import com.bribevex.FpsScene;
import com.bribevex.draw.Rasterizer2D;
import com.bribevex.draw.Rasterizer3D;
import com.bribevex.entity.model.Model;
import com.bribevex.raids.ContentLimits639;

import org.junit.jupiter.api.Test;

class SceneGraphTest {
    @Test
    void rendersGroundAndEntitiesAndResolvesTheClickedTile() throws Exception {
        int[] pixels = new int[200 * 200];
        Rasterizer2D.initDrawingArea(200, 200, pixels);
        Rasterizer3D.reposition(200, 200);
        SceneGraph scene = new SceneGraph();
        scene.buildGround();
        // An entity inserted the way PlinkoMotion714 does it (the 13-argument method), and a picked model.
        Class.forName("com.bribevex.expansion.PlinkoMotion714");
        Model marker = flat();
        assertTrue(scene.addTemporary(0, 50 * 128 + 64, 50 * 128 + 64, 0, marker, 0, 0x20000000 | 7 << 14, 1));
        SceneGraph.clickTile(100, 100);
        Model.pickingEnabled = true;
        Model.pickX = 100;
        Model.pickY = 100;
        Model.hoveredCount = 0;
        // Straight down (pitch 512) from 1000 units above the middle of tile 50,50, at full size.
        boolean boost = FpsOptions.mobile;
        FpsOptions.mobile = false;
        try {
            FpsScene.render(scene, 50 * 128 + 64, 50 * 128 + 64, 0, -1000, 0, 512);
        } finally {
            FpsOptions.mobile = boost;
        }
        assertEquals(50, SceneGraph.clickedTileX);
        assertEquals(50, SceneGraph.clickedTileY);
        assertTrue(pixels[0] != 0 && pixels[199 * 200 + 199] != 0, "ground covers the view");
        assertEquals(1, Model.hoveredCount);
        assertEquals(Model.uidOf(0x20000000 | 7 << 14), Model.hoveredUids[0]);
    }

    /**
     * A wall placed with the 15-bit form of a Royal Titans id shows as its native (usable,
     * red) object on the minimap, and the minimap and compass turn with the camera.
     */
    @Test
    void minimapResolvesTitanWallsAndTurnsWithTheCamera() {
        Model.init();
        Client client = new Client();
        client.regionBaseX = 2896;
        client.regionBaseY = 9520;
        client.scene = new SceneGraph();
        client.scene.buildGround();
        assertTrue(client.scene.addObject(56001 & 0x7fff, 0, 48, 48, 0, 0));
        client.loadingStage = 2;
        Client.localPlayer = new com.bribevex.entity.Player();
        Client.localPlayer.x = Client.localPlayer.y = 48 * 128 + 64;
        Client.ScreenMode mode = Client.frameMode;
        Client.frameMode = Client.ScreenMode.FIXED;
        int[] pixels = new int[765 * 503];
        Rasterizer2D.initDrawingArea(503, 765, pixels);
        try {
            com.bribevex.Minimap.draw(client);
            assertEquals(0xee0000, pixels[83 * 765 + 640], "west wall of the player's tile, left of the centre");
            assertEquals(0xcc0000, pixels[12 * 765 + 546], "compass needle points up");
            client.cameraHorizontal = 1024;
            com.bribevex.Minimap.draw(client);
            assertEquals(0xee0000, pixels[85 * 765 + 644], "half a turn puts it right of the centre");
            assertEquals(0xcc0000, pixels[36 * 765 + 546], "and the needle down");
        } finally {
            Client.localPlayer = null;
            Client.frameMode = mode;
        }
    }

    /** A horizontal triangle 10 units above the ground, facing both ways. */
    private static Model flat() {
        Model m = new Model(false);
        m.numVertices = 3;
        m.vertexX = new int[] {-64, 64, 0};
        m.vertexY = new int[] {-10, -10, -10};
        m.vertexZ = new int[] {-64, -64, 64};
        m.numTriangles = 2;
        m.facePointA = new int[] {0, 0};
        m.facePointB = new int[] {1, 2};
        m.facePointC = new int[] {2, 1};
        m.triangleColours = new short[] {100, 100};
        m.calculateDistances();
        return m;
    }

    @Test
    void decodesTerrainHeightsAndFloors() {
        byte[] data = new byte[4 * 64 * 64 + 3];
        // Tile 0,0 of plane 0: underlay 3, then height 10; every other tile ends at once (opcode 0).
        data[0] = 81 + 3;
        data[1] = 1;
        data[2] = 10;
        SceneGraph scene = new SceneGraph();
        scene.decodeTerrain(data, 8, 8);
        assertEquals(-80, scene.heightMap[0][8][8]);
        assertEquals(3, scene.underlays[0][8][8]);
        assertEquals(0, scene.heightMap[0][9][8]);
        assertEquals(-800, scene.heightMap[1][8][8]);
    }

    /** Coloured Plinko pegs are picked as their plain node, marquee pieces as the marquee tag. */
    @Test
    void plinkoPiecesArePickedAsTheirTagIds() {
        Model.init();
        SceneGraph scene = new SceneGraph();
        assertTrue(scene.addObject(64050, 0, 10, 10, 10, 0));
        assertEquals(32543, ContentLimits639.objectFromTag(scene.getGameObjectUid(0, 10, 10)));
        assertEquals(32538, ContentLimits639.objectFromTag(SceneGraph.objectUid(64290, 0, 0)));
    }

    /** An object below 32767 next to one above it: each uid reads back (objectFromTag) as its own id. */
    @Test
    void lowAndHighObjectIdsReadBackAsThemselves() {
        SceneGraph scene = new SceneGraph();
        assertTrue(scene.addObject(62160, 0, 54, 52, 10, 0));
        assertTrue(scene.addObject(0, 0, 55, 52, 10, 0));
        assertEquals(62160, ContentLimits639.objectFromTag(scene.getGameObjectUid(0, 54, 52)));
        assertEquals(0, ContentLimits639.objectFromTag(scene.getGameObjectUid(0, 55, 52)));
    }

    /** An object with a sequence (Royal Titans lava) is drawn in its animation frame, not as the still model. */
    @Test
    void animatedObjectsAreDrawnInTheirSequenceFrame() {
        Model.init();
        int[] pixels = new int[100 * 100];
        Rasterizer2D.initDrawingArea(100, 100, pixels);
        Rasterizer3D.reposition(100, 100);
        SceneGraph scene = new SceneGraph();
        assertTrue(scene.addObject(32735, 0, 50, 50, 10, 0));
        SceneGraph.SceneObject lava = scene.tileArray[0][50][50].gameObjects[0];
        Model still = ObjectDefinition.lookup(32735).modelAt(10, 0, 0, 0, 0, 0, -1);
        assertSame(still, lava.renderable);
        Client.tick++;
        scene.render(50 * 128 + 64, 50 * 128 + 64, 0, -1000, 0, 512);
        assertNotSame(still, lava.renderable);
    }
}
