/*
 * Points items 27707 and 27708 at bundled inventory models 91209 and 91210 and sets how each is
 * posed. apply loads both models once under a synchronized flag. It then clears any recolouring
 * and sets the model id, zoom, rotations and offsets for the fish. Each model is checked after
 * registration by fetching it back from Model.
 */
package com.bribevex.cache.def;

import com.bribevex.entity.model.Model;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Gives the Halibut and Marlin items their bundled inventory models.
 */
public final class AuthenticSailingFishPatch {
	private static final int HALIBUT = 27707;
	private static final int MARLIN = 27708;

	private static final int HALIBUT_MODEL = 91209;
	private static final int MARLIN_MODEL = 91210;

	/**
	 * Becomes true only after both models pass validation; after a failure it stays false, so the
	 * next apply tries again.
	 */
	private static boolean loaded;

	private AuthenticSailingFishPatch() {
	}

	public static void apply(ItemDefinition item, int id) {
		if (item == null || (id != HALIBUT && id != MARLIN)) {
			return;
		}

		loadModels();

		// Recolour arrays are cleared so the new model is drawn without colour substitutions from
		// the earlier definition.
		item.modified_model_colors = null;
		item.original_model_colors = null;
		item.rotation_z = 0;

		// An id reaching here that is not HALIBUT must be MARLIN, because the guard above returns
		// for all others.
		if (id == HALIBUT) {
			item.inventory_model = HALIBUT_MODEL;
			item.modelZoom = 1860;
			item.rotation_y = 344;
			item.rotation_x = 12;
			item.translate_x = 5;
			item.translate_yz = 12;
		} else {
			item.inventory_model = MARLIN_MODEL;
			item.modelZoom = 1988;
			item.rotation_y = 458;
			item.rotation_x = 2039;
			item.translate_x = 2;
			item.translate_yz = 3;
		}
	}

	private static synchronized void loadModels() {
		if (loaded) {
			return;
		}

		register(HALIBUT_MODEL, "/pvpmodern/91209.dat");
		register(MARLIN_MODEL, "/pvpmodern/91210.dat");
		loaded = true;
	}

	private static void register(int id, String resource) {
		try (InputStream in = AuthenticSailingFishPatch.class.getResourceAsStream(resource)) {
			if (in == null) {
				throw new IllegalStateException("Missing authentic Sailing fish model " + resource);
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			Model.register(out.toByteArray(), id);
			// A model that registers but cannot be fetched counts as a failed load. Model.unregister is
			// called on its id before throwing.
			if (Model.getModel(id) == null) {
				Model.unregister(id);
				throw new IllegalStateException("Authentic Sailing fish model failed validation: " + id);
			}
		} catch (Exception ex) {
			// Wraps every failure, including the two IllegalStateExceptions thrown inside the try,
			// so the message always names the model id.
			throw new IllegalStateException("Unable to load authentic Sailing fish model " + id, ex);
		}
	}
}
