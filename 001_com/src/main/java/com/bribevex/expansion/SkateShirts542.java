/*
 * Builds item definitions for ids 31276 to 31282 on first request and caches one per id. Each
 * build creates an ItemDefinition through reflection, using its declared no-argument constructor
 * and setDefaults. It then registers three bundled models with Model and fills in the name, model
 * ids, view settings and menu actions. The method is synchronized, so concurrent first requests do
 * not build or register twice.
 */
package com.bribevex.expansion;

import com.bribevex.cache.def.ItemDefinition;
import com.bribevex.entity.model.Model;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

/** Runtime item definitions for the server shirt ids 31276-31282. */
public final class SkateShirts542 {
    public static final int FIRST = 31276;
    public static final int LAST = 31282;
    public static final int MODEL_BASE = 299510;
    private static final String[] NAMES = {
        "Spitfire tie-dye tee", "Just do a kickflip tee", "KR3W skate tee",
        "DGK purple/gold tee", "Blind reaper tee", "Bury the hatchet tee",
        "Ripndip pocket cat tee"
    };
    /**
     * Indexed by id - FIRST; a slot stays null until its item has fully loaded.
     */
    private static final ItemDefinition[] ITEMS = new ItemDefinition[LAST - FIRST + 1];
    private SkateShirts542() {}

    public static boolean handles(int id) {
        return id >= FIRST && id <= LAST;
    }

    public static synchronized ItemDefinition item(int id) {
        if (!handles(id)) return null;
        int index = id - FIRST;
        if (ITEMS[index] != null) return ITEMS[index];
        try {
            Constructor<ItemDefinition> create = ItemDefinition.class.getDeclaredConstructor();
            create.setAccessible(true);
            ItemDefinition item = create.newInstance();
            Method defaults = ItemDefinition.class.getDeclaredMethod("setDefaults");
            defaults.setAccessible(true);
            defaults.invoke(item);

            Field headers = Model.class.getDeclaredField("modelHeader");
            headers.setAccessible(true);
            Object[] old = (Object[]) headers.get(null);
            // Grows Model's static header table to 300000 slots so the model ids from MODEL_BASE
            // fit; a table already that large is left as it is.
            if (old.length < 300000) {
                headers.set(null, Arrays.copyOf(old, 300000));
            }
            // Each shirt uses three consecutive model ids: inventory, male worn and female worn.
            // For example, id 31278 gives index 2 and models 299516 to 299518, which falls inside
            // the range SkateShirtPrint542 textures.
            int model = MODEL_BASE + index * 3;
            for (int source = model; source < model + 3; source++) {
                try (InputStream in = SkateShirts542.class
                    .getResourceAsStream("/skateshirts542/" + source + ".dat");
                    ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                    if (in == null) throw new FileNotFoundException(
                        "Skate clothing model " + source);
                    byte[] buffer = new byte[8192];
                    // Reads the whole resource into memory before registering it.
                    for (int read; (read = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, read);
                    }
                    Model.register(out.toByteArray(), source);
                }
            }

            item.id = id;
            item.name = NAMES[index];
            item.inventory_model = model;
            item.equipped_model_male_1 = model + 1;
            item.equipped_model_female_1 = model + 2;
            item.modelZoom = 1050;
            item.rotation_y = 300;
            item.rotation_x = 1920;
            item.rotation_z = 0;
            item.translate_yz = 0;
            item.translate_x = 0;
            // In the inventory menu, slot 1 is Wear and slot 4 is Drop; on the ground, slot 2 is
            // Take.
            item.actions = new String[]{null, "Wear", null, null, "Drop"};
            item.groundActions = new String[]{null, null, "Take", null, null};
            item.stackable = false;
            item.value = 0;
            item.unnoted_item_id = -1;
            item.noted_item_id = -1;
            // The item is cached only after all three models have registered, so a failed build is
            // retried on the next call.
            ITEMS[index] = item;
            return item;
        } catch (ReflectiveOperationException | IOException exception) {
            throw new IllegalStateException("Unable to load skate clothing " + id, exception);
        }
    }
}
