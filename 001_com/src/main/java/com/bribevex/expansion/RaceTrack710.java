/*
 * Supplies object definitions for two track fixture types, LANE and MARKER, backed by three model
 * ids read from a bundled text file. Before returning a definition, object makes sure each model
 * that type needs is registered in Model's static header table. LANE uses models 0 and 2, and
 * MARKER uses model 1. Registration reaches the modelHeader array through reflection. Each
 * definition is built once and cached, and synchronization on object guards the shared caches.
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
import java.util.Scanner;

public final class RaceTrack710 {
	public static final int LANE = 32645, MARKER = 32646;
	private static final ObjectDefinition[] DEFINITIONS = new ObjectDefinition[2];
	/**
	 * One entry per model slot, holding the header object that was registered for that slot's id.
	 */
	private static final Object[] INSTALLED = new Object[3];
	public static boolean handles(int type) { return type == LANE || type == MARKER; }
	/**
	 * Nested so the resource is read only the first time IDS is used. A failure there fails class
	 * initialization, and any later use then throws NoClassDefFoundError.
	 */
	private static final class Models {
		static final int[] IDS = read();
		static int[] read() {
			try(Scanner scanner = new Scanner(RaceTrack710.class.getResourceAsStream("/world710/race-models.txt"), "UTF-8")) {
				int[] ids = { scanner.nextInt(), scanner.nextInt(), scanner.nextInt() };
				// Only exactly three distinct ids are accepted, so a fourth token or a repeated id
				// is rejected.
				if(scanner.hasNext() || ids[0] == ids[1] || ids[0] == ids[2] || ids[1] == ids[2])
					throw new IOException("Bad race model allocation");
				return ids;
			} catch(Exception e) {
				throw new ExceptionInInitializerError(e);
			}
		}
	}
	private static void install(int slot) throws Exception {
		int id = Models.IDS[slot];
		Field header = Model.class.getDeclaredField("modelHeader");
		header.setAccessible(true);
		Object[] headers = (Object[]) header.get(null);
		if(headers == null) throw new IllegalStateException("Model cache not ready");
		if(headers.length <= id) {
			headers = Arrays.copyOf(headers, Math.max(id + 1, headers.length * 2));
			header.set(null, headers);
		}
		if(headers[id] == null) {
			try(InputStream in = RaceTrack710.class.getResourceAsStream("/world710/race/" + id + ".dat");
					ByteArrayOutputStream out = new ByteArrayOutputStream()) {
				if(in == null) throw new FileNotFoundException("Race model " + id);
				byte[] b = new byte[8192];
				for(int r; (r = in.read(b)) != -1;) out.write(b, 0, r);
				Model.register(out.toByteArray(), id);
			}
			INSTALLED[slot] = headers[id];
			if(INSTALLED[slot] == null) throw new IllegalStateException("Race mesh missing " + id);
		} else if(headers[id] != INSTALLED[slot]) throw new IllegalStateException("Race model collision " + id);
	}
	public static synchronized ObjectDefinition object(int type) {
		if(!handles(type)) return null;
		int index = type - LANE;
		try {
			// The installs run before the cache check, so a replaced header is still caught for an
			// already cached definition.
			if(index == 0) { install(0); install(2); } else install(1);
			if(DEFINITIONS[index] != null) return DEFINITIONS[index];
			ObjectDefinition def = new ObjectDefinition();
			def.reset();
			def.type = type;
			def.name = index == 0 ? "Racing lane" : "Race line";
			def.modelIds = index == 0 ? new int[] { Models.IDS[0], Models.IDS[2] } : new int[] { Models.IDS[1] };
			def.modelTypes = index == 0 ? new int[] { 22, 10 } : new int[] { 22 };
			def.objectSizeY = def.objectSizeX = 1;
			def.solid = false;
			def.impenetrable = false;
			def.isInteractive = false;
			def.contouredGround = true;
			def.delayShading = def.castsShadow = false;
			def.occludes = false;
			def.animation = -1;
			def.interactions = null;
			def.minimapFunction = def.mapscene = -1;
			def.scaleX = def.scaleY = def.scaleZ = 128;
			def.ambientLighting = 28;
			def.lightDiffusion = 256;
			return DEFINITIONS[index] = def;
		} catch(Exception e) {
			throw new IllegalStateException("Race track fixture " + type, e);
		}
	}
	private RaceTrack710() {}
}
