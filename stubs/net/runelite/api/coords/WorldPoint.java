// Stand-in for the RuneLite API WorldPoint class (external, not available): world tile position and plane.
package net.runelite.api.coords;

import net.runelite.api.Client;

public final class WorldPoint {
    private final int x, y, plane;

    public WorldPoint(int x, int y, int plane) {
        this.x = x;
        this.y = y;
        this.plane = plane;
    }

    /** Scene-local position to world tile: the region base plus local >> 7, on the client's plane. */
    public static WorldPoint fromLocal(Client client, LocalPoint local) {
        return new WorldPoint(client.getBaseX() + (local.getX() >> 7), client.getBaseY() + (local.getY() >> 7),
            client.getPlane());
    }

    public int getX() { return x; }

    public int getY() { return y; }

    public int getPlane() { return plane; }
}
