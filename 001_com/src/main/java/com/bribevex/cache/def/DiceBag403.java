/*
 * Builds nine dice item definitions from scratch and registers their inventory models from bundled
 * files. definition finds the id's slot and creates a fresh ItemDefinition through reflection with
 * defaults applied, then fills it and caches it in that slot. installModels registers the nine
 * model files under ids 99840 to 99848, the same ids that definition writes into inventory_model.
 */
package com.bribevex.cache.def;

import com.bribevex.entity.model.Model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class DiceBag403 {
    /**
     * IDS, NAMES and definitions share slot indices 0 to 8; slot 0 is the bag and the rest are
     * dice.
     */
    private static final int[] IDS = {15084, 15086, 15088, 15090, 15092, 15094, 15096, 15098, 15100};
    private static final String[] NAMES = {"Dice bag", "Die (6 sides)", "Dice (2, 6 sides)", "Die (8 sides)",
        "Die (10 sides)", "Die (12 sides)", "Die (20 sides)", "Dice (up to 100)", "Die (4 sides)"};
    private static final ItemDefinition[] definitions = new ItemDefinition[9];

    public static ItemDefinition definition(int id) {
        int slot = -1;
        for (int i = 0; i < IDS.length; i++) {
            // The loop does not stop at the first match, but the ids are distinct, so the slot
            // found is the same.
            if (IDS[i] == id) slot = i;
        }
        if (slot < 0) return null;
        if (definitions[slot] != null) return definitions[slot];
        try {
            Constructor<ItemDefinition> constructor = ItemDefinition.class.getDeclaredConstructor();
            constructor.setAccessible(true);
            ItemDefinition def = constructor.newInstance();
            // setDefaults runs before any override, so every field not set below keeps its default
            // value.
            Method defaults = ItemDefinition.class.getDeclaredMethod("setDefaults");
            defaults.setAccessible(true);
            defaults.invoke(def);
            def.id = id;
            def.name = NAMES[slot];
            // The inventory model is derived from the slot: for example, 15090 is slot 3 and uses
            // model 99843.
            def.inventory_model = 99840 + slot;
            def.modelZoom = 1104;
            def.rotation_y = 215;
            def.rotation_x = 94;
            def.translate_x = 1;
            def.value = 0;
            def.stackable = false;
            def.groundActions = new String[]{null, null, "Take", null, null};
            // The bag offers only "Choose-dice" and "Drop"; each die adds "Roll" and "Put-away".
            def.actions = slot == 0 ? new String[]{"Choose-dice", null, null, null, "Drop"}
                : new String[]{"Roll", "Choose-dice", "Put-away", null, "Drop"};
            // The lighting fields are private, so they are set through reflection; a missing field
            // becomes IllegalStateException.
            Field lightIntensity = ItemDefinition.class.getDeclaredField("light_intensity");
            lightIntensity.setAccessible(true);
            lightIntensity.setInt(def, 15);
            Field lightMagnitude = ItemDefinition.class.getDeclaredField("light_mag");
            lightMagnitude.setAccessible(true);
            lightMagnitude.setInt(def, 25);
            definitions[slot] = def;
            return def;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Dice bag definition " + id, e);
        }
    }

    /**
     * Each model is read in 4096-byte chunks and registered under its own id. The first missing
     * file stops the loop with IllegalStateException, and files registered before it stay
     * registered.
     */
    public static void installModels() {
        for (int slot = 0; slot < 9; slot++) {
            int model = 99840 + slot;
            try (InputStream input = DiceBag403.class.getResourceAsStream("/dice403/" + model + ".dat")) {
                if (input == null) throw new IOException("Missing dice model " + model);
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
                Model.register(output.toByteArray(), model);
            } catch (IOException e) {
                throw new IllegalStateException("Dice model", e);
            }
        }
    }
}
