/*
 * Overrides the item definitions for the 26 ids in IDS with fixed names, values, display settings,
 * colour swaps, actions and model ids from 92000 to 92072, whose model data is packed into the
 * bundled models.bin resource. handles(id) reports whether an id is in that set, but apply does
 * not consult it itself. apply first makes sure every model slice has been registered, once,
 * through loadModels and the shared loaded flag. It then resets the definition through its
 * setDefaults method and writes the common fields before the per-id branch. The three parallel
 * MODEL_ tables must stay the same length and be aligned by index.
 */
package com.bribevex.cache.def;

import com.bribevex.entity.model.Model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Arrays;

public final class ModernBountyShopPatch {
    private ModernBountyShopPatch() {
    }

    /**
     * Item ids this class overrides; handles scans this array linearly, and apply has one branch
     * per entry. An id added here without a matching branch in apply ends up with only the common
     * fields set.
     */
    private static final int[] IDS =
            {
                    13237,  // Pegasian boots
                    13235,  // Eternal boots
                    13239,  // Primordial boots
                    21733,  // Guardian boots
                    22003,  // Dragonfire ward
                    11283,  // Dragonfire shield
                    19544,  // Tormented bracelet
                    24422,  // Nightmare staff
                    24511,  // Harmonised orb
                    24514,  // Volatile orb
                    30750,  // Oathplate helm
                    30753,  // Oathplate chest
                    30756,  // Oathplate legs
                    27226,  // Masori mask
                    27229,  // Masori body
                    27232,  // Masori chaps
                    27251,  // Elidinis' ward (f)
                    21006,  // Kodai wand
                    26219,  // Osmumten's fang
                    29796,  // Noxious halberd
                    28338,  // Soulreaper axe
                    21015,  // Dinh's bulwark
                    21018,  // Ancestral hat
                    21021,  // Ancestral robe top
                    21024,  // Ancestral robe bottom
                    6889,   // Mage's book
            };

    /**
     * Ids under which each slice of models.bin is registered; entry i pairs with MODEL_OFFSETS[i]
     * and MODEL_LENGTHS[i], and all three arrays hold 73 entries. The branches in apply refer to
     * these ids directly.
     */
    private static final int[] MODEL_IDS =
            {
                    92000, 92001, 92002, 92003, 92004, 92005, 92006, 92007, 92008, 92009,
                    92010, 92011, 92012, 92013, 92014, 92015, 92016, 92017, 92018, 92019,
                    92020, 92021, 92022, 92023, 92024, 92025, 92026, 92027, 92028, 92029,
                    92030, 92031, 92032, 92033, 92034, 92035, 92036, 92037, 92038, 92039,
                    92040, 92041, 92042, 92043, 92044, 92045, 92046, 92047, 92048, 92049,
                    92050, 92051, 92052, 92053, 92054, 92055, 92056, 92057, 92058, 92059,
                    92060, 92061, 92062, 92063, 92064, 92065, 92066, 92067, 92068, 92069,
                    92070, 92071, 92072,
            };

    /**
     * Start byte of each model within models.bin. Each offset equals the previous offset plus the
     * previous length (for example 1281 + 1105 = 2386), so the slices are packed end to end, and
     * the last one ends at 241400 + 7217 = 248617.
     */
    private static final int[] MODEL_OFFSETS =
            {
                    0, 1281, 2386, 3477, 6145, 8255, 12894, 17533, 22172, 26813, 31453,
                    36094, 39972, 43850, 47728, 49022, 50274, 51037, 54747, 57935, 59106,
                    61706, 65612, 68450, 69618, 71959, 72707, 75785, 78923, 79578, 82914,
                    84336, 87222, 89969, 93397, 96812, 100100, 102734, 111332, 119930, 125724,
                    126877, 128030, 128812, 132105, 138614, 144668, 147538, 153897, 160648, 164026,
                    167404, 168813, 170224, 171336, 173908, 179073, 185279, 188050, 191204, 194359,
                    197930, 198677, 199692, 200707, 203689, 208985, 215106, 218774, 225003, 232119,
                    235791, 241400,
            };

