/*
 * Offers privileged clients (levels 2 to 4) an extra "Spawn item" right-click entry on a container
 * item, and turns a click on it into a "spawnitem" command. The menu lives in parallel arrays and
 * a row count on `Client`, fetched by field name through `PlayerDice403`; row i of each array is
 * one entry, and row 0 is the Cancel row. `add()` must run after the client has built its menu
 * rows. It inserts the new entry at row 1. `action()` and `preAction()` handle the chosen row.
 */
package com.bribevex;

import com.bribevex.cache.def.ItemDefinition;
import com.bribevex.graphics.widget.Widget;

import java.lang.reflect.Field;
import java.util.Arrays;

public final class StaffItemSpawn424 {

    /**
     * Menu type of the spawn entry; `action()` also matches it after removing a 2000 offset.
     */
    public static final int ACTION = 1398;

    private StaffItemSpawn424() {
    }

    /**
     * Levels 2 through 4 inclusive pass; 1 and 5 do not.
     */
    public static boolean allowed(Client client) {
        int rights = client.getMyPrivilege();
        return rights >= 2 && rights <= 4;
    }

    private static boolean inventoryAction(int action) {
        // Removing 2000 lets an offset type match the same case, e.g. 2053 is treated as 53.
        if (action >= 2000) {
            action -= 2000;
        }
        switch (action) {
            case 53:
            case 74:
            case 78:
            case 431:
            case 447:
            case 454:
            case 493:
            case 539:
            case 543:
            case 632:
            case 847:
            case 867:
            case 870:
            case 1125:
                return true;
            default:
                return false;
        }
    }

    public static void add(Client client) {
        if (!allowed(client)) {
            return;
        }
        int size = (Integer) PlayerDice403.field(client, "menuActionRow");
        String[] text = (String[]) PlayerDice403.field(client, "menuActionText");
        int[] types = (int[]) PlayerDice403.field(client, "menuActionTypes");
        int[] items = (int[]) PlayerDice403.field(client, "selectedMenuActions");
        int[] slots = (int[]) PlayerDice403.field(client, "firstMenuAction");
        int[] containers = (int[]) PlayerDice403.field(client, "secondMenuAction");
        // Needs at least one row and room for one more in every array, because the insert shifts
        // rows up by one; for example, a count of 5 with a shortest array of length 5 returns.
        if (size < 1 || size >= Math.min(text.length, Math.min(types.length,
                Math.min(items.length, Math.min(slots.length, containers.length))))) {
            return;
        }
        int source = -1;
        // Starts at 1 so the Cancel row is never chosen; later matches overwrite `source`, so the
        // highest matching row wins.
        for (int i = 1; i < size; i++) {
            // A spawn entry is already in the menu: never add a duplicate.
            if (types[i] == ACTION) {
                return;
            }
            if (!inventoryAction(types[i]) || containers[i] < 0 || containers[i] >= Widget.interfaceCache.length) {
                continue;
            }
            Widget box = Widget.interfaceCache[containers[i]];
            // Accepts the row only when a type-2 widget has that slot and the stored id minus one
            // equals the row's item, e.g. a stored 101 matches item 100.
            if (box != null && box.type == 2 && box.inventoryItemId != null
                    && slots[i] >= 0 && slots[i] < box.inventoryItemId.length
                    && box.inventoryItemId[slots[i]] > 0
                    && box.inventoryItemId[slots[i]] - 1 == items[i]) {
                source = i;
            }
        }
        if (source < 0) {
            return;
        }
        int item = items[source];
        int slot = slots[source];
        int container = containers[source];
        String name = ItemDefinition.lookup(item).name;
        // Moves rows 1 to size-1 up to 2 to size in every array, opening row 1 while row 0 stays;
        // the bound check above guarantees index size fits.
        System.arraycopy(text, 1, text, 2, size - 1);
        for (int[] values : new int[][]{types, items, slots, containers}) {
            System.arraycopy(values, 1, values, 2, size - 1);
        }
        text[1] = "Spawn item @lre@" + name;
        types[1] = ACTION;
        items[1] = item;
        slots[1] = slot;
        containers[1] = container;
        // The count grows only after every array holds the new row.
        PlayerDice403.set(client, "menuActionRow", size + 1);
    }

    /**
     * Any reflection failure, such as a wrong field name, is rethrown as `IllegalStateException`
     * instead of being ignored.
     */
    private static void flag(Client client, String name, boolean value) {
        try {
            Field field = Client.class.getDeclaredField(name);
            field.setAccessible(true);
            field.setBoolean(client, value);
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Leaves a single Cancel row, clears the item, spell, spawn-tab search and input-dialog
     * selections, and marks the chatbox for redraw.
     */
    private static void clear(Client client) {
        flag(client, "menuOpen", false);
        PlayerDice403.set(client, "menuActionRow", 1);
        PlayerDice403.set(client, "itemSelected", 0);
        PlayerDice403.set(client, "spellSelected", 0);
        flag(client, "searchingSpawnTab", false);
        PlayerDice403.set(client, "inputDialogState", 0);
        String[] text = (String[]) PlayerDice403.field(client, "menuActionText");
        Arrays.fill(text, null);
        text[0] = "Cancel";
        for (String name : new String[]{"menuActionTypes", "selectedMenuActions", "firstMenuAction", "secondMenuAction"}) {
            int[] values = (int[]) PlayerDice403.field(client, name);
            Arrays.fill(values, 0);
        }
        ((int[]) PlayerDice403.field(client, "menuActionTypes"))[0] = Client.ACTION_CANCEL;
        Client.updateChatbox = true;
    }

    /**
     * Returns true for any spawn row, even when the privilege check fails, so the click is
     * consumed either way; out-of-range rows and other types return false untouched.
     */
    public static boolean action(Client client, int row) {
        int size = (Integer) PlayerDice403.field(client, "menuActionRow");
        if (row < 0 || row >= size) {
            return false;
        }
        int action = ((int[]) PlayerDice403.field(client, "menuActionTypes"))[row];
        if (action >= 2000) {
            action -= 2000;
        }
        if (action != ACTION) {
            return false;
        }
        // The item and the privilege check are both read before `clear()` zeroes the arrays.
        int item = ((int[]) PlayerDice403.field(client, "selectedMenuActions"))[row];
        boolean authorized = allowed(client);
        clear(client);
        if (authorized) {
            // Only the item id is sent; the slot and container copied into the row are not.
            client.packetSender.sendCommand("spawnitem " + item);
        }
        return true;
    }

    public static boolean preAction(Client client, int row) {
        // Short-circuits, so `ShopSellAll409.click()` runs only when the row is not a spawn entry.
        return action(client, row) || ShopSellAll409.click(client, row);
    }
}
