/*
 * Builds and caches object definitions for a Plinko pyramid, made of 48 ball nodes, two board
 * sides, a hopper and six colored copies of each ball. index folds every accepted id into one
 * dense table position. object turns that position into a model slot and a model id, loads the
 * model bytes from a bundled resource into Model's static header table through reflection on first
 * use, and then creates the definition once. tagId and ball translate colored ids back to plain
 * ball ids. object is synchronized because every call shares the defs and installed arrays.
 */
package com.bribevex.expansion;

import com.bribevex.cache.def.ObjectDefinition;
import com.bribevex.entity.model.Model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

public final class PlinkoPyramid707 {
	public static final int WIDE = 32647, SIDE = 32648, HOPPER = 32649, MODEL = 63800, COLOR_BASE = 64000, COLOR_MODEL = 63512, COLOR_COUNT = 6, NODES = 48;
	private static final ObjectDefinition[] defs = new ObjectDefinition[339];
	private static final Object[] installed = new Object[338];
	/**
	 * Colored ids run from 64000 to 64287, which is six consecutive blocks of 48.
	 */
	public static boolean isColored(int id) { return id >= COLOR_BASE && id < COLOR_BASE + NODES * COLOR_COUNT; }
	public static int ball(int node) {
		if(node < 0 || node >= NODES) throw new IllegalArgumentException("node");
		// Nodes 0 to 38 map to 32541..32579 and nodes 39 to 47 map to 32636..32644, so node 40
		// gives 32637.
		return node < 39 ? 32541 + node : 32636 + node - 39;
	}
	/**
	 * Strips the color block, so 64050 gives 50 % 48 = node 2, which is id 32543.
	 */
	public static int tagId(int id) { return isColored(id) ? ball((id - COLOR_BASE) % NODES) : id; }
	public static int index(int id) {
		// Layout is balls 0..47, WIDE 48, SIDE 49, HOPPER 50 and colored ids from 51, so 64000
		// lands at 51; -1 marks an id this class does not build.
		if(isColored(id)) return NODES + 3 + id - COLOR_BASE;
		if(id >= 32541 && id <= 32579) return id - 32541;
		if(id >= 32636 && id <= 32644) return id - 32636 + 39;
		if(id == WIDE) return NODES;
		if(id == SIDE) return NODES + 1;
		if(id == HOPPER) return NODES + 2;
		return -1;
	}
	public static synchronized ObjectDefinition object(int type) {
		int index = index(type);
		if(index < 0) return null;
		try {
			// Both board sides share one model slot; colored balls follow after the hopper
			int slot = index >= NODES + 3 ? 50 + index - (NODES + 3) : index < NODES ? index : index == NODES + 2 ? 49 : 48;
			// Ball node 5 loads model 63805, both board sides load 63848, the hopper loads 63849,
			// and colored index 51 loads 63512.
			int model = index >= NODES + 3 ? COLOR_MODEL + index - (NODES + 3) : MODEL + slot;
			Field header = Model.class.getDeclaredField("modelHeader");
			header.setAccessible(true);
			Object[] headers = (Object[]) header.get(null);
			if(headers == null) throw new IllegalStateException("Model system not initialized");
			if(headers.length <= model) {
				// Grows the static table and writes it back so the id fits; doubling keeps later
				// growth rare, while model + 1 covers an id far past the current length.
				headers = Arrays.copyOf(headers, Math.max(model + 1, headers.length * 2));
				header.set(null, headers);
			}
			if(headers[model] == null) {
				try(InputStream in = PlinkoPyramid707.class.getResourceAsStream("/plinko707/models/" + model + ".dat");
					ByteArrayOutputStream out = new ByteArrayOutputStream()) {
					if(in == null) throw new IOException("Missing pyramid model " + model);
					byte[] b = new byte[4096];
					for(int r; (r = in.read(b)) != -1;) out.write(b, 0, r);
					Model.register(out.toByteArray(), model);
				}
				// Records the header object produced by the first load, so a later call can tell
				// whether another model has taken the same id.
				installed[slot] = headers[model];
				if(installed[slot] == null) throw new IllegalStateException("Pyramid model missing");
			} else if(headers[model] != installed[slot]) throw new IllegalStateException("Pyramid model slot occupied " + model);
			// The model check above runs on every call, even when the definition is already
			// cached.
			if(defs[index] != null) return defs[index];
			boolean ball = index == NODES || index == NODES + 1;
			boolean pyramid = index == NODES + 2;
			boolean animated = index < NODES || index >= NODES + 3;
			ObjectDefinition def = new ObjectDefinition();
			def.reset();
			def.type = type;
			def.name = ball ? "Plinko board" : pyramid ? "Plinko pyramid" : "Plinko ball";
			def.description = ball || pyramid ? "Play this side of the Plinko pyramid." : "";
			// Balls and colored balls list the same model twice with types 10 and 22, while the
			// boards and the hopper use a single untyped model.
			def.modelIds = animated ? new int[] { model, model } : new int[] { model };
			def.modelTypes = animated ? new int[] { 10, 22 } : null;
			def.objectSizeX = pyramid ? 5 : 1;
			def.objectSizeY = pyramid ? 5 : 1;
			def.solid = pyramid;
			def.impenetrable = def.solid;
			def.isInteractive = ball || pyramid;
			def.interactions = def.isInteractive ? new String[] { "Play", "Rules", null, null, null }
																					 : null;
			def.contouredGround = false;
			def.delayShading = false;
			def.inverted = false;
			def.animation = -1;
			def.scaleZ = def.scaleY = def.scaleX = 128;
			def.translateZ = def.translateY = def.translateX = 0;
			def.ambientLighting = 30;
			def.lightDiffusion = 384;
			def.castsShadow = pyramid;
			def.minimapFunction = def.mapscene = -1;
			def.obstructsGround = animated;
			def.occludes = false;
			defs[index] = def;
			return def;
		} catch(Exception e) {
			throw new IllegalStateException("Pyramid object " + type, e);
		}
	}
	private PlinkoPyramid707() {}
}
