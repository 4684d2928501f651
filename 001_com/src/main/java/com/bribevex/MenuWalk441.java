/*
 * Snapshots the scene, region base, plane and ground tile under the saved click when an open menu
 * holds a walk entry, then, when a walk row is chosen, writes that tile into SceneGraph's
 * clicked-tile fields. capture must run before choose, and they share static state that choose
 * consumes once.
 */
package com.bribevex;

import com.bribevex.entity.model.ClickAccuracy414;
import com.bribevex.scene.SceneGraph;

import java.lang.reflect.Field;

/** Remembers the ground tile under an open menu with a walk option and applies it when that option is chosen. */
public final class MenuWalk441 {
    private MenuWalk441() {
    }

    /**
     * Client fields are resolved reflectively at class load; a missing field fails initialization.
     */
    private static final Field OPEN = field("menuOpen");
    private static final Field ROWS = field("menuActionRow");
    private static final Field TYPES = field("menuActionTypes");
    private static final Field BASEX = field("regionBaseX");
    private static final Field BASEY = field("regionBaseY");
    private static final Field PLANE = field("plane");
    private static final Field SCENE = field("scene");
    private static final Field CLICKED;
    static {
        try {
            CLICKED = SceneGraph.class.getDeclaredField("clicked");
            CLICKED.setAccessible(true);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }
    /**
     * Single snapshot shared by capture and choose; a new capture overwrites it.
     */
    private static Client owner; private static Object scene; private static int baseX, baseY, plane, tileX, tileY; private static boolean captured;

    private static Field field(String name) {
        try {
            Field field = Client.class.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public static void capture(Client client) {
        // Reset first so any early return leaves no usable snapshot and the tile at -1.
        owner = null; captured = false; tileX = tileY = -1;
        try {
            if (!Client.loggedIn || !OPEN.getBoolean(client)) return;
            int[] types = (int[]) TYPES.get(client);
            int rows = ROWS.getInt(client);
            boolean walk = false;
            if (types == null) return;
            // Scans only rows present in both the row count and the array, matching 519 or 2519.
            for (int i = 0; i < Math.min(rows, types.length); i++) if (types[i] == 519 || types[i] == 2519) { walk = true; break; }
            if (!walk) return;
            owner = client; scene = SCENE.get(client); baseX = BASEX.getInt(client);
            baseY = BASEY.getInt(client); plane = PLANE.getInt(client); captured = true;
            // When groundAt returns null the tile stays -1, so choose later skips setting it.
            int[] ground = ClickAccuracy414.groundAt(Input437.frame(client), client.saveClickX, client.saveClickY);
            if (ground != null) { tileX = ground[0]; tileY = ground[1]; }
        } catch (IllegalAccessException e) { throw new IllegalStateException(e); }
    }

    public static boolean choose(Client client, int row) {
        try {
            if (!OPEN.getBoolean(client) || row < 0) return false;
            int[] types = (int[]) TYPES.get(client);
            if (types == null || row >= ROWS.getInt(client) || row >= types.length) return false;
            int type = types[row];
            // Strips the 2000 offset, so 2519 is handled like 519.
            if (type >= 2000) type -= 2000;
            if (type != 519 || owner != client || !captured) return false;
            // Cleared before the checks below, so a snapshot is used at most once.
            captured = false;
            // A changed scene, base or plane makes the snapshot stale; the row still counts as
            // handled.
            if (!Client.loggedIn || SCENE.get(client) != scene || BASEX.getInt(client) != baseX || BASEY.getInt(client) != baseY || PLANE.getInt(client) != plane) return true;
            // Tile indices must lie in 0..103.
            if (tileX < 0 || tileY < 0 || tileX >= 104 || tileY >= 104) return true;
            CLICKED.setBoolean(null, false); SceneGraph.clickedTileX = tileX; SceneGraph.clickedTileY = tileY;
            return true;
        } catch (IllegalAccessException e) { throw new IllegalStateException(e); }
    }
}
