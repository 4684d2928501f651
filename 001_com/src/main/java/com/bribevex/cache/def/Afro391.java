/*
 * Replaces the models of item 12430 with four bundled ones. install reads /afro391/99830.dat
 * through 99833.dat and registers each under its own id, and apply rewrites the item's model
 * fields to point at those ids.
 */
package com.bribevex.cache.def;

import com.bribevex.entity.model.Model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Afro391 {
    private Afro391() {
    }

    public static void install() {
        // Covers ids 99830 to 99833 inclusive; the first missing resource stops the loop with an
        // IllegalStateException.
        for (int id = 99830; id <= 99833; id++) {
            try (InputStream in = Afro391.class
                    .getResourceAsStream("/afro391/" + id + ".dat")) {
                if (in == null) {
                    throw new IOException("Missing Afro model " + id);
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                Model.register(out.toByteArray(), id);
            } catch (IOException ex) {
                throw new IllegalStateException("Afro models", ex);
            }
        }
    }

    /**
     * A null item or any other item is returned unchanged; for 12430 the same object is modified
     * in place and returned.
     */
    public static ItemDefinition apply(ItemDefinition item) {
        if (item == null || item.id != 12430) {
            return item;
        }
        item.inventory_model = 99830;
        item.equipped_model_male_1 = 99831;
        item.equipped_model_female_1 = 99832;
        // A single model, 99833, serves as both the male and the female dialogue model.
        item.equipped_model_male_dialogue_1 = 99833;
        item.equipped_model_female_dialogue_1 = 99833;
        return item;
    }
}
