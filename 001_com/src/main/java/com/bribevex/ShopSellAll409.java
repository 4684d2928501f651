package com.bribevex;

import com.bribevex.cache.def.ItemDefinition;
import com.bribevex.graphics.widget.Widget;

import java.awt.event.KeyEvent;

/*
 * "Sell All" for the shop's inventory grid (widget 3823 in interface 3824).
 *
 * While Ctrl+S is held the first action of an inventory item becomes
 * "Sell All"; otherwise a "Sell All" entry is added to the item's menu.
 * Choosing it sends the item container option with the grid id.
 */
public final class ShopSellAll409 {

    private ShopSellAll409() {
    }

    private static final int PACKET_GRID = 65590;
    private static final int ACTION = 970;

    /**
     * These are written from key event handlers and read from other code, so they are volatile to
     * keep updates visible across threads.
     */
    private static volatile boolean sKey;
    private static volatile boolean control;

    public static boolean held() {
        return control && sKey && Client.openInterfaceId == 3824;
    }

    /*
     * Tracks Ctrl and S; consumes the key event while the shortcut is
     * active in the shop.
     */
    public static boolean press(KeyEvent event) {
        if (event == null) {
            return false;
        }
        // This is recomputed on every press, so a key pressed without Ctrl clears the flag even if
        // the Ctrl release was missed.
        control = event.isControlDown() || event.getKeyCode() == KeyEvent.VK_CONTROL;
        if (event.getKeyCode() == KeyEvent.VK_S) {
            sKey = true;
        }
        // Combinations with Alt or Meta are never consumed and keep reaching other handlers.
        if (held() && !event.isAltDown() && !event.isMetaDown()) {
            event.consume();
            return true;
        }
        return false;
    }

    public static void release(KeyEvent event) {
        if (event == null) {
            return;
        }
        if (event.getKeyCode() == KeyEvent.VK_S) {
            sKey = false;
        }
        if (event.getKeyCode() == KeyEvent.VK_CONTROL) {
            control = false;
        }
    }

    public static void reset() {
        control = false;
        sKey = false;
    }

    public static String[] actions(Widget w) {
        if (w.id == 3823 && held() && w.actions != null) {
            // The copy is relabelled so the widget's own action array keeps its original first
            // action.
            String[] actions = w.actions.clone();
            actions[0] = "Sell All";
            return actions;
        }
        return w.actions;
    }

    /*
     * Adds a "Sell All" entry for the hovered shop inventory item unless
     * the menu already holds one for it.
     */
    public static void menu(Widget w, ItemDefinition def) {
        Client client = Client.instance;
        if (client == null || w.id != 3823
                || Client.openInterfaceId != 3824
                || def == null || held()) {
            return;
        }
        int rows = (Integer) PlayerDice403.field(client, "menuActionRow");
        int slot = (Integer) PlayerDice403.field(client, "mouseInvInterfaceIndex");
        // The new row is written at index rows, and no row is added once 400 rows exist.
        if (rows >= 400) {
            return;
        }
        int[] types = (int[]) PlayerDice403.field(client, "menuActionTypes");
        int[] slots = (int[]) PlayerDice403.field(client, "firstMenuAction");
        int[] items = (int[]) PlayerDice403.field(client, "selectedMenuActions");
        int[] interfaceIds = (int[]) PlayerDice403.field(client, "secondMenuAction");
        // This skips adding a second Sell All row when one with the same type, slot, item and grid
        // is already in the menu.
        for (int i = 0; i < rows; i++) {
            if (types[i] == ACTION && slots[i] == slot
                    && items[i] == def.id && interfaceIds[i] == 3823) {
                return;
            }
        }
        ((String[]) PlayerDice403.field(client, "menuActionText"))[rows] =
                "Sell All @lre@" + def.name;
        types[rows] = ACTION;
        slots[rows] = slot;
        items[rows] = def.id;
        interfaceIds[rows] = 3823;
        PlayerDice403.set(client, "menuActionRow", rows + 1);
    }

    /*
     * Handles a chosen menu row. Returns true when the row was a Sell All
     * action (or the first item action of the shop inventory grid while Ctrl+S is held).
     */
    public static boolean click(Client client, int row) {
        if (row < 0 || row >= (Integer) PlayerDice403.field(client, "menuActionRow")) {
            return false;
        }
        int type = ((int[]) PlayerDice403.field(client, "menuActionTypes"))[row];
        // Types of 2000 or more are compared after removing that 2000 offset.
        if (type >= 2000) {
            type -= 2000;
        }
        // Type 632 counts only while Ctrl+S is held, which matches the relabelled first action
        // from actions().
        if (type != ACTION && (type != 632 || !held())) {
            return false;
        }
        int child = ((int[]) PlayerDice403.field(client, "secondMenuAction"))[row];
        if (type != ACTION && child != 3823) {
            return false;
        }
        int slot = ((int[]) PlayerDice403.field(client, "firstMenuAction"))[row];
        int item = ((int[]) PlayerDice403.field(client, "selectedMenuActions"))[row];
        // The row is reported handled even when no packet is sent, that is when the shop is closed
        // or the slot is outside 0 to 27.
        if (Client.openInterfaceId == 3824 && child == 3823
                && slot >= 0 && slot < 28) {
            client.packetSender.sendItemContainerOption4(slot, PACKET_GRID, item);
        }
        return true;
    }

}
