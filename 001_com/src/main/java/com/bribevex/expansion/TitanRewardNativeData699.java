/*
 * Holds the fixed data for the four reward ids: a source resource number for each model, a slot
 * index from 0 to 3, and the display, value and action fields written into a definition. Each
 * switch covers the same four ids and throws IllegalArgumentException for any other. configure
 * switches on definition.id, so the id must be set before configure is called. It writes the scale
 * and lighting fields by name through field.
 */
package com.bribevex.expansion;

import com.bribevex.cache.def.ItemDefinition;

import java.lang.reflect.Field;

final class TitanRewardNativeData699 {
    /**
     * Sets an int field by name on one definition; it throws if the name is missing or the field
     * cannot take an int.
     */
    static void field(ItemDefinition definition, String name, int value) throws Exception {
        Field field = ItemDefinition.class.getDeclaredField(name);
        field.setAccessible(true);
        field.setInt(definition, value);
    }
    /**
     * The returned number names the resource file that TitanRewardItems699 loads, so 30628 reads
     * 55970.dat from its models folder.
     */
    static int sourceModel(int id) {
        switch (id) {
            case 30626: return 55974;
            case 30627: return 55973;
            case 30628: return 55970;
            case 30631: return 55971;
            default: throw new IllegalArgumentException("Not a Titan reward " + id);
        }
    }
    /**
     * The indices are distinct, so no two items share a model slot; 30631 gives 3, which is slot
     * 299906.
     */
    static int index(int id) {
        switch (id) {
            case 30626: return 0;
            case 30627: return 1;
            case 30628: return 2;
            case 30631: return 3;
            default: throw new IllegalArgumentException("Not a Titan reward " + id);
        }
    }
    /**
     * Each case ends with return; without it the next case would run and overwrite the fields just
     * set.
     */
    static void configure(ItemDefinition definition) throws Exception {
        switch (definition.id) {
            case 30626:
            definition.name = "Deadeye prayer scroll"; definition.value = 5000; definition.is_members_only = true; definition.modelZoom = 1151;
            definition.rotation_y = 350; definition.rotation_x = 1926; definition.rotation_z = 0; definition.translate_x = -3; definition.translate_yz = 22;
            // Both arrays have five entries: Drop is at index 4 in the inventory actions and Take
            // at index 2 on the ground.
            definition.actions = new String[] {"Read", null, null, null, "Drop"}; definition.groundActions = new String[] {null, null, "Take", null, null};
            // These fields are reached by name, so renaming them in ItemDefinition makes configure
            // throw and item fail with IllegalStateException.
            field(definition, "model_scale_x", 128); field(definition, "model_scale_y", 128); field(definition, "model_scale_z", 128);
            field(definition, "light_intensity", 0); field(definition, "light_mag", 0); return;
            case 30627:
            definition.name = "Mystic vigour prayer scroll"; definition.value = 5000; definition.is_members_only = true; definition.modelZoom = 1053;
            definition.rotation_y = 397; definition.rotation_x = 1926; definition.rotation_z = 0; definition.translate_x = -1; definition.translate_yz = 12;
            definition.actions = new String[] {"Read", null, null, null, "Drop"}; definition.groundActions = new String[] {null, null, "Take", null, null};
            field(definition, "model_scale_x", 128); field(definition, "model_scale_y", 128); field(definition, "model_scale_z", 128);
            field(definition, "light_intensity", 0); field(definition, "light_mag", 0); return;
            case 30628:
            definition.name = "Ice element staff crown"; definition.value = 10000; definition.is_members_only = true; definition.modelZoom = 1776;
            definition.rotation_y = 417; definition.rotation_x = 1865; definition.rotation_z = 0; definition.translate_x = 1; definition.translate_yz = 9;
            // The crowns leave the first action null where the scrolls have Read.
            definition.actions = new String[] {null, null, null, null, "Drop"}; definition.groundActions = new String[] {null, null, "Take", null, null};
            field(definition, "model_scale_x", 128); field(definition, "model_scale_y", 128); field(definition, "model_scale_z", 128);
            field(definition, "light_intensity", 0); field(definition, "light_mag", 0); return;
            case 30631:
            definition.name = "Fire element staff crown"; definition.value = 10000; definition.is_members_only = true; definition.modelZoom = 1546;
            definition.rotation_y = 424; definition.rotation_x = 1731; definition.rotation_z = 2047; definition.translate_x = 4; definition.translate_yz = 10;
            definition.actions = new String[] {null, null, null, null, "Drop"}; definition.groundActions = new String[] {null, null, "Take", null, null};
            field(definition, "model_scale_x", 128); field(definition, "model_scale_y", 128); field(definition, "model_scale_z", 128);
            field(definition, "light_intensity", 0); field(definition, "light_mag", 0); return;
            default: throw new IllegalArgumentException("Not a Titan reward " + definition.id);
        }
    }
}
