/*
 * Provides the manual pad and its two copings: their object definitions, generated meshes,
 * placeholder animation sequences, and the height math used to lift a skater model over the pad or
 * a rail. Animation ids pack a trick choice as base + index * 16 + entry * 4 + exit, using the
 * bases RAIL_ANIM, MANUAL_ANIM and COPING_ANIM; index, entry, exit, duration and motion read that
 * layout back. surface and railSurface give the deck height at a tile position, and clearance and
 * railClearance sample a rotated model against them to find how far it must rise.
 */
package com.bribevex.expansion;

import com.bribevex.cache.anim.Animation;
import com.bribevex.cache.def.ObjectDefinition;
import com.bribevex.entity.model.Model;

import java.util.Arrays;

public final class ManualPad580 {
	public static final int OBJECT = 21271, LEFT = 21272, RIGHT = 21273, X = 26, Y = 16, WIDTH = 5, LENGTH = 9,
			START = 26, END = 14, RAIL_ANIM = 16900, MANUAL_ANIM = 17000, COPING_ANIM = 17300;
	/**
	 * NAMES and COMBOS are parallel arrays. In each combo, even positions hold the stance (0
	 * manual, 1 nose manual) and odd positions hold the flip (1 treflip, 2 kickflip, 3 heelflip, 4
	 * 360 shove-it).
	 */
	public static final String[] NAMES = {
			"Manual", "Nose manual", "Manual - kickflip - nose manual", "Nose manual - kickflip - manual",
			"Manual - heelflip - nose manual", "Nose manual - heelflip - manual", "Manual - treflip - manual",
			"Nose manual - treflip - nose manual", "Manual - kickflip - manual - heelflip - nose manual",
			"Nose manual - heelflip - manual - kickflip - nose manual", "Manual - treflip - nose manual",
			"Nose manual - treflip - manual", "Manual - 360 shove-it - nose manual", "Nose manual - 360 shove-it - manual",
			"Manual - kickflip - nose manual - treflip - manual", "Nose manual - heelflip - manual - treflip - nose manual"
	};
	public static final int[][] COMBOS = {
			{0}, {1}, {0, 2, 1}, {1, 2, 0}, {0, 3, 1}, {1, 3, 0}, {0, 1, 0}, {1, 1, 1},
			{0, 2, 0, 3, 1}, {1, 3, 0, 2, 1}, {0, 1, 1}, {1, 1, 0}, {0, 4, 1}, {1, 4, 0},
			{0, 2, 1, 1, 0}, {1, 3, 0, 1, 1}
	};
	public static final double HEIGHT = 48, COPING_HEIGHT = 62;
	private static final ObjectDefinition[] defs = new ObjectDefinition[3];
	private static final Model[] meshes = new Model[3];

	public static boolean handles(int id) {
		return id >= OBJECT && id <= RIGHT;
	}

	public static boolean extendedRail(int animation) {
		return animation >= RAIL_ANIM && animation < RAIL_ANIM + 80;
	}

	public static boolean padAnimation(int animation) {
		return (animation >= MANUAL_ANIM && animation < MANUAL_ANIM + NAMES.length * 16)
				|| (animation >= COPING_ANIM && animation < COPING_ANIM + 176);
	}

	public static boolean animation(int animation) {
		return extendedRail(animation) || padAnimation(animation);
	}

	public static boolean coping(int animation) {
		return animation >= COPING_ANIM && animation < COPING_ANIM + 176;
	}

	/**
	 * For example, 17039 is 39 past MANUAL_ANIM, giving index 39 / 16 = 2, entry (39 / 4) % 4 = 1
	 * and exit 39 % 4 = 3.
	 */
	public static int index(int animation) {
		boolean coping = coping(animation);
		return (animation - (coping ? COPING_ANIM : MANUAL_ANIM)) / 16;
	}

	public static int entry(int animation) {
		boolean rail = extendedRail(animation), coping = coping(animation);
		return ((animation - (rail ? RAIL_ANIM : coping ? COPING_ANIM : MANUAL_ANIM)) / 4) % 4;
	}

	public static int exit(int animation) {
		boolean rail = extendedRail(animation), coping = coping(animation);
		return (animation - (rail ? RAIL_ANIM : coping ? COPING_ANIM : MANUAL_ANIM)) % 4;
	}

