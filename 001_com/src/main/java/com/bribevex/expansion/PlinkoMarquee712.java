/*
 * Supplies object definitions for six Plinko marquee pieces at consecutive locations, plus a tag
 * id that stands for the first piece. The model ids come from a bundled text file that is read
 * once, on first use. object loads and registers the chosen model into Model's static header table
 * when its slot is empty, then builds the definition or returns the cached one. The header entry
 * installed for each index is kept so that a slot taken by other code is refused, and calls are
 * serialized on the class lock.
 */
package com.bribevex.expansion;

import com.bribevex.cache.def.ObjectDefinition;
import com.bribevex.entity.model.Model;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;

public final class PlinkoMarquee712 {
	public static final int TAG = 32_538;
	public static final int FIRST = 64_288;
	public static final int COUNT = 6;
	/**
	 * IDS is read in this holder class when object first touches it, not when PlinkoMarquee712
	 * loads. The file must hold exactly six whitespace-separated ids, each distinct and within 1
	 * to 65,535, with nothing after them.
	 */
	private static final class Models {
		static final int[] IDS = read();

		static int[] read() {
			try (Scanner scan = new Scanner(
					PlinkoMarquee712.class.getResourceAsStream("/plinko712/models.txt"),
					"UTF-8")) {
				final int[] out = new int[COUNT];
				final Set<Integer> seen = new HashSet<>();
				for (int i = 0; i < COUNT; i++) {
					out[i] = scan.nextInt();
					if (out[i] < 1 || out[i] > 65_535 || !seen.add(out[i])) {
						throw new IOException("Invalid model allocation");
					}
				}
				if (scan.hasNext()) {
					throw new IOException("Extra model IDs");
				}
				return out;
			} catch (Exception e) {
				// A failure here surfaces as an Error, which the catch in object does not wrap.
				throw new ExceptionInInitializerError(e);
			}
		}
	}
	private static final ObjectDefinition[] defs = new ObjectDefinition[COUNT];
	private static final Object[] installed = new Object[COUNT];
	private PlinkoMarquee712() {}
	/**
	 * Locations 64288 through 64293 are handled; 64290, for example, is index 2.
	 */
	public static boolean handles(int location) { return location >= FIRST && location < FIRST + COUNT; }
	/**
	 * Every marquee location reports the shared tag, and any other value passes through unchanged.
	 */
	public static int tagId(int location) { return handles(location) ? TAG : location; }
	public static synchronized ObjectDefinition object(int location) {
		if (!handles(location) && location != TAG) {
			return null;
		}
		// The tag id resolves to the first marquee piece.
		final int index = location == TAG ? 0 : location - FIRST;
		try {
			final int model = Models.IDS[index];
			// The model header table is private to Model, so it is grown and inspected reflectively.
			final Field field = Model.class.getDeclaredField("modelHeader");
			field.setAccessible(true);
			Object[] headers = (Object[]) field.get(null);
			if (headers == null) {
				throw new IllegalStateException("Model cache not initialized");
			}
			// As in the board loader, the table grows to double its length or to model + 1,
			// whichever is larger, because ids from the file may lie beyond its current length.
			if (headers.length <= model) {
				headers = Arrays.copyOf(headers, Math.max(model + 1, headers.length * 2));
				field.set(null, headers);
			}
			if (headers[model] == null) {
				final byte[] bytes;
				try (InputStream in = PlinkoMarquee712.class.getResourceAsStream("/plinko712/models/" + model + ".dat");
					 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
					if (in == null) {
						throw new FileNotFoundException("Marquee model " + model);
					}
					final byte[] buffer = new byte[8_192];
					for (int n; (n = in.read(buffer)) != -1;) {
						out.write(buffer, 0, n);
					}
					bytes = out.toByteArray();
				}
				Model.register(bytes, model);
				installed[index] = headers[model];
				if (installed[index] == null) {
					throw new IllegalStateException("Missing marquee mesh");
				}
			} else if (headers[model] != installed[index]) {
				throw new IllegalStateException("Marquee model slot collision " + model);
			}
			if (defs[index] == null) {
				final ObjectDefinition def = new ObjectDefinition();
				def.reset();
				// The type is always a location and never TAG, so requesting TAG and requesting
				// 64288 return the same cached definition, whose type is 64288.
				def.type = FIRST + index;
				def.name = "Plinko marquee";
				def.modelIds = new int[] { model };
				def.modelTypes = new int[] { 22 };
				def.objectSizeX = def.objectSizeY = 1;
				def.solid = def.impenetrable = def.isInteractive = def.contouredGround = def.delayShading = def.castsShadow = def.occludes = false;
				def.obstructsGround = true;
				def.scaleX = def.scaleY = def.scaleZ = 128;
				def.animation = -1;
				def.minimapFunction = def.mapscene = -1;
				def.ambientLighting = 108;
				def.lightDiffusion = 256;
				def.interactions = null;
				defs[index] = def;
			}
			return defs[index];
		} catch (Exception e) {
			throw new IllegalStateException("Plinko marquee " + location, e);
		}
	}
}
