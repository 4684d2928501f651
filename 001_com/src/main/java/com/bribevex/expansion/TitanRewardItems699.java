/*
 * Builds and caches item definitions for four reward item ids, each with its own model slot.
 * lookup passes any other id to BreachItems467.item. For the four ids, item creates a definition
 * through the private constructor and setDefaults, fills it from TitanRewardNativeData699, and
 * points inventory_model at MODEL_BASE plus that item's index. model grows Model's static
 * modelHeader array to MODEL_LIMIT when it is shorter, and registers the bundled resource bytes
 * into the slot if the slot is empty. item is synchronized and keeps finished definitions in a
 * map, so each id is built once.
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
import java.util.HashMap;
import java.util.Map;

/**
 * Item definitions for the four Titan reward items. Their models are read from
 * bundled resources and registered in dedicated model slots starting at
 * MODEL_BASE, growing the model header table up to MODEL_LIMIT when needed.
 */
public final class TitanRewardItems699 {

    /**
     * Finished definitions keyed by item id; only the synchronized item method reads or writes
     * this map.
     */
    private static final Map<Integer, ItemDefinition> definitions = new HashMap<>();
    /**
     * Indices 0–3 map to slots 299903–299906, so index 2 gives slot 299905; all of these fit below
     * MODEL_LIMIT.
     */
    private static final int MODEL_BASE = 299903;
    private static final int MODEL_LIMIT = 300000;

    private TitanRewardItems699() {
    }

    /** Every item id this class owns a dedicated definition for. */
    private static boolean handles(int id) {
        return id == 30626 || id == 30627 || id == 30628 || id == 30631;
    }

    /** Returns the Titan reward definition, or defers to BreachItems467 for other ids. */
    public static ItemDefinition lookup(int id) {
        if (!handles(id)) return BreachItems467.item(id);
        return item(id);
    }

    /**
     * Opens a private field for reflective access; getDeclaredField throws NoSuchFieldException if
     * the name does not exist.
     */
    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Uses the private no-arg constructor and then setDefaults, so any field not assigned later
     * keeps the value setDefaults gives it.
     */
    private static ItemDefinition newDefinition() throws Exception {
        Constructor<ItemDefinition> constructor = ItemDefinition.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        ItemDefinition definition = constructor.newInstance();
        Method defaults = ItemDefinition.class.getDeclaredMethod("setDefaults");
        defaults.setAccessible(true);
        defaults.invoke(definition);
        return definition;
    }

    private static void setInt(ItemDefinition definition, String name, int value) throws Exception {
        field(ItemDefinition.class, name).setInt(definition, value);
    }

    /**
     * Reads the whole resource for a source model id into memory in 8 KB chunks; a missing
     * resource throws FileNotFoundException, which item wraps.
     */
    private static byte[] bytes(int model) throws IOException {
        try (InputStream in = TitanRewardItems699.class.getResourceAsStream("/titanrewards699/models/" + model + ".dat");
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            if (in == null) throw new FileNotFoundException("Titan reward model " + model);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
            return out.toByteArray();
        }
    }

    private static int model(int source, int index) throws Exception {
        int dat = MODEL_BASE + index;
        Field headers = field(Model.class, "modelHeader");
        Object[] value = (Object[]) headers.get(null);
        // A null header array triggers Model.init, and the field is read again afterwards.
        if (value == null) {
            Model.init();
            value = (Object[]) headers.get(null);
        }
        // Arrays.copyOf keeps existing entries and pads with nulls; the copy must be stored back
        // in the static field, or the field would still hold the short array.
        if (value.length < MODEL_LIMIT) {
            value = Arrays.copyOf(value, MODEL_LIMIT);
            headers.set(null, value);
        }
        // Registering only into an empty slot makes repeat calls cheap and leaves a model that is
        // already there in place.
        if (value[dat] == null) Model.register(bytes(source), dat);
        return dat;
    }

    /**
     * Any failure, including an id outside the four, is rethrown as IllegalStateException naming
     * the id.
     */
    public static synchronized ItemDefinition item(int id) {
        try {
            ItemDefinition existing = definitions.get(id);
            if (existing != null) {
                // A cached definition still goes through model, so an emptied slot is registered
                // again; the index is recovered as inventory_model minus MODEL_BASE, so 299905
                // gives 2.
                model(TitanRewardNativeData699.sourceModel(id), existing.inventory_model - MODEL_BASE);
                return existing;
            }

            ItemDefinition definition = newDefinition();
            definition.id = id;
            TitanRewardNativeData699.configure(definition);
            definition.inventory_model = model(TitanRewardNativeData699.sourceModel(id),
                    TitanRewardNativeData699.index(id));
            // These fields are assigned after configure, so they hold whatever configure or
            // setDefaults set before.
            definition.stackable = false;
            definition.noted_item_id = -1;
            definition.unnoted_item_id = -1;
            definition.equipped_model_male_1 = -1;
            definition.equipped_model_female_1 = -1;
            definition.equipped_model_male_2 = -1;
            definition.equipped_model_female_2 = -1;
            // The definition is stored only after every step succeeds, so a failed build is tried
            // again on the next call.
            definitions.put(id, definition);
            return definition;
        } catch (Exception e) {
            throw new IllegalStateException("Titan reward definition " + id, e);
        }
    }
}
