/*
 * Builds client item definitions for four extra items on first request and registers their models
 * at that same moment. definition constructs a defaulted ItemDefinition by reflection, fills it in
 * by id, and loads each referenced model from the classpath through model. The result is cached in
 * a static map. handles lists the ids that the switch fills in.
 */
package com.bribevex.cache.def;

import com.bribevex.entity.model.Model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public final class BountyImbueClient {
    /**
     * Cache keyed by item id. An entry is added only after the whole build, model loading
     * included, has succeeded.
     */
    private static final Map<Integer, ItemDefinition> DEFINITIONS =
            new HashMap<>();

    /**
     * True for exactly the four ids that definition's switch fills in; definition itself does not
     * check this.
     */
    public static boolean handles(int id) {
        return id == 27853 || id == 27867 || id == 28072 || id == 28080;
    }

    /**
     * Reads /bhimbue/<id>.dat in full and registers it with Model under the same id. A missing
     * resource becomes an IOException, which reaches definition's catch.
     */
    private static void model(int id) throws Exception {
        try (InputStream stream = BountyImbueClient.class
                .getResourceAsStream("/bhimbue/" + id + ".dat")) {
            if (stream == null)
                throw new IOException("Missing imbue model " + id);
            ByteArrayOutputStream output =
                    new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = stream.read(buffer)) != -1)
                output.write(buffer, 0, read);
            Model.register(output.toByteArray(), id);
        }
    }

    /**
     * Returns the cached definition or builds a new one. Models are registered inside the switch,
     * so they load on the first call for an id, and a failure leaves nothing cached, so the next
     * call tries again. An id the switch does not list still gets a cached definition holding only
     * defaults, the id, the members flag and the ground actions.
     */
    public static ItemDefinition definition(int id) {
        ItemDefinition cached = DEFINITIONS.get(id);
        if (cached != null)
            return cached;
        try {
            Constructor<ItemDefinition> constructor =
                    ItemDefinition.class.getDeclaredConstructor();
            constructor.setAccessible(true);
            ItemDefinition definition = constructor.newInstance();
            Method defaults =
                    ItemDefinition.class.getDeclaredMethod("setDefaults");
            defaults.setAccessible(true);
            defaults.invoke(definition);
            definition.id = id;
            definition.is_members_only = true;
            switch (id) {
                case 27853 -> {
                    definition.name = "Dark bow (bh)";
                    definition.value = 120002;
                    definition.modelZoom = 2128;
                    definition.rotation_y = 591;
                    definition.rotation_x = 1034;
                    definition.inventory_model = 93100;
                    // Each model id is registered right after it is assigned. Model 93101 serves
                    // both sexes here, so it is registered twice while building this item.
                    model(definition.inventory_model);
                    definition.equipped_model_male_1 = 93101;
                    model(definition.equipped_model_male_1);
                    definition.equipped_model_female_1 = 93101;
                    model(definition.equipped_model_female_1);
                    // The female translation is written with setByte as the byte value 6; the male
                    // translation keeps its default.
                    Field female = ItemDefinition.class
                            .getDeclaredField("equipped_model_female_translation_y");
                    female.setAccessible(true);
                    female.setByte(definition, (byte) 6);
                    // Slot 1 is Wield and slot 2 is Revert; this item has no Drop option.
                    definition.actions = new String[] {null, "Wield", "Revert", null, null};
                }
                case 27867 -> {
                    definition.name = "Abyssal dagger (bh)(p++)";
                    definition.value = 115004;
                    definition.modelZoom = 835;
                    definition.rotation_y = 1358;
                    definition.rotation_x = 772;
                    definition.translate_x = 5;
                    definition.translate_yz = 7;
                    definition.inventory_model = 93102;
                    model(definition.inventory_model);
                    definition.equipped_model_male_1 = 93103;
                    model(definition.equipped_model_male_1);
                    definition.equipped_model_female_1 = 93104;
                    model(definition.equipped_model_female_1);
                    definition.actions = new String[] {null, "Wield", "Revert", null, null};
                }
                case 28072 -> {
                    definition.name = "Dark bow imbue scroll";
                    definition.value = 10000;
                    definition.modelZoom = 1458;
                    definition.rotation_y = 323;
                    definition.rotation_x = 128;
                    definition.rotation_z = 1953;
                    definition.translate_yz = 5;
                    definition.inventory_model = 93105;
                    // Both scrolls use model 93105, so it goes through Model.register once for each
                    // scroll built.
                    model(definition.inventory_model);
                    definition.actions = new String[5];
                }
                case 28080 -> {
                    definition.name = "Abyssal dagger imbue scroll";
                    definition.value = 10000;
                    definition.modelZoom = 1458;
                    definition.rotation_y = 323;
                    definition.rotation_x = 128;
                    definition.rotation_z = 1953;
                    definition.translate_yz = 5;
                    definition.inventory_model = 93105;
                    model(definition.inventory_model);
                    // Six original colour values and six replacements, given in matching order.
                    // This colour change is what sets this scroll apart from the one at 28072,
                    // which shares the same model and view values.
                    definition.original_model_colors =
                            new int[] {20, 18, 16, 12, 8, 80};
                    definition.modified_model_colors =
                            new int[] {6464, 6457, 6451, 6443, 6435, 941};
                    definition.actions = new String[5];
                }
            }
            // Applied to every id after the switch, so each built item offers Take in ground slot
            // 2.
            definition.groundActions = new String[] {null, null, "Take", null, null};
            DEFINITIONS.put(id, definition);
            return definition;
        } catch (Exception exception) {
            // Any reflection, model-loading or registration failure is rethrown here, without the
            // id in the message.
            throw new IllegalStateException("Bounty imbue could not load", exception);
        }
    }
}
