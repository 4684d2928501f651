/*
 * Builds the definitions for four custom items with ids 25489 to 25492 by overwriting an existing
 * ItemDefinition in place. apply first registers nine bundled model files once, then wipes fields
 * that could leak from earlier contents through clear. It then runs one per-item setter, which
 * ends in finishWearable or finishWeapon for the shared action and flag layout. fixEquippedModel
 * is a separate hook that edits the maul's worn Model after it is built. Reflection is used only
 * where ItemDefinition fields are private.
 */
package com.bribevex.cache.def;

import com.bribevex.entity.model.Model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

public final class ChristmasCustomItemPatch {

    /**
     * The four public ids are consecutive, so apply accepts them with one range check; an id added
     * outside 25489 to 25492 also needs that check widened, not just a new switch case.
     */
    public static final int CRYSTALLINE_WINGS = 25489;
    public static final int MAUL_OF_OMENS = 25490;
    public static final int LAVA_SANTA_HAT = 25491;
    public static final int ZAMORAK_WINGS = 25492;

    /**
     * These model ids are written into definitions and are also the ids that loadModels registers
     * from resources; a constant with no matching register call leaves a definition pointing at a
     * model this class never supplies.
     */
    private static final int CRYSTAL_INV = 91020;
    private static final int CRYSTAL_WEAR = 91021;
    private static final int MAUL_INV = 91022;
    private static final int MAUL_WEAR_317 = 91029;

    private static final int LAVA_SANTA_INV_317 = 91032;
    private static final int LAVA_SANTA_MALE_317 = 91030;
    private static final int LAVA_SANTA_FEMALE_317 = 91031;
    private static final int ZAM_WINGS_INV = 91027;
    private static final int ZAM_WINGS_WEAR = 91028;

    /**
     * This is set only after all nine registrations succeed. It is read and written inside the
     * synchronized loadModels, so a load finished by one thread is seen by the next caller.
     */
    private static boolean modelsLoaded;

    private ChristmasCustomItemPatch() {
    }

    /**
     * Null definitions and ids outside the range are ignored. For example, id 25491 passes the
     * check, triggers the one-time model load, is reset by clear, and is then filled by
     * applyLavaSanta.
     */
    public static void apply(ItemDefinition def, int id) {
        if (def == null || id < CRYSTALLINE_WINGS || id > ZAMORAK_WINGS) {
            return;
        }

        // Models are registered before any definition refers to them. A missing or unreadable
        // resource throws IllegalStateException here, before def is modified.
        loadModels();
        // clear runs before every per-item setter, so recolours, note links, stack variants and
        // worn models left in def do not survive; the setters then fill only the fields each item
        // needs.
        clear(def);

        switch (id) {
            case CRYSTALLINE_WINGS:
                applyCrystallineWings(def);
                break;

            case MAUL_OF_OMENS:
                applyMaul(def);
                break;

            case LAVA_SANTA_HAT:
                applyLavaSanta(def);
                break;

            case ZAMORAK_WINGS:
                applyZamorakWings(def);
                break;

            default:
                break;
        }
    }

    private static void applyCrystallineWings(ItemDefinition def) {
        def.name = "Crystalline wings";
        def.inventory_model = CRYSTAL_INV;
        def.modelZoom = 900;
        def.rotation_y = 512;
        def.rotation_x = 0;
        def.rotation_z = 0;
        def.translate_x = 0;
        def.translate_yz = 0;
        def.equipped_model_male_1 = CRYSTAL_WEAR;
        def.equipped_model_female_1 = CRYSTAL_WEAR;

        // Both arrays hold six entries and are set together. Since clear nulls them first, this is
        // the only one of the four items that carries recolour data.
        def.original_model_colors = new int[]
            {16311, 16335, 16347, 12086, 12110, 12122};

        def.modified_model_colors = new int[]
            {49129, 49148, 49148, 49129, 49148, 49148};

        // Ends with the shared layout for worn items: no second worn models, not stackable,
        // members only, value 1, and "Wear", "Drop" and "Take" slots.
        finishWearable(def, 1);
    }

    private static void applyMaul(ItemDefinition def) {
        def.name = "GodKiller's maul";
        def.inventory_model = MAUL_INV;
        def.modelZoom = 4300;
        def.rotation_y = 384;
        def.rotation_x = 320;
        def.rotation_z = 256;
        def.translate_x = 0;
        def.translate_yz = 0;
        def.equipped_model_male_1 = MAUL_WEAR_317;
        def.equipped_model_female_1 = MAUL_WEAR_317;

        // finishWeapon differs from finishWearable only in the "Wield" label and its fixed value
        // of 1.
        finishWeapon(def);
    }

    private static void applyLavaSanta(ItemDefinition def) {
        def.name = "Lava santa hat";

        // Only the lava hat resets the private scale and lighting fields. clear does not touch
        // them, so without this call they would keep whatever def held before.
        resetInventoryModelTuning(def);

        def.inventory_model = LAVA_SANTA_INV_317;

        def.modelZoom = 580;
        def.rotation_y = 480; // 360 + 120
        def.rotation_x = 896; // 768 + 128
        def.rotation_z = 0;
        def.translate_x = 0;
        def.translate_yz = 0;

        def.equipped_model_male_1 = LAVA_SANTA_MALE_317;
        def.equipped_model_female_1 = LAVA_SANTA_FEMALE_317;

        finishWearable(def, 1);
    }

    private static void applyZamorakWings(ItemDefinition def) {
        def.name = "Zamorak wings";
        def.inventory_model = ZAM_WINGS_INV;
        def.modelZoom = 850;
        def.rotation_y = 512;
        def.rotation_x = 0;
        def.rotation_z = 0;
        def.translate_x = 0;
        def.translate_yz = 0;
        def.equipped_model_male_1 = ZAM_WINGS_WEAR;
        def.equipped_model_female_1 = ZAM_WINGS_WEAR;

        finishWearable(def, 1);
    }

