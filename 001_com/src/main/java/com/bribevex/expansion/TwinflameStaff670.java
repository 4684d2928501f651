/*
 * Builds one item definition for id 30634 and its three models. loadModels makes sure Model's
 * header array exists and has 300000 entries, then registers three bundled resources into slots
 * 299900 to 299902 when those slots are empty. item calls loadModels on every call, then returns
 * the cached definition or creates a new one by reflection and fills its display, equipment and
 * action fields. Both methods are synchronized on this class, so concurrent item calls build the
 * definition only once.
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

public final class TwinflameStaff670 {

    public static final int ITEM = 30634;
    public static final int INVENTORY_MODEL = 299900;
    public static final int MALE_MODEL = 299901;
    public static final int FEMALE_MODEL = 299902;

    /**
     * Cached result of item; it stays null until a build finishes.
     */
    private static ItemDefinition definition;

    private TwinflameStaff670() {
    }

    /**
     * Loads a bundled model file fully into memory; a missing resource throws
     * FileNotFoundException carrying the path.
     */
    private static byte[] bytes(int model) throws IOException {
        String resource = "/twinflame670/models/" + model + ".dat";
        try (InputStream input = TwinflameStaff670.class.getResourceAsStream(resource);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            if (input == null) throw new FileNotFoundException(resource);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }

    /**
     * Slots 299900–299902 sit just below the 299903 base that TitanRewardItems699 uses, so both
     * share the 300000-entry array without overlapping.
     */
    private static synchronized void loadModels() throws Exception {
        Field field = Model.class.getDeclaredField("modelHeader");
        field.setAccessible(true);
        Object[] headers = (Object[]) field.get(null);
        if (headers == null) {
            Model.init();
            headers = (Object[]) field.get(null);
        }
        // Without this resize, the slot reads below would throw ArrayIndexOutOfBoundsException on
        // a shorter array.
        if (headers.length < 300000) {
            headers = Arrays.copyOf(headers, 300000);
            field.set(null, headers);
        }
        // Each slot is checked on its own, so a partial earlier load fills in only what is
        // missing.
        if (headers[INVENTORY_MODEL] == null) {
            Model.register(bytes(55972), INVENTORY_MODEL);
        }
        if (headers[MALE_MODEL] == null) {
            Model.register(bytes(56016), MALE_MODEL);
        }
        if (headers[FEMALE_MODEL] == null) {
            Model.register(bytes(56019), FEMALE_MODEL);
        }
    }

    public static synchronized ItemDefinition item() {
        try {
            // This runs before the cache check, so models removed from their slots are registered
            // again even when the definition already exists.
            loadModels();
            if (definition != null) {
                return definition;
            }

            Constructor<ItemDefinition> constructor = ItemDefinition.class.getDeclaredConstructor();
            constructor.setAccessible(true);
            ItemDefinition item = constructor.newInstance();
            Method setDefaults = ItemDefinition.class.getDeclaredMethod("setDefaults");
            setDefaults.setAccessible(true);
            setDefaults.invoke(item);

            item.id = ITEM;
            item.name = "Twinflame staff";
            item.inventory_model = INVENTORY_MODEL;
            item.modelZoom = 2171;
            item.rotation_y = 424;
            item.rotation_x = 0;
            item.rotation_z = 2047;
            item.translate_x = 0;
            item.translate_yz = 0;
            // The first worn models point at the two slots filled in loadModels, and both second
            // worn models are set to -1.
            item.equipped_model_male_1 = MALE_MODEL;
            item.equipped_model_female_1 = FEMALE_MODEL;
            item.equipped_model_male_2 = -1;
            item.equipped_model_female_2 = -1;
            item.stackable = false;
            item.is_members_only = true;
            item.value = 50000;
            item.noted_item_id = -1;
            item.unnoted_item_id = -1;
            // Wield is at index 1 and Inspect at index 2, with Drop last at index 4.
            item.actions = new String[] {null, "Wield", "Inspect", null, "Drop"};
            item.groundActions = new String[] {null, null, "Take", null, null};
            definition = item;
            return item;
        } catch (Exception e) {
            // Every error, a missing resource included, comes out as IllegalStateException with
            // the cause attached.
            throw new IllegalStateException("Twinflame staff 30634 b242 import", e);
        }
    }
}
