/*
 * Builds one extra mask definition on demand. lookup returns null for any other id. For its own id
 * it reads five model files from the classpath and registers each under its number plus 1000. It
 * then copies every instance field of item 1057 into a fresh definition and overrides the
 * identity, stack, model and action fields so they point at the registered models. Any failure,
 * including a missing resource, is rethrown as IllegalStateException.
 */
package com.bribevex.cache.def;

import com.bribevex.entity.model.Model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public final class Halloween2026 {
    public static final int ID = 30031;

    private Halloween2026() {
    }

    public static ItemDefinition lookup(int id) {
        if (id != ID) {
            return null;
        }
        try {
            // Models 96010 to 96014 are read into memory in 4096-byte chunks, and the stream is
            // closed in finally even if reading fails.
            for (int modelId = 96010; modelId <= 96014; modelId++) {
                InputStream in = Halloween2026.class.getResourceAsStream(
                        "/planet-progress/halloween2026/" + modelId + ".dat");
                if (in == null) {
                    throw new IOException("Missing Halloween model " + modelId);
                }
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                    // Registered at the number plus 1000, so 96010 becomes 97010, the inventory
                    // model set below.
                    Model.register(out.toByteArray(), modelId + 1000);
                } finally {
                    in.close();
                }
            }

            ItemDefinition source = ItemDefinition.lookup(1057);
            Constructor<ItemDefinition> ctor = ItemDefinition.class.getDeclaredConstructor();
            ctor.setAccessible(true);
            ItemDefinition def = ctor.newInstance();
            // Static fields are skipped. int and String arrays are cloned so later edits to this
            // definition leave item 1057's arrays unchanged; other values are shared.
            for (Field field : ItemDefinition.class.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                field.setAccessible(true);
                Object value = field.get(source);
                if (value instanceof int[]) {
                    value = ((int[]) value).clone();
                } else if (value instanceof String[]) {
                    value = ((String[]) value).clone();
                }
                field.set(def, value);
            }
            def.id = ID;
            def.name = "Rainbow h'ween(2026)";
            def.value = 0;
            def.stackable = false;
            // Both note links are set to -1 and the stack variants cleared, so the copy does not
            // inherit 1057's noted or stack forms.
            def.noted_item_id = -1;
            def.unnoted_item_id = -1;
            def.stack_variant_id = null;
            def.stack_variant_size = null;
            def.inventory_model = 97010;
            def.equipped_model_male_1 = 97011;
            def.equipped_model_female_1 = 97012;
            def.equipped_model_male_dialogue_1 = 97013;
            def.equipped_model_female_dialogue_1 = 97014;
            def.modified_model_colors = null;
            def.original_model_colors = null;
            def.actions = new String[] {null, "Wear", null, null, "Drop"};
            return def;
        } catch (Exception e) {
            throw new IllegalStateException("Halloween 2026 mask", e);
        }
    }
}
