/*
 * Checks Player appearance. getRotatedModel merges the identity-kit parts named by equipment
 * entries (kit id plus 256, item id plus 512), and worn items can hide kits or drop face
 * priorities. It also keeps models apart for appearances that could hash alike, and applies the
 * skateboard rider pose. updateAppearance is checked against a hand-written server block. Each
 * test replaces the static IdentityKit.kits table with small synthetic parts before building.
 */
package com.bribevex.entity;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.bribevex.entity.model.IdentityKit;
import com.bribevex.entity.model.Model;
import com.bribevex.expansion.Skateboard529;
import com.bribevex.io.Buffer;

import org.junit.jupiter.api.Test;

class PlayerTest {
    /** A body part of the given number of faces, with mixed face priorities. */
    static Model part(int faces) {
        Model m = new Model(false);
        m.numVertices = faces * 3;
        m.vertexX = new int[m.numVertices];
        m.vertexY = new int[m.numVertices];
        m.vertexZ = new int[m.numVertices];
        m.vertexVSkin = new int[m.numVertices];
        m.numTriangles = faces;
        m.facePointA = new int[faces];
        m.facePointB = new int[faces];
        m.facePointC = new int[faces];
        m.triangleColours = new short[faces];
        m.face_render_priorities = new byte[faces];
        for (int f = 0; f < faces; f++) {
            m.facePointA[f] = 3 * f;
            m.facePointB[f] = 3 * f + 1;
            m.facePointC[f] = 3 * f + 2;
            m.vertexX[3 * f + 1] = 40;
            m.vertexY[3 * f + 2] = -80;
            m.face_render_priorities[f] = (byte) f;
        }
        return m;
    }

    /**
     * Every bodyModel call builds a separate Model, and a kit's face count shows up in the merged
     * triangle total.
     */
    static IdentityKit kit(int faces) {
        return new IdentityKit() {
            @Override
            public Model bodyModel() {
                return part(faces);
            }
        };
    }

    @Test
    void appearanceBuildHidesKitsUnderArmourAndOrdersDepthForVoid() {
        // Kit 0 has two faces and kit 1 has one, so entries 256 and 257 give 2 + 1 = 3 triangles.
        IdentityKit.kits = new IdentityKit[] {kit(2), kit(1)};
        Player plain = new Player();
        plain.visible = true;
        plain.equipment[4] = 256;
        plain.equipment[8] = 257;
        Model body = plain.getRotatedModel();
        assertEquals(3, body.numTriangles);
        assertNotNull(body.face_render_priorities);

        // Samurai kasa (20035 + 512) hides the hair kit through ArmorFit413.kit.
        Player kasa = new Player();
        kasa.visible = true;
        kasa.equipment = plain.equipment.clone();
        kasa.equipment[0] = 20547;
        // The kasa removes kit 1 in slot 8, leaving kit 0's two faces.
        assertEquals(2, kasa.getRotatedModel().numTriangles);

        // A void melee helm (11665) needs depth order: ArmourDepthCompatibility.apply clears the priorities.
        Player helm = new Player();
        helm.visible = true;
        helm.equipment = plain.equipment.clone();
        helm.equipment[0] = 11665 + 512;
        assertNull(helm.getRotatedModel().face_render_priorities);
    }

    @Test
    void playersWhoseAppearanceHashesAlikeKeepTheirOwnModels() {
        IdentityKit[] kits = new IdentityKit[32];
        // Kit i has i + 1 faces, so the triangle count shows which kits were merged.
        for (int i = 0; i < kits.length; i++) kits[i] = kit(i + 1);
        IdentityKit.kits = kits;
        // Kit 0 and kit 31 in slots 4 and 5, then kit 1 and kit 0: one more in a slot and 31 fewer in the next.
        Player first = new Player();
        first.visible = true;
        first.equipment[4] = 256;
        first.equipment[5] = 256 + 31;
        Player second = new Player();
        second.visible = true;
        second.equipment[4] = 256 + 1;
        second.equipment[5] = 256;
        // Kits 0 and 31 give 1 + 32 triangles, while kits 1 and 0 give 2 + 1. If the second player
        // reused the first player's model it would show 33.
        assertEquals(1 + 32, first.getRotatedModel().numTriangles);
        assertEquals(2 + 1, second.getRotatedModel().numTriangles);
    }

    @Test
    void skateRiderPoseReachesTheBodyWhileItStillHasVertexGroups() {
        // Face 0 has every corner in group 0, the root marker Skateboard529.pose hides; face 1 is in group 1.
        Model body = part(2);
        // Vertices 3 to 5 belong to face 1, which moves that face into group 1.
        for (int v = 3; v < 6; v++) body.vertexVSkin[v] = 1;
        IdentityKit.kits = new IdentityKit[] {new IdentityKit() {
            @Override
            public Model bodyModel() {
                return body;
            }
        }};
        Player rider = new Player();
        rider.visible = true;
        rider.equipment[4] = 256;
        // Slot 3 holds the deck item id plus 512, which makes getRotatedModel pose the body as a
        // rider.
        rider.equipment[3] = Skateboard529.ITEM + 512;
        Model ridden = rider.getRotatedModel();
        assertEquals(-1, ridden.faceDrawType[0]);
        assertNotEquals(-1, ridden.faceDrawType[1]);
    }

    @Test
    void updateAppearanceReadsTheServerBlock() {
        // The block is written in the order updateAppearance reads it: gender, head icon, twelve
        // equipment shorts, five colour bytes, the idle and walk animations, the name and the
        // combat level. Sixty-four bytes is more than it needs.
        Buffer out = new Buffer(new byte[64]);
        out.writeByte(1);
        out.writeByte(8);
        // Zero leaves a slot empty, values from 256 are kits, and 4151 + 512 is a worn item.
        int[] slots = {0, 0, 0, 4151 + 512, 256 + 18, 0, 256 + 26, 256 + 36, 256, 256 + 33, 256 + 42, 256 + 10};
        for (int slot : slots) out.writeShort(slot);
        for (int i = 0; i < 5; i++) out.writeByte(i + 1);
        out.writeShort(808);
        // 65535 is read back as -1, meaning no walk animation.
        out.writeShort(65535);
        out.writeString("tester");
        out.writeByte(3);
        Player p = new Player();
        p.updateAppearance(new Buffer(out.payload));
        assertEquals(1, p.gender);
        assertEquals(8, p.headIcon, "the first curse overhead");
        assertArrayEquals(slots, p.equipment);
        assertArrayEquals(new int[] {1, 2, 3, 4, 5}, p.appearanceColors);
        assertEquals(808, p.idleAnimation);
        assertEquals(-1, p.walkAnimation);
        assertEquals("tester", p.name);
        assertEquals(3, p.combatLevel);
        // Reading the block also makes the player visible.
        assertEquals(true, p.isVisible());
    }
}
