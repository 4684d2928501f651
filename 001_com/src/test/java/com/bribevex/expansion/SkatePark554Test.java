/*
 * Checks the skate park. Skateboard529.installSequences fills every park sequence, and
 * SkatePark554.Mesh turns quads into two-sided triangles that build centres. The ramp height and
 * rail pitch functions meet at their joins, and active and progress follow a player's
 * forced-movement window.
 */
package com.bribevex.expansion;

import com.bribevex.Client;
import com.bribevex.cache.anim.Animation;
import com.bribevex.entity.Player;
import com.bribevex.entity.model.Model;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SkatePark554Test {
    @Test
    void boardSequencesInstallEveryParkSequence() {
        // A fresh table of 21417 slots shows which ids installSequences fills.
        Animation.animations = new Animation[21417];
        Skateboard529.installSequences();
        // park moves, the wide park moves, the McTwist, halfpipe, rail, pad, coping and bowl
        for (int id : new int[] { 15902, 15910, 15982, 16200, 16231, 16832, 16000, 16300, 16800, 16900, 17000, 17300, 24000, 32703 }) {
            assertNotNull(Animation.animations[id], "sequence " + id);
            // 15902 is installed but is not a park animation.
            assertTrue(id == 15902 || SkatePark554.animation(id), "park animation " + id);
        }
        // 15983 is neither installed nor a park animation.
        assertNull(Animation.animations[15983]);
        assertFalse(SkatePark554.animation(15983));
        // Sequence 15916 starts at frame 0 of the board frame group.
        assertEquals(Skateboard529.GROUP << 16, Animation.animations[15916].primaryFrames[0]);
    }

    @Test
    void aQuadIsTwoFrontAndTwoBackTrianglesAndBuildTurnsHeightIntoModelY() {
        SkatePark554.Mesh mesh = new SkatePark554.Mesh();
        int colour = SkatePark554.colour(0xff0000);
        // The arguments are four x, y, z corners and a colour, describing a 128-unit square at
        // height 10.
        mesh.quad(0, 10, 0, 128, 10, 0, 128, 10, 128, 0, 10, 128, colour);
        // build subtracts 64 from x and 32 from z and negates y, so (0,10,0) becomes (-64,-10,-32)
        // and (128,10,128) becomes (64,-10,96).
        Model model = mesh.build(64, 32);
        assertEquals(4, model.numTriangles);
        int[][] corners = { { -64, -32 }, { 64, -32 }, { 64, 96 }, { -64, 96 } };
        // Faces 0 and 1 cover the front of the quad, and faces 2 and 3 use the same corners in
        // reverse winding for the back.
        int[][] order = { { 0, 1, 2 }, { 0, 2, 3 }, { 0, 2, 1 }, { 0, 3, 2 } };
        for (int face = 0; face < 4; face++) {
            int[] points = { model.facePointA[face], model.facePointB[face], model.facePointC[face] };
            for (int k = 0; k < 3; k++) {
                assertArrayEquals(corners[order[face][k]], new int[] { model.vertexX[points[k]], model.vertexZ[points[k]] }, "face " + face);
                assertEquals(-10, model.vertexY[points[k]]);
            }
            assertEquals(colour, model.triangleColours[face] & 0xffff);
        }
        // faceHslA is filled, as lighting does.
        assertNotNull(model.faceHslA);
        // pure red: hue 0, saturation 7, lightness 64
        assertEquals(960, colour);
    }

    @Test
    void rampShapesMeetAtTheJoinsAndHoldTheParkArt() {
        // megaHeight is 384 at 17, 0 at 22 and 39, and 224 at both 25 and 32.
        assertEquals(384, SkatePark554.megaHeight(17), 1e-9);
        assertEquals(0, SkatePark554.megaHeight(22), 1e-9);
        assertEquals(224, SkatePark554.megaHeight(25), 1e-9);
        assertEquals(224, SkatePark554.megaHeight(32), 1e-9);
        assertEquals(0, SkatePark554.megaHeight(39), 1e-9);
        // the graffiti throws when a tag rises within 6 of the wall top
        assertDoesNotThrow(() -> MegaRampGraffiti568.paint(new SkatePark554.Mesh()));
        // double set: the landing is the sixth tread (96), the top the twelfth (192)
        assertEquals(0, SkatePark554.doubleSetHeight(32), 1e-9);
        // 96 over six treads and 192 over twelve both give 16 per tread.
        assertEquals(96, SkatePark554.doubleSetHeight(36), 1e-9);
        assertEquals(192, SkatePark554.doubleSetHeight(40), 1e-9);
        assertEquals(0, SkatePark554.centerRailPitch(36), 1e-9);
        // At 33 the rail falls 1 in 4, a pitch of -atan(0.25), and at 36 it is level.
        assertEquals(-Math.atan(.25), SkatePark554.centerRailPitch(33), 1e-9);
    }

    @Test
    void aParkMoveIsActiveWhileItsForcedMoveWindowIsSet() {
        Player player = new Player();
        player.emoteAnimation = 15916;
        // The window is read against the static Client.tick.
        player.startForceMovement = Client.tick;
        player.endForceMovement = Client.tick + 100;
        assertTrue(SkatePark554.active(player));
        player.startForceMovement = Client.tick - 50;
        player.endForceMovement = Client.tick + 50;
        // Fifty ticks into a 100-tick window gives 0.5.
        assertEquals(.5, SkatePark554.progress(player), 1e-9);
        player.startForceMovement = player.endForceMovement = 0;
        // A zeroed window is inactive.
        assertFalse(SkatePark554.active(player));
        player.emoteAnimation = 808;
        player.endForceMovement = Client.tick + 10;
        // A non-park emote is inactive even inside a window.
        assertFalse(SkatePark554.active(player));
    }
}
