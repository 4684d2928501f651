/*
 * Changes chat and name display while this client is in spectator view. active finds
 * Spectator291's per-client state by reflection and reports its view flag. localName,
 * filterPrivilege and watchedChat use that flag to show the formatted myUsername value, set the
 * local player's privilege to 2 and turn the local player's chat into a [Spectating] line.
 * overheadText and forcedEcho handle [Staff: text whatever the spectator state.
 */
package com.bribevex;

import com.bribevex.entity.Player;
import com.bribevex.util.StringUtils;

import java.lang.reflect.Field;
import java.util.Map;

/*
 * Chat handling while the local client is in spectator view.
 *
 * The local player's name and privilege are replaced while spectating,
 * "[Staff: " echoes of type 2 are dropped, and the local player's chat is
 * shown as a "[Spectating]" line. The spectator state is read from
 * Spectator291 through reflection.
 */
public final class SpectatorChat346 {

    /**
     * Field handles are looked up on first use and cached. Reflection failures surface as
     * IllegalStateException.
     */
    private static Field states;
    private static Field view;
    private static Field username;

    private SpectatorChat346() {
    }

    /**
     * True only when a state exists for client and its view flag is set; a capture-only state
     * gives false.
     */
    public static boolean active(Client client) {
        if (client == null) {
            return false;
        }

        try {
            if (states == null) {
                states = Spectator291.class.getDeclaredField("states");
                states.setAccessible(true);
            }

            Object state = ((Map<?, ?>) states.get(null)).get(client);
            if (state == null) {
                return false;
            }
            if (view == null) {
                // view is resolved from the first state object's runtime class and reused after
                // that.
                view = state.getClass().getDeclaredField("view");
                view.setAccessible(true);
            }
            return view.getBoolean(state);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Spectator chat state", exception);
        }
    }

    public static String localName(Player local) {
        Client client = Client.instance;
        if (!active(client)) {
            return local.name;
        }

        try {
            if (username == null) {
                username = Client.class.getDeclaredField("myUsername");
                username.setAccessible(true);
            }

            // Underscores become spaces before formatting. A null or empty value keeps the
            // player's own name.
            String purchasedName = (String) username.get(client);
            return purchasedName == null || purchasedName.isEmpty()
                    ? local.name
                    : StringUtils.formatText(purchasedName.replace('_', ' '));
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Spectator chat identity", exception);
        }
    }

    /**
     * Privilege becomes 2 only for the local player while active; other players and inactive
     * clients keep their value.
     */
    public static int filterPrivilege(int privilege, Player serializedPlayer) {
        return serializedPlayer == Client.localPlayer && active(Client.instance)
                ? 2
                : privilege;
    }

    /*
     * Overhead text starting with "[Staff: " is passed through
     * ChatWrap337.literal; anything else is returned unchanged.
     */
    public static String overheadText(String message) {
        return message != null && message.startsWith("[Staff: ")
                ? ChatWrap337.literal(message)
                : message;
    }

    public static void forcedEcho(Client client, String output, int messageType,
                                   String prefix) {
        // Type 2 echoes starting with [Staff: are dropped; everything else goes to sendMessage
        // unchanged.
        if (messageType == 2 && output != null && output.startsWith("[Staff: ")) {
            return;
        }
        client.sendMessage(output, messageType, prefix);
    }

    public static void watchedChat(Client client, String output, int messageType,
                                   String prefix, Player sender) {
        // The local player's line is resent as type 0 with an empty prefix. Its original prefix is
        // folded into the text, and the output is passed through ChatWrap337.literal.
        if (sender == Client.localPlayer && active(client)) {
            client.sendMessage("[Spectating] " + prefix + ": "
                    + ChatWrap337.literal(output), 0, "");
        } else {
            client.sendMessage(output, messageType, prefix);
        }
    }

}
