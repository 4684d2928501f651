/*
 * Builds item definitions for ids 30025-30027 on first request and keeps each in a map, so later
 * lookups return the same instance. A box starts from ItemDefinition's private constructor and
 * setDefaults, reached by reflection, then takes its inventory placement from item 6199 and its
 * name from NAMES by offset from 30025.
 */
package com.bribevex.cache.def;

import java.util.HashMap;
import java.util.Map;

/** Donator boxes 30025-30027 (one per donator tier), shaped like a mystery box (6199); CosmeticBoxes318 copies them. */
public final class DonatorBoxesClient {
    private static final String[] NAMES = {"Donator box", "Super donator box", "Extreme donator box"};
    /**
     * Built boxes by id; the synchronized lookup makes one instance per id and returns it on every
     * later call.
     */
    private static final Map<Integer, ItemDefinition> boxes = new HashMap<>();

    private DonatorBoxesClient() {
    }

    public static synchronized ItemDefinition lookup(int id) {
        // Ids outside the three tiers return null, so ItemDefinition.lookup moves on to its next
        // provider.
        if (id < 30025 || id > 30027) return null;
        ItemDefinition box = boxes.get(id);
        if (box != null) return box;
        try {
            var ctor = ItemDefinition.class.getDeclaredConstructor();
            ctor.setAccessible(true);
            box = ctor.newInstance();
            var defaults = ItemDefinition.class.getDeclaredMethod("setDefaults");
            defaults.setAccessible(true);
            defaults.invoke(box);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Donator box definition " + id, e);
        }
        // Looking up 6199 runs the full provider and patch chain for that id; only its model and
        // placement fields are copied, not its colours or actions.
        ItemDefinition look = ItemDefinition.lookup(6199);
        box.id = id;
        // Example: id 30026 gives NAMES[1], "Super donator box".
        box.name = NAMES[id - 30025];
        box.inventory_model = look.inventory_model;
        box.modelZoom = look.modelZoom;
        box.rotation_x = look.rotation_x;
        box.rotation_y = look.rotation_y;
        box.rotation_z = look.rotation_z;
        box.translate_x = look.translate_x;
        box.translate_yz = look.translate_yz;
        box.value = 0;
        box.actions = new String[] {"Open", null, null, null, "Drop"};
        boxes.put(id, box);
        return box;
    }

    /** Called every tick (CrystalChestInterfacePatch.tick); no box label widget exists in this client yet. */
    public static void updateLabels() {
    }
}
