/*
 * Supplies item definitions for four item ids (27662, 27665, 27676, 27679) that are built in code
 * instead of read from data, and loads nine models from bundled resources. installModels reads
 * each /accursed/<id>.dat resource fully and registers its bytes with Model under that id. lookup
 * builds a definition the first time a handled id is requested and keeps it in a static map, so
 * later calls return the same object. handles is the gate lookup uses, and every model id the
 * definitions reference is among those installModels registers.
 */
package com.bribevex.cache.def;

import com.bribevex.entity.model.Model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public final class AccursedClient {
    /**
     * Holds the built definitions keyed by item id; only lookup fills it, and only for ids that
     * pass handles.
     */
    private static final Map<Integer, ItemDefinition> defs = new HashMap<Integer, ItemDefinition>();

    /**
     * These are the four ids lookup can build; lookup returns null for every other id.
     */
    public static boolean handles(int itemId) {
        return itemId == 27662
                || itemId == 27665
                || itemId == 27676
                || itemId == 27679;
    }

    public static void installModels() {
        try {
            // These are the registered model ids; 94200 to 94205 are the ones the definitions
            // below refer to.
            int[] ids = {94200, 94201, 94202, 94203, 94204, 94205, 94206, 94207, 94208};
            for (int id : ids) {
                InputStream in = AccursedClient.class.getResourceAsStream("/accursed/" + id + ".dat");
                // A missing resource aborts the loop. Models registered in earlier iterations stay
                // registered, and the IOException is wrapped below.
                if (in == null) throw new IOException("model " + id);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] b = new byte[8192];
                int r;
                while ((r = in.read(b)) != -1) out.write(b, 0, r);
                in.close();
                // Registers the complete resource bytes under the same id that named the file.
                Model.register(out.toByteArray(), id);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Accursed models", e);
        }
    }

    public static ItemDefinition lookup(int itemId) {
        if (!handles(itemId)) return null;
        // On a cache hit the same instance is returned, so any change a caller makes to it
        // persists for later lookups.
        if (defs.containsKey(itemId)) return defs.get(itemId);
        try {
            // The no-arg constructor and setDefaults are reached by reflection with setAccessible,
            // giving a definition with default field values before the overrides below.
            Constructor<ItemDefinition> ctor = ItemDefinition.class.getDeclaredConstructor();
            ctor.setAccessible(true);
            ItemDefinition d = ctor.newInstance();
            Method setDefaults = ItemDefinition.class.getDeclaredMethod("setDefaults");
            setDefaults.setAccessible(true);
            setDefaults.invoke(d);
            d.id = itemId;
            d.is_members_only = true;
            d.stackable = false;
            d.value = 175000;
            switch (itemId) {
                // 27662 and 27676 share inventory model 94200 and equipped models 94201/94202,
                // while 27665 and 27679 share 94203/94204/94205. Within each pair the cases differ
                // only in name and recolour arrays.
                case 27662:
                    d.name = "Accursed sceptre (u)";
                    d.inventory_model = 94200;
                    d.modelZoom = 2105;
                    d.rotation_x = 1020;
                    d.rotation_y = 400;
                    d.rotation_z = 0;
                    d.translate_x = 0;
                    d.translate_yz = 0;
                    d.equipped_model_male_1 = 94201;
                    d.equipped_model_female_1 = 94202;
                    break;
                case 27665:
                    d.name = "Accursed sceptre";
                    d.inventory_model = 94203;
                    d.modelZoom = 2105;
                    d.rotation_x = 1020;
                    d.rotation_y = 400;
                    d.rotation_z = 0;
                    d.translate_x = 0;
                    d.translate_yz = 0;
                    d.equipped_model_male_1 = 94204;
                    d.equipped_model_female_1 = 94205;
                    break;
                case 27676:
                    d.name = "Accursed sceptre (au)";
                    d.inventory_model = 94200;
                    d.modelZoom = 2105;
                    d.rotation_x = 1020;
                    d.rotation_y = 400;
                    d.rotation_z = 0;
                    d.translate_x = 0;
                    d.translate_yz = 0;
                    d.equipped_model_male_1 = 94201;
                    d.equipped_model_female_1 = 94202;
                    // The two recolour arrays are paired by index, with three entries each.
                    d.original_model_colors = new int[]{5931, 5923, 5660};
                    d.modified_model_colors = new int[]{48452, 48435, 48423};
                    break;
                case 27679:
                    d.name = "Accursed sceptre (a)";
                    d.inventory_model = 94203;
                    d.modelZoom = 2105;
                    d.rotation_x = 1020;
                    d.rotation_y = 400;
                    d.rotation_z = 0;
                    d.translate_x = 0;
                    d.translate_yz = 0;
                    d.equipped_model_male_1 = 94204;
                    d.equipped_model_female_1 = 94205;
                    // There are six index-paired entries; two different originals, 7114 and 7124,
                    // map to the same value 49630.
                    d.original_model_colors = new int[]{5931, 5923, 5660, 7114, 7124, 7481};
                    d.modified_model_colors = new int[]{49476, 49459, 49447, 49630, 49630, 50244};
                    break;
            }
            // Set after the switch so all four ids get the same five inventory actions.
            d.actions = new String[]{"Swap", "Wield", "Charge", "Uncharge", "Drop"};
            // Stored only after the definition is fully built, so a reflective failure caches
            // nothing and the next call tries again.
            defs.put(itemId, d);
            return d;
        } catch (Exception e) {
            throw new IllegalStateException("Accursed definition", e);
        }
    }
}
