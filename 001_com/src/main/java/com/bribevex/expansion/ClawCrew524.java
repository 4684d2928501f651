/*
 * Loads two bundled model files into the client's model registry, builds an item definition and an
 * NPC definition that point at them, reads raw pixel icons, and produces a freshly posed NPC model
 * on each call to model or pose. ensureModel must complete before pose reads raw, its vertex
 * groups and the per-triangle materials; pose calls it itself. Definitions and icons are cached in
 * static fields after the first build, and only ensureModel is synchronized. pose copies the
 * source model, moves each alien's vertex groups by the current tick, shades the faces, then
 * scales everything down to a third.
 */
package com.bribevex.expansion;

import com.bribevex.Client;
import com.bribevex.cache.anim.Animation;
import com.bribevex.cache.def.ItemDefinition;
import com.bribevex.cache.def.NpcDefinition;
import com.bribevex.entity.model.Model;
import com.bribevex.graphics.sprite.Sprite;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

/** Client-side item, NPC, icon and animated model for the Claw Crew pet. */
public final class ClawCrew524 {
	public static final int ITEM = 31253;
	public static final int NPC = 15405;
	/**
	 * Skinned source model whose vertex groups pose reads; it is reset to null when loading fails
	 * so that a later call retries the whole load.
	 */
	private static Model raw;
	private static ItemDefinition item;
	private static NpcDefinition npc;
	/**
	 * Indexed as [source][shape]: source is 1 for icon id 90 and 0 for any other id; shape is 0
	 * for a negative shard, 1 for zero and 2 for a positive shard.
	 */
	private static final Sprite[][] icons = new Sprite[2][3];
	/**
	 * One material byte per triangle of raw; shade uses it to decide which faces stay unlit.
	 */
	private static byte[] materials;

	private ClawCrew524() {
	}

	public static synchronized void ensureModel() {
		if (raw != null)
			return;
		try {
			final Field header = Model.class.getDeclaredField("modelHeader");
			header.setAccessible(true);
			final Object[] headers = (Object[]) header.get(null);
			// The registry array is grown to 300,000 entries, which is above both model ids
			// registered below.
			if (headers.length < 300_000)
				header.set(null, Arrays.copyOf(headers, 300_000));
			// Id 299183 is the inventory model used by item, and 299184 is the NPC model used by
			// npc and pose.
			for (int id = 299183; id <= 299184; id++) {
				try (InputStream in = ClawCrew524.class.getResourceAsStream("/claw524/" + id + ".dat");
						ByteArrayOutputStream out = new ByteArrayOutputStream()) {
					if (in == null)
						throw new FileNotFoundException("Claw Crew model " + id);
					final byte[] buffer = new byte[8192];
					for (int read; (read = in.read(buffer)) != -1;)
						out.write(buffer, 0, read);
					Model.register(out.toByteArray(), id);
				}
			}
			raw = Model.getModel(299184);
			// skin is called once here, before pose reads raw.vertexGroups.
			raw.skin();
			try (DataInputStream in = new DataInputStream(ClawCrew524.class
					.getResourceAsStream("/claw524/materials.bin"))) {
				// materials.bin must hold an int equal to the triangle count, then exactly that
				// many bytes and nothing more; any mismatch aborts the load.
				if (in.readInt() != raw.numTriangles)
					throw new IOException("Claw Crew material count");
				materials = new byte[raw.numTriangles];
				in.readFully(materials);
				if (in.read() != -1)
					throw new IOException("Claw Crew material length");
			}
		} catch (Exception e) {
			raw = null;
			throw new IllegalStateException("Claw Crew pet assets", e);
		}
	}

