/*
 * Defines four decorative sign objects, types 32882 to 32885, each a copy of template object 4501
 * with its own name. Even types use face 0 and odd types face 1. Each face's bundled model,
 * resource 299620 + face, is registered and cached once. object() copies every instance field of
 * the template by reflection, then overrides identity and clears collision and interaction.
 * model() builds a new Model from the cached face, rotates, lights and tags it. All failures are
 * wrapped in IllegalStateException.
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

public final class SkateSigns545 {
   private SkateSigns545() {
   }

   /**
    * definitions is indexed by type minus 32882; models is indexed by face, which is that index &
    * 1.
    */
   private static final ObjectDefinition[] definitions = new ObjectDefinition[4];
   private static final Model[] models = new Model[2];

   public static boolean handles(int objectType) {
      return objectType >= 32882 && objectType <= 32885;
   }

   /**
    * Synchronized so each face is registered once. Widens Model's header table to 300000 if
    * smaller, so the ids fit.
    */
   private static synchronized Model load(int face) throws Exception {
      if (models[face] != null) {
         return models[face];
      } else {
         Field modelHeader = Model.class.getDeclaredField("modelHeader");
         modelHeader.setAccessible(true);
         Object[] headers = (Object[])modelHeader.get(null);
         if (headers.length < 300000) {
            modelHeader.set(null, Arrays.copyOf(headers, 300000));
         }

         // Face 0 reads resource 299620 and face 1 reads 299621; each is registered under that
         // same id.
         int model = 299620 + face;

         try (
            InputStream in = SkateSigns545.class.getResourceAsStream("/skatesigns545/" + model + ".dat");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         ) {
            if (in == null) {
               throw new IOException("Missing deck sign");
            }

            byte[] buffer = new byte[8192];

            int read;
            while((read = in.read(buffer)) != -1) {
               bytes.write(buffer, 0, read);
            }

            Model.register(bytes.toByteArray(), model);
         }

         return models[face] = Model.getModel(model);
      }
   }

   public static ObjectDefinition object(int objectType) {
      if (!handles(objectType)) {
         return null;
      } else {
         // Example: type 32885 gives index 3, face 1, named "SHOP deck sign".
         int index = objectType - 32882;
         if (definitions[index] != null) {
            return definitions[index];
         } else {
            try {
               // Loading the face first means a missing resource throws before any definition is
               // cached, so a later call retries.
               load(index & 1);
               ObjectDefinition definition = new ObjectDefinition();
               ObjectDefinition source = ObjectDefinition.lookup(4501);

               // Copy every instance field of the template object.
               for(Field field : ObjectDefinition.class.getDeclaredFields()) {
                  if (!Modifier.isStatic(field.getModifiers())) {
                     field.setAccessible(true);
                     Object value = field.get(source);
                     // int arrays are cloned so later changes to them do not reach the template;
                     // other references, including String arrays, stay shared with it.
                     if (value instanceof int[]) {
                        value = ((int[])value).clone();
                     }

                     field.set(definition, value);
                  }
               }

               definition.type = objectType;
               definition.name = (index & 1) == 0 ? "SKATE deck sign" : "SHOP deck sign";
               definition.description = "A skateboard deck mounted with its graphic facing the grass.";
               definition.modelIds = null;
               definition.modelTypes = null;
               definition.objectSizeY = 1;
               definition.objectSizeX = 1;
               definition.isInteractive = false;
               definition.impenetrable = false;
               definition.solid = false;
               definition.interactions = null;
               definition.animation = -1;
               definition.delayShading = false;
               definition.contouredGround = false;
               return definitions[index] = definition;
            } catch (Exception e) {
               throw new IllegalStateException("Skate sign", e);
            }
         }
      }
   }

   public static Model model(ObjectDefinition definition, int type, int rotation) {
      // Only placement types 4 and 10 get a model; any other type returns null.
      if (type != 4 && type != 10) {
         return null;
      } else {
         try {
            // Rotation, lighting and tagging are applied to this new Model, not called on the
            // cached face.
            Model copy = new Model(false, true, false, load(definition.type - 32882 & 1));

            // Turns (rotation + 2) & 3 quarter steps: rotation 0 gives 2 turns, 2 gives 0, and 3
            // gives 1.
            for(int i = 0; i < (rotation + 2 & 3); ++i) {
               copy.rotate90Degrees();
            }

            copy.light(84, 850, -30, -50, -30, true);
            copy.calculateDistances();
            CapeDepthBuffer.enableForNeitiznot(copy);
            return SkateDisplayDepth550.tag(copy);
         } catch (Exception e) {
            throw new IllegalStateException("Deck sign model", e);
         }
      }
   }
}
