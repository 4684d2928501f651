/*
 * Produces broken variants of eight active bows under ids 31060 to 31067, and removes the Uncharge
 * option from the active bows' own definitions. lookupExtra copies every instance field of the
 * matching active definition into a new object, then rewrites its name, actions, value, note and
 * stack links, and wear models, caching each result. Ids outside that range are passed on to
 * SupplyNotes419.item. actions edits a definition that already exists, in place.
 */
package com.bribevex.cache.def;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

public final class BowfaRepair427 {
    /**
     * Active bow ids. Position i pairs with broken id 31060 + i and with COLOURS[i], so both
     * arrays must keep the same length and order.
     */
    private static final int[] ACTIVE = {25867, 25884, 25886, 25888,
            25890, 25892, 25894, 25896};
    private static final String[] COLOURS = {"Hefin", "Ithell", "Iorwerth",
            "Trahaearn", "Cadarn", "Crwys", "Meilyr", "Amlodd"};
    private static final Map<Integer, ItemDefinition> definitions = new HashMap<>();

    private BowfaRepair427() { }

    /**
     * Example: 31062 takes index 2, copies ACTIVE[2] = 25886, and is named with the suffix "
     * (Iorwerth)" before " (broken)". 31060 copies 25867 and gets no colour suffix, so COLOURS[0]
     * is never read.
     */
    public static ItemDefinition lookupExtra(int id) {
        if (id < 31060 || id > 31067)
            return SupplyNotes419.item(id);
        if (definitions.containsKey(id))
            return definitions.get(id);
        try {
            Constructor<ItemDefinition> constructor =
                    ItemDefinition.class.getDeclaredConstructor();
            constructor.setAccessible(true);
            ItemDefinition broken = constructor.newInstance();
            // If the base definition is null, field.get throws below, and the catch wraps that
            // error.
            ItemDefinition base = ItemDefinition.lookup(ACTIVE[id - 31060]);
            // Copy every instance field from the active bow, cloning arrays.
            for (Field field : ItemDefinition.class.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()))
                    continue;
                field.setAccessible(true);
                Object value = field.get(base);
                // Reference values other than int[] and String[], including arrays of other types,
                // stay shared with the active definition, so editing them in place would change
                // both definitions.
                if (value instanceof int[])
                    value = ((int[]) value).clone();
                else if (value instanceof String[])
                    value = ((String[]) value).clone();
                field.set(broken, value);
            }
            broken.id = id;
            broken.name = "Bow of faerdhinen (c)" +
                    (id == 31060 ? "" : " (" + COLOURS[id - 31060] + ")") +
                    " (broken)";
            broken.actions = new String[] {"Repair", null, null, null, "Drop"};
            broken.groundActions = new String[] {null, null, "Take", null, null};
            broken.value = 0;
            broken.stackable = false;
            // The broken bow has no note or stack links of its own to any other item.
            broken.noted_item_id = -1;
            broken.unnoted_item_id = -1;
            broken.stack_variant_id = null;
            broken.stack_variant_size = null;
            // The wear model fields are found by name: equipped_model_male_1 to _3 and the three
            // female ones. All six are set to -1.
            for (String sex : new String[] {"male", "female"})
                for (int slot = 1; slot <= 3; slot++) {
                    Field model =
                            ItemDefinition.class.getDeclaredField(
                                    "equipped_model_" + sex + "_" + slot);
                    model.setAccessible(true);
                    model.setInt(broken, -1);
                }
            definitions.put(id, broken);
            return broken;
        } catch (Exception exception) {
            throw new IllegalStateException("Broken Bowfa definition " + id,
                    exception);
        }
    }

    /**
     * Leaves the definition unchanged unless its id is in ACTIVE and some action equals Uncharge,
     * ignoring case. In that case it clones the actions array before setting those slots to null,
     * so any other holder of the old array keeps it intact. The definition itself is changed, so a
     * second call finds no Uncharge and returns early.
     */
    public static ItemDefinition actions(ItemDefinition definition) {
        if (definition == null)
            return null;
        boolean active = false;
        for (int value : ACTIVE)
            if (value == definition.id)
                active = true;
        if (!active || definition.actions == null)
            return definition;
        boolean charge = false;
        for (String action : definition.actions)
            if (action != null && action.equalsIgnoreCase("Uncharge"))
                charge = true;
        if (!charge)
            return definition;
        definition.actions = definition.actions.clone();
        for (int option = 0; option < definition.actions.length; option++)
            if (definition.actions[option] != null &&
                    definition.actions[option].equalsIgnoreCase("Uncharge"))
                definition.actions[option] = null;
        return definition;
    }
}