    /**
     * Byte count of each slice, aligned by index with MODEL_OFFSETS; changing one length means
     * shifting every later offset by the same amount.
     */
    private static final int[] MODEL_LENGTHS =
            {
                    1281, 1105, 1091, 2668, 2110, 4639, 4639, 4639, 4641, 4640,
                    4641, 3878, 3878, 3878, 1294, 1252, 763, 3710, 3188, 1171,
                    2600, 3906, 2838, 1168, 2341, 748, 3078, 3138, 655, 3336,
                    1422, 2886, 2747, 3428, 3415, 3288, 2634, 8598, 8598, 5794,
                    1153, 1153, 782, 3293, 6509, 6054, 2870, 6359, 6751, 3378,
                    3378, 1409, 1411, 1112, 2572, 5165, 6206, 2771, 3154, 3155,
                    3571, 747, 1015, 1015, 2982, 5296, 6121, 3668, 6229, 7116,
                    3672, 5609, 7217,
            };

    /**
     * Set to true on the first loadModels call, before any reading starts, so the resource is read
     * and registered at most once for the life of the class, even if that first read throws.
     */
    private static boolean loaded = false;

    /**
     * Linear scan over IDS; any other id, including a negative one, gives false.
     */
    public static boolean handles(int id) {
        for (int i : IDS) {
            if (i == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Invokes ItemDefinition's setDefaults on the given instance through reflection, with access
     * checks turned off. Any reflective failure, including a missing method or an exception thrown
     * inside it, is rethrown unchecked.
     */
    private static void reset(ItemDefinition definition) {
        try {
            Method method = ItemDefinition.class.getDeclaredMethod("setDefaults");
            method.setAccessible(true);
            method.invoke(definition);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads all of models.bin into memory, then hands each slice with its id from MODEL_IDS to
     * Model.register.
     */
    private static void loadModels() {
        // The flag is set before the stream is opened, so a failure below leaves it true and later
        // calls do not try again.
        if (loaded) return;
        loaded = true;

        // Loaded from the classpath root; a null stream means the resource is absent and is
        // reported at once as an IllegalStateException.
        try (InputStream in = ModernBountyShopPatch.class.getResourceAsStream("/bounty2026/models.bin")) {
            if (in == null) {
                throw new IllegalStateException("Missing /bounty2026/models.bin");
            }

            // Copies the whole stream into memory in 8192-byte chunks, because the slices are
            // addressed by absolute offset into the full data.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            byte[] data = out.toByteArray();

            // Registers one slice per table entry; for example i = 1 copies bytes 1281 to 2385 and
            // registers them as 92001. Arrays.copyOfRange pads with zeros if a slice runs past the
            // end of the data and throws if an offset lies beyond it.
            for (int i = 0; i < MODEL_IDS.length; i++) {
                int offset = MODEL_OFFSETS[i];
                int length = MODEL_LENGTHS[i];
                Model.register(Arrays.copyOfRange(data, offset, offset + length), MODEL_IDS[i]);
            }
        } catch (IOException e) {
            // Read errors become unchecked, so neither loadModels nor apply declares IOException.
            throw new RuntimeException(e);
        }
    }

    /**
     * Rewrites the given definition in place for id. A null definition returns before anything is
     * loaded. Models are registered before any field points at them, and reset runs before the
     * assignments so the values written here are final. The fields written before the id checks
     * apply to every id, even one not in IDS.
     */
    public static void apply(ItemDefinition definition, int id) {
        if (definition == null) return;

        loadModels();
        reset(definition);

        // Every item handled here is members-only and unstackable, and has no noted or unnoted
        // counterpart, marked by -1.
        definition.id = id;
        definition.is_members_only = true;
        definition.stackable = false;
        definition.noted_item_id = -1;
        definition.unnoted_item_id = -1;

        // Each branch names its own models by id; inventory_model 92012 here is MODEL_IDS index
        // 12, the slice at offset 39972 with length 3878.
        if (id == 13237) {
            definition.name = "Pegasian boots";
            definition.value = 75000;
            definition.inventory_model = 92012;
            definition.modelZoom = 976;
            definition.rotation_y = 147;
            definition.rotation_x = 279;
            definition.translate_x = 5;
            definition.translate_yz = -5;
            definition.equipped_model_male_1 = 92007;
            definition.equipped_model_female_1 = 92008;
            // Action arrays have five slots, with the wear or wield option in slot 1 and unused
            // slots left null.
            definition.actions = new String[]{null, "Wear", null, null, null};
        } else if (id == 13235) {
            definition.name = "Eternal boots";
            definition.value = 75000;
            definition.inventory_model = 92011;
            definition.modelZoom = 976;
            definition.rotation_y = 147;
            definition.rotation_x = 279;
            definition.translate_x = 5;
            definition.translate_yz = -5;
            definition.equipped_model_male_1 = 92005;
            definition.equipped_model_female_1 = 92009;
            definition.actions = new String[]{null, "Wear", null, null, null};
        } else if (id == 13239) {
            definition.name = "Primordial boots";
            definition.value = 75000;
            definition.inventory_model = 92013;
            definition.modelZoom = 976;
            definition.rotation_y = 147;
            definition.rotation_x = 279;
            definition.translate_x = 5;
            definition.translate_yz = -5;
            definition.equipped_model_male_1 = 92006;
            definition.equipped_model_female_1 = 92010;
            definition.actions = new String[]{null, "Wear", null, null, null};
        } else if (id == 21733) {
            definition.name = "Guardian boots";
            definition.value = 305000;
            definition.inventory_model = 92032;
            definition.modelZoom = 852;
            definition.rotation_y = 135;
            definition.rotation_x = 228;
            definition.translate_yz = -7;
            definition.equipped_model_male_1 = 92033;
            definition.equipped_model_female_1 = 92034;
            definition.actions = new String[]{null, "Wear", null, null, null};
        } else if (id == 22003) {
            definition.name = "Dragonfire ward";
            definition.value = 2000000;
            definition.inventory_model = 92036;
            definition.modelZoom = 1424;
            definition.rotation_y = 283;
            definition.rotation_x = 81;
            definition.translate_x = -4;
            definition.translate_yz = 7;
            // Both genders share the single equipped model 92035, as the Dragonfire shield and
            // Dinh's bulwark do with theirs.
            definition.equipped_model_male_1 = 92035;
            definition.equipped_model_female_1 = 92035;
            // original_model_colors and modified_model_colors are paired by index, so both arrays
            // must keep the same length; here there are four pairs.
            definition.original_model_colors = new int[]{15300, 16613, 13861, 13854};
            definition.modified_model_colors = new int[]{33, 12, 12579, 13596};
            definition.actions = new String[]{null, "Wield", "Inspect", null, null};
        } else if (id == 11283) {
            definition.name = "Dragonfire shield";
            definition.value = 2000000;
            definition.inventory_model = 92004;
            definition.modelZoom = 2022;
            definition.rotation_y = 540;
            definition.rotation_x = 123;
            definition.equipped_model_male_1 = 92003;
            definition.equipped_model_female_1 = 92003;
            // Slot 3 adds an Empty option next to Wield and Inspect.
            definition.actions = new String[]{null, "Wield", "Inspect", "Empty", null};
        } else if (id == 19544) {
            definition.name = "Tormented bracelet";
            definition.value = 201000;
            definition.inventory_model = 92016;
            definition.modelZoom = 659;
            definition.rotation_y = 184;
            definition.rotation_x = 1909;
            definition.translate_yz = -7;
            definition.equipped_model_male_1 = 92014;
            definition.equipped_model_female_1 = 92015;
            definition.original_model_colors = new int[]{8119, 9152};
            // Both original colours map to the same modified value, 43528.
            definition.modified_model_colors = new int[]{43528, 43528};
            definition.actions = new String[]{null, "Wear", null, null, null};
        } else if (id == 24422) {
            definition.name = "Nightmare staff";
            definition.value = 600000;
            definition.inventory_model = 92039;
            definition.modelZoom = 2064;
            definition.rotation_y = 404;
            definition.rotation_x = 1050;
            definition.translate_x = -5;
            definition.translate_yz = 13;
            definition.equipped_model_male_1 = 92037;
            definition.equipped_model_female_1 = 92038;
            definition.actions = new String[]{null, "Wield", null, null, null};
        } else if (id == 24511) {
            // The two orbs set no actions and no equipped models, so those fields keep whatever
            // setDefaults left.
            definition.name = "Harmonised orb";
            definition.value = 4000000;
            definition.inventory_model = 92040;
            definition.modelZoom = 1614;
            definition.rotation_y = 225;
            definition.rotation_x = 114;
        } else if (id == 24514) {
            definition.name = "Volatile orb";
            definition.value = 4000000;
            definition.inventory_model = 92041;
            definition.modelZoom = 1614;
            definition.rotation_y = 225;
            definition.rotation_x = 114;
        } else if (id == 30750) {
            definition.name = "Oathplate helm";
            definition.value = 200000;
            definition.inventory_model = 92064;
            definition.modelZoom = 900;
            definition.rotation_y = 71;
            definition.rotation_x = 183;
            definition.translate_yz = -2;
            definition.equipped_model_male_1 = 92070;
            definition.equipped_model_female_1 = 92067;
            definition.actions = new String[]{null, "Wear", null, null, null};
        } else if (id == 30753) {
            // The chest and legs set no rotation_x, so the value left by the reset is used.
            definition.name = "Oathplate chest";
            definition.value = 600000;
            definition.inventory_model = 92066;
            definition.modelZoom = 1352;
            definition.rotation_y = 518;
            definition.translate_x = 1;
            definition.translate_yz = -1;
            definition.equipped_model_male_1 = 92072;
            definition.equipped_model_female_1 = 92069;
            definition.actions = new String[]{null, "Wear", null, null, null};
        } else if (id == 30756) {
            definition.name = "Oathplate legs";
            definition.value = 400000;
            definition.inventory_model = 92065;
            definition.modelZoom = 1720;
            definition.rotation_y = 435;
            definition.translate_x = -1;
            definition.translate_yz = 8;
            definition.equipped_model_male_1 = 92071;
            definition.equipped_model_female_1 = 92068;
            definition.actions = new String[]{null, "Wear", null, null, null};
        } else if (id == 27226) {
            definition.name = "Masori mask";
            definition.value = 800000;
            definition.inventory_model = 92057;
            definition.modelZoom = 1033;
            definition.rotation_y = 41;
            definition.rotation_x = 102;
            definition.translate_x = -2;
            definition.translate_yz = -3;
            definition.equipped_model_male_1 = 92043;
            definition.equipped_model_female_1 = 92046;
            definition.actions = new String[]{null, "Wear", null, null, null};
        } else if (id == 27229) {
            definition.name = "Masori body";
            definition.value = 1200000;
            definition.inventory_model = 92055;
            definition.modelZoom = 1240;
            definition.rotation_y = 453;
            definition.translate_yz = 11;
            definition.equipped_model_male_1 = 92045;
            definition.equipped_model_female_1 = 92048;
            definition.actions = new String[]{null, "Wear", null, null, null};
        } else if (id == 27232) {
            // No modelZoom is set for the chaps, so the value left by the reset is used.
            definition.name = "Masori chaps";
            definition.value = 1000000;
            definition.inventory_model = 92056;
            definition.rotation_y = 555;
            definition.rotation_x = 2036;
            definition.translate_yz = 4;
            definition.equipped_model_male_1 = 92044;
            definition.equipped_model_female_1 = 92047;
            definition.actions = new String[]{null, "Wear", null, null, null};
        } else if (id == 27251) {
            definition.name = "Elidinis' ward (f)";
            definition.value = 5750000;
            definition.inventory_model = 92054;
            definition.modelZoom = 1368;
            definition.rotation_y = 571;
            definition.rotation_x = 1825;
            definition.translate_x = 3;
            definition.translate_yz = 3;
            definition.equipped_model_male_1 = 92049;
            definition.equipped_model_female_1 = 92050;
            definition.original_model_colors = new int[]{908};
            definition.modified_model_colors = new int[]{55232};
            // Dismantle sits in slot 3, after the Wield option.
            definition.actions = new String[]{null, "Wield", null, "Dismantle", null};
        } else if (id == 21006) {
            definition.name = "Kodai wand";
            definition.value = 150000;
            definition.inventory_model = 92028;
            definition.modelZoom = 668;
            definition.rotation_y = 140;
            definition.rotation_x = 1416;
            definition.translate_x = 2;
            definition.translate_yz = -4;
            definition.equipped_model_male_1 = 92025;
            definition.equipped_model_female_1 = 92042;
            definition.actions = new String[]{null, "Wield", null, null, null};
        } else if (id == 26219) {
            definition.name = "Osmumten's fang";
            definition.value = 1000000;
            definition.inventory_model = 92053;
            definition.modelZoom = 1598;
            definition.rotation_y = 319;
            definition.rotation_x = 1500;
            // rotation_z is written only here and in the Soulreaper axe branch; every other item
            // keeps its reset value.
            definition.rotation_z = 0;
            definition.translate_x = 2;
            definition.translate_yz = 20;
            definition.equipped_model_male_1 = 92051;
            definition.equipped_model_female_1 = 92052;
            definition.actions = new String[]{null, "Wield", null, null, null};
        } else if (id == 29796) {
            definition.name = "Noxious halberd";
            definition.value = 500000;
            definition.inventory_model = 92061;
            definition.modelZoom = 2002;
            definition.rotation_y = 756;
            definition.rotation_x = 48;
            definition.translate_yz = -2;
            definition.equipped_model_male_1 = 92063;
            definition.equipped_model_female_1 = 92062;
            definition.original_model_colors = new int[]{61};
            definition.modified_model_colors = new int[]{0};
            definition.actions = new String[]{null, "Wield", null, null, null};
        } else if (id == 28338) {
            definition.name = "Soulreaper axe";
            definition.value = 240000;
            definition.inventory_model = 92060;
            definition.modelZoom = 1842;
            definition.rotation_y = 269;
            definition.rotation_x = 532;
            definition.rotation_z = 1838;
            definition.translate_x = 0;
            definition.translate_yz = 36;
            definition.equipped_model_male_1 = 92059;
            definition.equipped_model_female_1 = 92058;
            definition.actions = new String[]{null, "Wield", null, null, null};
        } else if (id == 21015) {
            definition.name = "Dinh's bulwark";
            definition.value = 560000;
            definition.inventory_model = 92031;
            definition.modelZoom = 2276;
            definition.rotation_y = 402;
            definition.rotation_x = 1409;
            definition.translate_yz = 4;
            definition.equipped_model_male_1 = 92026;
            definition.equipped_model_female_1 = 92026;
            definition.actions = new String[]{null, "Wield", null, null, null};
        } else if (id == 21018) {
            definition.name = "Ancestral hat";
            definition.value = 45000;
            definition.inventory_model = 92030;
            definition.modelZoom = 1236;
            definition.rotation_y = 118;
            definition.rotation_x = 10;
            definition.translate_yz = -12;
            definition.equipped_model_male_1 = 92018;
            definition.equipped_model_female_1 = 92022;
            definition.actions = new String[]{null, "Wear", null, null, null};
        } else if (id == 21021) {
            definition.name = "Ancestral robe top";
            definition.value = 120000;
            definition.inventory_model = 92029;
            definition.modelZoom = 1358;
            definition.rotation_y = 514;
            definition.rotation_x = 2041;
            definition.translate_yz = -3;
            definition.equipped_model_male_1 = 92019;
            // Only branch that fills the second male and female equipped model slots.
            definition.equipped_model_male_2 = 92020;
            definition.equipped_model_female_1 = 92023;
            definition.equipped_model_female_2 = 92024;
            definition.actions = new String[]{null, "Wear", null, null, null};
        } else if (id == 21024) {
            definition.name = "Ancestral robe bottom";
            definition.value = 80000;
            definition.inventory_model = 92027;
            definition.modelZoom = 1690;
            definition.rotation_y = 435;
            definition.rotation_x = 9;
            definition.translate_x = -1;
            definition.translate_yz = 7;
            definition.equipped_model_male_1 = 92017;
            definition.equipped_model_female_1 = 92021;
            definition.actions = new String[]{null, "Wear", null, null, null};
        } else if (id == 6889) {
            // Uses the first three slices of models.bin, 92000 to 92002, at offsets 0, 1281 and
            // 2386.
            definition.name = "Mage's book";
            definition.value = 500;
            definition.inventory_model = 92000;
            definition.modelZoom = 950;
            definition.rotation_y = 260;
            definition.rotation_x = 1948;
            definition.translate_x = 2;
            definition.translate_yz = 10;
            definition.equipped_model_male_1 = 92001;
            definition.equipped_model_female_1 = 92002;
            definition.actions = new String[]{null, "Wield", null, null, null};
        }
    }
}
