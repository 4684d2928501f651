/*
 * Makes broken forms of the weapons in ACTIVE and reorders scythe rows in the client's right-click
 * menu. Ids 31210 to 31227 map by position onto ACTIVE. item copies the source weapon's
 * definition, renames it, replaces its options with Repair and Drop, strips its worn models and
 * caches the result. promoteWield reads and rewrites the client's private menu arrays through
 * reflected fields looked up once, on the first call.
 */
package com.bribevex.expansion;

import com.bribevex.Client;
import com.bribevex.cache.def.ItemDefinition;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

public final class BreachRepair468 {

    /**
     * Position i is the weapon behind broken id 31210 + i. The 18 entries give ids 31210 to 31227.
     */
    private static final int[] ACTIVE = {
        24551, 25870, 25872, 25874, 25876, 25878, 25880, 25882,
        20997, 28540, 22325, 22486, 25736, 25738, 25739, 25741,
        20998, 22487
    };
    private static final Map<Integer, ItemDefinition> cache = new HashMap<>();
    private static Field countField;
    private static Field textField;
    private static Field typeField;
    private static Field selectedField;
    private static Field firstField;
    private static Field secondField;

    public static boolean broken(int id) {
        return id >= 31210 && id < 31210 + ACTIVE.length;
    }

    public static ItemDefinition item(int id) {
        if (!broken(id)) {
            return null;
        }
        ItemDefinition cached = cache.get(id);
        if (cached != null) {
            return cached;
        }
        try {
            Constructor<ItemDefinition> constructor =
                    ItemDefinition.class.getDeclaredConstructor();
            constructor.setAccessible(true);
            ItemDefinition d = constructor.newInstance();
            // The last two slots are overridden: 31226 copies 20997 and 31227 copies 22486 instead
            // of ACTIVE[16] and ACTIVE[17]. Example: 31215 reads ACTIVE[5], which is 25878.
            ItemDefinition source = ItemDefinition.lookup(id == 31226 ? 20997
                    : id == 31227 ? 22486 : ACTIVE[id - 31210]);
            for (Field f : ItemDefinition.class.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                f.setAccessible(true);
                Object value = f.get(source);
                if (value instanceof int[]) {
                    value = ((int[]) value).clone();
                } else if (value instanceof String[]) {
                    value = ((String[]) value).clone();
                }
                f.set(d, value);
            }
            d.id = id;
            d.name = source.name + " (broken)";
            d.actions = new String[]{"Repair", null, null, null, "Drop"};
            // Only 31226 and 31227 stack, and their names gain a (noted) suffix after (broken).
            d.stackable = id >= 31226;
            if (d.stackable) {
                d.name = d.name + " (noted)";
            }
            d.value = 0;
            d.noted_item_id = -1;
            d.unnoted_item_id = -1;
            // All four worn-model slots are cleared, so the broken item has no equipped
            // appearance.
            d.equipped_model_male_1 = -1;
            d.equipped_model_male_2 = -1;
            d.equipped_model_female_1 = -1;
            d.equipped_model_female_2 = -1;
            cache.put(id, d);
            return d;
        } catch (Exception e) {
            throw new IllegalStateException("Broken breach weapon " + id, e);
        }
    }

    private static Field field(String name) throws Exception {
        Field f = Client.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    // Swaps each scythe menu row of type 74 with the matching type 454 row for the same item.
    public static void promoteWield(Client client) {
        try {
            // All six fields are looked up together the first time, and countField alone marks
            // whether that has happened.
            if (countField == null) {
                countField = field("menuActionRow");
                textField = field("menuActionText");
                typeField = field("menuActionTypes");
                selectedField = field("selectedMenuActions");
                firstField = field("firstMenuAction");
                secondField = field("secondMenuAction");
            }
            int rows = countField.getInt(client);
            int[] types = (int[]) typeField.get(client);
            int[] selected = (int[]) selectedField.get(client);
            int[] firsts = (int[]) firstField.get(client);
            int[] seconds = (int[]) secondField.get(client);
            // Rows are scanned from the last down. For each type 74 scythe row, the nearest
            // earlier type 454 row with the same item and both operands trades places with it,
            // label included, and then the search for that row stops.
            for (int i = rows - 1; i >= 0; i--) {
                if (types[i] != 74 || !BreachItems467.scythe(selected[i])) {
                    continue;
                }
                for (int j = i - 1; j >= 0; j--) {
                    if (types[j] != 454 || selected[j] != selected[i]
                            || firsts[j] != firsts[i] || seconds[j] != seconds[i]) {
                        continue;
                    }
                    for (Field f : new Field[]{typeField, selectedField,
                            firstField, secondField}) {
                        int[] values = (int[]) f.get(client);
                        int temp = values[i];
                        values[i] = values[j];
                        values[j] = temp;
                    }
                    String[] labels = (String[]) textField.get(client);
                    String text = labels[i];
                    labels[i] = labels[j];
                    labels[j] = text;
                    break;
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Breach weapon native menu", e);
        }
    }
}
