/*
 * After ClickAccuracy414.refresh, replays a right-click at the saved click position. This happens
 * only when the player is logged in and clickMode3 is nonzero, and nothing blocks it: not the
 * static ready flag, not an active interface, not an open menu.
 */
package com.dravatra.performance;

import com.bribevex.Client;
import com.bribevex.entity.model.ClickAccuracy414;

import java.lang.reflect.Field;

public final class InputMenu {

    /**
     * These private fields are read by reflection, and a missing name makes class initialisation
     * fail.
     */
    private static final Field READY = field(ClickAccuracy414.class, "ready");
    private static final Field ACTIVE = field(Client.class, "activeInterfaceType");
    private static final Field MENU = field(Client.class, "menuOpen");

    private static Field field(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException x) {
            throw new ExceptionInInitializerError(x);
        }
    }

    private InputMenu() { }

    public static void refresh(Client client) {
        ClickAccuracy414.refresh(client);
        if (!Client.loggedIn || client.clickMode3 == 0)
            return;
        try {
            if (READY.getBoolean(null) || ACTIVE.getInt(client) != 0 || MENU.getBoolean(client))
                return;
        } catch (IllegalAccessException x) {
            throw new IllegalStateException(x);
        }
        int currentX = client.mouseX;
        int currentY = client.mouseY;
        int savedX = client.saveClickX;
        int savedY = client.saveClickY;
        client.mouseX = savedX;
        client.mouseY = savedY;
        try {
            client.processRightClick();
        } finally {
            // The live mouse position is put back only if processRightClick left the saved
            // coordinates in place, so a position it set itself survives. The finally block does
            // this even if processRightClick throws.
            if (client.mouseX == savedX && client.mouseY == savedY) {
                client.mouseX = currentX;
                client.mouseY = currentY;
            }
        }
    }
}
