/*
 * Registers five bundled hat meshes, builds a custom wearable item definition, and reshapes the
 * worn hat's band-tagged vertices so they sit clear of the head, accessory and cape models. item()
 * calls load() before building its definition once, and caches both results in static fields.
 * fit() derives new vertex positions for each combination of model type, head, accessory, cape and
 * vertex count, and keeps them in a 64-entry LRU map. backLocks, rings, lockBones and separate
 * turn face tags into per-face and per-vertex data. overCape pushes vertex groups in front of cape
 * faces and caches the offsets per group array and pose.
 */
package com.bribevex.expansion;

import com.bribevex.CapeFit310;
import com.bribevex.cache.def.ItemDefinition;
import com.bribevex.entity.model.CapeDepthBuffer;
import com.bribevex.entity.model.IdentityKit;
import com.bribevex.entity.model.Model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.WeakHashMap;

public final class Rasta487 {

	/**
	 * fit() only acts when accessories[0] - 512 equals this value, so a worn slot holds ID + 512.
	 */
	public static final int ID = 31245;

	/**
	 * Built on the first successful item() call and reused after that. If building fails it stays
	 * null, so the next call tries again.
	 */
	private static ItemDefinition definition;
	/**
	 * Set only after every mesh has been registered, so a failed load is retried in full on the
	 * next call.
	 */
	private static boolean loaded;

	/**
	 * Grows Model.modelHeader to 300000 entries so that ids 299130 to 299134 are in range. Each
	 * resource is then read fully into a byte array and registered under its model id. Ids 299133
	 * and 299134 are read from resources 230 and 403.
	 */
	private static void load() throws Exception {
		if (loaded)
			return;
		Field modelHeader = Model.class.getDeclaredField("modelHeader");
		modelHeader.setAccessible(true);
		Object[] headers = (Object[]) modelHeader.get(null);
		if (headers.length < 300000)
			modelHeader.set(null, java.util.Arrays.copyOf(headers, 300000));
		// { model id, resource file }
		int[][] meshes = {
			{ 299130, 299130 },
			{ 299131, 299131 },
			{ 299132, 299132 },
			{ 299133, 230 },
			{ 299134, 403 }
		};
		for (int[] mesh : meshes) {
			try (InputStream in = Rasta487.class.getResourceAsStream("/rasta487/" + mesh[1] + ".dat");
				 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
				// getResourceAsStream returns null for a missing resource, so the loop stops here
				// and loaded stays false.
				if (in == null)
					throw new IOException("Missing Rasta mesh");
				byte[] buffer = new byte[4096];
				for (int read; (read = in.read(buffer)) != -1;)
					out.write(buffer, 0, read);
				Model.register(out.toByteArray(), mesh[0]);
			}
		}
		loaded = true;
	}

	/**
	 * Creates the definition reflectively through the private no-arg constructor and setDefaults,
	 * then assigns the models and actions. Any failure, including in load(), is rethrown as an
	 * IllegalStateException.
	 */
	public static ItemDefinition item() {
		try {
			load();
			if (definition == null) {
				Constructor<ItemDefinition> constructor = ItemDefinition.class.getDeclaredConstructor();
				constructor.setAccessible(true);
				ItemDefinition item = constructor.newInstance();
				Method setDefaults = ItemDefinition.class.getDeclaredMethod("setDefaults");
				setDefaults.setAccessible(true);
				setDefaults.invoke(item);
				item.id = ID;
				item.name = "Rasta hat with dreads";
				item.inventory_model = 299130;
				item.modelZoom = 1150;
				item.rotation_y = 160;
				item.rotation_x = 180;
				item.translate_yz = 0;
				item.equipped_model_male_1 = 299131;
				item.equipped_model_male_2 = 299133;
				item.equipped_model_female_1 = 299132;
				item.equipped_model_female_2 = 299134;
				item.equipped_model_male_dialogue_1 = 299131;
				item.equipped_model_female_dialogue_1 = 299132;
				// These two fields are set reflectively. The female field gets 299134 and the male
				// field gets 299133, the same as the second equipped models.
				for (String fieldName : new String[] { "equipped_model_male_dialogue_2",
					"equipped_model_female_dialogue_2" }) {
					Field dialogue = ItemDefinition.class.getDeclaredField(fieldName);
					dialogue.setAccessible(true);
					dialogue.setInt(item, fieldName.contains("female") ? 299134 : 299133);
				}
				// Index 1 is "Wear" and index 4 is "Drop". On the ground, only index 2 ("Take") is
				// offered.
				item.actions = new String[] { null, "Wear", null, null, "Drop" };
				item.groundActions = new String[] { null, null, "Take", null, null };
				item.value = 0;
				definition = item;
			}
			return definition;
		} catch (Exception exception) {
			throw new IllegalStateException("Rasta hat", exception);
		}
	}

