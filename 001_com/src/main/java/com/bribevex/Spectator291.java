/*
 * Lets the server switch a client into a spectator view that copies a broadcast camera, or into a
 * capture mode that reports this client's own camera. receive parses ppspec commands into a
 * per-client State held weakly in states. tick drops that state on logout, and frame either
 * applies the received camera or sends a throttled ppcamera command. The zoom in use when view
 * starts is saved and put back on idle or logout, and camera fields are reached through Field
 * objects resolved once at class load.
 */
package com.bribevex;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.WeakHashMap;

/*
 * Spectator camera control driven by server commands.
 *
 * In view mode the client's camera follows coordinates received from the
 * server; in capture mode the client periodically sends its own camera
 * state back as a command. The region base and camera curve fields are
 * accessed through named reflection.
 */
public final class Spectator291 {

    /**
     * Weakly keyed by client. SpectatorChat346 reads this map and each State's view flag by name,
     * so renaming either one breaks it.
     */
    private static final Map<Client, State> states = new WeakHashMap<>();

    private Spectator291() {
    }

    /**
     * EntityAnchor591 and OculusOrb577 get the command first, and true means it was consumed. Only
     * packet type 59995 with a ppspec: prefix is handled here, and every such command is consumed,
     * even when malformed or unrecognised.
     */
    public static boolean receive(Client client, String command, int packetType) {
        if (EntityAnchor591.receive(client, command, packetType)) {
            return true;
        }

        if (OculusOrb577.receive(client, command, packetType)) {
            return true;
        }

        if (packetType != 59995 || command == null || !command.startsWith("ppspec:")) {
            return false;
        }

        // Any ppspec command creates the state if it is absent, including capture, which does not
        // turn on view.
        State state = states.get(client);
        if (state == null) {
            state = new State();
            states.put(client, state);
        }

        String action = command.substring("ppspec:".length());
        if (action.equals("capture")) {
            state.capture = true;
            return true;
        }
        if (action.equals("view")) {
            // Zoom is saved only on entering view, so a repeated view command does not overwrite
            // it with a spectator zoom.
            if (!state.view) {
                state.previousZoom = Client.cameraZoom;
            }
            state.view = true;
            state.capture = false;
            // Clearing camera stops frame from applying an old position until a new camera command
            // arrives.
            state.camera = null;
            return true;
        }
        if (action.equals("idle")) {
            if (state.view) {
                Client.cameraZoom = state.previousZoom;
            }
            states.remove(client);
            return true;
        }
        // Camera updates are ignored unless view is on. The eight values follow the order frame
        // sends: region base x and y, camera x, z and y, y curve, x curve, zoom.
        if (action.startsWith("camera ") && state.view) {
            String[] fields = action.substring("camera ".length()).split(" ");
            if (fields.length != 8) {
                return true;
            }

            int[] camera = new int[8];
            try {
                for (int i = 0; i < camera.length; i++) {
                    camera[i] = Integer.parseInt(fields[i]);
                }
            } catch (NumberFormatException exception) {
                return true;
            }

            // Curves must lie in 0 to 2047 and zoom in 0 to 5000. One out-of-range value drops the
            // whole update and keeps the previous camera.
            if (camera[5] < 0 || camera[5] > 2047
                    || camera[6] < 0 || camera[6] > 2047
                    || camera[7] < 0 || camera[7] > 5000) {
                return true;
            }
            state.camera = camera;
        }
        return true;
    }

    public static void tick(Client client) {
        EntityAnchor591.tick(client);
        OculusOrb577.tick(client);
        // On logout the state is dropped and, if view was on, the saved zoom is restored.
        if (!Client.loggedIn) {
            State removed = states.remove(client);
            if (removed != null && removed.view) {
                Client.cameraZoom = removed.previousZoom;
            }
        }
    }

    public static void frame(Client client) {
        // When the orb frame returns true, it takes over and both view and capture are skipped.
        if (OculusOrb577.frame(client)) {
            return;
        }

        State state = states.get(client);
        if (state == null || !Client.loggedIn) {
            return;
        }

        try {
            if (state.view && state.camera != null) {
                int[] camera = state.camera;
                // Positions are relative to each client's region base, so the difference in bases
                // is scaled by 128. A sender base x of 3200, a local base of 3192 and x 1000 give
                // 1000 + 8 * 128 = 2024.
                client.xCameraPos = camera[2]
                        + (camera[0] - fields[0].getInt(client)) * 128;
                client.zCameraPos = camera[3];
                client.yCameraPos = camera[4]
                        + (camera[1] - fields[1].getInt(client)) * 128;
                fields[5].setInt(client, camera[5]);
                fields[6].setInt(client, camera[6]);
                Client.cameraZoom = camera[7];
            }

            if (!state.capture || client.packetSender == null) {
                return;
            }

            long now = System.nanoTime();
            // lastSent 0 means nothing has been sent yet, so the first capture goes out at once.
            // Later ones wait at least 300 ms.
            if (state.lastSent != 0 && now - state.lastSent < 300_000_000L) {
                return;
            }
            state.lastSent = now;

            // Seven field values in NAMES order plus the zoom make the eight numbers that a camera
            // command parses.
            StringBuilder command = new StringBuilder("ppcamera");
            for (Field field : fields) {
                command.append(' ').append(field.getInt(client));
            }
            command.append(' ').append(Client.cameraZoom);
            client.packetSender.sendCommand(command.toString());
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Index order matters: frame uses 0 and 1 as region bases and 5 and 6 as curves.
     */
    private static final String[] NAMES = {
        "regionBaseX", "regionBaseY", "xCameraPos", "zCameraPos",
        "yCameraPos", "yCameraCurve", "xCameraCurve"
    };
    private static final Field[] fields = new Field[NAMES.length];

    static {
        // A missing field fails class initialization, so every later use of this class also fails.
        try {
            for (int i = 0; i < NAMES.length; i++) {
                fields[i] = Client.class.getDeclaredField(NAMES[i]);
                fields[i].setAccessible(true);
            }
        } catch (Exception exception) {
            throw new ExceptionInInitializerError(exception);
        }
    }

    private static final class State {

        boolean capture;
        boolean view;
        /**
         * Zoom to restore when view ends.
         */
        int previousZoom;
        int[] camera;
        /**
         * nanoTime of the last capture send, or 0 before the first one.
         */
        long lastSent;
    }

}
