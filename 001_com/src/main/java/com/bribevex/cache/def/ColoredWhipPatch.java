/*
 * Builds eleven recoloured whip items on top of the definition for item 4151. apply maps the item
 * id to a slot shared by three parallel tables, and copies the whip's models, offsets and actions
 * into def. It then sets the id, name and single recolour pair from that slot. The copy goes
 * through a private copyWearable method found once by reflection, with a field-by-field copy used
 * when that method is unavailable or fails.
 */
package com.bribevex.cache.def;

import java.lang.reflect.Method;

public final class ColoredWhipPatch {

    private static final int SOURCE_WHIP = 4151;
    private static final int SOURCE_COLOUR = 528;

    /**
     * IDS, COLOURS and NAMES are parallel arrays of eleven entries each, indexed by indexOf. For
     * example, 27690 is index 3, giving "Pink Whip" and colour 350. Adding an id requires an entry
     * at the same position in both other arrays.
     */
    private static final int[] IDS = {
            27686, 27687, 27688, 27690, 27691, 27692,
            27694, 27695, 27696, 27698, 27699
    };

    private static final int[] COLOURS = {
            23421,
            28131,
            49500,
            350,
            6075,
            9689,

            9583,

            675,
            38693,

            17350,
            49863
    };

    private static final String[] NAMES = {
            "Light Green Whip",
            "Light Blue Whip",
            "Light Purple Whip",
            "Pink Whip",
            "Orange Whip",
            "Yellow Whip",
            "White Whip",
            "Red Whip",
            "Blue Whip",
            "Lime Green Whip",
            "Dark Purple Whip"
    };

    /**
     * Resolved once during class initialization. It is null when the method cannot be found or
     * made accessible, and in that case copyWhip always uses the field copy.
     */
    private static final Method COPY_WEARABLE = resolveCopyWearable();

    private ColoredWhipPatch() {
    }

    /**
     * Ids that are not in IDS leave def untouched. All others are rebuilt from the whip on each
     * call, so repeated calls give the same result.
     */
    public static void apply(ItemDefinition def, int itemId) {
        int index = indexOf(itemId);
        if (index < 0) {
            return;
        }

        ItemDefinition whip = ItemDefinition.lookup(SOURCE_WHIP);

        copyWhip(def, whip);

        def.id = itemId;
        def.name = NAMES[index];

        def.stackable = false;

        def.noted_item_id = -1;
        def.unnoted_item_id = -1;
        def.stack_variant_id = null;
        def.stack_variant_size = null;

        def.team = whip.team;
        def.value = whip.value;

        // This is a one-entry pair of SOURCE_COLOUR and the slot's colour, and it replaces any
        // recolour arrays copied from the whip.
        def.original_model_colors =
                new int[] {SOURCE_COLOUR};

        def.modified_model_colors =
                new int[] {COLOURS[index]};

        // Guarantees at least five action slots so the write to index 1 is in bounds. A long
        // enough copied array is kept, and only slot 1 is overwritten.
        if (def.actions == null || def.actions.length < 5) {
            def.actions = new String[5];
        }

        def.actions[1] = "Wear";
    }

    private static int indexOf(int itemId) {
        for (int i = 0; i < IDS.length; i++) {
            if (IDS[i] == itemId) {
                return i;
            }
        }

        return -1;
    }

    private static Method resolveCopyWearable() {
        try {
            Method method = ItemDefinition.class
                    .getDeclaredMethod(
                            "copyWearable",
                            ItemDefinition.class
                    );

            method.setAccessible(true);

            return method;
        } catch (Exception ignored) {
            return null;
        }
    }

    private static void copyWhip(
            ItemDefinition target,
            ItemDefinition source
    ) {
        // If invoke throws, control falls through to the field copy, which rewrites the same
        // fields whether or not the reflective call got partway.
        if (COPY_WEARABLE != null) {
            try {
                COPY_WEARABLE.invoke(target, source);
                return;
            } catch (Exception ignored) {
            }
        }

        target.inventory_model = source.inventory_model;
        target.modelZoom = source.modelZoom;

        target.rotation_y = source.rotation_y;
        target.rotation_x = source.rotation_x;
        target.rotation_z = source.rotation_z;

        target.translate_x = source.translate_x;
        target.translate_yz = source.translate_yz;

        target.equipped_model_male_1 =
                source.equipped_model_male_1;

        target.equipped_model_male_2 =
                source.equipped_model_male_2;

        target.equipped_model_female_1 =
                source.equipped_model_female_1;

        target.equipped_model_female_2 =
                source.equipped_model_female_2;

        target.equipped_model_male_dialogue_1 =
                source.equipped_model_male_dialogue_1;

        target.equipped_model_female_dialogue_1 =
                source.equipped_model_female_dialogue_1;

        target.is_members_only =
                source.is_members_only;

        // The arrays are cloned so that later writes, such as actions[1] in apply, change only the
        // new definition and not the whip's. A null actions array becomes five empty slots.
        target.groundActions =
                source.groundActions == null
                        ? null
                        : source.groundActions.clone();

        target.actions =
                source.actions == null
                        ? new String[5]
                        : source.actions.clone();
    }
}
