/*
 * Lowers the drawn height of race NPCs by TRACK_RISE when they stand on plane 0 on a lane or
 * marker tile inside a fixed world box, and returns every other height unchanged.
 */
package com.bribevex.expansion;

import com.bribevex.Client;
import com.bribevex.entity.Npc;
import com.bribevex.scene.SceneGraph;

public final class RaceHeight713 {
	public static final int TRACK_RISE = 16;
	public static int adjust(int height, Npc npc, int plane, SceneGraph graph) {
		if(npc == null || npc.desc == null || npc.desc.id < TerrorbirdRaceAssets704.FIRST_NPC || npc.desc.id > TerrorbirdRaceAssets704.LAST_NPC || plane != 0 || graph == null) return height;
		Client client = Client.instance;
		if(client == null) return height;
		// Positions are in 1/128-tile units, so the shift gives the tile inside the 104-tile
		// loaded area.
		int localX = npc.x >> 7, localY = npc.y >> 7;
		if(localX < 0 || localX >= 104 || localY < 0 || localY >= 104) return height;
		// Regions count in 8-tile chunks, and the loaded area starts six chunks back, so regionX
		// 462 with localX 50 gives 456 * 8 + 50 = 3698.
		int worldX = (client.currentRegionX - 6) * 8 + localX;
		int worldY = (client.currentRegionY - 6) * 8 + localY;
		if(worldX < 3698 || worldX > 3705 || worldY < 2970 || worldY > 2975) return height;
		// The uid gives the type (read through ContentLimits639.objectFromTag), matched against LANE and MARKER.
		int type = com.bribevex.raids.ContentLimits639.objectFromTag(graph.getGroundDecorationUid(plane, localX, localY));
		return type == 32645 || type == 32646 ? height - TRACK_RISE : height;
	}
	private RaceHeight713() {}
}
