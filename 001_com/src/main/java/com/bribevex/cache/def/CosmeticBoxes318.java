/*
 * Provides twenty outfit-set items and three box items as definitions cloned from existing ones
 * and cached per id. Box ids copy a definition from DonatorBoxesClient, and set ids copy the
 * ItemDefinition whose id sits in SET_MODELS. Each copy is made field by field through reflection
 * and then renamed and reset.
 */
package com.bribevex.cache.def;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

public final class CosmeticBoxes318 {
    private CosmeticBoxes318() {}
    private static final Map<Integer, ItemDefinition> defs = new HashMap<>();
    private static final String[] SET_NAMES = {"Black elegant outfit (male)",
        "Red elegant outfit (male)", "Blue elegant outfit (male)", "Green elegant outfit (male)", "Purple elegant outfit (male)", "Pink elegant outfit (male)", "White elegant outfit (female)",
        "Red elegant outfit (female)", "Blue elegant outfit (female)", "Green elegant outfit (female)", "Purple elegant outfit (female)", "Pink elegant outfit (female)",
        "Gold elegant outfit (female)", "Gold elegant outfit (male)", "Skeleton outfit set", "Mummy outfit set", "Santa outfit set", "Antisanta outfit set", "Camouflage outfit set",
        "Ankou outfit set"};
    /**
     * These are paired by position with SET_NAMES, twenty entries each. Each value is passed as an
     * item id to ItemDefinition.lookup to pick the base definition.
     */
    private static final int[] SET_MODELS = {10400, 10404, 10408, 10412, 10416, 12315, 10420, 10424, 10428, 10432, 10436, 12339, 12343, 12347, 9925, 20080, 12887, 12892, 6656, 20095};

    public static boolean handles(int id) {
        // Accepts 30028 to 30030 for the three boxes, and 30200 through 30219 for the sets; the
        // upper bound of the set range grows with SET_NAMES.
        return id >= 30028 && id <= 30030 || id >= 30200 && id < 30200 + SET_NAMES.length;
    }

    public static ItemDefinition lookup(int id) {
        if (!handles(id)) return null;
        // A definition is built only once per id and then returned from the map, so callers share
        // one instance.
        ItemDefinition out = defs.get(id);
        if (out != null) return out;
        try {
            boolean box = id <= 30030;
            // Box ids map to 30025 to 30027, so 30029 copies DonatorBoxesClient id 30026. Set id
            // 30214 copies item 9925 and is named "Skeleton outfit set".
            ItemDefinition base = box ? DonatorBoxesClient.lookup(30025 + id - 30028) : ItemDefinition.lookup(SET_MODELS[id - 30200]);
            Constructor<ItemDefinition> ctor = ItemDefinition.class.getDeclaredConstructor();
            ctor.setAccessible(true);
            ItemDefinition def = ctor.newInstance();
            // Every instance field is copied from base. Only int[] and String[] values are cloned,
            // and other reference values are shared with base.
            for (Field field : ItemDefinition.class.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) continue;
                field.setAccessible(true);
                Object value = field.get(base);
                if (value instanceof int[]) value = ((int[]) value).clone();
                else if (value instanceof String[]) value = ((String[]) value).clone();
                field.set(def, value);
            }
            def.id = id;
            def.name = box ? new String[]{"Cosmetic box", "Super cosmetic box", "Extreme cosmetic box"}[id - 30028] : SET_NAMES[id - 30200];
            def.stackable = false;
            def.value = 0;
            def.noted_item_id = -1;
            def.unnoted_item_id = -1;
            def.stack_variant_id = null;
            def.stack_variant_size = null;
            // Boxes get "Open" and "Drop", while sets get five empty slots and show no inventory
            // actions.
            def.actions = box ? new String[]{"Open", null, null, null, "Drop"} : new String[5];
            defs.put(id, def);
            return def;
        } catch (Exception e) {
            throw new IllegalStateException("Cosmetic box definition " + id, e);
        }
    }
}
