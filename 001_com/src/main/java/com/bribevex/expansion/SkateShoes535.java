/*
 * Builds and caches item definitions for five skate shoe colours, ids 31261 to 31265, without
 * reading them from the item cache. item() creates a bare ItemDefinition through its private
 * constructor and setDefaults. It then widens Model's private header table, registers three
 * bundled model resources per shoe, and fills in the name, models and actions. Results are cached
 * per slot under the class lock, so a shoe is built once. A missing resource or a reflection
 * failure surfaces as IllegalStateException and leaves the slot empty, so a later call tries
 * again.
 */
package com.bribevex.expansion;

import com.bribevex.cache.def.ItemDefinition;
import com.bribevex.entity.model.Model;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

public final class SkateShoes535 {
   public static final int FIRST = 31261;
   public static final int LAST = 31265;
   public static final int MODEL_BASE = 299450;
   /**
    * NAMES and ITEMS are indexed by id minus FIRST, so both must keep exactly one entry per id in
    * FIRST..LAST.
    */
   private static final String[] NAMES = new String[]{"burgundy/gold", "black/white", "green/yellow", "oil green", "blue/yellow"};
   private static final ItemDefinition[] ITEMS = new ItemDefinition[5];

   private SkateShoes535() {
   }

   public static boolean handles(int id) {
      return id >= FIRST && id <= LAST;
   }

   /**
    * Returns null for ids outside the range. Synchronized so two threads cannot build and register
    * the same shoe at once. Example: id 31263 gives index 2, named "Skate shoes (green/yellow)".
    */
   public static synchronized ItemDefinition item(int id) {
      if (!handles(id)) {
         return null;
      } else {
         int index = id - FIRST;
         if (ITEMS[index] != null) {
            return ITEMS[index];
         } else {
            try {
               Constructor constructor = ItemDefinition.class.getDeclaredConstructor();
               constructor.setAccessible(true);
               ItemDefinition def = (ItemDefinition)constructor.newInstance();
               Method defaults = ItemDefinition.class.getDeclaredMethod("setDefaults");
               defaults.setAccessible(true);
               defaults.invoke(def);
               // Grow the model header table so the bundled model ids fit.
               Field headerField = Model.class.getDeclaredField("modelHeader");
               headerField.setAccessible(true);
               Object[] headers = (Object[])headerField.get(null);
               // Only ever grows the table, and only to 300000, which covers the highest id used
               // here: MODEL_BASE + 4 * 3 + 2 = 299464.
               if (headers.length < 300000) {
                  headerField.set(null, Arrays.copyOf(headers, 300000));
               }

               // Three models per shoe: inventory, male worn, female worn.
               int inventoryModel = MODEL_BASE + index * 3;

               // Example: index 2 loads resources 299456, 299457 and 299458, and registers each
               // under that same id, which the model fields below refer to.
               for(int model = inventoryModel; model < inventoryModel + 3; ++model) {
                  try (
                     InputStream in = SkateShoes535.class.getResourceAsStream("/skateshoes535/" + model + ".dat");
                     ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                  ) {
                     // getResourceAsStream gives null for a missing resource; throwing an
                     // IOException subtype lets the catch below wrap it with the shoe id.
                     if (in == null) {
                        throw new FileNotFoundException("Skate shoe model " + model);
                     }

                     byte[] buffer = new byte[8192];

                     int read;
                     // Copies the stream in 8 KB chunks until end of stream, so the whole file is
                     // registered in one call.
                     while((read = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, read);
                     }

                     Model.register(bytes.toByteArray(), model);
                  }
               }

               def.id = id;
               def.name = "Skate shoes (" + NAMES[index] + ")";
               def.inventory_model = inventoryModel;
               // Worn models follow the inventory model in the same order as the load loop: +1
               // male, +2 female.
               def.equipped_model_male_1 = inventoryModel + 1;
               def.equipped_model_female_1 = inventoryModel + 2;
               def.modelZoom = 1850;
               def.rotation_y = 300;
               def.rotation_x = 1792;
               def.rotation_z = 0;
               def.translate_yz = 0;
               def.translate_x = 0;
               // Action arrays are positional: "Wear" sits at index 1 and "Drop" at 4 in the
               // inventory menu, "Take" at index 2 on the ground.
               def.actions = new String[]{null, "Wear", null, null, "Drop"};
               def.groundActions = new String[]{null, null, "Take", null, null};
               def.stackable = false;
               def.value = 0;
               def.unnoted_item_id = -1;
               def.noted_item_id = -1;
               // The definition reaches the cache only after all three models registered and every
               // field was set.
               return ITEMS[index] = def;
            } catch (ReflectiveOperationException | IOException e) {
               throw new IllegalStateException("Unable to load skate shoes " + id, e);
            }
         }
      }
   }
}