	/**
	 * Creates the definition through its private no-argument constructor and setDefaults, then
	 * overwrites the fields below; the result is cached, but this method is not synchronized.
	 */
	public static ItemDefinition item() {
		if (item != null)
			return item;
		try {
			final Constructor<ItemDefinition> constructor = ItemDefinition.class.getDeclaredConstructor();
			constructor.setAccessible(true);
			final ItemDefinition value = constructor.newInstance();
			final Method defaults = ItemDefinition.class.getDeclaredMethod("setDefaults");
			defaults.setAccessible(true);
			defaults.invoke(value);
			value.id = ITEM;
			value.name = "Claw Crew";
			value.inventory_model = 299183;
			value.modelZoom = 1450;
			value.rotation_x = 160;
			value.rotation_y = 160;
			// Only slot 4 offers Drop in the inventory, and only slot 2 offers Take on the ground.
			value.actions = new String[] { null, null, null, null, "Drop" };
			value.groundActions = new String[] { null, null, "Take", null, null };
			value.noted_item_id = -1;
			value.unnoted_item_id = -1;
			value.value = 0;
			return item = value;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Returns null for any id other than NPC; otherwise it builds the definition once and caches
	 * it.
	 */
	public static NpcDefinition npc(final int id) {
		if (id != NPC)
			return null;
		if (npc != null)
			return npc;
		final NpcDefinition value = new NpcDefinition();
		value.id = id;
		value.interfaceType = id;
		value.name = "Claw Crew";
		value.description = "Claw Crew: five mischievous aliens chosen by the Claw.".getBytes();
		value.modelId = new int[] { 299184 };
		value.additionalModels = new int[] { 299184 };
		// The walk and turn ids also appear in walking's sequence list, so the legs swing while
		// those frames play.
		value.standAnim = 808;
		value.walkAnim = 819;
		value.turn180AnimIndex = 820;
		value.turn90CWAnimIndex = 821;
		value.turn90CCWAnimIndex = 822;
		value.size = 1;
		value.actions = new String[] { "Pick-up", null, null, null, null };
		value.combatLevel = 0;
		value.clickable = true;
		return npc = value;
	}

	/**
	 * Reads a file of id by id pixels as big-endian ints, one per entry of myPixels with nothing
	 * left over; for id 90 that is 8,100 ints. Any I/O or runtime failure is wrapped, and nothing
	 * is cached.
	 */
	public static Sprite icon(final int id, final int shard) {
		final int source = id == 90 ? 1 : 0;
		final int shape = shard < 0 ? 0 : shard == 0 ? 1 : 2;
		Sprite sprite = icons[source][shape];
		if (sprite != null)
			return sprite;
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(ClawCrew524.class
				.getResourceAsStream("/claw524/icon" + id + ".rgb")))) {
			sprite = new Sprite(id, id);
			for (int index = 0; index < sprite.myPixels.length; index++)
				sprite.myPixels[index] = in.readInt();
			if (in.read() != -1)
				throw new IOException("Unexpected icon length");
			// Every icon gets outline(1); a positive shard adds a white outline, and a zero shard
			// adds a shadow instead.
			sprite.outline(1);
			if (shard > 0)
				sprite.outline(0xffffff);
			if (shard == 0)
				sprite.shadow(0x302020);
			sprite.maxWidth = 32;
			sprite.maxHeight = -1;
			icons[source][shape] = sprite;
			return sprite;
		} catch (IOException | RuntimeException e) {
			throw new IllegalStateException("Claw Crew icon", e);
		}
	}

	/**
	 * True only when frameId is among the primary frames of sequences 819 to 822 or 824; negative
	 * ids and missing animation tables give false.
	 */
	private static boolean walking(final int frameId) {
		if (frameId < 0 || Animation.animations == null)
			return false;
		for (final int sequence : new int[] { 819, 820, 821, 822, 824 })
			if (sequence < Animation.animations.length && Animation.animations[sequence] != null)
				for (final int frame : Animation.animations[sequence].primaryFrames)
					if (frame == frameId)
						return true;
		return false;
	}

	public static Model model(final NpcDefinition def, final int secondary, final int primary, final int[] interleave) {
		// The frame ids only decide whether the pose walks; interleave is unused, and the motion
		// is driven by Client.tick.
		return def == null || def.id != NPC ? null : pose(Client.tick, walking(primary) || walking(secondary));
	}