    /**
     * Returns the argument unchanged for null or for any item other than the maul. For the maul it
     * mutates the same Model instance and returns it, so every holder of that instance sees the
     * change.
     */
    public static Model fixEquippedModel(Model model, int itemId) {
        if (model == null || itemId != MAUL_OF_OMENS) {
            return model;
        }

        if (model.vertexVSkin != null) {
            // Every entry of vertexVSkin is overwritten with 50, so all vertices carry one shared
            // value.
            for (int i = 0; i < model.vertexVSkin.length; i++) {
                model.vertexVSkin[i] = 50;
            }
        }

        // Strip skin groups and all texture data from the maul model.
        model.vertexGroups = null;
        model.triangleTSkin = null;
        model.faceGroups = null;
        model.numberOfTexturesFaces = 0;
        model.texture = null;
        model.texture_coordinates = null;
        model.texture_type = null;
        model.textures_face_a = null;
        model.textures_face_b = null;
        model.textures_face_c = null;

        return model;
    }

    private static void resetInventoryModelTuning(ItemDefinition def) {
        setPrivateInt(def, "model_scale_x", 128);
        setPrivateInt(def, "model_scale_y", 128);
        setPrivateInt(def, "model_scale_z", 128);
        setPrivateInt(def, "light_intensity", 0);
        setPrivateInt(def, "light_mag", 0);
    }

    /**
     * Looks the field up by name on each call. Any reflective failure, such as an absent field or
     * a non-int type, becomes an IllegalStateException naming the field.
     */
    private static void setPrivateInt(ItemDefinition def, String name, int value) {
        try {
            Field field = ItemDefinition.class.getDeclaredField(name);
            field.setAccessible(true);
            field.setInt(def, value);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(
                    "Unable to normalize custom item field: " + name,
                    ex
            );
        }
    }

    /**
     * value is the only thing a caller varies; every current call passes 1. The actions array uses
     * slot 1 for "Wear" and slot 4 for "Drop", and groundActions uses slot 2 for "Take", leaving
     * the other slots null.
     */
    private static void finishWearable(
            ItemDefinition def,
            int value
    ) {
        def.equipped_model_male_2 = -1;
        def.equipped_model_female_2 = -1;
        def.stackable = false;
        def.value = value;
        def.is_members_only = true;

        def.actions = new String[5];
        def.actions[1] = "Wear";
        def.actions[4] = "Drop";

        def.groundActions = new String[5];
        def.groundActions[2] = "Take";
    }

    private static void finishWeapon(ItemDefinition def) {
        def.equipped_model_male_2 = -1;
        def.equipped_model_female_2 = -1;
        def.stackable = false;
        def.value = 1;
        def.is_members_only = true;

        def.actions = new String[5];
        def.actions[1] = "Wield";
        def.actions[4] = "Drop";

        def.groundActions = new String[5];
        def.groundActions[2] = "Take";
    }

    /**
     * Clears the fields that the four setters may not set: recolours, note and stack links, team,
     * all four worn models, and both dialogue models.
     */
    private static void clear(ItemDefinition def) {
        def.original_model_colors = null;
        def.modified_model_colors = null;

        def.noted_item_id = -1;
        def.unnoted_item_id = -1;
        def.stack_variant_id = null;
        def.stack_variant_size = null;
        def.team = 0;

        def.equipped_model_male_1 = -1;
        def.equipped_model_male_2 = -1;
        def.equipped_model_female_1 = -1;
        def.equipped_model_female_2 = -1;

        def.equipped_model_male_dialogue_1 = -1;
        def.equipped_model_female_dialogue_1 = -1;
    }

    /**
     * Registration happens once per class. If a register call throws, modelsLoaded stays false,
     * and the next apply repeats all nine registrations, including those that already succeeded.
     */
    private static synchronized void loadModels() {
        if (modelsLoaded) {
            return;
        }

        register(CRYSTAL_INV, "/christmascustom/91020.dat");
        register(CRYSTAL_WEAR, "/christmascustom/91021.dat");
        register(MAUL_INV, "/christmascustom/91022.dat");
        register(MAUL_WEAR_317, "/christmascustom/91029.dat");
        register(LAVA_SANTA_INV_317, "/christmascustom/91032.dat");
        register(LAVA_SANTA_MALE_317, "/christmascustom/91030.dat");
        register(LAVA_SANTA_FEMALE_317, "/christmascustom/91031.dat");
        register(ZAM_WINGS_INV, "/christmascustom/91027.dat");
        register(ZAM_WINGS_WEAR, "/christmascustom/91028.dat");

        modelsLoaded = true;
    }

    private static void register(int id, String path) {
        // The leading slash makes each path absolute from the classpath root. A null stream means
        // the resource is absent and is reported as IllegalStateException.
        InputStream in = ChristmasCustomItemPatch.class.getResourceAsStream(path);

        if (in == null) {
            throw new IllegalStateException(
                    "Missing custom model resource: " + path
            );
        }

        try {
            // The complete file bytes are handed to Model.register under the given id.
            Model.register(readFully(in), id);
        } catch (IOException ex) {
            throw new IllegalStateException(
                    "Unable to load custom model: " + path,
                    ex
            );
        } finally {
            // A failure on close is ignored, so it cannot replace an exception raised by the read
            // or by registration.
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Copies the stream in 4096-byte chunks until read returns -1. An empty resource yields a
     * zero-length array. The stream is not closed here; register closes it.
     */
    private static byte[] readFully(InputStream in)
            throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;

        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }

        return out.toByteArray();
    }
}
