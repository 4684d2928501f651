/*
 * Supplies client item definitions and models for a fixed set of extra item ids. installModels
 * reads fourteen model files from the classpath and registers each with Model, then chains to
 * three other installers. lookup builds a definition on its first request and caches it in a
 * static map, so later calls return the same object. Each definition starts from a reflectively
 * built, defaulted ItemDefinition and takes the display and wear values of one of six base items.
 * When the id is a variant, that definition is then reshaped into a noted or placeholder form.
 */
package com.bribevex.cache.def;

import com.bribevex.cache.anim.CurseModels310;
import com.bribevex.entity.model.Model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public final class BloodMoneyClient {
    /**
     * Built definitions keyed by item id. lookup adds an entry only after a build fully succeeds,
     * so a failed build leaves nothing cached and is tried again on the next call.
     */
    private static final Map<Integer, ItemDefinition> defs =
            new HashMap<>();

    private BloodMoneyClient() {}

    /**
     * Registers model ids 94100 to 94113, each under its own id, and then runs the other
     * installers. A missing or unreadable file stops the loop and is rethrown as an
     * IllegalStateException, so the three installer calls after it are skipped.
     */
    public static void installModels() {
        int[] models = {
                94100, 94101, 94102, 94103, 94104, 94105, 94106, 94107,
                94108, 94109, 94110, 94111, 94112, 94113
        };
        try {
            for (int id : models) {
                // Each model is the resource /bloodmoney/<id>.dat, for example
                // /bloodmoney/94107.dat. try-with-resources closes the stream even when register
                // throws.
                try (InputStream stream = BloodMoneyClient.class
                        .getResourceAsStream("/bloodmoney/" + id + ".dat")) {
                    // getResourceAsStream returns null rather than throwing when the file is
                    // absent, so the null is turned into an IOException naming the id.
                    if (stream == null)
                        throw new IOException("model " + id);
                    ByteArrayOutputStream buffer =
                            new ByteArrayOutputStream();
                    byte[] buffered = new byte[8192];
                    int read;
                    // InputStream gives no length up front, so the file is copied in 8 KB chunks
                    // and handed to Model.register whole.
                    while ((read = stream.read(buffered)) != -1)
                        buffer.write(buffered, 0, read);
                    Model.register(buffer.toByteArray(), id);
                }
            }
        } catch (Exception exception) {
            throw new IllegalStateException("Blood Money models", exception);
        }
        // These run only after all fourteen models have registered without error.
        AccursedClient.installModels();
        CurseModels310.install();
        Venenatis310.install();
    }

    /**
     * Returns a new ItemDefinition with setDefaults already applied, so any field the switches in
     * lookup leave alone holds whatever setDefaults gave it. Both reflective calls can throw, and
     * the failure reaches lookup's catch.
     */
    private static ItemDefinition fresh() throws Exception {
        Constructor<ItemDefinition> constructor =
                ItemDefinition.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        ItemDefinition definition = constructor.newInstance();
        Method defaults =
                ItemDefinition.class.getDeclaredMethod("setDefaults");
        defaults.setAccessible(true);
        defaults.invoke(definition);
        return definition;
    }

    // Writes a private field by name, narrowing to byte where the field is a byte.
    private static void set(ItemDefinition definition, String name,
                            int value) throws Exception {
        Field field = ItemDefinition.class.getDeclaredField(name);
        field.setAccessible(true);
        // The cast keeps only the low eight bits, so values outside -128..127 wrap; for example,
        // 200 would be stored as -56. The values 0 and 6 used in lookup fit unchanged.
        if (field.getType() == byte.class)
            field.setByte(definition, (byte) value);
        else
            field.setInt(definition, value);
    }

    /**
     * Returns null for any id outside 27652–27661 and 27667–27672. Every id inside those ranges
     * maps to one of six base items. Later calls return the same cached object, so a caller that
     * modifies it changes what every other caller sees.
     */
    public static ItemDefinition lookup(int id) {
        if (!((id >= 27652 && id <= 27661) || (id >= 27667 && id <= 27672))) {
            return null;
        }
        ItemDefinition cached = defs.get(id);
        if (cached != null)
            return cached;
        try {
            ItemDefinition definition = fresh();
            definition.id = id;
            definition.is_members_only = true;
            // source starts as the id itself, so base ids pass through the first switch unchanged
            // and select their own case in the second.
            int source = id;
            boolean noted = false;
            boolean placeholder = false;
            // Map noted and placeholder variants onto their base item.
            switch (id) {
                case 27653 -> {
                    source = 27652;
                    noted = true;
                }
                case 27654 -> {
                    source = 27652;
                    placeholder = true;
                }
                case 27656 -> {
                    source = 27655;
                    placeholder = true;
                }
                // For example, 27658 becomes source 27657 with noted set: it first receives the
                // full values of base 27657, and then the noted block below reshapes it.
                case 27658 -> {
                    source = 27657;
                    noted = true;
                }
                case 27659 -> {
                    source = 27657;
                    placeholder = true;
                }
                case 27661 -> {
                    source = 27660;
                    placeholder = true;
                }
                case 27668 -> {
                    source = 27667;
                    noted = true;
                }
                case 27669 -> {
                    source = 27667;
                    placeholder = true;
                }
                case 27671 -> {
                    source = 27670;
                    noted = true;
                }
                case 27672 -> {
                    source = 27670;
                    placeholder = true;
                }
            }
            // Fills in the base item's name, value, inventory view, wear models and actions. The
            // noted and placeholder blocks run after this and overwrite parts of it.
            switch (source) {
                case 27652 -> {
                    definition.name = "Webweaver bow (u)";
                    definition.value = 175000;
                    definition.inventory_model = 94107;
                    definition.modelZoom = 2107;
                    definition.rotation_x = 1463;
                    definition.rotation_y = 510;
                    definition.rotation_z = 835;
                    definition.translate_x = -4;
                    definition.translate_yz = -3;
                    definition.equipped_model_male_1 = 94103;
                    definition.equipped_model_female_1 = 94104;
                    set(definition,
                            "equipped_model_male_translation_y", 0);
                    set(definition,
                            "equipped_model_female_translation_y", 0);
                    // Five action slots, indexes 0 to 4. This form offers Charge in slot 2, while
                    // 27655 and 27660 offer Check charges and Uncharge in slots 2 and 3.
                    definition.actions =
                            new String[] {null, "Wield", "Charge", null, "Drop"};
                }
                case 27655 -> {
                    definition.name = "Webweaver bow";
                    definition.value = 175000;
                    definition.inventory_model = 94110;
                    definition.modelZoom = 2107;
                    definition.rotation_x = 1463;
                    definition.rotation_y = 510;
                    definition.rotation_z = 835;
                    definition.translate_x = -4;
                    definition.translate_yz = -3;
                    definition.equipped_model_male_1 = 94101;
                    definition.equipped_model_female_1 = 94105;
                    set(definition,
                            "equipped_model_male_translation_y", 0);
                    set(definition,
                            "equipped_model_female_translation_y", 0);
                    definition.actions = new String[] {
                            null, "Wield", "Check charges", "Uncharge", "Drop"
                    };
                }
                case 27657 -> {
                    definition.name = "Ursine chainmace (u)";
                    definition.value = 175000;
                    definition.inventory_model = 94106;
                    definition.modelZoom = 1351;
                    definition.rotation_x = 1495;
                    definition.rotation_y = 256;
                    definition.rotation_z = 0;
                    definition.translate_x = 8;
                    definition.translate_yz = -14;
                    definition.equipped_model_male_1 = 94102;
                    definition.equipped_model_female_1 = 94102;
                    set(definition,
                            "equipped_model_male_translation_y", 0);
                    set(definition,
                            "equipped_model_female_translation_y", 6);
                    definition.actions =
                            new String[] {null, "Wield", "Charge", null, "Drop"};
                }
                case 27660 -> {
                    definition.name = "Ursine chainmace";
                    definition.value = 175000;
                    definition.inventory_model = 94111;
                    definition.modelZoom = 1351;
                    definition.rotation_x = 1495;
                    definition.rotation_y = 256;
                    definition.rotation_z = 0;
                    definition.translate_x = 8;
                    definition.translate_yz = -14;
                    definition.equipped_model_male_1 = 94100;
                    definition.equipped_model_female_1 = 94100;
                    set(definition,
                            "equipped_model_male_translation_y", 0);
                    set(definition,
                            "equipped_model_female_translation_y", 6);
                    definition.actions = new String[] {
                            null, "Wield", "Check charges", "Uncharge", "Drop"
                    };
                }
                // The two bases from here on set no wear models, so those fields keep their
                // setDefaults values, and their only action is Drop.
                case 27667 -> {
                    definition.name = "Claws of callisto";
                    definition.value = 80000;
                    definition.inventory_model = 94109;
                    definition.modelZoom = 1067;
                    definition.rotation_x = 416;
                    definition.rotation_y = 1269;
                    definition.rotation_z = 0;
                    definition.translate_x = -1;
                    definition.translate_yz = -5;
                    definition.actions = new String[] {null, null, null, null, "Drop"};
                }
                case 27670 -> {
                    definition.name = "Fangs of venenatis";
                    definition.value = 80000;
                    definition.inventory_model = 94108;
                    definition.modelZoom = 1014;
                    definition.rotation_x = 416;
                    definition.rotation_y = 1269;
                    definition.rotation_z = 0;
                    definition.translate_x = -1;
                    definition.translate_yz = -3;
                    definition.actions = new String[] {null, null, null, null, "Drop"};
                }
                // Never reached for an id that passed the range check, since each of those
                // resolves to a case above. It returns null without caching anything.
                default -> { return null; }
            }
            // Noted form: copies the seven display fields from item 799's definition, links back
            // to the base through unnoted_item_id, becomes stackable, drops its wear models and
            // keeps only Drop. If ItemDefinition.lookup(799) returned null, the resulting
            // NullPointerException would be wrapped by the catch below.
            if (noted) {
                ItemDefinition token = ItemDefinition.lookup(799);
                definition.inventory_model = token.inventory_model;
                definition.modelZoom = token.modelZoom;
                definition.rotation_x = token.rotation_x;
                definition.rotation_y = token.rotation_y;
                definition.rotation_z = token.rotation_z;
                definition.translate_x = token.translate_x;
                definition.translate_yz = token.translate_yz;
                definition.unnoted_item_id = source;
                definition.noted_item_id = 799;
                definition.stackable = true;
                definition.equipped_model_male_1 = -1;
                definition.equipped_model_female_1 = -1;
                definition.actions = new String[] {null, null, null, null, "Drop"};
            }
            // Placeholder form: worth 0, no wear models, and five null actions. It keeps the base
            // item's name and inventory model.
            if (placeholder) {
                definition.value = 0;
                definition.equipped_model_male_1 = -1;
                definition.equipped_model_female_1 = -1;
                definition.actions = new String[5];
            }
            // Caching happens only here, after every earlier step has succeeded.
            defs.put(id, definition);
            return definition;
        } catch (Exception exception) {
            throw new IllegalStateException("Blood Money item " + id,
                    exception);
        }
    }
}