	/**
	 * Coping moves last 8 when the exit code is 0 and 10 otherwise. Manual combos last 8, 10 or 12
	 * for one, three or five parts, so index 8 gives 12.
	 */
	public static int duration(int animation) {
		if (coping(animation)) return exit(animation) == 0 ? 8 : 10;
		return COMBOS[index(animation)].length >= 5 ? 12 : COMBOS[index(animation)].length >= 3 ? 10 : 8;
	}

	public static ObjectDefinition object(int id) {
		// Only ids for which handles() is true fit the three-slot cache. Slot 0 is the 5 by 9 pad,
		// and slots 1 and 2 are the 1 by 9 copings.
		int slot = id - OBJECT;
		if (defs[slot] != null) return defs[slot];
		ObjectDefinition object = new ObjectDefinition();
		object.reset();
		object.type = id;
		object.name = slot == 0 ? "Oakridge manual pad" : slot == 1 ? "Manual pad left coping" : "Manual pad right coping";
		object.objectSizeX = slot == 0 ? WIDTH : 1;
		object.objectSizeY = LENGTH;
		object.contouredGround = object.occludes = object.castsShadow = object.impenetrable = object.solid = false;
		object.isInteractive = true;
		object.modelTypes = object.modelIds = null;
		object.description = "Choose your line, a trick on and a trick off.";
		object.interactions = slot == 0
				? new String[] { "Manual", "Nose manual", "Manual combos", "About", null }
				: new String[] { "50-50 grind", "Boardslide", "5-0 grind", "Tailslide", "More grinds" };
		return defs[slot] = object;
	}

	public static Model modelAt(int id, int type, int face, int southWest, int southEast, int northEast, int northWest) {
		if (type != 10) return null;
		Model model = model(id, face);
		// Sinks the model by the mean of the four corner heights plus 16; corners 0, 0, 8 and 8
		// give a shift of -20.
		model.translate(0, -((southWest + southEast + northEast + northWest) >> 2) - 16, 0);
		return model;
	}

	public static synchronized Model model(int id, int face) {
		int index = id - OBJECT;
		// Each mesh is built once under the class lock, and every call then makes a new Model from
		// it before rotating and lighting.
		if (meshes[index] == null) {
			SkatePark554.Mesh mesh = new SkatePark554.Mesh();
			int wood = SkatePark554.colour(0xb5b7ba), stone = SkatePark554.colour(0x43474f), coping = SkatePark554.colour(0xe8eaf0);
			if (index == 0) {
				mesh.box(56, 0, 0, 584, HEIGHT, 1152, stone);
				mesh.box(56, HEIGHT - 4, 0, 584, HEIGHT, 1152, wood);
				for (int z = 256; z < 1152; z += 256) mesh.box(56, HEIGHT - 0.4, z, 584, HEIGHT, z + 2, SkatePark554.colour(0x85898d));
				for (int z = 20; z < 1132; z += 64) {
					mesh.box(55, 15, z, 57, 27, z + 36, SkatePark554.colour(0x9be736));
					mesh.box(583, 15, z, 585, 27, z + 36, SkatePark554.colour(0xab70f2));
				}
			} else {
				mesh.box(56, HEIGHT - 4, 0, 72, 56, 1152, coping);
				// The coping beam runs the full length at height 56 with radius 6, the same
				// cylinder that surface() uses for the coping tops.
				mesh.beam(64, 56, 0, 64, 56, 1152, 6, coping);
			}
			meshes[index] = mesh.build((index == 0 ? WIDTH : 1) * 64, 576);
		}
		Model model = new Model(false, true, false, meshes[index]);
		for (int i = 0; i < (face & 3); i++) model.rotate90Degrees();
		model.light(80, 900, -30, -60, -40, true);
		model.calculateDistances();
		if (index > 0) SkateDisplayDepth550.tagRail(model);
		return model;
	}

	public static void sequences() {
		try {
			var ctor = Animation.class.getDeclaredConstructor();
			ctor.setAccessible(true);
			// The table grows to at least 17476 entries so every coping id has a slot; ids in the
			// gaps between the three ranges are skipped.
			Animation.animations = Arrays.copyOf(Animation.animations, Math.max(Animation.animations.length, COPING_ANIM + 176));
			for (int id = RAIL_ANIM; id < COPING_ANIM + 176; id++) {
				if (!animation(id)) continue;
				Animation animation = ctor.newInstance();
				animation.frameCount = 600;
				animation.primaryFrames = new int[600];
				animation.secondaryFrames = new int[600];
				animation.durations = new int[600];
				java.util.Arrays.fill(animation.primaryFrames, 2146304000);
				java.util.Arrays.fill(animation.secondaryFrames, -1);
				java.util.Arrays.fill(animation.durations, 1);
				animation.loopOffset = -1;
				animation.maximumLoops = 1;
				animation.forcedPriority = 5;
				animation.animatingPrecedence = 2;
				animation.priority = 2;
				animation.replayMode = 1;
				Animation.animations[id] = animation;
			}
		} catch (Exception ex) { throw new IllegalStateException(ex); }
	}

