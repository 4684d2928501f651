/*
 * Builds twelve extra item definitions by reflectively copying existing ones, then renaming and
 * adjusting them. Results are cached in a fixed array. A thread-local flag makes nested calls on
 * the same thread return null while a copy is in progress.
 */
package com.bribevex;

import com.bribevex.cache.def.ItemDefinition;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public final class Boxes393 {

    /**
     * Slots 0–5 hold ids 30025–30030, slots 6–10 hold 30400–30404, and slot 11 holds 31600.
     */
    private static final ItemDefinition[] boxes = new ItemDefinition[12];
    private static final ThreadLocal<Boolean> copying = ThreadLocal.withInitial(() -> false);

    public static ItemDefinition definition(int id) {
        if (copying.get()) return null;
        boolean alignment = id >= 30025 && id <= 30030;
        if (!alignment && id != 31600 && (id < 30400 || id > 30404)) return null;
        // For example, 30402 maps to 6 + 2 = 8 and 30027 maps to 2.
        int index = id == 31600 ? 11 : alignment ? id - 30025 : 6 + id - 30400;
        if (boxes[index] != null) return boxes[index];
        try {
            copying.set(true);
            // The 31600 box copies 30027, and 30025–30030 copy themselves. 30404 copies 24422,
            // 30403 copies 23971, and 30400–30402 copy 30025–30027. Because the flag is set, a
            // nested definition call made during lookup returns null.
            ItemDefinition source = ItemDefinition.lookup(id == 31600 ? 30027 : alignment ? id : id == 30404 ? 24422 : id == 30403 ? 23971 : 30025 + id - 30400);
            Constructor<ItemDefinition> constructor = ItemDefinition.class.getDeclaredConstructor();
            constructor.setAccessible(true);
            ItemDefinition item = constructor.newInstance();
            for (Field field : ItemDefinition.class.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) continue;
                field.setAccessible(true);
                Object value = field.get(source);
                if (value instanceof int[]) value = ((int[]) value).clone();
                else if (value instanceof String[]) value = ((String[]) value).clone();
                else if (value instanceof byte[]) value = ((byte[]) value).clone();
                field.set(item, value);
            }
            item.id = id;
            item.name = id == 31600 ? "Donator pet box" : id == 30404 ? "Nightmare staff and orbs set" : id == 30403 ? "Crystal armour set" : source.name;
            item.noted_item_id = -1;
            item.unnoted_item_id = -1;
            // Ids 30403 and 30404 keep the source's stackable value; every other id is forced
            // stackable.
            if (id == 31600 || alignment || id <= 30402) item.stackable = true;
            if (id >= 30403 && id != 31600) item.actions = new String[]{null, null, null, null, "Drop"};
            if (id == 31600) {
                item.value = 0;
                item.actions = new String[]{"Open", null, null, null, "Drop"};
            }
            boxes[index] = item;
            return item;
        } catch (Exception e) {
            // The slot stays null on failure, so the next call retries.
            throw new IllegalStateException("Donor box definition", e);
        } finally {
            // remove restores the initial false even when the copy throws, so later lookups on
            // this thread are not blocked.
            copying.remove();
        }
    }
}
