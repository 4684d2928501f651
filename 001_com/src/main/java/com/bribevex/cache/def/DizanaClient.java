/*
 * Supplies definitions for Dizana's quiver variants and for the stackable "Sunfire splinters".
 * Each one is cloned field by field from the PvPShopExpansionPatch.DIZANAS_QUIVER definition and
 * cached per id. Names and actions are then derived from the id. decorate adds the quiver's action
 * layout to the base item itself. installModels registers the splinters' model, id 94140, from a
 * bundled file.
 */
package com.bribevex.cache.def;

import com.bribevex.entity.model.Model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

public final class DizanaClient {
    private static final Map<Integer, ItemDefinition> defs = new HashMap<>();
    public static boolean handles(int id) {
        // The accepted ids are 30021 to 30024, 28924, and eight listed quiver ids.
        return (id >= 30021 && id <= 30024) || id == 28924
            || id == 28947 || id == 28949 || id == 28951 || id == 28953 || id == 28955 || id == 28957 || id == 28826 || id == 28828;
    }

    public static ItemDefinition decorate(ItemDefinition def, int id) {
        // Only the base quiver id is changed here; slots 1 to 4 become "Wear", "Open", "Empty" and
        // "Drop", and other ids are returned untouched.
        if (id == PvPShopExpansionPatch.DIZANAS_QUIVER) def.actions = new String[]{null, "Wear", "Open", "Empty", "Drop"};
        return def;
    }

    public static ItemDefinition lookup(int id) {
        if (!handles(id)) return null;
        // Each definition is built once per id and then shared from the map.
        if (defs.containsKey(id)) return defs.get(id);
        try {
            Constructor<ItemDefinition> ctor = ItemDefinition.class.getDeclaredConstructor();
            ctor.setAccessible(true);
            ItemDefinition def = ctor.newInstance();
            ItemDefinition base = ItemDefinition.lookup(PvPShopExpansionPatch.DIZANAS_QUIVER);
            // Every instance field of the base quiver is copied, and int[] and String[] values are
            // cloned so later edits do not reach the base.
            for (Field f : ItemDefinition.class.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                f.setAccessible(true);
                Object value = f.get(base);
                if (value instanceof int[]) value = ((int[]) value).clone();
                if (value instanceof String[]) value = ((String[]) value).clone();
                f.set(def, value);
            }
            def.id = id;
            def.stack_variant_id = null;
            def.stack_variant_size = null;
            def.noted_item_id = -1;
            def.unnoted_item_id = -1;
            // The splinters keep nothing item-specific from the quiver. They get their own model
            // and view values, no recolours, no worn models, stacking, a "Drop" action only, and
            // value 100.
            if (id == 28924) {
                def.name = "Sunfire splinters";
                def.inventory_model = 94140;
                def.modelZoom = 1232;
                def.rotation_x = 297;
                def.rotation_y = 141;
                def.rotation_z = 0;
                def.translate_x = -2;
                def.translate_yz = -5;
                def.modified_model_colors = null;
                def.original_model_colors = null;
                def.stackable = true;
                def.actions = new String[]{null, null, null, null, "Drop"};
                def.equipped_model_male_1 = -1;
                def.equipped_model_female_1 = -1;
                def.equipped_model_male_2 = -1;
                def.equipped_model_female_2 = -1;
                def.value = 100;
            } else {
                // The broken ids are 28826, 28828 and 30021 to 30024; within that set, 30023 and
                // 30024 are labelled "(mangled)".
                boolean broken = id == 28826 || id == 28828 || id >= 30021 && id <= 30024;
                // The name is built from up to four parts. For example, 30024 gives "Blessed
                // dizana's quiver (mangled) (l)", 28949 gives "Dizana's quiver (uncharged) (l)",
                // and 28951 gives plain "Dizana's quiver".
                def.name = ((id == 28955 || id == 28957 || id == 28828 || id == 30022 || id == 30024)
                    ? "Blessed dizana's quiver" : "Dizana's quiver") + (broken ? (id == 30023 || id == 30024 ? " (mangled)" : " (broken)")
                    : ((id == 28947 || id == 28949) ? " (uncharged)" : ""))
                    + ((id == 28949 || id == 28953 || id == 28957 || id >= 30021 && id <= 30024) ? " (l)" : "");
                def.actions = new String[]{null, broken ? null : "Wear", "Open", "Empty", "Drop"};
                def.stackable = false;
                // Broken quivers lose "Wear" and their first worn models, while the second worn
                // models keep the base quiver's values.
                if (broken) {
                    def.equipped_model_male_1 = -1;
                    def.equipped_model_female_1 = -1;
                }
            }
            defs.put(id, def);
            return def;
        } catch (Exception e) {
            throw new IllegalStateException("Dizana definition " + id, e);
        }
    }

    /**
     * The file is read in 8192-byte chunks. A missing resource and any read or register failure
     * are all rethrown as IllegalStateException.
     */
    public static void installModels() {
        try (InputStream in = DizanaClient.class.getResourceAsStream("/quiver/94140.dat")) {
            if (in == null) throw new IOException("Sunfire model missing");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int read;
            while ((read = in.read(buf)) != -1) out.write(buf, 0, read);
            Model.register(out.toByteArray(), 94140);
        } catch (Exception e) {
            throw new IllegalStateException("Sunfire model", e);
        }
    }
}
