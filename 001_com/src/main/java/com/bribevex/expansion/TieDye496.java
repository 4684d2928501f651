/*
 * Builds two wearable item definitions, ids 31247 and 31248, from six meshes with model ids 299150
 * to 299155 read from the classpath. item() calls load() to register all six meshes once. It then
 * creates an ItemDefinition through its private constructor and setDefaults, sets names, models,
 * zoom and actions, and caches the result by id.
 */
package com.bribevex.expansion;

import com.bribevex.cache.def.ItemDefinition;
import com.bribevex.entity.model.Model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class TieDye496 {
    public static final int SHIRT = 31247;
    public static final int PANTS = 31248;

    private static final Map<Integer, ItemDefinition> definitions =
            new HashMap<>();
    /**
     * Set only after all six meshes register; a failure partway leaves it false, so the next call
     * starts again from 299150.
     */
    private static boolean loaded;

    private static void load() throws Exception {
        if (loaded)
            return;
        Field header = Model.class.getDeclaredField("modelHeader");
        header.setAccessible(true);
        Object[] headers = (Object[]) header.get(null);
        // Widens Model's static header table to 300000 slots so ids near 299150 have room.
        if (headers.length < 300000)
            header.set(null, Arrays.copyOf(headers, 300000));
        for (int id = 299150; id <= 299155; ++id) {
            try (InputStream input = TieDye496.class
                    .getResourceAsStream("/tiedye496/" + id + ".dat");
                 ByteArrayOutputStream output =
                         new ByteArrayOutputStream()) {
                if (input == null)
                    throw new IOException("Missing tie-dye mesh " + id);
                byte[] bytes = new byte[8192];
                for (int read; (read = input.read(bytes)) != -1;)
                    output.write(bytes, 0, read);
                Model.register(output.toByteArray(), id);
            }
        }
        loaded = true;
    }

    public static ItemDefinition item(int id) {
        if (id != SHIRT && id != PANTS)
            return null;
        ItemDefinition cached = definitions.get(id);
        if (cached != null)
            return cached;
        try {
            load();
            // Reflection reaches the private no-arg constructor and setDefaults, so any field not
            // set below keeps its default.
            Constructor<ItemDefinition> constructor =
                    ItemDefinition.class.getDeclaredConstructor();
            constructor.setAccessible(true);
            ItemDefinition item = constructor.newInstance();
            Method setDefaults =
                    ItemDefinition.class.getDeclaredMethod("setDefaults");
            setDefaults.setAccessible(true);
            setDefaults.invoke(item);
            boolean shirt = id == SHIRT;
            item.id = id;
            item.name = shirt ? "Tie-dye shirt" : "Tie-dye sweatpants";
            // Each garment uses three consecutive meshes: the shirt has 299150 for inventory,
            // 299151 for male and 299152 for female, and the pants have 299153, 299154 and 299155.
            item.inventory_model = shirt ? 299150 : 299153;
            item.modelZoom = shirt ? 1150 : 1300;
            item.rotation_y = 160;
            item.rotation_x = 160;
            item.equipped_model_male_1 = shirt ? 299151 : 299154;
            item.equipped_model_female_1 = shirt ? 299152 : 299155;
            item.actions = new String[] {null, "Wear", null, null, "Drop"};
            item.groundActions = new String[] {null, null, "Take", null, null};
            item.value = 0;
            definitions.put(id, item);
            return item;
        } catch (Exception exception) {
            throw new IllegalStateException("Tie-dye outfit", exception);
        }
    }
}
