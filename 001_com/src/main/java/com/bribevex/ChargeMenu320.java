/*
 * Adds or relabels a "Check charges" entry in the client's right-click menu for chargeable items,
 * and handles a click on it by sending an examine packet whose tag carries the slot. The menu is
 * held in private Client arrays, read and written through reflection. The field handles are
 * resolved once when the class loads, and a missing field makes class initialisation fail.
 */
package com.bribevex;

import com.bribevex.cache.def.ItemDefinition;

import java.lang.reflect.Field;
import java.util.Locale;

public final class ChargeMenu320 {
    public static final int ACTION = 1705;
    /**
     * Both tags are ORed with the slot number in click: TAG for inventory slots and EQUIPMENT_TAG
     * for equipment slots.
     */
    public static final int TAG = 1128792064;
    public static final int EQUIPMENT_TAG = 1128857600;
    private static final Field ROW = field("menuActionRow"), TEXT = field("menuActionText"), TYPE = field("menuActionTypes"), ITEM = field("selectedMenuActions"), SLOT = field("firstMenuAction"), UI = field("secondMenuAction");
    private static Field field(String name) { try { Field field = Client.class.getDeclaredField(name); field.setAccessible(true); return field; } catch (Exception e) { throw new ExceptionInInitializerError(e); } }

    private ChargeMenu320() {}

    /**
     * Calls StaffItemSpawn424.add first. The source is the last row for a chargeable item that
     * comes either from interface 3214 with type 454 or from interface 1688 with type 632 in the
     * item's own equipment slot.
     */
    public static void add(Client client) {
        StaffItemSpawn424.add(client);
        try {
            int rows = ROW.getInt(client); String[] texts = (String[]) TEXT.get(client); int[] types = (int[]) TYPE.get(client), items = (int[]) ITEM.get(client), slots = (int[]) SLOT.get(client), ui = (int[]) UI.get(client);
            // Rows must stay below every array's length so that index rows is free for an appended
            // entry; a full or empty menu is left alone.
            if (rows <= 0 || texts == null || types == null || items == null || slots == null || ui == null || rows >= Math.min(texts.length, Math.min(types.length, Math.min(items.length, Math.min(slots.length, ui.length))))) return;
            int source = -1;
            for (int i = 0; i < rows; i++) {
                if (!ItemActions381.chargeable(items[i])) continue;
                if (ui[i] == 3214 && types[i] == 454) source = i;
                else if (ui[i] == 1688 && slots[i] == ItemActions381.equipmentSlot(items[i]) && types[i] == 632) source = i;
            }
            if (source < 0) return;
            int item = items[source], slot = slots[source], actionUi = ui[source];
            int match = -1; String label = "Check charges @lre@" + ItemDefinition.lookup(item).name;
            for (int i = 0; i < rows; i++) {
                if (ui[i] == actionUi && items[i] == item && slots[i] == slot && texts[i] != null) {
                    String lower = texts[i].toLowerCase(Locale.ROOT);
                    // Existing rows for the same item, slot and interface that begin with "check
                    // charges", or with "operate" on interface 1688, are relabelled and retyped,
                    // so no duplicate entry is created.
                    if (lower.startsWith("check charges") || (actionUi == 1688 && lower.startsWith("operate"))) { texts[i] = label; types[i] = ACTION; match = i; }
                }
            }
            // A new row is appended only if nothing was relabelled; rows grows by one here.
            if (match < 0) { texts[rows] = label; types[rows] = ACTION; items[rows] = item; slots[rows] = slot; ui[rows] = actionUi; match = rows++; }
            int expected = source;
            // Finds the highest index among the rows that share the source's interface, item and
            // slot.
            for (int i = 0; i < rows; i++) if (ui[i] == actionUi && items[i] == item && slots[i] == slot) expected = i;
            // Swaps the source row with that highest matching row across all five arrays, keeping
            // each row's fields together.
            if (expected != source) { String scratchText = texts[source]; texts[source] = texts[expected]; texts[expected] = scratchText; int[][] scratchArrays = {types, items, slots, ui}; for (int[] values : scratchArrays) { int scratch = values[source]; values[source] = values[expected]; values[expected] = scratch; } }
            // The count is written back even when it is unchanged.
            ROW.setInt(client, rows);
        } catch (ReflectiveOperationException e) { throw new IllegalStateException("Charge menu", e); }
    }

    /**
     * Returns false only when index is out of range or its row is not an ACTION row. An ACTION row
     * returns true even when no packet is sent, for example when the slot does not match.
     * Inventory slot 5 sends TAG | 5.
     */
    public static boolean click(Client client, int index) {
        try {
            int rows = ROW.getInt(client); if (index < 0 || index >= rows || ((int[]) TYPE.get(client))[index] != ACTION) return false;
            int item = ((int[]) ITEM.get(client))[index], slot = ((int[]) SLOT.get(client))[index], actionUi = ((int[]) UI.get(client))[index];
            if (ItemActions381.chargeable(item)) {
                if (actionUi == 3214 && slot >= 0 && slot < 28) client.packetSender.sendExamineItem(item, TAG | slot);
                else if (actionUi == 1688 && slot == ItemActions381.equipmentSlot(item)) client.packetSender.sendExamineItem(item, EQUIPMENT_TAG | slot);
            }
            return true;
        } catch (ReflectiveOperationException e) { throw new IllegalStateException("Charge click", e); }
    }
}