	/**
	 * Rotates one vertex in the Y/Z plane about the point (pivotY, pivotZ), rounding the result
	 * back into the model's integer arrays.
	 */
	private static void rotateYz(final Model model, final int vertex, final double pivotY, final double pivotZ,
			final double angle) {
		final double y = model.vertexY[vertex] - pivotY, z = model.vertexZ[vertex] - pivotZ;
		model.vertexY[vertex] = (int) Math.round(pivotY + y * Math.cos(angle) - z * Math.sin(angle));
		model.vertexZ[vertex] = (int) Math.round(pivotZ + y * Math.sin(angle) + z * Math.cos(angle));
	}

	// Centres of the five aliens in the source model's X/Z plane.
	private static final int[][] CENTRES = { { 0, -39 }, { -45, -4 }, { 45, -4 }, { -27, 38 }, { 27, 38 } };

	public static Model pose(final int tick, final boolean walking) {
		ensureModel();
		final Model frame = new Model(true, true, false, raw);
		// Each alien owns six vertex groups at index alien * 6 + role: roles 2 to 5 are rotated,
		// role 1 is spun, and roles 4 and 5 are measured as the feet.
		for (int alien = 0; alien < 5; alien++) {
			// The 1.31 offset per alien keeps the five aliens out of phase with each other.
			final double timebase = tick * 0.15 + alien * 1.31;
			// The centres are multiplied by 3 to match the source coordinates, which are divided
			// by 3 after shading.
			final double centreX = CENTRES[alien][0] * 3, centreZ = CENTRES[alien][1] * 3;
			final double stepSwing = walking ? 0.30 * Math.sin(timebase) : 0;
			for (int role = 2; role < 6; role++) {
				// Roles 2 and 5 swing one way and roles 3 and 4 the opposite way, by up to 0.30
				// radians.
				final double angle = (role == 2 || role == 5) ? stepSwing : -stepSwing;
				// When standing, roles 2 and 3 hover by at most 0.04 radians about Y = -111, while
				// roles 4 and 5 rotate by zero about Y = -57.
				if (!walking && role < 4) {
					final double hover = 0.04 * Math.sin(tick * 0.04 + alien);
					for (final int vertex : raw.vertexGroups[alien * 6 + role])
						rotateYz(frame, vertex, (role < 4 ? -37 : -19) * 3, centreZ, hover);
				} else {
					for (final int vertex : raw.vertexGroups[alien * 6 + role])
						rotateYz(frame, vertex, (role < 4 ? -37 : -19) * 3, centreZ, angle);
				}
			}
			// Role 1 turns about the vertical axis through the alien's centre by at most 0.04
			// radians.
			final double spin = 0.04 * Math.sin(tick * 0.028 + alien * 0.8);
			for (final int vertex : raw.vertexGroups[alien * 6 + 1]) {
				final double x = frame.vertexX[vertex] - centreX, z = frame.vertexZ[vertex] - centreZ;
				frame.vertexX[vertex] = (int) Math.round(centreX + x * Math.cos(spin) + z * Math.sin(spin));
				frame.vertexZ[vertex] = (int) Math.round(centreZ + z * Math.cos(spin) - x * Math.sin(spin));
			}
			// Raise the whole alien so its lowest foot vertex sits on the ground,
			// plus the bob lift.
			final int lift = (int) Math.round(walking ? 3.0 * Math.abs(Math.sin(timebase))
					: 1.1 * (1.0 + Math.sin(tick * 0.035 + alien)));
			// The largest foot Y is taken as the lowest point. If the feet groups are empty, the
			// value stays at MIN_VALUE, and Math.max below turns it into 0. For example, a lowest
			// value of 12 with a lift of 2 gives a drop of 14.
			int lowest = Integer.MIN_VALUE;
			for (int role = 4; role < 6; role++)
				for (final int vertex : raw.vertexGroups[alien * 6 + role])
					lowest = Math.max(lowest, frame.vertexY[vertex]);
			final int drop = lift + Math.max(0, lowest);
			for (int role = 0; role < 6; role++)
				for (final int vertex : raw.vertexGroups[alien * 6 + role])
					frame.vertexY[vertex] -= drop;
		}
		shade(frame);
		// Reduce the posed model to one third of its source scale.
		for (int vertex = 0; vertex < frame.numVertices; vertex++) {
			frame.vertexX[vertex] = (int) Math.round(frame.vertexX[vertex] / 3.0);
			frame.vertexY[vertex] = (int) Math.round(frame.vertexY[vertex] / 3.0);
			frame.vertexZ[vertex] = (int) Math.round(frame.vertexZ[vertex] / 3.0);
		}
		// Called after the last vertex change so that it works on the scaled pose.
		frame.calculateDistances();
		frame.fits_on_single_square = true;
		return PetModels638.mark(frame);
	}

