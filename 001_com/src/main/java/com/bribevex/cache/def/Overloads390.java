/*
 * Builds and caches definitions for ids 30760 to 30771 by reflectively cloning existing ones.
 * 30760–30763 are renamed copies of 11730–11733, and 30764–30771 are noted forms cloned from item
 * 799. link points 11730–11733 at 30764–30767 as their unnoted id.
 */
package com.bribevex.cache.def;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public final class Overloads390 {
  private static final ItemDefinition[] ITEMS = new ItemDefinition[12];

  private Overloads390() {}

  /**
   * Copies every non-static declared field. int[] and String[] values get fresh arrays, so edits
   * to the clone do not reach the source; other objects stay shared.
   */
  private static ItemDefinition cloneDefinition(ItemDefinition source) throws Exception {
    Constructor<?> constructor = ItemDefinition.class.getDeclaredConstructor();
    constructor.setAccessible(true);
    ItemDefinition clone = (ItemDefinition) constructor.newInstance();

    for (Field field : ItemDefinition.class.getDeclaredFields()) {
      if (Modifier.isStatic(field.getModifiers())) continue;
      field.setAccessible(true);
      Object value = field.get(source);
      if (value instanceof int[]) {
        value = ((int[]) value).clone();
      } else if (value instanceof String[]) {
        value = ((String[]) value).clone();
      }
      field.set(clone, value);
    }

    return clone;
  }

  public static ItemDefinition link(ItemDefinition definition) {
    if (definition == null) return null;
    if (definition.id >= 11730 && definition.id <= 11733) {
      // For example, 11732 gets 30766.
      definition.unnoted_item_id = 30764 + definition.id - 11730;
    }
    return definition;
  }

  public static ItemDefinition definition(int id) {
    if (id < 30760 || id > 30771) return null;
    int index = id - 30760;
    if (ITEMS[index] != null) return ITEMS[index];

    try {
      // ids 30764 and up are noted forms
      boolean noted = id >= 30764;
      // Four-item cycles; for example, 30769 gives index 9, sourceIndex 1, sourceBase 11731.
      int sourceIndex = index % 4;
      int sourceBase = 11730 + sourceIndex;
      ItemDefinition source;
      ItemDefinition definition;

      if (!noted) {
        source = ItemDefinition.lookup(sourceBase);
        definition = cloneDefinition(source);
        definition.id = id;
        definition.name = "Divine overload (" + (4 - sourceIndex) + ")";
        definition.noted_item_id = -1;
        // For example, 30761 gets 30769, whose noted branch points back to 30761.
        definition.unnoted_item_id = 30768 + sourceIndex;
        definition.stackable = false;
        definition.value = (4 - sourceIndex) * 2500;
        definition.actions = new String[]{"Drink", null, null, null, "Drop"};
        definition.original_model_colors = new int[]{22430};
        definition.modified_model_colors = new int[]{61};
      } else {
        int sourceId = id >= 30768 ? 30760 + sourceIndex : sourceBase;
        source = ItemDefinition.lookup(sourceId);
        String name = source.name;
        int value = source.value;
        definition = cloneDefinition(ItemDefinition.lookup(799));
        definition.id = id;
        definition.name = name;
        definition.value = value;
        definition.noted_item_id = 799;
        definition.unnoted_item_id = sourceId;
        definition.stackable = true;
        definition.actions = new String[]{null, null, null, null, "Drop"};
      }

      ITEMS[index] = definition;
      return definition;
    } catch (Exception ex) {
      // Nothing is cached on failure, so a later call for the same id tries again.
      throw new IllegalStateException("Overload definition " + id, ex);
    }
  }
}
