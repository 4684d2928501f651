/*
 * Supplies object definitions for a fixed block of Plinko object types, each backed by one bundled
 * model file. object maps the type to an index and a model id, and loads and registers the model
 * into Model's static header table when its slot is empty. It then builds the definition or
 * returns the cached one. The header entry installed for each index is kept so that a slot filled
 * elsewhere is refused, and every call holds the class lock.
 */
package com.bribevex.expansion;

import com.bribevex.cache.def.ObjectDefinition;
import com.bribevex.entity.model.Model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

public final class PlinkoAssets704 {

	/**
	 * Types 32590 through 32635 inclusive give 46 indices, which is the length of both arrays
	 * below; index 0 is the board and every other index is a ball.
	 */
	public static final int BOARD = 32_590;
	public static final int LAST = 32_635;
	public static final int FIRST_MODEL = 63_900;

	private static final ObjectDefinition[] defs = new ObjectDefinition[46];
	private static final Object[] installed = new Object[46];

	private PlinkoAssets704() {
	}

	public static synchronized ObjectDefinition object(int type) {
		if (type < BOARD || type > LAST) {
			return null;
		}
		final int index = type - BOARD;
		// Model ids run parallel to types: for example, type 32600 gives index 10 and model 63910.
		final int model = FIRST_MODEL + index;

		try {
			// The model header table is private to Model, so it is grown and inspected reflectively.
			final Field field = Model.class.getDeclaredField("modelHeader");
			field.setAccessible(true);
			Object[] headers = (Object[]) field.get(null);

			if (headers == null) {
				throw new IllegalStateException("Model system not initialized");
			}
			if (headers.length <= model) {
				// The table grows to double its length, or to exactly model + 1 if that is larger;
				// a 50,000-entry table becomes 100,000 for model 63900.
				headers = Arrays.copyOf(headers, Math.max(model + 1, headers.length * 2));
				field.set(null, headers);
			}
			if (headers[model] == null) {
				final byte[] data;
				try (InputStream in = PlinkoAssets704.class
						.getResourceAsStream("/plinko704/models/" + model + ".dat");
						ByteArrayOutputStream out = new ByteArrayOutputStream()) {
					if (in == null) {
						throw new IOException("Missing Plinko model " + model);
					}
					final byte[] buf = new byte[4_096];
					for (int n; (n = in.read(buf)) != -1;) {
						out.write(buf, 0, n);
					}
					data = out.toByteArray();
				}

				Model.register(data, model);
				// The slot is read back from the array fetched above, so register must fill that
				// same array; a null there counts as a failed install.
				installed[index] = headers[model];
				if (installed[index] == null) {
					throw new IllegalStateException("Model not installed");
				}
			} else if (headers[model] != installed[index]) {
				// The slot holds a model this class did not install.
				throw new IllegalStateException("Occupied Plinko model " + model);
			}

			// The model checks run on every call before the cache lookup, so a changed header slot
			// is still caught after a definition exists.
			ObjectDefinition definition = defs[index];
			if (definition != null) {
				return definition;
			}

			final boolean board = index == 0;
			definition = new ObjectDefinition();
			definition.reset();
			definition.type = type;
			definition.name = board ? "Plinko board" : "Plinko ball";
			definition.description = board ? "Drop a ball through the pegs." : "A Plinko ball.";
			definition.modelIds = new int[] { model };
			definition.modelTypes = board ? null : new int[] { 22 };
			definition.objectSizeX = board ? 5 : 1;
			definition.objectSizeY = 1;
			definition.solid = board;
			definition.impenetrable = board;
			definition.isInteractive = board;
			definition.interactions = board ? new String[] { "Play", "Rules", null, null, null }
					: null;
			definition.contouredGround = false;
			definition.delayShading = false;
			definition.inverted = false;
			definition.animation = -1;
			definition.scaleX = 128;
			definition.scaleY = 128;
			definition.scaleZ = 128;
			definition.translateX = 0;
			definition.translateY = 0;
			definition.translateZ = 0;
			definition.ambientLighting = 32;
			definition.lightDiffusion = 384;
			definition.castsShadow = board;
			definition.minimapFunction = -1;
			definition.mapscene = -1;
			definition.obstructsGround = !board;
			definition.occludes = false;
			defs[index] = definition;
			return definition;
		} catch (Exception e) {
			// Reflection, I/O and state errors all reach the caller as one unchecked exception
			// naming the type.
			throw new IllegalStateException("Plinko definition " + type, e);
		}
	}
}
