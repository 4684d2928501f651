/*
 * Builds and caches one item definition. It starts from default values, applies the equipment
 * patch for item 20145, registers three bundled models under ids 299180 to 299182, and then
 * overrides the id, name, models, offset and actions. item() is synchronized and returns the
 * stored definition after its first success. Any failure throws IllegalStateException and leaves
 * the cache empty, so a later call tries again.
 */
package com.bribevex.expansion;

import com.bribevex.cache.def.ItemDefinition;
import com.bribevex.cache.def.Modern2025EquipmentPatch;
import com.bribevex.entity.model.Model;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Custom Avernic treads (max) item definition.
 */
public final class AvernicTreadsMax523 {

    public static final int ITEM = 31097;
    /**
     * Stays null until every model is registered and all fields are set.
     */
    private static ItemDefinition definition;

    private AvernicTreadsMax523() {
    }

    public static synchronized ItemDefinition item() {
        if (definition != null) {
            return definition;
        }

        try {
            Constructor<ItemDefinition> constructor =
                    ItemDefinition.class.getDeclaredConstructor();
            constructor.setAccessible(true);
            ItemDefinition item = constructor.newInstance();

            Method defaults = ItemDefinition.class.getDeclaredMethod("setDefaults");
            defaults.setAccessible(true);
            defaults.invoke(item);

            // Start from the equipment patch applied to item 20145.
            Modern2025EquipmentPatch.apply(item, 20145);

            // Widens Model's static header array to at least 300,000 slots before registering, so
            // ids 299180 to 299182 fit.
            Field modelHeader = Model.class.getDeclaredField("modelHeader");
            modelHeader.setAccessible(true);
            Object[] headers = (Object[]) modelHeader.get(null);
            if (headers.length < 300_000) {
                modelHeader.set(null, Arrays.copyOf(headers, 300_000));
            }

            // Register the bundled models under custom cache ids.
            load(299_180, 56_694);
            load(299_181, 57_286);
            load(299_182, 57_212);

            item.id = ITEM;
            item.name = "Avernic treads (max)";
            item.inventory_model = 299_180;
            item.equipped_model_male_1 = 299_181;
            item.equipped_model_female_1 = 299_182;
            item.translate_x = -1;
            item.actions = new String[]{null, "Wear", "Dismantle", null, "Drop"};
            definition = item;
            return item;
        } catch (ReflectiveOperationException | IOException e) {
            throw new IllegalStateException("Unable to load Avernic treads (max)", e);
        }
    }

    /**
     * Reads /treads523/<source>.dat fully into memory and registers the bytes under cacheId. A
     * missing resource throws FileNotFoundException.
     */
    private static void load(int cacheId, int source) throws IOException {
        try (InputStream input = AvernicTreadsMax523.class.getResourceAsStream(
                "/treads523/" + source + ".dat")) {
            if (input == null) {
                throw new FileNotFoundException("Avernic model " + source);
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int read; (read = input.read(buffer)) != -1; ) {
                output.write(buffer, 0, read);
            }
            Model.register(output.toByteArray(), cacheId);
        }
    }
}