	/**
	 * Packs 6 bits of hue into bits 10 to 15, 3 bits of saturation (capped at 7) into bits 7 to 9,
	 * and lightness clamped to 2 to 126; for example, 0.5, 0.5, 0.5 gives 32 << 10 | 4 << 7 | 64 =
	 * 33344.
	 */
	private static int hsl(final double hue, final double saturation, final double lightness) {
		return (((int) (hue * 64) & 63) << 10) | (Math.min(7, (int) (saturation * 8)) << 7)
				| Math.max(2, Math.min(126, (int) (lightness * 128)));
	}

	/**
	 * Each face's unnormalised cross product is added to its three vertices, so larger faces weigh
	 * more in a vertex normal.
	 */
	private static void shade(final Model model) {
		final double[] x = new double[model.numVertices], y = new double[model.numVertices], z = new double[model.numVertices];
		for (int face = 0; face < model.numTriangles; face++) {
			final int a = model.facePointA[face], b = model.facePointB[face], c = model.facePointC[face];
			final double bx = model.vertexX[b] - model.vertexX[a], by = model.vertexY[b] - model.vertexY[a],
					bz = model.vertexZ[b] - model.vertexZ[a];
			final double cx = model.vertexX[c] - model.vertexX[a], cy = model.vertexY[c] - model.vertexY[a],
					cz = model.vertexZ[c] - model.vertexZ[a];
			final double nx = by * cz - bz * cy, ny = bz * cx - bx * cz, nz = bx * cy - by * cx;
			x[a] += nx; y[a] += ny; z[a] += nz;
			x[b] += nx; y[b] += ny; z[b] += nz;
			x[c] += nx; y[c] += ny; z[c] += nz;
		}
		final int[] vertexLight = new int[model.numVertices];
		for (int vertex = 0; vertex < model.numVertices; vertex++) {
			double length = Math.sqrt(x[vertex] * x[vertex] + y[vertex] * y[vertex] + z[vertex] * z[vertex]);
			// A zero-length normal gives a key of 0 and a light of 95.
			if (length < 1.0e-6)
				length = 1.0;
			// The key direction has length about 72.5, so the light ranges from about 62 to 128; a
			// normal of (0, -1, 0) gives 95 + 0.45 * 55 = 119.75, which rounds to 120.
			final double key = (-25 * x[vertex] - 55 * y[vertex] - 40 * z[vertex]) / length;
			// Light each vertex from a fixed key direction.
			vertexLight[vertex] = (int) Math.round(95 + 0.45 * key);
		}
		model.faceHslA = new int[model.numTriangles];
		model.faceHslB = new int[model.numTriangles];
		model.faceHslC = new int[model.numTriangles];
		for (int face = 0; face < model.numTriangles; face++) {
			final int kind = materials[face] & 255, base = model.triangleColours[face] & 65535;
			final int a = model.facePointA[face], b = model.facePointB[face], c = model.facePointC[face];
			if (kind == 47 || kind == 41 || kind == 42 || kind == 45) {
				// These materials keep their base colour unshaded.
				model.faceHslA[face] = model.faceHslB[face] = model.faceHslC[face] = base;
			} else {
				// Each corner is lit by its own vertex value, so the shading varies across the
				// face.
				model.faceHslA[face] = Model.litHsl(base, vertexLight[a], 0);
				model.faceHslB[face] = Model.litHsl(base, vertexLight[b], 0);
				model.faceHslC[face] = Model.litHsl(base, vertexLight[c], 0);
			}
		}
	}
}
