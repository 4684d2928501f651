/*
 * Supplies hand-built definitions for one NPC and one web object, and registers the five bundled
 * models they need. Each lookup builds its definition once and keeps it in a static field. install
 * must run before these are drawn: models 94400 to 94403 keep their own ids, while 94404 is
 * registered as 64990, the model the web object points at.
 */
package com.bribevex.cache.def;

import com.bribevex.Encounter335;
import com.bribevex.entity.model.Model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Venenatis310 {
	public static NpcDefinition lookup(int id) {
		// Both 6504 and 6610 resolve to one shared definition whose id is 6610.
		if (id != 6504 && id != VENENATIS) {
			return null;
		}
		if (definition == null) {
			NpcDefinition def = new NpcDefinition();
			def.id = VENENATIS;
			def.interfaceType = VENENATIS;
			def.name = "Venenatis";
			def.description = "A giant, venomous spider.".getBytes();
			def.modelId = new int[] {94400};
			def.recolourOriginal = new int[] {31680, 32926, 33116, 33728};
			def.recolourTarget = new int[] {51008, 50974, 51036, 51008};
			def.size = 4;
			def.combatLevel = 464;
			def.actions = new String[] {null, "Attack", null, null, null};
			def.standAnim = 11600;
			def.walkAnim = 11602;
			def.scaleXZ = 190;
			def.scaleY = 190;
			def.clickable = true;
			def.drawMinimapDot = true;
			definition = def;
		}
		return definition;
	}

	public static ObjectDefinition object(int id) {
		if (id != WEB) {
			return null;
		}
		if (web == null) {
			ObjectDefinition def = new ObjectDefinition();
			// reset runs before any field is set, so every field not assigned below keeps its
			// default.
			def.reset();
			def.type = id;
			def.name = "Sticky web";
			def.modelIds = new int[] {64990};
			def.modelTypes = new int[] {22};
			def.solid = false;
			def.impenetrable = false;
			def.castsShadow = false;
			def.contouredGround = true;
			def.isInteractive = false;
			web = def;
		}
		// The cached base is passed to Encounter335.web on every call, and the caller receives
		// whatever that call returns.
		return Encounter335.web(web);
	}

	public static void install() {
		try {
			for (int i = 94400; i <= 94404; i++) {
				// try-with-resources closes each stream. A missing resource becomes an
				// IOException, which is rethrown as IllegalStateException and stops the remaining
				// models from loading.
				try (InputStream in = Venenatis310.class.getResourceAsStream("/venenatis/" + i + ".dat")) {
					if (in == null) {
						throw new IOException("model " + i);
					}
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buffer = new byte[8192];
					int read;
					while ((read = in.read(buffer)) != -1) {
						out.write(buffer, 0, read);
					}
					Model.register(out.toByteArray(), i == 94404 ? 64990 : i);
				}
			}
		} catch (IOException exception) {
			throw new IllegalStateException("Venenatis models", exception);
		}
	}

	private static final int VENENATIS = 6610;
	private static final int WEB = 26764;
	private static NpcDefinition definition;
	private static ObjectDefinition web;
}
