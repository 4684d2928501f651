package com.bribevex.expansion;

import com.bribevex.Client;

import java.lang.reflect.Field;

/**
 * Flattens the map squares under the plinko board to a single height on plane 0.
 */
public final class PlinkoPad713 {
    /** Inclusive world-tile bounds of the flattened area. */
    public static final int MIN_X = 3687 - 3, MAX_X = 3687 + 4;
    /**
     * An 8 by 8 tile area, centre - 3 .. centre + 4 on each axis.
     */
    public static final int MIN_Y = 2969 - 3, MAX_Y = 2969 + 4;
    /**
     * The same base height render uses for the board.
     */
    public static final int LEVEL = -40;
    private static final Field BASE_X = field("regionBaseX");
    private static final Field BASE_Y = field("regionBaseY");

    private static Field field(String name) {
        try {
            Field field = Client.class.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException e) { throw new ExceptionInInitializerError(e); }
    }

    /** Sets plane-0 heights inside the bounds to LEVEL and returns how many squares were changed. */
    public static int flatten(int[][][] heights, int baseX, int baseY, int sizeX, int sizeY) {
        // Only plane 0 is written. A null or empty heightmap changes nothing and returns 0.
        if (heights == null || heights.length == 0 || heights[0] == null) return 0;
        // Clamped to tiles 0..103, to the 64-tile window starting at sizeX/sizeY, and to the board
        // bounds. For example, baseX 3648 and sizeX 0 give columns 36..43.
        int minX = Math.max(Math.max(0, sizeX), MIN_X - baseX);
        int maxX = Math.min(Math.min(103, sizeX + 63), MAX_X - baseX);
        int minY = Math.max(Math.max(0, sizeY), MIN_Y - baseY);
        int maxY = Math.min(Math.min(103, sizeY + 63), MAX_Y - baseY);
        int flattened = 0;
        for (int x = minX; x <= maxX; ++x)
            for (int y = minY; y <= maxY; ++y) {
                // Columns or rows shorter than the bounds are skipped, not written.
                if (x >= heights[0].length || y >= heights[0][x].length) continue;
                heights[0][x][y] = LEVEL;
                ++flattened;
            }
        return flattened;
    }

    /** Flattens the given heightmap using the client's current region base. */
    public static void apply(int[][][] heights, int sizeX, int sizeY) {
        // With no client instance there is no region base, so nothing is changed.
        Client client = Client.instance;
        if (client == null) return;
        try {
            flatten(heights, BASE_X.getInt(client), BASE_Y.getInt(client), sizeX, sizeY);
        } catch (IllegalAccessException e) { throw new IllegalStateException(e); }
    }

    private PlinkoPad713() {}
}
