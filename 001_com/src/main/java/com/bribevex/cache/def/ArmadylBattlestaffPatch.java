/*
 * Turns item 20139 into a wieldable staff with bundled models and adjusts its equipped model when
 * given one. apply loads the two model resources once, then overwrites the definition's name,
 * view, model, value and action fields. fixEquippedModel is a separate hook that takes a Model and
 * the item id and changes the model only for 20139. Model loading is guarded by a synchronized
 * flag, and the reflective Field for the render flag is cached in a static after its first lookup.
 */
package com.bribevex.cache.def;

import com.bribevex.entity.model.Model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

/**
 * Gives item id 20139 the Armadyl battlestaff definition and bundled models.
 */
public final class ArmadylBattlestaffPatch {
	public static final int ITEM_ID = 20139;
	public static final int INVENTORY_MODEL_ID = 79010;
	public static final int EQUIPPED_MODEL_ID = 79011;

	/**
	 * Set only after both models register; if a resource fails, the flag stays false and the next
	 * apply tries again.
	 */
	private static boolean modelsLoaded;
	private static Field legacyPriorityCompatField;

	private ArmadylBattlestaffPatch() {
	}

	public static void apply(ItemDefinition item, int id) {
		if (item == null || id != ITEM_ID) {
			return;
		}

		loadModels();

		item.name = "Armadyl battlestaff";
		item.inventory_model = INVENTORY_MODEL_ID;
		item.modelZoom = 2925;
		item.rotation_y = 450;
		item.rotation_x = 1330;
		item.rotation_z = 0;
		item.translate_x = 1;
		item.translate_yz = -5;
		item.equipped_model_male_1 = EQUIPPED_MODEL_ID;
		// Both sexes use the same equipped model, with no second model (-1).
		item.equipped_model_female_1 = EQUIPPED_MODEL_ID;
		item.equipped_model_male_2 = -1;
		item.equipped_model_female_2 = -1;
		item.stackable = false;
		item.value = 500000;

		// The action arrays are replaced, not edited, so actions from the earlier definition are
		// cleared. Slot 2 is Take on the ground, and slots 1 and 4 are Wield and Drop in the
		// inventory.
		item.groundActions = new String[5];
		item.groundActions[2] = "Take";

		item.actions = new String[5];
		item.actions[1] = "Wield";
		item.actions[4] = "Drop";
	}

	/**
	 * Drops the texture data when no face carries a texture, so the model's
	 * own colors are used, and marks the model for legacy player-priority
	 * rendering.
	 */
	public static Model fixEquippedModel(Model model, int id) {
		if (model == null || id != ITEM_ID) {
			return model;
		}

		// A texture entry of -1 counts as untextured; a single entry other than -1 keeps all the
		// texture data.
		boolean hasVisibleTexture = false;
		if (model.texture != null) {
			for (int i = 0; i < model.texture.length; i++) {
				if (model.texture[i] != -1) {
					hasVisibleTexture = true;
					break;
				}
			}
		}

		// Every texture array and the textured-face count are cleared together, so no field is
		// left referring to removed texture data.
		if (!hasVisibleTexture) {
			model.texture = null;
			model.texture_coordinates = null;
			model.texture_type = null;
			model.numberOfTexturesFaces = 0;
			model.textures_face_a = null;
			model.textures_face_b = null;
			model.textures_face_c = null;
		}

		markLegacyPlayerPriorityCompat(model);
		return model;
	}

	private static void markLegacyPlayerPriorityCompat(Model model) {
		try {
			// The Field is looked up once by name and then reused for every later model.
			Field field = legacyPriorityCompatField;
			if (field == null) {
				field = Model.class.getDeclaredField("legacyPlayerPriorityCompat");
				field.setAccessible(true);
				legacyPriorityCompatField = field;
			}
			field.setBoolean(model, true);
		} catch (ReflectiveOperationException e) {
			// A missing or unsettable field becomes an unchecked exception on the first
			// fixEquippedModel call for this item.
			throw new IllegalStateException(
					"Unable to enable Armadyl battlestaff player-priority compatibility", e);
		}
	}

	private static synchronized void loadModels() {
		if (modelsLoaded) {
			return;
		}

		register(INVENTORY_MODEL_ID, "/armadyl/79010.dat");
		register(EQUIPPED_MODEL_ID, "/armadyl/79011.dat");
		modelsLoaded = true;
	}

	/**
	 * A missing resource throws before the try, so in that case there is no stream to close.
	 */
	private static void register(int modelId, String resource) {
		InputStream in = ArmadylBattlestaffPatch.class.getResourceAsStream(resource);
		if (in == null) {
			throw new IllegalStateException("Missing Armadyl battlestaff model resource: " + resource);
		}
		try {
			Model.register(readFully(in), modelId);
		} catch (IOException e) {
			throw new IllegalStateException("Unable to load Armadyl battlestaff model: " + resource, e);
		} finally {
			// Close failures are ignored, so they cannot replace a successful registration or the
			// original load error.
			try {
				in.close();
			} catch (IOException ignored) {
			}
		}
	}

	/**
	 * Reads to end of stream in 4096-byte chunks; an empty resource gives an empty array, which
	 * register still passes to Model.
	 */
	private static byte[] readFully(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
		return out.toByteArray();
	}
}
