/*
 * Defines two display-table objects, types 32880 and 32881, that reuse template object 7175's
 * appearance and add a bundled props model on top. load() registers props resource 299610 + index
 * once and caches it. object() copies the template's instance fields, cloning int and String
 * arrays, and renames the result. model() builds the template's type-10 model, moves the props to
 * the table top and merges both. It then rotates the merged model as a whole. Failures are wrapped
 * in IllegalStateException.
 */
package com.bribevex.expansion;

import com.bribevex.cache.def.ObjectDefinition;
import com.bribevex.entity.model.CapeDepthBuffer;
import com.bribevex.entity.model.Model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;

public final class SkateTables544 {
   public static final int FIRST = 32880;
   public static final int LAST = 32881;

   private SkateTables544() {
   }

   private static final ObjectDefinition[] definitions = new ObjectDefinition[2];
   /**
    * Indexed by type minus FIRST: slot 0 holds model 299610, slot 1 holds 299611.
    */
   private static final Model[] props = new Model[2];

   public static boolean handles(int objectType) {
      return objectType >= FIRST && objectType <= LAST;
   }

   /**
    * Synchronized and does nothing once the slot is filled. Widens Model's header table to 300000
    * if smaller before registering.
    */
   private static synchronized void load(int index) throws Exception {
      if (props[index] == null) {
         int model = 299610 + index;
         Field modelHeader = Model.class.getDeclaredField("modelHeader");
         modelHeader.setAccessible(true);
         Object[] headers = (Object[])modelHeader.get(null);
         if (headers.length < 300000) {
            modelHeader.set(null, Arrays.copyOf(headers, 300000));
         }

         try (
            InputStream in = SkateTables544.class.getResourceAsStream("/skatedecks544/" + model + ".dat");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         ) {
            if (in == null) {
               throw new IOException("Missing table props");
            }

            byte[] buffer = new byte[8192];

            int read;
            while((read = in.read(buffer)) != -1) {
               bytes.write(buffer, 0, read);
            }

            Model.register(bytes.toByteArray(), model);
         }

         props[index] = Model.getModel(model);
      }
   }

   public static ObjectDefinition object(int objectType) {
      if (!handles(objectType)) {
         return null;
      } else {
         int index = objectType - FIRST;
         if (definitions[index] != null) {
            return definitions[index];
         } else {
            try {
               // Props load before the definition is built, so a missing resource throws and
               // nothing is cached.
               load(index);
               ObjectDefinition definition = new ObjectDefinition();
               ObjectDefinition source = ObjectDefinition.lookup(7175);

               // Copy every instance field of the template table.
               for(Field field : ObjectDefinition.class.getDeclaredFields()) {
                  if (!Modifier.isStatic(field.getModifiers())) {
                     field.setAccessible(true);
                     Object value = field.get(source);
                     // Array fields are cloned so edits here do not reach the template; other
                     // references stay shared with it.
                     if (value instanceof int[]) {
                        value = ((int[])value).clone();
                     }

                     if (value instanceof String[]) {
                        value = ((String[])value).clone();
                     }

                     field.set(definition, value);
                  }
               }

               definition.type = objectType;
               definition.name = "Skateboard display table";
               definition.description = "Graphic decks, wheels and trucks for the skate shop.";
               definition.interactions = null;
               definition.isInteractive = false;
               return definitions[index] = definition;
            } catch (Exception e) {
               throw new IllegalStateException("Skate table", e);
            }
         }
      }
   }

   public static Model model(ObjectDefinition definition, int type, int rotation) {
      // Only placement type 10 gets a model; other types return null.
      if (type != 10) {
         return null;
      } else {
         try {
            int index = definition.type - FIRST;
            load(index);
            // The template is built unrotated; rotation comes after merging, so the props turn
            // together with the table.
            Model appearance = ObjectDefinition.lookup(7175).model(10, -1, 0);
            if (appearance == null) {
               return null;
            }

            Model props = new Model(false, true, false, SkateTables544.props[index]);
            // Place the props on the table top (lowest Y of the table model).
            int lowest = Integer.MAX_VALUE;

            // The smallest Y of the table model is treated as its top. Example: table Y from -90
            // to 0 moves the props by -90 on Y.
            for(int y : appearance.vertexY) {
               lowest = Math.min(lowest, y);
            }

            props.translate(0, lowest, 0);
            props.face_priority = 3;
            props.light(72, 850, -30, -50, -30, true);
            Model merged = new Model(new Model[]{appearance, props});

            // Turns rotation & 3 quarter steps, with no offset, unlike the deck signs.
            for(int i = 0; i < (rotation & 3); ++i) {
               merged.rotate90Degrees();
            }

            merged.calculateDistances();
            CapeDepthBuffer.enableForNeitiznot(merged);
            return merged;
         } catch (Exception e) {
            throw new IllegalStateException("Skate display model", e);
         }
      }
   }
}