	public static double clamp(double value) {
		return Math.max(0, Math.min(1, value));
	}

	public static double smooth(double value) {
		value = clamp(value);
		// Smoothstep: 0.25 maps to 0.15625 and 0.5 stays 0.5, with zero slope at both ends.
		return value * value * (3 - 2 * value);
	}

	public static double surface(double x, double z) {
		// Positions are in tiles. Outside z 16 to 25 and x 26.4375 to 30.5625 there is no pad, and
		// the height is 0.
		if (z < Y || z > Y + LENGTH || x < X + 0.4375 || x > X + 4.5625) return 0;
		double height = HEIGHT;
		for (double centre : new double[] { X + 0.5, X + 4.5 }) {
			double dx = Math.abs(x - centre) * 128;
			// Within 6 units of a coping centre the height follows a circle of radius 6 around 56,
			// so directly above a centre it reaches 62, COPING_HEIGHT.
			if (dx <= 6) height = Math.max(height, 56 + Math.sqrt(Math.max(0, 36 - dx * dx)));
		}
		return height;
	}

	/**
	 * Samples each vertex, plus each triangle's corners and edge midpoints, rotated by yaw and
	 * scaled from units to tiles. Returns the largest lift that puts every sample 1 unit above the
	 * surface, and never less than 0.
	 */
	public static double clearance(Model model, double x, double z, double yaw, double centre) {
		double sin = Math.sin(yaw), cos = Math.cos(yaw), lowest = 0;
		for (int i = 0; i < model.numVertices; i++) {
			double worldX = x + (model.vertexX[i] * cos + model.vertexZ[i] * sin) / 128;
			double worldZ = z + (model.vertexZ[i] * cos - model.vertexX[i] * sin) / 128;
			lowest = Math.max(lowest, surface(worldX, worldZ) + model.vertexY[i] + 1 - centre);
		}
		for (int i = 0; i < model.numTriangles; i++) {
			int a = model.facePointA[i], b = model.facePointB[i], c = model.facePointC[i];
			for (int s = 0; s <= 2; s++) for (int t = 0; t <= 2 - s; t++) {
				double u = s / 2.0, v = t / 2.0, w = 1 - u - v;
				double localX = u * model.vertexX[a] + v * model.vertexX[b] + w * model.vertexX[c],
						localY = u * model.vertexY[a] + v * model.vertexY[b] + w * model.vertexY[c],
						localZ = u * model.vertexZ[a] + v * model.vertexZ[b] + w * model.vertexZ[c];
				double worldX = x + (localX * cos + localZ * sin) / 128,
						worldZ = z + (localZ * cos - localX * sin) / 128;
				lowest = Math.max(lowest, surface(worldX, worldZ) + localY + 1 - centre);
			}
		}
		return lowest;
	}

	/**
	 * Tricks 1 to 10 have their own rows; any other value, 0 included, gets the default row.
	 */
	public static double[] grind(int trick) {
		return switch (trick) {
			case 1 -> new double[] { Math.PI / 2, 0, 0, -14 };
			case 2 -> new double[] { 0, 0.22, 32, -4 };
			case 3 -> new double[] { Math.PI / 2, 0.2, 48, -16 };
			case 4 -> new double[] { 0.55, -0.30, -32, -4 };
			case 5 -> new double[] { -0.65, -0.42, -32, -4 };
			case 6 -> new double[] { -Math.PI / 2, 0, 0, -14 };
			case 7 -> new double[] { Math.PI / 2, 1.15, 48, -16 };
			case 8 -> new double[] { Math.PI / 2, -1.15, -48, -16 };
			case 9 -> new double[] { 0.48, 0.28, 32, -4 };
			case 10 -> new double[] { -0.48, 0.40, 32, -4 };
			default -> new double[] { 0, 0, 0, -4 };
		};
	}

