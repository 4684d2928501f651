package com.bribevex;

import com.bribevex.entity.Mob;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

/*
 * Entity anchors driven by server widget-text commands (widget 59994):
 *   "ppanchor:npc <index> <x> <y>" / "ppanchor:player <index> <x> <y>" hold that entity on the
 *   absolute tile (x, y) until "ppanchor:clear", logout or the entity leaves view.
 * Anything else is not this class's text and returns false, so the next handler sees it.
 */
public final class EntityAnchor591 {
    public static final int WIDGET = 59994;
    private static final String PREFIX = "ppanchor:";

    /** Per client: key (npc index, or player index + 65536) to the anchored absolute tile. */
    private static final Map<Client, Map<Integer, int[]>> anchors = new WeakHashMap<>();

    private EntityAnchor591() {
    }

    /** True for every "ppanchor:" text on WIDGET, also when malformed (it is consumed and ignored). */
    public static boolean receive(Client client, String command, int packetType) {
        if (packetType != WIDGET || command == null || !command.startsWith(PREFIX)) return false;
        String action = command.substring(PREFIX.length());
        if (action.equals("clear")) {
            anchors.remove(client);
            return true;
        }
        String[] fields = action.split(" ");
        if (fields.length != 4 || !fields[0].equals("npc") && !fields[0].equals("player")) return true;
        int[] values = new int[3];
        try {
            for (int i = 0; i < 3; i++) values[i] = Integer.parseInt(fields[i + 1]);
        } catch (NumberFormatException e) {
            return true;
        }
        boolean npc = fields[0].equals("npc");
        if (values[0] < 0 || values[0] >= (npc ? client.npcs.length : client.players.length)) return true;
        anchors.computeIfAbsent(client, c -> new LinkedHashMap<>()).put(npc ? values[0] : values[0] + 65536, new int[] { values[1], values[2] });
        return true;
    }

    /** Each logic step, before entities move: anchored entities are put back on their tile with no path left. */
    public static void tick(Client client) {
        Map<Integer, int[]> held = anchors.get(client);
        if (held == null) return;
        if (!Client.loggedIn) {
            anchors.remove(client);
            return;
        }
        held.entrySet().removeIf(entry -> {
            int key = entry.getKey();
            Mob mob = key >= 65536 ? client.players[key - 65536] : client.npcs[key];
            if (mob == null) return true;
            int[] tile = entry.getValue();
            mob.x = (tile[0] - client.regionBaseX) * 128 + mob.size * 64;
            mob.y = (tile[1] - client.regionBaseY) * 128 + mob.size * 64;
            mob.remainingPath = 0;
            return false;
        });
        if (held.isEmpty()) anchors.remove(client);
    }
}