	/**
	 * Access-ordered, and removeEldestEntry runs after each put. Once a 65th key arrives, the
	 * least recently used fit is evicted.
	 */
	private static final Map<String, int[][]> FITS = new LinkedHashMap<String, int[][]>(32, .75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, int[][]> eldest) {
			return size() > 64;
		}
	};

	/**
	 * Decodes a slot value. From 512 up, it is an item id plus 512, giving that item's equipped
	 * model for the type. From 256 to 511, it is an identity kit index plus 256, used only if the
	 * index is within kits. Anything else gives null.
	 */
	private static Model worn(int part, int type) {
		if (part >= 512)
			return ItemDefinition.lookup(part - 512).getEquippedModel(type);
		if (part >= 256 && IdentityKit.kits != null && part - 256 < IdentityKit.kits.length)
			return IdentityKit.kits[part - 256].bodyModel();
		return null;
	}

	/**
	 * Casts a ray along Z at (x, y). For each non-skipped triangle whose XY projection contains
	 * the point, it takes the barycentric-interpolated Z. It returns {min, max} of those Z values,
	 * or null if nothing is hit. At vertex A the weights are u=1, v=w=0, so z is vertexZ[pa]. The
	 * .01 and .001 slack counts points on edges as hits.
	 */
	private static double[] ray(Model model, double x, double y) {
		double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
		for (int f = 0; f < model.numTriangles; f++) {
			if (model.face_alpha != null && (model.face_alpha[f] & 0xff) >= 250 || model.faceDrawType != null && model.faceDrawType[f] == -1)
				continue;
			int pa = model.facePointA[f], pb = model.facePointB[f], pc = model.facePointC[f];
			double ax = model.vertexX[pa], ay = model.vertexY[pa], bx = model.vertexX[pb], by = model.vertexY[pb], cx = model.vertexX[pc], cy = model.vertexY[pc];
			if (x < Math.min(ax, Math.min(bx, cx)) - .01 || x > Math.max(ax, Math.max(bx, cx)) + .01
				|| y < Math.min(ay, Math.min(by, cy)) - .01 || y > Math.max(ay, Math.max(by, cy)) + .01)
				continue;
			double denominator = (by - cy) * (ax - cx) + (cx - bx) * (ay - cy);
			if (Math.abs(denominator) < .0001)
				continue;
			double u = ((by - cy) * (x - cx) + (cx - bx) * (y - cy)) / denominator;
			double v = ((cy - ay) * (x - cx) + (ax - cx) * (y - cy)) / denominator;
			double w = 1 - u - v;
			if (u < -.001 || v < -.001 || w < -.001)
				continue;
			double z = u * model.vertexZ[pa] + v * model.vertexZ[pb] + w * model.vertexZ[pc];
			min = Math.min(min, z);
			max = Math.max(max, z);
		}
		return min == Double.POSITIVE_INFINITY ? null : new double[] { min, max };
	}

	/**
	 * Returns source unchanged unless there are at least 8 slots and slot 0 holds this item.
	 * lowestVertex starts at 0, so type is 0 only if some Y is at or below -212.
	 */
	public static Model fit(Model source, int[] accessories) {
		if (source == null || accessories == null || accessories.length < 8 || accessories[0] - 512 != ID)
			return source;

		int lowestVertex = 0;
		for (int y : source.vertexY)
			lowestVertex = Math.min(lowestVertex, y);
		int type = lowestVertex <= -212 ? 0 : 1;
		// The key covers every input that changes the result: the type, the head, accessory and
		// cape slots, and the vertex count.
		String key = type + ":" + accessories[4] + ":" + accessories[7] + ":" + accessories[1] + ":" + source.numVertices;
		int[][] fit = FITS.get(key);
		if (fit == null) {
			Model head = worn(accessories[4], type);
			if (head == null)
				return source;
			List<Model> parts = new ArrayList<>();
			parts.add(head);
			Model accessory = worn(accessories[7], type);
			if (accessory != null)
				parts.add(accessory);
			Model cape = worn(accessories[1], type);
			if (cape != null) {
				// The cape is copied before CapeFit310 adjusts it, so the model returned by worn()
				// is never passed to it.
				cape = CapeFit310.fit(new Model(true, true, false, cape), accessories, 1, type);
				parts.add(cape);
			}
			// All obstacle models are merged into one model, so a single ray() call tests against
			// all of them.
			Model stopper = new Model(parts.size(), parts.toArray(new Model[0]));
			// The work arrays start as copies of the source coordinates, so vertices outside any
			// ring keep their original positions.
			fit = new int[][] { source.vertexX.clone(), source.vertexY.clone(), source.vertexZ.clone() };

			// Skin tags 100 to 118 become bands 0 to 18. A vertex shared by faces in different
			// bands takes the band of the last face.
			int[] band = new int[source.numVertices];
			java.util.Arrays.fill(band, -1);
			if (source.triangleTSkin != null)
				for (int f = 0; f < source.numTriangles; f++) {
					int vertexBand = source.triangleTSkin[f] - 100;
					if (vertexBand < 0 || vertexBand >= 19)
						continue;
					band[source.facePointA[f]] = vertexBand;
					band[source.facePointB[f]] = vertexBand;
					band[source.facePointC[f]] = vertexBand;
				}

			// Groups band vertices above Y -180 by band and exact Y. For band 3 at Y -150, the key
			// is 3000 - 150 + 500 = 3350. Keys stay distinct while Y is below 500.
			Map<Integer, List<Integer>> rings = new HashMap<>();
			for (int i = 0; i < band.length; i++) {
				if (band[i] < 0 || source.vertexY[i] <= -180)
					continue;
				rings.computeIfAbsent(band[i] * 1000 + source.vertexY[i] + 500, ignored -> new ArrayList<>()).add(i);
			}

			// Takes the largest |X| among head vertices with Y in (-175, -110) and |X| < 36, so
			// headWidth is at most 35.
			int headWidth = 0;
			for (int i = 0; i < head.numVertices; i++)
				if (head.vertexY[i] < -110 && head.vertexY[i] > -175 && Math.abs(head.vertexX[i]) < 36)
					headWidth = Math.max(headWidth, Math.abs(head.vertexX[i]));
			// Applied only when the head slot is an item. It is (headWidth - 24) / 5, clamped to 0
			// to 2. A width of 29 gives 1, and 34 or more gives 2.
			double rearSwing = accessories[4] >= 512 ? Math.min(2, Math.max(0, (headWidth - 24) / 5.0)) : 0;
			for (List<Integer> ring : rings.values()) {
				double centerX = 0, centerY = 0, centerZ = 0;
				for (int index : ring) {
					centerX += source.vertexX[index];
					centerY += source.vertexY[index];
					centerZ += source.vertexZ[index];
				}
				centerX /= ring.size();
				centerY /= ring.size();
				centerZ /= ring.size();
				// The value is 0 at Y -180 and rises linearly to 1 at Y -162 or above. A ring
				// centred at Y -171 moves half as far as its computed offset.
				double anchor = Math.min(1, Math.max(0, (centerY + 180) / 18));
				double adjustedY = centerY - rearSwing * anchor;
				double adjustedX = centerX;

				double[] depth = ray(stopper, adjustedX, adjustedY);
				// If the ray misses, X is stepped toward 0 by one unit until it hits. For centerX
				// 3.4, it tries 2.4, 1.4, 0.4 and then 0.
				for (int distance = 1; depth == null && distance <= Math.ceil(Math.abs(centerX)); distance++) {
					adjustedX = Math.copySign(Math.max(0, Math.abs(centerX) - distance), centerX);
					depth = ray(stopper, adjustedX, adjustedY);
				}
				if (depth == null)
					continue;
				// Each band is 236/18 degrees apart, starting at -28. A negative sine makes bands
				// 0 to 2 and 16 to 18 "back", and bands 3 to 15 not.
				double angle = -28.0 + band[ring.get(0)] * 236.0 / 18.0;
				boolean back = Math.sin(Math.toRadians(angle)) < 0;
				double zRadius = 0;
				for (int index : ring)
					zRadius = Math.max(zRadius, Math.abs(source.vertexZ[index] - centerZ));
				// Back rings go behind the nearest obstacle Z (depth[0]), and the others go past
				// the farthest (depth[1]). zRadius plus 1 keeps the whole ring clear of that
				// surface.
				double adjustedZ = back ? depth[0] - zRadius - 1 : depth[1] + zRadius + 1;
				for (int index : ring) {
					// Every ring vertex moves by the centre's offset scaled by anchor, so the ring
					// keeps its shape.
					fit[0][index] = (int) Math.round(source.vertexX[index] + (adjustedX - centerX) * anchor);
					fit[1][index] = (int) Math.round(source.vertexY[index] + (adjustedY - centerY) * anchor);
					fit[2][index] = (int) Math.round(source.vertexZ[index] + (adjustedZ - centerZ) * anchor);
					// When fully anchored, the vertex's own XY is tested again. Z is pushed at
					// least 1 beyond the obstacle surface on the ring's side.
					double[] exteriorDepth = ray(stopper, fit[0][index], fit[1][index]);
					if (exteriorDepth != null && anchor > 0.99)
						fit[2][index] = back ? Math.min(fit[2][index], (int) Math.floor(exteriorDepth[0] - 1))
							: Math.max(fit[2][index], (int) Math.ceil(exteriorDepth[1] + 1));
					// When a cape is present, front vertices also get the far-side clamp, whatever
					// the anchor value.
					if (!back && cape != null) {
						double[] farDepth = ray(stopper, fit[0][index], fit[1][index]);
						if (farDepth != null)
							fit[2][index] = Math.max(fit[2][index], (int) Math.ceil(farDepth[1] + 1));
					}
				}
			}
			FITS.put(key, fit);
		}
		// The cached arrays are copied into a fresh copy of source, so the arrays cached in FITS
		// are not shared with the returned model.
		Model result = new Model(true, true, false, source);
		System.arraycopy(fit[0], 0, result.vertexX, 0, source.numVertices);
		System.arraycopy(fit[1], 0, result.vertexY, 0, source.numVertices);
		System.arraycopy(fit[2], 0, result.vertexZ, 0, source.numVertices);
		CapeDepthBuffer.enableForNeitiznot(result);
		return result;
	}

	/**
	 * Returns one byte per face. It holds band + 1 (4 to 16) for bands 3 to 15, the bands fit()
	 * does not treat as back. Every other face gets 0, and all are 0 without skin tags.
	 */
	public static byte[] backLocks(Model hat) {
		byte[] locks = new byte[hat.numTriangles];
		if (hat.triangleTSkin == null)
			return locks;
		for (int f = 0; f < locks.length; f++) {
			int band = hat.triangleTSkin[f] - 100;
			if (band >= 0 && band < 19 && Math.sin(Math.toRadians(-28.0 + band * 236.0 / 18.0)) >= 0)
				locks[f] = (byte) (band + 1);
		}
		return locks;
	}

	/**
	 * Labels each vertex of a face with a positive lock with that lock value. It then groups
	 * vertices above Y -180 with the same key formula as fit(). The TreeMap returns the groups
	 * sorted by lock value, then by Y.
	 */
	public static int[][] rings(Model hat, byte[] locks) {
		int[] ring = new int[hat.numVertices];
		java.util.Arrays.fill(ring, -1);
		for (int f = 0; f < locks.length; f++) {
			if (locks[f] <= 0)
				continue;
			for (int vertex : new int[] { hat.facePointA[f], hat.facePointB[f], hat.facePointC[f] })
				ring[vertex] = locks[f];
		}

		Map<Integer, List<Integer>> rings = new TreeMap<>();
		for (int i = 0; i < ring.length; i++) {
			if (ring[i] < 0 || hat.vertexY[i] <= -180)
				continue;
			rings.computeIfAbsent(ring[i] * 1000 + hat.vertexY[i] + 500, ignored -> new ArrayList<>()).add(i);
		}
		int[][] result = new int[rings.size()][];
		int index = 0;
		for (List<Integer> members : rings.values()) {
			int[] ids = new int[members.size()];
			for (int i = 0; i < ids.length; i++)
				ids[i] = members.get(i);
			result[index++] = ids;
		}
		return result;
	}

	/**
	 * Arrays use identity hashing, so each groups array gets its own pose cache. Weak keys let
	 * that cache go once the array is no longer strongly referenced. Each value keeps at most 16
	 * poses, least recently used first out.
	 */
	private static final Map<int[][], Map<Long, int[]>> CAPE_POSES = new WeakHashMap<>();

	/**
	 * XORs X, then Y, then Z into the hash, multiplying by the 64-bit FNV prime after each;
	 * overflow wraps.
	 */
	private static long pointHash(long hash, Model model, int index) {
		return (((hash ^ model.vertexX[index]) * 1099511628211L ^ model.vertexY[index])
			* 1099511628211L ^ model.vertexZ[index]) * 1099511628211L;
	}

	/**
	 * Uses the same hit test as ray(), but only over the listed faces. It returns the largest
	 * interpolated Z, or negative infinity when nothing is hit.
	 */
	private static double capeBack(Model model, int[] faces, double x, double y) {
		double hit = Double.NEGATIVE_INFINITY;
		for (int f : faces) {
			if (model.face_alpha != null && (model.face_alpha[f] & 0xff) >= 250
				|| model.faceDrawType != null && model.faceDrawType[f] == -1)
				continue;
			int a = model.facePointA[f], b = model.facePointB[f], c = model.facePointC[f];
			double ax = model.vertexX[a], ay = model.vertexY[a];
			double bx = model.vertexX[b], by = model.vertexY[b];
			double cx = model.vertexX[c], cy = model.vertexY[c];
			if (x < Math.min(ax, Math.min(bx, cx)) - .01 || x > Math.max(ax, Math.max(bx, cx)) + .01
				|| y < Math.min(ay, Math.min(by, cy)) - .01 || y > Math.max(ay, Math.max(by, cy)) + .01)
				continue;
			double denominator = (by - cy) * (ax - cx) + (cx - bx) * (ay - cy);
			if (Math.abs(denominator) < .0001)
				continue;
			double u = ((by - cy) * (x - cx) + (cx - bx) * (y - cy)) / denominator;
			double v = ((cy - ay) * (x - cx) + (ax - cx) * (y - cy)) / denominator;
			double w = 1 - u - v;
			if (u >= -.001 && v >= -.001 && w >= -.001)
				hit = Math.max(hit, u * model.vertexZ[a] + v * model.vertexZ[b] + w * model.vertexZ[c]);
		}
		return hit;
	}

	public static Model overCape(Model model, int[] capeFaces, int[] itemFaces, int[][] groups) {
		if (model == null || capeFaces == null || capeFaces.length == 0
			|| groups == null || groups.length == 0)
			return model;

		// FNV-style hash of the current pose, used as the cache key
		long signature = 0xCBF29CE484222325L;
		// Cape-face vertices are hashed first and then every vertex, so any vertex move changes
		// the signature.
		for (int face : capeFaces)
			for (int vertex : new int[] { model.facePointA[face], model.facePointB[face], model.facePointC[face] })
				signature = pointHash(signature, model, vertex);
		for (int i = 0; i < model.numVertices; i++)
			signature = pointHash(signature, model, i);

		Map<Long, int[]> groupsForFrame = CAPE_POSES.get(groups);
		if (groupsForFrame == null) {
			groupsForFrame = new LinkedHashMap<Long, int[]>(16, 0.75f, true) {
				@Override
				protected boolean removeEldestEntry(Map.Entry<Long, int[]> eldest) {
					return size() > 16;
				}
			};
			CAPE_POSES.put(groups, groupsForFrame);
		}
		int[] offsets = groupsForFrame.get(signature);
		if (offsets == null) {
			offsets = new int[groups.length];
			// For each group, the offset is the smallest shift putting every vertex 1 past the
			// higher of the cape and item surfaces. A cape back at 40 over a vertex at 30 needs
			// ceil(11) = 11. The offset can be negative, and it is 0 if no group vertex lies over
			// a cape face.
			for (int g = 0; g < groups.length; g++) {
				double required = Double.NEGATIVE_INFINITY;
				boolean visible = false;
				for (int vertex : groups[g]) {
					double capeZ = capeBack(model, capeFaces,
						model.vertexX[vertex], model.vertexY[vertex]);
					visible |= Double.isFinite(capeZ);
					double back = Math.max(capeZ, capeBack(model, itemFaces, model.vertexX[vertex], model.vertexY[vertex]));
					if (Double.isFinite(back))
						required = Math.max(required, back + 1 - model.vertexZ[vertex]);
				}
				offsets[g] = visible && Double.isFinite(required) ? (int) Math.ceil(required) : 0;
			}
			groupsForFrame.put(signature, offsets);
		}
		// With all offsets zero, the input model itself is returned and no copy is made.
		boolean changed = false;
		for (int offset : offsets)
			changed |= offset != 0;
		if (!changed)
			return model;

		// The colour and group arrays are assigned by reference from the input. Only Z is changed,
		// through the copy's vertexZ.
		Model lifted = new Model(true, true, false, model);
		lifted.faceHslA = model.faceHslA;
		lifted.faceHslB = model.faceHslB;
		lifted.faceHslC = model.faceHslC;
		lifted.vertexGroups = model.vertexGroups;
		lifted.faceGroups = model.faceGroups;
		for (int g = 0; g < groups.length; g++) {
			if (offsets[g] == 0)
				continue;
			for (int vertex : groups[g])
				lifted.vertexZ[vertex] += offsets[g];
		}
		lifted.calculateDistances();
		return lifted;
	}

	/**
	 * Stores the skin value of each face's three corners, cast to a byte, three bytes per face.
	 * Without skins, the result is all zeros.
	 */
	public static byte[] lockBones(Model hat) {
		byte[] locks = new byte[hat.numTriangles * 3];
		if (hat.vertexVSkin == null)
			return locks;
		for (int f = 0; f < hat.numTriangles; f++) {
			locks[f * 3] = (byte) hat.vertexVSkin[hat.facePointA[f]];
			locks[f * 3 + 1] = (byte) hat.vertexVSkin[hat.facePointB[f]];
			locks[f * 3 + 2] = (byte) hat.vertexVSkin[hat.facePointC[f]];
		}
		return locks;
	}

	/**
	 * Modifies r in place. Each vertex used both by a locked face above Y -180 and by any other
	 * face is duplicated at the end of the vertex arrays. Locked faces are then redirected to the
	 * copy, so the two sides no longer share that vertex. locks must cover numTriangles, and bones
	 * must cover three times that.
	 */
	public static void separate(Model r, byte[] locks, byte[] bones) {
		boolean[] lockedVertex = new boolean[r.numVertices];
		boolean[] freeVertex = new boolean[r.numVertices];
		int[] bone = new int[r.numVertices];
		for (int f = 0; f < r.numTriangles; f++) {
			if (locks[f] <= 0)
				continue;
			// The & 0xff turns the stored bytes back into 0 to 255. Where locked faces share a
			// vertex, the last one wins.
			bone[r.facePointA[f]] = bones[f * 3] & 0xff;
			bone[r.facePointB[f]] = bones[f * 3 + 1] & 0xff;
			bone[r.facePointC[f]] = bones[f * 3 + 2] & 0xff;
		}
		for (int f = 0; f < r.numTriangles; f++)
			for (int v : new int[] { r.facePointA[f], r.facePointB[f], r.facePointC[f] }) {
				// A locked face's vertex at or below Y -180 counts as free, so it is never
				// duplicated.
				if (locks[f] > 0 && r.vertexY[v] > -180)
					lockedVertex[v] = true;
				else
					freeVertex[v] = true;
			}
		int split = 0;
		for (int v = 0; v < lockedVertex.length; v++)
			if (lockedVertex[v] && freeVertex[v])
				split++;
		if (split == 0)
			return;

		int original = r.numVertices, grown = original + split;
		int[] copy = new int[original];
		java.util.Arrays.fill(copy, -1);
		r.vertexX = java.util.Arrays.copyOf(r.vertexX, grown);
		r.vertexY = java.util.Arrays.copyOf(r.vertexY, grown);
		r.vertexZ = java.util.Arrays.copyOf(r.vertexZ, grown);
		if (r.vertexVSkin != null)
			r.vertexVSkin = java.util.Arrays.copyOf(r.vertexVSkin, grown);
		if (r.vertexNormals != null)
			r.vertexNormals = java.util.Arrays.copyOf(r.vertexNormals, grown);
		if (r.alsoVertexNormals != null)
			r.alsoVertexNormals = java.util.Arrays.copyOf(r.alsoVertexNormals, grown);
		if (r.animayaGroups != null)
			r.animayaGroups = java.util.Arrays.copyOf(r.animayaGroups, grown);
		if (r.animayaScales != null)
			r.animayaScales = java.util.Arrays.copyOf(r.animayaScales, grown);

		int next = original;
		for (int v = 0; v < original; v++) {
			if (!lockedVertex[v] || !freeVertex[v])
				continue;
			copy[v] = next;
			r.vertexX[next] = r.vertexX[v];
			r.vertexY[next] = r.vertexY[v];
			r.vertexZ[next] = r.vertexZ[v];
			if (r.vertexVSkin != null)
				r.vertexVSkin[next] = bone[v];
			if (r.vertexNormals != null)
				r.vertexNormals[next] = r.vertexNormals[v];
			if (r.alsoVertexNormals != null)
				r.alsoVertexNormals[next] = r.alsoVertexNormals[v];
			if (r.animayaGroups != null)
				r.animayaGroups[next] = r.animayaGroups[v];
			if (r.animayaScales != null)
				r.animayaScales[next] = r.animayaScales[v];
			next++;
		}

		// The face arrays are replaced with clones before remapping, so arrays held by any other
		// model are left unchanged.
		r.facePointA = r.facePointA.clone();
		r.facePointB = r.facePointB.clone();
		r.facePointC = r.facePointC.clone();
		for (int f = 0; f < r.numTriangles; f++) {
			if (locks[f] <= 0)
				continue;
			int a = r.facePointA[f], b = r.facePointB[f], c = r.facePointC[f];
			if (copy[a] >= 0)
				r.facePointA[f] = copy[a];
			if (copy[b] >= 0)
				r.facePointB[f] = copy[b];
			if (copy[c] >= 0)
				r.facePointC[f] = copy[c];
		}
		// The count is raised only after all arrays are grown and filled. numTriangles stays the
		// same, since only indices change.
		r.numVertices = grown;
	}
}