	public static double railSurface(double x, double z, double localX, double localZ) {
		// Beyond z 27 the long rail runs to z 40, starting at 34, or at 32 when localX is 30 or
		// more; otherwise the rail spans z 18 to 25.
		boolean long10 = localZ > Y + 11;
		double start = long10 ? localX < 30 ? 34 : 32 : 18,
				end = long10 ? 40 : 25;
		if (z < start || z > end || Math.abs(x - localX) * 128 > 8) return 0;
		// On the long rail within 0.7 tiles of x 32.5, the lead follows doubleSetHeight. Elsewhere
		// it climbs linearly, so localX 28 at z 37 gives a lead of 3 / 6 * 128 = 64 and a top of
		// 64 + 96 + 8 = 168.
		double centre = Math.abs(localX - (X + 6.5)), lead = long10
				? centre < .7 ? SkatePark554.doubleSetHeight(z)
				: (z - start) / (end - start) * (localX < 30 ? 128 : 192)
				: 0;
		double dx = Math.abs(x - localX) * 128;
		return lead + 96 + Math.sqrt(Math.max(0, 64 - dx * dx));
	}

	/**
	 * Works like clearance but with 15 samples per triangle and a pitch turn in the y-z plane
	 * before yaw. The rail is measured against the model's own x and z.
	 */
	public static double railClearance(Model model, double x, double z, double yaw, double pitch, double centre) {
		double yawSin = Math.sin(yaw), yawCos = Math.cos(yaw), pitchSin = Math.sin(pitch),
				pitchCos = Math.cos(pitch), lowest = 0;
		for (int i = 0; i < model.numTriangles; i++) {
			int a = model.facePointA[i], b = model.facePointB[i], c = model.facePointC[i];
			for (int s = 0; s <= 4; s++) for (int t = 0; t <= 4 - s; t++) {
				double u = s / 4.0, v = t / 4.0, w = 1 - u - v;
				double localX = u * model.vertexX[a] + v * model.vertexX[b] + w * model.vertexX[c],
						localY0 = u * model.vertexY[a] + v * model.vertexY[b] + w * model.vertexY[c],
						localZ0 = u * model.vertexZ[a] + v * model.vertexZ[b] + w * model.vertexZ[c],
						localY = localY0 * pitchCos + localZ0 * pitchSin,
						localZ = localZ0 * pitchCos - localY0 * pitchSin;
				double worldX = x + (localX * yawCos + localZ * yawSin) / 128,
						worldZ = z + (localZ * yawCos - localX * yawSin) / 128;
				lowest = Math.max(lowest, railSurface(worldX, worldZ, x, z) + localY + 1 - centre);
			}
		}
		return lowest;
	}

	public static double[] motion(int animation, double frame) {
		// Frame 26.5 maps to 0 and frame 14.5 to 1. The first and last 16 percent are the hops on
		// and off the deck, which peak at 84 and 68.
		double local = clamp((26.5 - frame) / 12), height = coping(animation) ? COPING_HEIGHT : HEIGHT;
		if (local < 0.16) {
			double step = local / 0.16;
			return new double[] { height * smooth(step) + 84 * Math.sin(Math.PI * step), step, entry(animation), 0, 0 };
		}
		if (local > 0.84) {
			double step = (local - 0.84) / 0.16;
			return new double[] { height * (1 - smooth(step)) + 68 * Math.sin(Math.PI * step), step, exit(animation), 0, 0 };
		}
		double trick = (local - 0.16) / 0.68;
		double pitch = smooth(trick / 0.12) * smooth((1 - trick) / 0.12);
		if (coping(animation)) return new double[] { height, -1, 0, 0, pitch };
		int[] combo = COMBOS[index(animation)];
		// Manual parts weigh 1 and flips 0.55. For {0, 2, 1} the total is 2.55, so trick 0.5 puts
		// the cursor at 1.275. That lands halfway through the kickflip, which returns height + 68
		// with step 0.5.
		double total = (combo.length + 1) / 2 + (combo.length - 1) / 2 * 0.55, cursor = trick * total;
		for (int i = 0; i < combo.length; i++) {
			double duration = i % 2 == 0 ? 1 : 0.55;
			if (cursor <= duration || i == combo.length - 1) {
				double step = clamp(cursor / duration);
				if (i % 2 == 1) return new double[] { height + 68 * Math.sin(Math.PI * step), step, combo[i], 0, 0 };
				// Manual parts tilt by +0.20 and nose manuals by -0.20, eased over the first and
				// last 18 percent of the part.
				double roll = (combo[i] == 0 ? 0.20 : -0.20) * smooth(step / 0.18) * smooth((1 - step) / 0.18);
				return new double[] { height, -1, 0, roll, 0 };
			}
			cursor -= duration;
		}
		return new double[] { height, -1, 0, 0, 0 };
	}
}
