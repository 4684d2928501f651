/*
 * Shows a shrinking countdown bar above one world tile after a message for component 1900693
 * arrives. receive parses the message into static state: the client, world tile, plane and a
 * deadline in client ticks. render, called with a client, turns that state into a screen position
 * and draws through drawBar. The bar shows only while the current plane matches and markerAt finds
 * the expected object on the tile. Any error while rendering sets failed, which turns the overlay
 * off from then on.
 */
package com.bribevex.expansion;

import com.bribevex.Client;
import com.bribevex.draw.Rasterizer2D;
import com.bribevex.scene.SceneGraph;

import java.lang.reflect.Field;

public final class RoyalTitansSafeMarker693
{
    public static final int COMPONENT = 1900693;

    private static final String PREFIX = "PP_RT_SAFE:";
    private static final int CYCLES_PER_GAME_TICK = 30;
    private static final int MAX_CYCLES = 180;
    private static final int ORANGE = 0xFF9826; // #FF9826
    private static final int DARK = 0x4D2913; // #4D2913
    private static final int OUTLINE = 0x241607; // #241607

    /**
     * The client that received the marker; remainingCycles returns 0 for any other client.
     */
    private static Client owner;
    private static int worldX;
    private static int worldY;
    private static int plane;
    private static int deadline;
    private static int receivedAt;
    private static boolean active;

    /**
     * Client fields read by reflection, resolved on the first render by init; failed stops all
     * later rendering once anything has gone wrong.
     */
    private static Field baseX;
    private static Field baseY;
    private static Field currentPlane;
    private static Field scene;
    private static boolean failed;

    private RoyalTitansSafeMarker693()
    {
    }

    private static Field field(String name) throws Exception
    {
        Field result = Client.class.getDeclaredField(name);
        result.setAccessible(true);
        return result;
    }

    private static void init() throws Exception
    {
        if (scene != null) return;
        baseX = field("regionBaseX");
        baseY = field("regionBaseY");
        currentPlane = field("plane");
        scene = field("scene");
    }

    /**
     * Returns false only for other components, so the caller can pass the message on; every
     * message for this component is consumed. Anything that is not a well-formed PREFIX
     * x:y:plane:ticks message clears the marker. For example, PP_RT_SAFE:3200:3210:0:4 received at
     * tick 1000 gives a deadline of 1000 + 4 * 30 = 1120. A ticks value of 0 stores the tile but
     * leaves the marker inactive.
     */
    public static boolean receive(Client client, String data, int component)
    {
        if (component != COMPONENT) return false;
        if (data == null || !data.startsWith(PREFIX))
        {
            clear();
            return true;
        }
        if (data.equals(PREFIX + "CLEAR"))
        {
            clear();
            return true;
        }

        try
        {
            // The -1 limit keeps trailing empty fields, so 1:2:0: gives four parts and then fails
            // to parse.
            String[] parts = data.substring(PREFIX.length()).split(":", -1);
            if (parts.length != 4)
            {
                clear();
                return true;
            }

            int localX = Integer.parseInt(parts[0]);
            int localY = Integer.parseInt(parts[1]);
            int z = Integer.parseInt(parts[2]);
            int cycles = Integer.parseInt(parts[3]);
            if (localX < 0 || localX > 16383 || localY < 0 || localY > 16383
                    || z < 0 || z > 3 || cycles < 0 || cycles > 6)
            {
                clear();
                return true;
            }

            owner = client;
            worldX = localX;
            worldY = localY;
            plane = z;
            receivedAt = Client.tick;
            deadline = receivedAt + cycles * CYCLES_PER_GAME_TICK;
            active = cycles > 0;
        }
        catch (RuntimeException ignored)
        {
            clear();
        }
        return true;
    }

    public static void clear()
    {
        active = false;
        owner = null;
        deadline = 0;
        receivedAt = 0;
    }

    public static int remainingCycles(Client client, int tick)
    {
        // A tick earlier than receivedAt counts as expired. The result is capped at MAX_CYCLES,
        // the most that six game ticks can give.
        if (!active || owner != client || tick < receivedAt) return 0;
        return Math.max(0, Math.min(MAX_CYCLES, deadline - tick));
    }

    public static int fillWidth(int fullWidth, int remainingCycles)
    {
        if (fullWidth <= 0 || remainingCycles <= 0) return 0;
        // The fill is proportional, rounded up, and never below one pixel while time remains. With
        // width 34, 90 cycles give ceil(34 * 90 / 180) = 17, and 1 cycle gives 1.
        return Math.max(1, (int) Math.ceil(fullWidth * Math.min(MAX_CYCLES, remainingCycles) / (double) MAX_CYCLES));
    }

    public static boolean markerAt(SceneGraph sceneGraph, int z, int localX, int localY)
    {
        if (sceneGraph == null || z < 0 || z > 3 || localX < 1 || localX > 102 || localY < 1 || localY > 102)
            return false;
        int uid = sceneGraph.getGameObjectUid(z, localX, localY);
        // The object on that tile must carry 32745 in its uid (read through
        // ContentLimits639.objectFromTag). A uid of 0 means there is no object.
        return uid != 0 && com.bribevex.raids.ContentLimits639.objectFromTag(uid) == 32745;
    }

    public static void drawBar(int centerX, int y, int fullWidth, int remainingCycles)
    {
        if (remainingCycles <= 0 || fullWidth < 1 || Rasterizer2D.pixels == null) return;
        int x = centerX - fullWidth / 2;
        // An outline two pixels wider and taller frames the dark five-pixel bar, and the orange
        // fill is drawn over it from the left edge.
        Rasterizer2D.drawBox(x - 1, y - 1, fullWidth + 2, 7, OUTLINE);
        Rasterizer2D.drawBox(x, y, fullWidth, 5, DARK);
        Rasterizer2D.drawBox(x, y, fillWidth(fullWidth, remainingCycles), 5, ORANGE);
    }

    public static void render(Client client)
    {
        if (failed || client == null || remainingCycles(client, Client.tick) == 0) return;
        try
        {
            init();
            // Stored coordinates are world tiles; subtracting the region base gives scene-local
            // tiles for markerAt and projection.
            int localX = worldX - baseX.getInt(client);
            int localY = worldY - baseY.getInt(client);
            int z = currentPlane.getInt(client);
            if (z != plane || !markerAt((SceneGraph) scene.get(client), z, localX, localY)) return;

            int oldX = client.spriteDrawX;
            int oldY = client.spriteDrawY;
            try
            {
                // Projects the centre of the tile (128 units per tile, plus 64) at height 48. The
                // drawing position fields are put back afterwards, so later drawing that reads
                // them is unaffected.
                client.calcEntityScreenPos(localX * 128 + 64, 48, localY * 128 + 64);
                if (client.spriteDrawX >= 0 && client.spriteDrawY >= 0)
                    drawBar(client.spriteDrawX, client.spriteDrawY - 2, 34, remainingCycles(client, Client.tick));
            }
            finally
            {
                client.spriteDrawX = oldX;
                client.spriteDrawY = oldY;
            }
        }
        catch (Throwable throwable)
        {
            failed = true;
            System.err.println("[RoyalTitans] Safe marker overlay disabled: " + throwable);
        }
    }
}
