/*
 * Builds item definitions on demand for the eight halo items and loads each halo's models from
 * bundled resources into the shared model table. item() is the entry point. It returns null for
 * any id that handles() rejects and returns a cached definition when one exists. Otherwise it
 * creates a fresh ItemDefinition through its non-public constructor and setDefaults, then fills in
 * the name, models and view settings for that halo. Each model reference goes through model(),
 * which maps a source model id to a fixed slot from 299400 to 299434 and registers the resource
 * bytes there once. model() is private and called only from the synchronized item(), so
 * DEFINITIONS and LOADED are only touched under that lock.
 */
package com.bribevex.expansion;

import com.bribevex.cache.def.ItemDefinition;
import com.bribevex.entity.model.Model;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class Halos534 {

   private static final int HALO_SARADOMIN = 12637;
   private static final int HALO_ZAMORAK = 12638;
   private static final int HALO_GUTHIX = 12639;
   private static final int HALO_ARMADYL = 24192;
   private static final int HALO_BANDOS = 24195;
   private static final int HALO_SEREN = 24198;
   private static final int HALO_ANCIENT = 24201;
   private static final int HALO_BRASSICA = 24204;

   /**
    * Holds finished definitions by item id. An entry is added only after a definition is fully
    * built, so a failed build leaves no entry and the next call for that id starts over.
    */
   private static final Map<Integer, ItemDefinition> DEFINITIONS = new HashMap<>();

   /**
    * Source model ids already registered in the model table. Several halos pass one source id for
    * both dialogue slots, and this set makes the second request return the slot without reading
    * the resource again.
    */
   private static final Set<Integer> LOADED = new HashSet<>();

   private Halos534() {
   }

   /**
    * Also checked by item(), which returns null for any id not listed here.
    */
   public static boolean handles(int itemId) {
      return switch (itemId) {
         case HALO_SARADOMIN, HALO_ZAMORAK, HALO_GUTHIX, HALO_ARMADYL,
              HALO_BANDOS, HALO_SEREN, HALO_ANCIENT, HALO_BRASSICA -> true;
         default -> false;
      };
   }

   /**
    * Returns the model slot for a source id and loads the resource the first time that id is seen.
    * The switch runs before anything else, so an id outside the table throws
    * IllegalArgumentException without touching Model.
    */
   private static int model(int source) throws Exception {
      int slot = switch (source) {
         case 27630 -> 299400;
         case 27642 -> 299401;
         case 27643 -> 299402;
         case 28831 -> 299403;
         case 28832 -> 299404;
         case 28833 -> 299405;
         case 28834 -> 299406;
         case 28835 -> 299407;
         case 28836 -> 299408;
         case 28837 -> 299409;
         case 28838 -> 299410;
         case 28844 -> 299411;
         case 28845 -> 299412;
         case 28846 -> 299413;
         case 28847 -> 299414;
         case 38814 -> 299415;
         case 38815 -> 299416;
         case 38816 -> 299417;
         case 38817 -> 299418;
         case 38818 -> 299419;
         case 38821 -> 299420;
         case 38822 -> 299421;
         case 38823 -> 299422;
         case 38824 -> 299423;
         case 38825 -> 299424;
         case 38830 -> 299425;
         case 38831 -> 299426;
         case 38834 -> 299427;
         case 38835 -> 299428;
         case 38836 -> 299429;
         case 38838 -> 299430;
         case 38839 -> 299431;
         case 38840 -> 299432;
         case 38841 -> 299433;
         case 38842 -> 299434;
         default -> throw new IllegalArgumentException("Unknown halo model " + source);
      };

      // The id-to-slot mapping is fixed, so a source that is already registered needs no further
      // work.
      if (LOADED.contains(source)) {
         return slot;
      }

      // The static header array on Model is read reflectively, because register can only write
      // into a slot that the array already has room for.
      Field field = Model.class.getDeclaredField("modelHeader");
      field.setAccessible(true);
      Object[] headers = (Object[]) field.get(null);

      // Worked case: with 299400 headers, slot 299400 is not below the length, so the field is
      // replaced by a copy of length 300000 whose new entries are null. Later calls read the
      // larger array and skip this step.
      if (headers.length <= slot) {
         field.set(null, Arrays.copyOf(headers, 300000));
      }

      // Resources are named by source id, so 28844 reads /halos534/28844.dat. A missing resource
      // raises FileNotFoundException, which item() wraps.
      try (InputStream in = Halos534.class.getResourceAsStream("/halos534/" + source + ".dat")) {
         if (in == null) {
            throw new FileNotFoundException("Halo model " + source);
         }

         ByteArrayOutputStream out = new ByteArrayOutputStream();
         byte[] buffer = new byte[8192];

         // Reads the stream to its end in 8192-byte chunks and writes only the bytes each read
         // returned.
         for (int count; (count = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, count);
         }

         // The id goes into LOADED only after register returns. A read or register failure
         // therefore leaves it unmarked and a later call retries, while any array growth already
         // done stays in place.
         Model.register(out.toByteArray(), slot);
         LOADED.add(source);
      }

      return slot;
   }

   /**
    * Any failure while building, including a model that fails to load, surfaces as an
    * IllegalStateException that names the item id.
    */
   public static synchronized ItemDefinition item(int itemId) {
      if (!handles(itemId)) {
         return null;
      }

      ItemDefinition cached = DEFINITIONS.get(itemId);

      if (cached != null) {
         return cached;
      }

      try {
         // Going through the no-argument constructor and setDefaults means every field starts at
         // its default, and the halo values below overwrite only some of them.
         Constructor<ItemDefinition> constructor = ItemDefinition.class.getDeclaredConstructor();
         constructor.setAccessible(true);
         ItemDefinition def = constructor.newInstance();

         Method setDefaults = ItemDefinition.class.getDeclaredMethod("setDefaults");
         setDefaults.setAccessible(true);
         setDefaults.invoke(def);

         def.id = itemId;
         def.is_members_only = true;
         // Only index 1 (Wear) and index 4 (Drop) of the five action slots are filled.
         def.actions = new String[]{null, "Wear", null, null, "Drop"};

         switch (itemId) {
            case HALO_SARADOMIN -> {
               def.name = "Saradomin halo";
               def.inventory_model = model(28844);
               def.equipped_model_male_1 = model(27630);
               def.equipped_model_female_1 = model(28833);
               def.equipped_model_male_dialogue_1 = model(28847);
               def.equipped_model_female_dialogue_1 = model(28835);
               def.modelZoom = 550;
               def.rotation_y = 228;
               def.rotation_x = 141;
               def.rotation_z = 0;
               def.translate_x = 3;
               def.translate_yz = 0;
               def.value = 150_000;
               // Only the Saradomin halo sets colours. Its single entry in modified_model_colors
               // pairs with the entry at the same index in original_model_colors.
               def.modified_model_colors = new int[]{32704};
               def.original_model_colors = new int[]{41936};
            }
            case HALO_ZAMORAK -> {
               def.name = "Zamorak halo";
               def.inventory_model = model(28838);
               def.equipped_model_male_1 = model(27643);
               def.equipped_model_female_1 = model(28832);
               def.equipped_model_male_dialogue_1 = model(28845);
               def.equipped_model_female_dialogue_1 = model(28834);
               def.modelZoom = 528;
               def.rotation_y = 327;
               def.rotation_x = 213;
               def.rotation_z = 0;
               def.translate_x = 3;
               def.translate_yz = 12;
               def.value = 150_000;
            }
            case HALO_GUTHIX -> {
               def.name = "Guthix halo";
               def.inventory_model = model(28837);
               def.equipped_model_male_1 = model(27642);
               def.equipped_model_female_1 = model(28831);
               def.equipped_model_male_dialogue_1 = model(28846);
               def.equipped_model_female_dialogue_1 = model(28836);
               def.modelZoom = 528;
               def.rotation_y = 294;
               def.rotation_x = 123;
               def.rotation_z = 0;
               def.translate_x = 0;
               def.translate_yz = 20;
               def.value = 150_000;
            }
            case HALO_ARMADYL -> {
               def.name = "Armadyl halo";
               def.inventory_model = model(38831);
               def.equipped_model_male_1 = model(38815);
               def.equipped_model_female_1 = model(38821);
               // From this halo on, the male and female dialogue models use the same source id,
               // and the second model() call finds it in LOADED.
               def.equipped_model_male_dialogue_1 = model(38838);
               def.equipped_model_female_dialogue_1 = model(38838);
               def.modelZoom = 550;
               def.rotation_y = 231;
               def.rotation_x = 144;
               def.rotation_z = 0;
               def.translate_x = 1;
               def.translate_yz = -31;
               def.value = 1_000;
            }
            case HALO_BANDOS -> {
               def.name = "Bandos halo";
               def.inventory_model = model(38830);
               def.equipped_model_male_1 = model(38814);
               def.equipped_model_female_1 = model(38822);
               def.equipped_model_male_dialogue_1 = model(38842);
               def.equipped_model_female_dialogue_1 = model(38842);
               def.modelZoom = 550;
               def.rotation_y = 288;
               def.rotation_x = 141;
               def.rotation_z = 0;
               def.translate_x = 0;
               def.translate_yz = 18;
               def.value = 1_000;
            }
            case HALO_SEREN -> {
               def.name = "Seren halo";
               def.inventory_model = model(38834);
               def.equipped_model_male_1 = model(38817);
               def.equipped_model_female_1 = model(38824);
               def.equipped_model_male_dialogue_1 = model(38839);
               def.equipped_model_female_dialogue_1 = model(38839);
               def.modelZoom = 500;
               def.rotation_y = 228;
               def.rotation_x = 141;
               def.rotation_z = 0;
               def.translate_x = 0;
               def.translate_yz = 0;
               def.value = 1_000;
            }
            case HALO_ANCIENT -> {
               def.name = "Ancient halo";
               def.inventory_model = model(38836);
               def.equipped_model_male_1 = model(38816);
               def.equipped_model_female_1 = model(38823);
               def.equipped_model_male_dialogue_1 = model(38840);
               def.equipped_model_female_dialogue_1 = model(38840);
               def.modelZoom = 550;
               def.rotation_y = 228;
               def.rotation_x = 141;
               def.rotation_z = 0;
               def.translate_x = 0;
               def.translate_yz = 0;
               def.value = 1_000;
            }
            case HALO_BRASSICA -> {
               def.name = "Brassica halo";
               def.inventory_model = model(38835);
               def.equipped_model_male_1 = model(38818);
               def.equipped_model_female_1 = model(38825);
               def.equipped_model_male_dialogue_1 = model(38841);
               def.equipped_model_female_dialogue_1 = model(38841);
               def.modelZoom = 934;
               def.rotation_y = 303;
               def.rotation_x = 174;
               def.rotation_z = 0;
               def.translate_x = 0;
               def.translate_yz = 0;
               def.value = 1_000;
            }
            // handles() has already limited itemId to the eight cases above, so this branch is
            // never taken.
            default -> {
            }
         }

         DEFINITIONS.put(itemId, def);
         return def;
      } catch (Exception exception) {
         // Checked reflection exceptions and the errors thrown by model() are all wrapped here.
         throw new IllegalStateException("Halo definition " + itemId, exception);
      }
   }
}
