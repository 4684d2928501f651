/*
 * Overrides the client definition of a single item id with a wearable wings item whose inventory
 * and worn models are loaded from bundled classpath resources. apply ignores every other id,
 * registers both models with Model on first use, resets link and appearance fields, then sets
 * view, worn models, price and menus. The same worn model serves both male and female characters.
 */
package com.bribevex.cache.def;

import com.bribevex.entity.model.Model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class RastaAngelWingsPatch {

    /**
     * The only id handled; apply returns immediately for any other.
     */
    public static final int ITEM_ID = 27700;

    /**
     * Model ids the resource data is registered under; the definition refers to them after
     * loadModels runs.
     */
    private static final int INVENTORY_MODEL = 91040;
    private static final int WORN_MODEL = 91041;

    /**
     * Set only after both models register successfully, so a failed load is retried on the next
     * apply.
     */
    private static boolean modelsLoaded;

    private RastaAngelWingsPatch() {
    }

    public static void apply(ItemDefinition definition, int itemId) {
        if (definition == null || itemId != ITEM_ID) {
            return;
        }

        // Models are registered before the definition is given their ids.
        loadModels();
        // This reset leaves the menus alone; they are rebuilt as fresh arrays at the end.
        clearSyntheticFields(definition);

        definition.id = ITEM_ID;
        definition.name = "Rasta Angel wings";
        definition.inventory_model = INVENTORY_MODEL;
        definition.modelZoom = 900;
        definition.rotation_y = 512;
        definition.rotation_x = 0;
        definition.rotation_z = 0;
        definition.translate_x = 0;
        definition.translate_yz = 0;
        // Both sexes share the one worn model.
        definition.equipped_model_male_1 = WORN_MODEL;
        definition.equipped_model_female_1 = WORN_MODEL;
        definition.equipped_model_male_2 = -1;
        definition.equipped_model_female_2 = -1;
        definition.stackable = false;
        definition.value = 1;
        definition.is_members_only = true;

        // New arrays replace any existing menus: Wear in slot 1, Drop in slot 4 and Take in ground
        // slot 2, with other slots null.
        definition.actions = new String[5];
        definition.actions[1] = "Wear";
        definition.actions[4] = "Drop";

        definition.groundActions = new String[5];
        definition.groundActions[2] = "Take";
    }

    /**
     * Resets recolours, noted links, stack variants, team and every worn and dialogue model id, so
     * none of the incoming definition's values survive in these fields.
     */
    private static void clearSyntheticFields(ItemDefinition definition) {
        definition.modified_model_colors = null;
        definition.original_model_colors = null;
        definition.noted_item_id = -1;
        definition.unnoted_item_id = -1;
        definition.stack_variant_id = null;
        definition.stack_variant_size = null;
        definition.team = 0;
        definition.equipped_model_male_1 = -1;
        definition.equipped_model_male_2 = -1;
        definition.equipped_model_female_1 = -1;
        definition.equipped_model_female_2 = -1;
        definition.equipped_model_male_dialogue_1 = -1;
        definition.equipped_model_female_dialogue_1 = -1;
    }

    /**
     * Because the flag is checked inside a synchronized method, concurrent first calls register
     * the two models once.
     */
    private static synchronized void loadModels() {
        if (modelsLoaded) {
            return;
        }
        register(INVENTORY_MODEL, "/rastawings/91040.dat");
        register(WORN_MODEL, "/rastawings/91041.dat");
        modelsLoaded = true;
    }

    /**
     * The leading slash resolves from the classpath root. A missing resource or a read failure
     * becomes IllegalStateException, and the stream is closed in all cases.
     */
    private static void register(int modelId, String resource) {
        InputStream in = RastaAngelWingsPatch.class.getResourceAsStream(resource);
        if (in == null) {
            throw new IllegalStateException("Missing Rasta Angel wings model: " + resource);
        }
        try {
            Model.register(readFully(in), modelId);
        } catch (IOException ioe) {
            throw new IllegalStateException("Unable to load Rasta Angel wings model: " + resource, ioe);
        } finally {
            try { in.close(); } catch (IOException ignored) { }
        }
    }

    /**
     * Drains the stream into a byte array in 4096-byte chunks, writing only the count each read
     * returns.
     */
    private static byte[] readFully(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
