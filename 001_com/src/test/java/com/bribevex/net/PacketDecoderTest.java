package com.bribevex.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

import com.bribevex.Client;
import com.bribevex.entity.Player;
import com.bribevex.io.Buffer;

/** Scene packets as the server sends them. Needs a display (Client is an Applet): HEADLESS=false. */
class PacketDecoderTest {
    /** A constructed (instanced) region sets the region base and builds the scene from its chunks. */
    @Test
    void constructedRegionBuildsTheInstancedScene() {
        ByteBuffer packet = ByteBuffer.allocate(5 + 4 * 13 * 13 * 4);
        packet.putShort((short) 400).putShort((short) 402).put((byte) 0);
        for (int i = 0; i < 4 * 13 * 13; i++) packet.putInt(i == 0 ? 400 << 14 | 402 << 3 | 1 << 1 : -1);
        Client client = new Client();
        PacketDecoder.handle(client, PacketDecoder.CONSTRUCTED_REGION, new Buffer(packet.array()));
        assertEquals((400 - 6) * 8, client.regionBaseX);
        assertEquals((402 - 6) * 8, client.regionBaseY);
        assertEquals(2, client.loadingStage);
        assertNotNull(client.scene.tileArray[0][0][0].mySimpleTile, "blank ground where no map data is found");
    }

    /** The forced-move mask moves a player from tile to tile over the given cycles and lands on the last. */
    @Test
    void forcedMoveCarriesThePlayerToItsDestination() {
        byte[] update = {0, 1, 0, 5, (byte) PacketDecoder.FORCED_MOVE, 10, 10, 14, 10, 0, 0, 0, 4};
        Client client = new Client();
        PacketDecoder.handle(client, PacketDecoder.PLAYER_UPDATE, new Buffer(update));
        Player player = client.players[5];
        for (int i = 0; i < 4; i++, Client.tick++) player.cycle();
        assertEquals(14 * 128 + 64, player.x);
        assertEquals(10 * 128 + 64, player.y);
    }

    /** A projectile flies from its start tile to its end tile over its cycles (the Titans' rain uses it). */
    @Test
    void projectileFliesToItsEndTile() {
        byte[] packet = {10, 10, 14, 10, 0, 0, 0, 1, 80, 40, 0, 0, 0, 20, 16, 0};
        Client client = new Client();
        client.loadRegion();
        PacketDecoder.handle(client, PacketDecoder.PROJECTILE, new Buffer(packet));
        com.bribevex.scene.Projectile projectile = client.projectiles.getFirst();
        for (int i = 0; i <= 20; i++, Client.tick++) client.processSceneCycle();
        assertEquals(14 * 128 + 64, Math.round(projectile.x));
        assertEquals(-40, Math.round(projectile.height));
    }

    /** The warming NPC 7584 shows no zero hits; other NPCs do. */
    @Test
    void zeroHitsOnTheWarmingNpcAreDropped() {
        com.bribevex.raids.ContentLimits639.resetNetwork();
        Client client = new Client();
        PacketDecoder.handle(client, PacketDecoder.NPC_UPDATE, new Buffer(npcHit(1, 7584)));
        PacketDecoder.handle(client, PacketDecoder.NPC_UPDATE, new Buffer(npcHit(2, 1)));
        assertEquals(0, client.npcs[1].hitCycles[0], "no splat on 7584");
        assertEquals(Client.tick + 70, client.npcs[2].hitCycles[0]);
    }

    /** One NPC update: index, no removal, type id (14 bits), tile 10,10, then the hit mask with 0 damage. */
    private static byte[] npcHit(int index, int type) {
        long bits = (long) index << 34 | 1L << 32 | (long) type << 18 | 10 << 11 | 10 << 4;
        ByteBuffer packet = ByteBuffer.allocate(2 + 6 + 1 + 4);
        packet.putShort((short) 1).putShort((short) (bits >> 32)).putInt((int) bits);
        return packet.put((byte) PacketDecoder.NPC_HIT).put(new byte[] {0, 0, 5, 10}).array();
    }
}
