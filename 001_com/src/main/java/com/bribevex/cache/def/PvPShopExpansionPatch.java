/*
 * Overrides client item definitions for five item ids with hand-set values. apply switches on the
 * id. The three equipment cases first make sure their nine custom models are registered with
 * Model, reset the definition through clear, and then set appearance, price and a wear menu. The
 * two food cases instead copy the inventory look of an existing definition and set an eat menu.
 * Models are loaded once, guarded by a flag inside a synchronized method, and each model's bytes
 * are read from the classpath.
 */
package com.bribevex.cache.def;

import com.bribevex.entity.model.Model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class PvPShopExpansionPatch {

    /**
     * Item ids this class recognises; any other id passed to apply leaves the definition
     * unchanged.
     */
    public static final int DIZANAS_QUIVER = 27703;
    public static final int ARANEA_BOOTS = 27704;
    public static final int ANTLER_GUARD = 27706;
    public static final int HALIBUT = 27707;
    public static final int MARLIN = 27708;

    /**
     * Model ids under which loadModels registers the bundled model data; each equipment item has
     * one inventory model plus separate male and female worn models.
     */
    private static final int DIZ_INV   = 91200;
    private static final int DIZ_MALE  = 91201;
    private static final int DIZ_FEMALE = 91202;

    private static final int ARA_INV    = 91203;
    private static final int ARA_MALE   = 91204;
    private static final int ARA_FEMALE = 91205;

    private static final int ANT_INV    = 91206;
    private static final int ANT_MALE   = 91207;
    private static final int ANT_FEMALE = 91208;

    /**
     * Set only after all nine registrations succeed, so a failed load leaves it false and the next
     * equipment lookup retries the whole set.
     */
    private static boolean modelsLoaded;

    private PvPShopExpansionPatch() {
    }

    /**
     * Applies custom client definitions for these item ids: models,
     * client-side metadata and per-id actions.
     */
    public static void apply(ItemDefinition definition, int itemId) {
        // A null definition is ignored rather than raising an error.
        if (definition == null) {
            return;
        }

        switch (itemId) {
            case DIZANAS_QUIVER: {
                // Registers the custom models on first use, before the definition is given their
                // ids.
                loadModels();
                // Resets links and appearance data already present in the definition, such as
                // noted ids, stack variants and recolours, so only the values set below apply.
                clear(definition);
                definition.id = itemId;
                definition.name = "Dizana's quiver";
                definition.inventory_model = DIZ_INV;
                definition.modelZoom = 1104;
                definition.rotation_y = 1958;
                definition.rotation_x = 522;
                definition.rotation_z = 0;
                definition.translate_x = 9;
                definition.translate_yz = -3;
                definition.equipped_model_male_1 = DIZ_MALE;
                definition.equipped_model_female_1 = DIZ_FEMALE;
                // Recolours pair by index: each entry in original_model_colors goes with the entry
                // at the same position in modified_model_colors, giving three pairs here.
                definition.modified_model_colors = new int[] {0xfa21, 0x0246, 0x1bd8};
                definition.original_model_colors = new int[] {0x921a, 0x0231, 0x1b37};
                definition.value = 80000;
                // wear rebuilds both menus with the given option in inventory slot 1; this item
                // uses Wear, while the antler guard uses Wield.
                wear(definition, "Wear");
                break;
            }

            case ARANEA_BOOTS: {
                loadModels();
                clear(definition);
                definition.id = itemId;
                definition.name = "Aranea boots";
                definition.inventory_model = ARA_INV;
                definition.modelZoom = 852;
                definition.rotation_y = 228;
                definition.rotation_x = 135;
                definition.rotation_z = 0;
                definition.translate_x = 0;
                definition.translate_yz = -7;
                definition.equipped_model_male_1 = ARA_MALE;
                definition.equipped_model_female_1 = ARA_FEMALE;
                definition.value = 150000;
                wear(definition, "Wear");
                break;
            }

            case ANTLER_GUARD: {
                loadModels();
                clear(definition);
                definition.id = itemId;
                definition.name = "Antler guard";
                definition.inventory_model = ANT_INV;
                definition.modelZoom = 855;
                definition.rotation_y = 283;
                definition.rotation_x = 357;
                definition.rotation_z = 2047;
                definition.translate_x = -1;
                definition.translate_yz = 1;
                definition.equipped_model_male_1 = ANT_MALE;
                definition.equipped_model_female_1 = ANT_FEMALE;
                definition.value = 100000;
                wear(definition, "Wield");
                break;
            }

            case HALIBUT: {
                // Food items reuse another definition's inventory model, orientation and colours
                // through copyInventoryLook, so no custom models are loaded; the source id is 385
                // here and 391 for marlin.
                copyInventoryLook(definition, ItemDefinition.lookup(385));
                definition.id = itemId;
                definition.name = "Halibut";
                definition.value = 170;
                // eat replaces the menu installed by clear with Eat in slot 0 and Drop in slot 4.
                eat(definition);
                break;
            }

            case MARLIN: {
                copyInventoryLook(definition, ItemDefinition.lookup(391));
                definition.id = itemId;
                definition.name = "Marlin";
                definition.value = 170;
                eat(definition);
                break;
            }

            // Unlisted ids pass through untouched.
            default:
                break;
        }
    }

    /**
     * Worn and dialogue model ids and the noted and unnoted ids become -1, and stack variants
     * become null. It also installs a default menu of Take on the ground and Drop in slot 4, which
     * wear and eat later replace.
     */
    private static void clear(ItemDefinition definition) {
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
        definition.stackable = false;
        definition.is_members_only = true;
        definition.groundActions = new String[5];
        definition.groundActions[2] = "Take";
        definition.actions = new String[5];
        definition.actions[4] = "Drop";
    }

    /**
     * Fresh arrays are assigned rather than edited, so no earlier action survives. Only slot 1
     * (the wear option), slot 4 Drop and ground slot 2 Take are set; the other slots are null.
     */
    private static void wear(ItemDefinition definition, String wearAction) {
        definition.stackable = false;
        definition.is_members_only = true;
        definition.groundActions = new String[5];
        definition.groundActions[2] = "Take";
        definition.actions = new String[5];
        definition.actions[1] = wearAction;
        definition.actions[4] = "Drop";
    }

    /**
     * Repeats part of clear's resets, then gives an inventory menu of Eat in slot 0 and Drop in
     * slot 4, with Take on the ground.
     */
    private static void eat(ItemDefinition definition) {
        definition.stackable = false;
        definition.is_members_only = true;
        definition.equipped_model_male_1 = -1;
        definition.equipped_model_male_2 = -1;
        definition.equipped_model_female_1 = -1;
        definition.equipped_model_female_2 = -1;
        definition.noted_item_id = -1;
        definition.unnoted_item_id = -1;
        definition.groundActions = new String[5];
        definition.groundActions[2] = "Take";
        definition.actions = new String[5];
        definition.actions[0] = "Eat";
        definition.actions[4] = "Drop";
    }

    /**
     * Calls clear first, then copies the seven view fields and the recolour arrays from source.
     */
    private static void copyInventoryLook(ItemDefinition definition, ItemDefinition source) {
        clear(definition);
        definition.inventory_model = source.inventory_model;
        definition.modelZoom = source.modelZoom;
        definition.rotation_y = source.rotation_y;
        definition.rotation_x = source.rotation_x;
        definition.rotation_z = source.rotation_z;
        definition.translate_x = source.translate_x;
        definition.translate_yz = source.translate_yz;
        // Arrays are cloned so later edits to this definition's colours cannot change the source
        // definition's arrays; a null source array stays null.
        definition.modified_model_colors = source.modified_model_colors == null
                ? null
                : source.modified_model_colors.clone();
        definition.original_model_colors = source.original_model_colors == null
                ? null
                : source.original_model_colors.clone();
    }

    /**
     * Because the flag is checked inside a synchronized method, concurrent first lookups cannot
     * register the models twice; once the flag is set, the method returns at once.
     */
    private static synchronized void loadModels() {
        if (modelsLoaded) {
            return;
        }
        register(DIZ_INV,    "/pvpmodern/91200.dat");
        register(DIZ_MALE,   "/pvpmodern/91201.dat");
        register(DIZ_FEMALE, "/pvpmodern/91202.dat");
        register(ARA_INV,    "/pvpmodern/91203.dat");
        register(ARA_MALE,   "/pvpmodern/91204.dat");
        register(ARA_FEMALE, "/pvpmodern/91205.dat");
        register(ANT_INV,    "/pvpmodern/91206.dat");
        register(ANT_MALE,   "/pvpmodern/91207.dat");
        register(ANT_FEMALE, "/pvpmodern/91208.dat");
        // Set last, so an exception from any register call leaves it false.
        modelsLoaded = true;
    }

    private static void register(int modelId, String resource) {
        // The leading slash makes the path resolve from the classpath root rather than from this
        // class's package.
        InputStream in = PvPShopExpansionPatch.class.getResourceAsStream(resource);
        // A missing resource fails with IllegalStateException instead of leaving the model id
        // unregistered.
        if (in == null) {
            throw new IllegalStateException("Missing PvP shop model: " + resource);
        }
        try {
            Model.register(readFully(in), modelId);
        } catch (IOException ioe) {
            throw new IllegalStateException("Unable to load PvP shop model: " + resource, ioe);
        } finally {
            // The stream is closed on every path; an error from close is ignored so it cannot
            // replace the load result or exception.
            try { in.close(); } catch (IOException ignored) { }
        }
    }

    /**
     * Reads until end of stream in 4096-byte chunks. read can return fewer bytes, so only the
     * count returned is written; a 10000-byte file might arrive as 4096, 4096 and 1808 bytes.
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
