/*
 * Makes a set of rideable halfpipes work: it encodes trick kinds, sides and entry variants into
 * animation ids and back, registers placeholder sequences for those ids, builds object definitions
 * and lit meshes for three ramp sizes, and computes where a riding player's body goes each tick. A
 * player's emoteAnimation is decoded by kind, by entry and by the id's low bit, and phase turns
 * the ticks left until endForceMovement into progress. motionBase maps that progress to lift,
 * pitch, spin, pose, offset and tilt. motionBase and the height profiles work in one shared local
 * frame, 36 to 43 across and 15 to 30 along, and Ramp scales the results to each real footprint.
 * The caches definitions, meshes and paintStarts are filled on first use and indexed by id minus
 * OBJECT, in the same order as RAMPS.
 */
package com.bribevex.expansion;

import com.bribevex.Client;
import com.bribevex.cache.anim.Animation;
import com.bribevex.cache.def.ObjectDefinition;
import com.bribevex.entity.Player;
import com.bribevex.entity.model.Model;

import java.lang.reflect.Constructor;
import java.util.Arrays;

public final class MiniHalfpipe567 {

	/**
	 * OBJECT, FULL_OBJECT and NEW_MINI_OBJECT are consecutive, so id - OBJECT indexes RAMPS,
	 * definitions, meshes and paintStarts in that order.
	 */
	public static final int OBJECT = 21268;
	/**
	 * Legacy block: kinds 0 to 18 take ANIM + kind * 2 + side, so APPROACH (ANIM + 38) lies just
	 * past it and is registered separately by sequences().
	 */
	public static final int ANIM = 16000;
	public static final int APPROACH = 16038;
	/**
	 * Kinds 19 to 24 at variant 0 take DISASTER + (kind - 19) * 2 + side.
	 */
	public static final int DISASTER = 16040;
	/**
	 * Entry variants 1 to 3 each take a 28-id block of 14 slots times two sides: kinds 3 to 10 in
	 * slots 0 to 7, kinds 19 to 24 in slots 8 to 13. E.g. kind 20, variant 2, side 1 gives 16052 +
	 * 28 + 18 + 1 = 16099.
	 */
	public static final int ENTRY = 16052;
	/**
	 * legacyAnimationId gives kinds 25 to 32 eight ids each here (four variants times two sides),
	 * ending at END.
	 */
	public static final int CROOK = 16136;
	public static final int END = 16200;

	/**
	 * BANKED and FAST each cover two ids, one per side, for kinds 2 and 1.
	 */
	public static final int BANKED = 16300;
	public static final int FAST = 16302;
	/**
	 * QUICK block: eleven grind kinds in GRIND_KINDS order, eight ids each, ending at QUICK_END =
	 * QUICK + 88.
	 */
	public static final int QUICK = 16304;
	public static final int QUICK_END = 16392;
	public static final int FULL_OBJECT = 21269;
	public static final int NEW_MINI_OBJECT = 21270;
	/**
	 * Big-ramp ids are a base id plus BIG_OFFSET; BIG_END equals QUICK_END + 400, so every base
	 * block below QUICK_END has a big copy.
	 */
	public static final int BIG_OFFSET = 400;
	public static final int BIG_END = 16792;
	/**
	 * Kinds 33 to 35 take eight ids each from SPECIAL; these ids carry no BIG_OFFSET.
	 */
	public static final int SPECIAL = 16800;
	public static final int SPECIAL_END = 16824;
	public static final int MCTWIST = 16832;
	/**
	 * Must hold the same kinds grind() accepts, in QUICK block order; its length 11 matches
	 * (QUICK_END - QUICK) / 8.
	 */
	private static final int[] GRIND_KINDS = new int[] {7, 8, 9, 10, 20, 22, 24, 26, 28, 30, 32};

	/**
	 * Footprint of one ramp in world tiles plus a vertical scale; its methods convert between
	 * world coordinates and the shared local frame, where x spans 36 to 43 and y spans 15 to 30.
	 */
	public static final class Ramp {
		public final int id;
		public final int x;
		public final int y;
		public final int width;
		public final int length;
		public final double vertical;
		Ramp(final int id, final int x, final int y, final int width, final int length,
			final double vertical) {
			this.id = id;
			this.x = x;
			this.y = y;
			this.width = width;
			this.length = length;
			this.vertical = vertical;
		}
		/**
		 * World tiles per local y unit; e.g. the full ramp's length 18 gives 1.2.
		 */
		public double longitudinal() {
			return length / 15D;
		}
		/**
		 * Maps the footprint width onto seven local units starting at 36; e.g. on the full ramp (x
		 * 8, width 12) world x 14 gives 36 + 6 * 7 / 12 = 39.5.
		 */
		public double localX(final double worldX) {
			return 36 + (worldX - x) * 7D / width;
		}
		public double localY(final double worldY) {
			return 15 + (worldY - y) / longitudinal();
		}
		public double worldY(final double localY) {
			return y + (localY - 15) * longitudinal();
		}
		/**
		 * Side 0 uses local 19.5 and side 1 uses local 25.5; for the first ramp (y 15, scale 1)
		 * these floor to rows 19 and 25.
		 */
		public int lip(final int side) {
			return (int) Math.floor(worldY(side == 0 ? 19.5D : 25.5D));
		}
		/**
		 * Row just outside the footprint: one before the start for side 0, the first row past the
		 * end for side 1.
		 */
		public int access(final int side) {
			return side == 0 ? y - 1 : y + length;
		}
		public int center() {
			return x + width / 2;
		}
		/**
		 * Clockwise lanes sit two in from the far edge; the others sit one in from x on the big
		 * ramp and two in on the small ones.
		 */
		public int lane(final boolean clockwise) {
			return clockwise ? x + width - 2 : x + (big() ? 1 : 2);
		}
		public boolean big() {
			return id == FULL_OBJECT;
		}
	}
	/**
	 * Order must follow the ids, because ramp(id) indexes this array by id - OBJECT.
	 */
	public static final Ramp[] RAMPS = new Ramp[] {
		new Ramp(OBJECT, 36, 15, 7, 15, 1D),
		new Ramp(FULL_OBJECT, 8, 9, 12, 18, 2.2D),
		new Ramp(NEW_MINI_OBJECT, 9, 32, 7, 15, 1D)
	};


	private MiniHalfpipe567() {}

	public static boolean handles(final int id) {
		return id >= OBJECT && id <= NEW_MINI_OBJECT;
	}

	public static Ramp ramp(final int id) {
		return handles(id) ? RAMPS[id - OBJECT] : null;
	}

	public static boolean special(final int id) {
		return id >= SPECIAL && id < SPECIAL_END;
	}

	public static boolean bigAnimation(final int id) {
		return id >= ANIM + BIG_OFFSET && id < BIG_END;
	}

	/**
	 * Strips BIG_OFFSET so that big-ramp ids decode through the same tables as base ids.
	 */
	public static int baseAnimation(final int id) {
		return bigAnimation(id) ? id - BIG_OFFSET : id;
	}

	/**
	 * Length in 30-tick units for big and special ids; animationDuration multiplies it by 30.
	 * Kinds not matched here fall back to duration(kind) / 30 with integer division, e.g. kind 3
	 * gives 120 / 30 = 4.
	 */
	public static int bigDuration(final int kind) {
		if (kind >= 33 && kind <= 35) return 6;
		if (grind(kind)) return kind <= 10 ? 8 : 10;
		if (kind == 1) return 4;
		if (kind == 2) return 3;
		if (kind >= 11 && kind <= 15) return 6;
		if (kind == 0 || exit(kind)) return 6;
		return duration(kind) / 30;
	}

	/**
	 * APPROACH, MCTWIST and the gaps between blocks return false; every id inside a trick block
	 * returns true.
	 */
	public static boolean animation(final int id) {
		if (special(id)) return true;
		final int baseAnimation = baseAnimation(id);
		if (quick(baseAnimation)) return true;
		if (baseAnimation >= ANIM && baseAnimation < APPROACH) return true;
		if (baseAnimation >= DISASTER && baseAnimation < END) return true;
		if (baseAnimation == BANKED || baseAnimation == BANKED + 1) return true;
		return baseAnimation == FAST || baseAnimation == FAST + 1;
	}

	public static boolean quick(final int id) {
		final int baseAnimation = baseAnimation(id);
		return baseAnimation >= QUICK && baseAnimation < QUICK_END;
	}
	/**
	 * Returns the position of kind in GRIND_KINDS, or -1 when it is not a grind kind.
	 */
	private static int grindIndex(final int kind) {
		for (int k = 0; k < GRIND_KINDS.length; k++) if (GRIND_KINDS[k] == kind) return k;
		return -1;
	}

	/**
	 * Inverse of animationId. Checks run from the highest base downwards, so each >= test only
	 * meets ids below the blocks already handled.
	 */
	public static int kind(final int id) {
		if (special(id)) return 33 + (id - SPECIAL) / 8;
		final int baseAnimation = baseAnimation(id);
		if (quick(baseAnimation)) return GRIND_KINDS[(baseAnimation - QUICK) / 8];
		if (baseAnimation == FAST || baseAnimation == FAST + 1) return 1;
		if (baseAnimation == BANKED || baseAnimation == BANKED + 1) return 2;
		if (baseAnimation >= CROOK) return 25 + (baseAnimation - CROOK) / 8;
		if (baseAnimation >= ENTRY) {
			// Slot counts pairs within a 28-id variant block; e.g. 16099 gives (47 / 2) % 14 = 9,
			// and slot 9 maps to kind 19 + 1 = 20.
			final int slot = ((baseAnimation - ENTRY) / 2) % 14;
			return slot < 8 ? 3 + slot : 19 + slot - 8;
		}
		if (baseAnimation >= DISASTER) return 19 + (baseAnimation - DISASTER) / 2;
		return (baseAnimation - ANIM) / 2;
	}

	public static int animationId(final int kind, final int side) {
		return animationId(kind, side, 0);
	}

	/**
	 * Special and grind kinds use their eight-id blocks, where variant picks the pair and side
	 * picks the id; e.g. kind 8, side 1, variant 2 gives 16304 + 8 + 4 + 1 = 16317.
	 */
	public static int animationId(final int kind, final int side, final int variant) {
		if (kind >= 33 && kind <= 35) return SPECIAL + (kind - 33) * 8 + variant * 2 + side;
		final int grindIndex = grindIndex(kind);
		if (grindIndex >= 0) return QUICK + grindIndex * 8 + variant * 2 + side;
		return legacyAnimationId(kind, side, variant);
	}

	/**
	 * Kinds 1 and 2 ignore variant.
	 */
	public static int legacyAnimationId(final int kind, final int side, final int variant) {
		if (kind == 1) return FAST + side;
		if (kind == 2) return BANKED + side;
		if (kind >= 25) {
			return CROOK + (kind - 25) * 8 + variant * 2 + side;
		}
		// Variant 0 uses the ANIM or DISASTER pairs; higher variants use the ENTRY blocks, which
		// only have slots for kinds 3 to 10 and 19 to 24.
		if (variant == 0) {
			final int base = kind >= 19 ? DISASTER + (kind - 19) * 2 : ANIM + kind * 2;
			return base + side;
		}
		final int slot = kind < 19 ? kind - 3 : 8 + kind - 19;
		return ENTRY + (variant - 1) * 28 + slot * 2 + side;
	}

	/**
	 * Recovers the variant that animationId encoded; plain ANIM and DISASTER ids, the BANKED and
	 * FAST pairs, and specials of kind 33 and 35 all give 0.
	 */
	public static int entry(final int id) {
		if (special(id) && (kind(id) == 33 || kind(id) == 35)) return 0;
		if (special(id)) return ((id - SPECIAL) / 2) % 4;
		final int baseAnimation = baseAnimation(id);
		if (quick(baseAnimation)) return ((baseAnimation - QUICK) / 2) % 4;
		if (baseAnimation == FAST || baseAnimation == FAST + 1) return 0;
		if (baseAnimation == BANKED || baseAnimation == BANKED + 1) return 0;
		if (baseAnimation >= CROOK) return ((baseAnimation - CROOK) / 2) % 4;
		if (baseAnimation >= ENTRY) return 1 + (baseAnimation - ENTRY) / 28;
		return 0;
	}

	/**
	 * For entry variants, the first 40% of trickPhase is eased into 0..0.45 and the rest is
	 * stretched linearly to 1; e.g. trickPhase 0.7 gives 0.45 + 0.55 * 0.3 / 0.6 = 0.725.
	 */
	public static double posePhase(final Player player) {
		final double trickPhase = trickPhase(player);
		if (entry(player.emoteAnimation) == 0) return trickPhase;
		if (trickPhase < .4D) return .45D * smooth(trickPhase / .4D);
		return .45D + .55D * (trickPhase - .4D) / .6D;
	}

	/**
	 * Grind kinds slide onto the coping during the first 20% of phase, so their trick clock holds
	 * at 0 until then; e.g. phase 0.6 gives 0.5.
	 */
	public static double trickPhase(final Player player) {
		final double phase = phase(player);
		return grind(kind(player.emoteAnimation)) ? clamp((phase - .2D) / .8D) : phase;
	}

	public static boolean disaster(final int kind) {
		return kind == 19 || kind == 20;
	}

	public static boolean crook(final int kind) {
		return kind >= 25 && kind <= 28;
	}

	public static boolean rearTruck(final int kind) {
		return kind >= 29 && kind <= 32;
	}

	public static boolean blunt(final int kind) {
		return kind >= 21 && kind <= 24;
	}

	public static boolean grind(final int kind) {
		return (kind >= 7 && kind <= 10) || kind == 20 || kind == 22 || kind == 24
			|| kind == 26 || kind == 28 || kind == 30 || kind == 32;
	}

	/**
	 * Board pitch in radians held on the coping; callers scale it by their blend weight, and kinds
	 * without such a pose get 0.
	 */
	public static double copingPitch(final int kind) {
		if (rearTruck(kind)) return kind <= 30 ? -.055D : -.28D;
		if (crook(kind)) return kind >= 27 ? -.42D : -.3D;
		if (blunt(kind)) return kind >= 23 ? -1.18D : 1.18D;
		if (disaster(kind)) return -.1D;
		if (kind == 9) return .22D;
		if (kind == 10) return .2D;
		return 0D;
	}

	/**
	 * Board yaw on the coping in radians; unlisted kinds get a quarter turn plus a per-kind
	 * offset, which is 0 for most.
	 */
	public static double copingYaw(final int kind) {
		if (kind == 8 || kind == 22) return 0D;
		if (kind == 10 || kind == 20 || kind == 24) return Math.PI;
		return Math.PI / 2D + (
			kind == 26 ? .55D : kind == 28 ? -.65D : kind == 30 ? -.48D : kind == 32 ? .55D : 0D);
	}

	public static boolean exit(final int kind) {
		return kind >= 16 && kind <= 18;
	}

	/**
	 * Grind kinds run three quarters of their legacy length, e.g. kind 20 gives 240 * 3 / 4 = 180
	 * ticks.
	 */
	public static int duration(final int kind) {
		return grind(kind) ? legacyDuration(kind) * 3 / 4 : legacyDuration(kind);
	}

	public static int legacyDuration(final int kind) {
		if (kind == 19 || kind == 21 || kind == 23 || kind == 25 || kind == 27 || kind == 29
			|| kind == 31) return 180;
		if (kind == 20 || kind == 22 || kind == 24 || kind == 26 || kind == 28 || kind == 30
			|| kind == 32) return 240;
		if (kind == 0 || exit(kind)) return 150;
		return kind == 1 ? 150 : kind == 2 ? 60 : 120;
	}

	/**
	 * Builds sequences through the non-public Animation constructor and stores them in the global
	 * Animation.animations table. The table grows to hold MCTWIST and keeps its existing entries,
	 * but ids that animation() accepts, plus APPROACH and MCTWIST, are replaced. Any reflection
	 * failure is rethrown as IllegalStateException.
	 */
	public static void sequences() {
		try {
			final Constructor<Animation> constructor = Animation.class
				.getDeclaredConstructor();
			constructor.setAccessible(true);
			Animation.animations = Arrays.copyOf(Animation.animations,
				Math.max(MCTWIST + 1, Animation.animations.length));
			for (int id = ANIM; id <= MCTWIST; id++) {
				if (!animation(id) && id != APPROACH && id != MCTWIST) {
					continue;
				}
				final Animation animation = constructor.newInstance();
				// 600 one-tick frames run longer than any animationDuration result, the longest
				// being 10 * 30 = 300 ticks.
				animation.frameCount = 600;
				animation.primaryFrames = new int[animation.frameCount];
				animation.secondaryFrames = new int[animation.frameCount];
				animation.durations = new int[animation.frameCount];
				// Every frame points to the same primary frame value and has no secondary frame.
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
		} catch (final Exception exception) {
			throw new IllegalStateException("Halfpipe sequences", exception);
		}
	}
	/**
	 * Lazily built definitions, one per ramp, indexed by id - OBJECT.
	 */
	private static final ObjectDefinition[] definitions = new ObjectDefinition[3];

	public static ObjectDefinition object() {
		return object(OBJECT);
	}

	/**
	 * Returns null for ids outside the three ramps; otherwise builds the definition once and
	 * returns that cached instance on later calls. The footprint comes from the ramp, and the
	 * object neither blocks movement nor casts shadows.
	 */
	public static ObjectDefinition object(final int type) {
		final Ramp ramp = ramp(type);
		if (ramp == null) return null;
		final int index = type - OBJECT;
		if (definitions[index] == null) {
			final ObjectDefinition definition = new ObjectDefinition();
			definition.reset();
			definition.type = type;
			definition.name = ramp.big() ? "DravaTra full-size halfpipe"
				: index == 2 ? "DravaTra orbit miniramp" : "Wooden mini halfpipe";
			definition.description = "Ride, queue tricks, or get out at the next lip.";
			definition.objectSizeX = ramp.width;
			definition.objectSizeY = ramp.length;
			definition.contouredGround = false;
			definition.occludes = false;
			definition.castsShadow = false;
			definition.impenetrable = false;
			definition.solid = false;
			definition.isInteractive = true;
			definition.modelTypes = null;
			definition.modelIds = null;
			definition.interactions = new String[] {"Ride", "Queue stall", "Queue grind",
				"Queue air trick", "Get out"};
			definitions[index] = definition;
		}
		return definitions[index];
	}
	/**
	 * Per-ramp cache of the scaled base mesh and of the face count recorded before its mural, both
	 * filled inside the synchronized model().
	 */
	private static final Model[] meshes = new Model[3];
	private static final int[] paintStarts = new int[3];
	public static final int WIDTH = 7;
	/**
	 * Base lift on the coping in height units; it equals the peak of the lip bump in baseSurface.
	 */
	public static final double LIP = 158D;

	/**
	 * Point tests include the edges. Points outside every widened footprint fall back to the first
	 * ramp, where they also lie outside its local bounds, so surface returns 0.
	 */
	public static Ramp rampAt(final double x, final double y) {
		for (final Ramp ramp : RAMPS) {
			if (x >= ramp.x - 1 && x <= ramp.x + ramp.width + 1 && y >= ramp.y - 1
				&& y <= ramp.y + ramp.length + 1) return ramp;
		}
		return RAMPS[0];
	}

	public static double clamp(final double value) {
		return Math.max(0D, Math.min(1D, value));
	}

	/**
	 * Smoothstep on the clamped input: 0 at or below 0, 1 at or above 1, 0.5 at 0.5.
	 */
	public static double smooth(final double t) {
		final double c = clamp(t);
		return c * c * (3D - 2D * c);
	}

	/**
	 * Rises over t 0 to 0.28 and falls over 0.58 to 0.88; e.g. t 0.7 gives 1 * (1 - smooth(0.4)) =
	 * 1 - 0.352 = 0.648.
	 */
	public static double pump(final double t) {
		return smooth(t / .28D) * (1D - smooth((t - .58D) / .3D));
	}

	/**
	 * Local cross-section in height units: a straight back from 4 at y 15 to 148 at 18.5, a deck
	 * to 19.5, and a quarter-circle transition down to the flat bottom of 4 between 21.5 and 23.5.
	 * The mirror image then runs to 30, and anything outside 15..30 is 0.
	 */
	public static double height(final double localY) {
		if (localY < 15D || localY > 30D) return 0D;
		if (localY < 18.5D) return 4D + 144D * (localY - 15D) / 3.5D;
		if (localY <= 19.5D) return 148D;
		if (localY < 21.5D) {
			// At 19.5 dist is 1 and the root is 0, giving 148; at 21.5 dist is 0, giving 4, so the
			// curve meets the deck and the bottom without a step.
			final double dist = (21.5D - localY) / 2D;
			return 4D + 144D * (1D - Math.sqrt(Math.max(0D, 1D - dist * dist)));
		}
		if (localY <= 23.5D) return 4D;
		if (localY < 25.5D) {
			final double dist = (localY - 23.5D) / 2D;
			return 4D + 144D * (1D - Math.sqrt(Math.max(0D, 1D - dist * dist)));
		}
		if (localY <= 26.5D) return 148D;
		return 4D + 144D * (30D - localY) / 3.5D;
	}

	/**
	 * Ramp height sampled at 0.125-tile intervals with rounded samples, linearly
	 * interpolated between them.
	 */
	public static double meshHeight(final double localY) {
		if (localY < 15D || localY > 30D) return 0D;
		// t counts eighth-unit samples; index stops at 119 so localY 30 blends fully onto sample
		// 120 instead of reading one past it.
		final double t = (localY - 15D) * 8D;
		final int index = Math.min(119, (int) Math.floor(t));
		return Math.round(height(15D + index / 8D)) * (1D - (t - index))
			+ Math.round(height(15D + (index + 1) / 8D)) * (t - index);
	}

	/**
	 * Ground height under a world point: the local profile times the ramp's vertical scale.
	 */
	public static double surface(final double x, final double y) {
		final Ramp ramp = rampAt(x, y);
		return baseSurface(ramp.localX(x), ramp.localY(y)) * ramp.vertical;
	}

	/**
	 * Rideable height: the mesh profile raised by 2, plus a bump near each lip. Distance is in
	 * 1/128 units: within 4 the bump falls from 158 to 156, from 4 to 6 it falls from 156 to 152,
	 * and beyond 6 it is ignored.
	 */
	private static double baseSurface(final double localX, final double localY) {
		if (localX < 36D || localX > 43D || localY < 15D || localY > 30D) return 0D;
		double carvedHeight = meshHeight(localY) + 2D;
		for (double lip : new double[] {19.5D, 25.5D}) {
			final double distance = Math.abs(localY - lip) * 128D;
			if (distance > 6D + 1e-8D) continue;
			final double lipHeight = distance <= 4D ? LIP - distance / 2D : 164D - 2D * distance;
			carvedHeight = Math.max(carvedHeight, lipHeight);
		}
		return carvedHeight;
	}

	/**
	 * Smallest whole lift, above baseline, that keeps a model rotated by angle at (x, y) clear of
	 * the ramp. The surface is piecewise linear along y, so vertices alone can miss a peak inside
	 * a face. Each triangle is therefore also cut at every mesh sample row it spans and at the lip
	 * breakpoints. The result is ceil(max(0, worst) + 1), so at least 1.
	 */
	public static double clearance(final Model model, final double x, final double y, final double angle,
		final double baseline) {
		final Ramp ramp = rampAt(x, y);
		final double sin = Math.sin(angle);
		final double cos = Math.cos(angle);
		double maxClearance = 0D;
		for (int i = 0; i < model.numVertices; i++) {
			maxClearance = Math.max(maxClearance,
				support(model.vertexX[i], model.vertexY[i], model.vertexZ[i], x, y, sin, cos) - baseline);
		}
		for (int i = 0; i < model.numTriangles; i++) {
			final int a = model.facePointA[i];
			final int b = model.facePointB[i];
			final int c = model.facePointC[i];
			final double za = model.vertexZ[a] * cos - model.vertexX[a] * sin;
			final double zb = model.vertexZ[b] * cos - model.vertexX[b] * sin;
			final double zc = model.vertexZ[c] * cos - model.vertexX[c] * sin;
			final double lo = y + Math.min(za, Math.min(zb, zc)) / 128D;
			final double hi = y + Math.max(za, Math.max(zb, zc)) / 128D;
			// Starts at the first sample row at or after lo, aligned to ramp.y, and steps one
			// eighth of a local unit in world tiles; the epsilon keeps a row that lands exactly on
			// hi.
			for (double worldY = ramp.y + Math.ceil((lo - ramp.y) * 8D / ramp.longitudinal())
				* ramp.longitudinal() / 8D; worldY <= hi + 1e-7D; worldY += ramp.longitudinal() / 8D) {
				maxClearance = Math.max(maxClearance,
					edgeSupport(model, a, b, c, worldY, x, y, sin, cos) - baseline);
			}
			for (double lip : new double[] {19.5D, 25.5D}) {
				// Offsets 0, ±4 and ±6 fall on the corners of the lip bump in baseSurface.
				for (int offset : new int[] {-6, -4, 0, 4, 6}) {
					final double worldY = ramp.worldY(lip + offset / 128D);
					if (worldY >= lo - 1e-7D && worldY <= hi + 1e-7D) {
						maxClearance = Math.max(maxClearance,
							edgeSupport(model, a, b, c, worldY, x, y, sin, cos) - baseline);
					}
				}
			}
		}
		return Math.ceil(Math.max(0D, maxClearance) + 1D);
	}

	/**
	 * Highest support where the triangle's edges cross world row worldY. Edges parallel to the row
	 * are skipped, and when no edge crosses, -Double.MAX_VALUE comes back, which the caller's max
	 * then ignores.
	 */
	private static double edgeSupport(final Model model, final int a, final int b, final int c,
		final double worldY, final double x, final double y, final double sin, final double cos) {
		double best = -Double.MAX_VALUE;
		for (int k = 0; k < 3; k++) {
			final int p = k == 0 ? a : k == 1 ? b : c;
			final int q = k == 0 ? b : k == 1 ? c : a;
			final double zp = model.vertexZ[p] * cos - model.vertexX[p] * sin;
			final double zq = model.vertexZ[q] * cos - model.vertexX[q] * sin;
			if (Math.abs(zq - zp) < 1e-8D) continue;
			final double t = ((worldY - y) * 128D - zp) / (zq - zp);
			if (t < 0D || t > 1D) continue;
			best = Math.max(best, support(model.vertexX[p] + t * (model.vertexX[q] - model.vertexX[p]),
				model.vertexY[p] + t * (model.vertexY[q] - model.vertexY[p]),
				model.vertexZ[p] + t * (model.vertexZ[q] - model.vertexZ[p]), x, y, sin, cos));
		}
		return best;
	}

	/**
	 * Rotates a model-space vertex by the angle, converts its offset from 1/128 units to tiles,
	 * and adds the vertex y to the ground height there.
	 */
	private static double support(final double vx, final double vy, final double vz, final double x,
		final double y, final double sin, final double cos) {
		return surface(x + (vx * cos + vz * sin) / 128D,
			y + (vz * cos - vx * sin) / 128D) + vy;
	}

	/**
	 * Big and special ids use bigDuration * 30; the kind 1 and kind 2 pairs of the legacy block
	 * are fixed at 180 and 30 ticks; QUICK grinds use the shortened duration; all others use
	 * legacyDuration.
	 */
	public static int animationDuration(final int id) {
		if (bigAnimation(id) || special(id)) return bigDuration(kind(id)) * 30;
		if (id == ANIM + 2 || id == ANIM + 3) return 180;
		if (id == ANIM + 4 || id == ANIM + 5) return 30;
		return quick(id) ? duration(kind(id)) : legacyDuration(kind(id));
	}

	public static double phase(final Player player) {
		final int animationDuration = animationDuration(player.emoteAnimation);
		// remaining is the duration minus the ticks left until endForceMovement, so it grows from
		// 0 as the animation runs.
		double remaining = animationDuration - (player.endForceMovement - Client.tick);
		final double progress = clamp(remaining / animationDuration);
		// Big-ramp grinds get a three-part clock: the first 75 ticks reach 0.55, the last 35 go
		// from 0.84 to 1, and the middle is linear. E.g. big kind 8 lasts 240 ticks, and at 140
		// ticks it gives 0.55 + 0.29 * 65 / 130 = 0.695.
		if (bigAnimation(player.emoteAnimation) && grind(kind(player.emoteAnimation))) {
			final double entryWindow = 75D;
			final double exitWindow = 35D;
			if (remaining < entryWindow) return .55D * clamp(remaining / entryWindow);
			if (remaining > animationDuration - exitWindow) {
				return .84D + .16D * clamp((remaining - animationDuration + exitWindow)
					/ exitWindow);
			}
			return .55D + .29D * (remaining - entryWindow)
				/ (animationDuration - entryWindow - exitWindow);
		}
		return progress;
	}

	/**
	 * Riding point on each face, 0.04 inside the lip toward the bottom.
	 */
	public static double face(final int side) {
		return side == 0 ? 19.54D : 25.46D;
	}

	/**
	 * Piecewise linear pose clock for exits: 0.2 maps to 0.27, 0.7 to 0.8 and 0.84 to 1, and it
	 * holds at 1 after that.
	 */
	public static double exitPosePhase(final double phase) {
		return phase < .2D ? .27D * phase / .2D
			: phase < .7D ? .27D + .53D * (phase - .2D) / .5D
				: phase < .84D ? .8D + .2D * (phase - .7D) / .14D : 1D;
	}

	/**
	 * Central difference of the mesh profile over ±0.04, divided by 128 to turn height units into
	 * tile units and signed so that each side reads the slope in its own direction.
	 */
	private static double slope(final double localY, final int sideSign) {
		return Math.atan((meshHeight(localY + .04D) - meshHeight(localY - .04D)) / .08D
			* sideSign / 128D);
	}

	/**
	 * Scales the local result of motionBase to the ramp under (x, y): lift by the vertical scale
	 * and offsetX by tiles per local unit. localX comes from a shifted x that adds destinationX
	 * and subtracts the player's own x in tiles.
	 */
	public static double[] motion(final Player player, final double x, final double y) {
		final Ramp ramp = rampAt(x, y);
		final double localX = ramp.localX(x + player.destinationX + .5D - player.x / 128D);
		final double[] motion = motionBase(player, ramp.localX(x), ramp.localY(y), localX);
		motion[0] *= ramp.vertical;
		motion[4] *= ramp.longitudinal();
		// On the big ramp the axes scale differently, so the tilt angle is re-aimed; e.g. 45
		// degrees with vertical 2.2 and longitudinal 1.2 becomes atan(2.2 / 1.2), about 61.4
		// degrees.
		if (ramp.big()) {
			motion[5] = Math.atan2(Math.sin(motion[5]) * ramp.vertical / ramp.longitudinal(), Math.cos(motion[5]));
		}
		// Big-ramp airs gain up to 100 extra units: kind 11 uses a parabola over phase 0.23 to
		// 0.86, and the others use a sine over the whole phase.
		if (ramp.big() && (kind(player.emoteAnimation) >= 11 && kind(player.emoteAnimation) <= 15
			|| kind(player.emoteAnimation) == 33 || kind(player.emoteAnimation) == 34)) {
			final double phase = phase(player);
			final double bump = kind(player.emoteAnimation) == 11
				? 4D * clamp((phase - .23D) / .63D) * (1D - clamp((phase - .23D) / .63D))
				: Math.sin(Math.PI * phase);
			motion[0] += 100D * bump;
		}
		return motion;
	}

	/** Returns {lift, pitch, spin, trickPose, offsetX, tilt} in ramp-local units. */
	private static double[] motionBase(final Player player, final double rampLocalX,
		final double rampLocalY, final double localX) {
		// Starts from a body at LIP with no rotation and picks a base pose by kind. Later blocks
		// then override parts of it in order: entry variants, grind yaw, placement on the face,
		// airs and the special-kind tilt fades. Reordering them changes which value wins.
		final int kind = kind(player.emoteAnimation);
		// Every block base is an even distance from ANIM, big and special ids included, so the low
		// bit gives the side for every id.
		final int side = (player.emoteAnimation - ANIM) & 1;
		final double trickPhase = trickPhase(player);
		final double posePhase = posePhase(player);
		double lift = LIP;
		double pitch = 0D;
		double spin = 0D;
		double trickPose = -1D;
		double offsetX = 0D;
		double tilt = 0D;
		final double phase = phase(player);
		final double face = face(side);
		final double lipY = side == 0 ? 19.5D : 25.5D;
		final double sideSign = side == 0 ? -1D : 1D;
		// Slides from the face to a point half a local unit past the ramp end on that side.
		if (kind == 0) {
			final double target = side == 0 ? 14.5D : 30.5D;
			final double y = kind == 0 ? target + (face - target) * phase
				: face + (target - face) * phase;
			offsetX = y - rampLocalY;
			lift = meshHeight(y);
			tilt = slope(y, kind == 0 ? side == 0 ? 1 : -1 : side == 0 ? -1 : 1);
		} else if (kind == 1) {
			final double otherFace = face(1 - side);
			final double y = otherFace + (face - otherFace)
				* (.5D - .5D * Math.cos(Math.PI * phase));
			offsetX = y - rampLocalY;
			lift = meshHeight(y);
			tilt = slope(y, (int) sideSign);
		} else if (kind == 2) {
			final double sin = Math.sin(Math.PI * phase);
			offsetX = face + sideSign * .12D * sin - rampLocalY;
			lift = meshHeight(face) + 110D * sin;
			spin = Math.PI * smooth((phase - .1D) / .65D);
			tilt = Math.min(1.4765485471872026D, slope(face, (int) sideSign) + .1D * sin);
		} else if (exit(kind)) {
			final double target = side == 0 ? 14.5D : 30.5D;
			final double mid = side == 0 ? 17.2D : 27.8D;
			final double start = lipY - sideSign * .015D;
			final double clamp = clamp((phase - .2D) / .5D);
			final double y;
			if (phase < .2D) {
				y = face + (start - face) * smooth(phase / .2D);
				lift = meshHeight(y);
				tilt = slope(y, (int) sideSign);
			} else if (phase < .7D) {
				y = start + (mid - start) * clamp;
				lift = meshHeight(start) * (1D - clamp) + meshHeight(mid) * clamp
					+ (kind == 16 ? 70D : 150D) * 4D * clamp * (1D - clamp);
				tilt = slope(start, (int) sideSign) * (1D - smooth(clamp / .3D))
					+ slope(mid, (int) sideSign) * smooth((clamp - .7D) / .3D);
			} else {
				y = mid + (target - mid) * smooth((phase - .7D) / .3D);
				lift = meshHeight(y);
				tilt = slope(y, (int) sideSign);
			}
			offsetX = y - rampLocalY;
			trickPose = kind == 17 ? exitPosePhase(phase) : -1D;
			spin = kind == 18 ? Math.PI * 2D * smooth((clamp - .1D) / .75D) : 0D;
		} else if (rearTruck(kind)) {
			final double clamp = clamp(posePhase / .22D);
			final double exitClamp = clamp((posePhase - .8D) / .2D);
			final double weight = smooth(clamp) * (1D - smooth(exitClamp));
			lift += 55D * Math.sin(Math.PI * clamp) + 25D * Math.sin(Math.PI * exitClamp);
			pitch = copingPitch(kind) * weight;
			final double turn = Math.PI / 2D + (kind <= 30 ? -.48D : .55D);
			spin = turn * smooth(clamp) + (Math.PI - turn) * smooth(exitClamp);
		} else if (crook(kind)) {
			final double clamp = clamp(posePhase / .22D);
			final double exitClamp = clamp((posePhase - .8D) / .2D);
			final double weight = smooth(clamp) * (1D - smooth(exitClamp));
			lift += 55D * Math.sin(Math.PI * clamp) + 25D * Math.sin(Math.PI * exitClamp);
			pitch = copingPitch(kind) * weight;
			final double turn = Math.PI / 2D + (kind >= 27 ? -.65D : .55D);
			spin = turn * smooth(clamp) + (Math.PI - turn) * smooth(exitClamp);
		} else if (blunt(kind)) {
			final double clamp = clamp(posePhase / .28D);
			final double exitClamp = clamp((posePhase - .8D) / .2D);
			final double weight = smooth(clamp) * (1D - smooth(exitClamp));
			lift += 65D * Math.sin(Math.PI * clamp) + 45D * Math.sin(Math.PI * exitClamp);
			pitch = copingPitch(kind) * weight;
			spin = Math.PI * smooth(
				kind >= 23 ? posePhase / .24D : (posePhase - .8D) / .2D);
		} else if (disaster(kind)) {
			final double clamp = clamp(posePhase / .42D);
			final double exitClamp = clamp((posePhase - .82D) / .18D);
			final double weight = smooth((posePhase - .34D) / .08D)
				* (1D - smooth(exitClamp));
			lift += 110D * Math.sin(Math.PI * clamp) + 28D * Math.sin(Math.PI * exitClamp);
			spin = Math.PI * smooth((posePhase - .04D) / .32D);
			pitch = copingPitch(kind) * weight + .22D * Math.sin(Math.PI * exitClamp);
		} else {
			// Default half turn over the whole posePhase, which the kind ranges below refine.
			spin = Math.PI * smooth(posePhase);
			if (kind >= 3 && kind <= 6) {
				pitch = (kind == 5 ? -.32D : kind == 6 ? .32D : kind == 3 ? -.14D : 0D)
					* (smooth(posePhase / .22D) * (1D - smooth((posePhase - .74D) / .26D)));
				spin = kind == 6 ? Math.PI * smooth(posePhase / .22D)
					: kind == 4 ? Math.PI / 2D * smooth(posePhase / .2D)
						+ Math.PI / 2D * smooth((posePhase - .8D) / .2D)
					: Math.PI * smooth((posePhase - .75D) / .25D);
				lift += 35D * Math.sin(Math.PI * clamp(posePhase / .22D))
					+ 25D * Math.sin(Math.PI * clamp((posePhase - .8D) / .2D));
			}
			// Grinds hop on over the first 18% of posePhase and hop off over the last 18%, sitting
			// at LIP in between.
			if (kind >= 7 && kind <= 10) {
				final double weight = smooth(posePhase / .2D) * (1D - smooth((posePhase - .8D) / .2D));
				spin = kind == 8 || kind == 10
					? Math.PI * smooth((posePhase - .8D) / .2D)
					: Math.PI / 2D * smooth(posePhase / .2D)
						+ Math.PI / 2D * smooth((posePhase - .8D) / .2D);
				pitch = copingPitch(kind) * weight;
				lift += 35D * Math.sin(Math.PI * clamp(posePhase / .18D))
					* (posePhase < .18D ? 1 : 0)
					+ 35D * Math.sin(Math.PI * clamp((posePhase - .82D) / .18D))
					* (posePhase > .82D ? 1 : 0);
			}
			if (kind >= 11 && kind <= 15) {
				lift += 130D * Math.sin(Math.PI * posePhase);
				trickPose = kind >= 12 && kind <= 14 ? posePhase : -1D;
				spin = kind == 15 ? Math.PI * 2D * smooth(posePhase) : spin;
			}
		}
		// Entry variants replace lift with an approach arc 110 units high over the first 40% of
		// trickPhase, then keep whatever the kind added above LIP. trickPose shows the approach
		// during that 40%, and stall pitch for blunts, crooks and rear trucks waits until
		// trickPhase 0.3 to 0.4.
		if (entry(player.emoteAnimation) > 0) {
			final double clamp = clamp(trickPhase / .4D);
			if (blunt(kind) || crook(kind) || rearTruck(kind)) {
				pitch *= smooth((trickPhase - .3D) / .1D);
			}
			lift = LIP + 110D * Math.sin(Math.PI * clamp)
				+ (trickPhase >= .4D ? lift - LIP : 0D);
			trickPose = trickPhase < .4D ? clamp : -1D;
		}
		// Grinds start at a quarter turn whose sign depends on the side and on whether localX is
		// at least 40. They turn to the coping yaw by posePhase 0.22 and finish a half turn over
		// the last 20%.
		if (grind(kind)) {
			final double turn = (side == 0 ? -1D : 1D) * (localX >= 40D ? 1D : -1D);
			final double halfTurn = Math.PI / 2D * turn;
			final double copingYaw = copingYaw(kind);
			spin = halfTurn + (turn * copingYaw - halfTurn) * smooth(posePhase / .22D)
				+ (turn * Math.PI - turn * copingYaw) * smooth((posePhase - .8D) / .2D);
		}
		// Grind targets lie 0.18 outward from the face, past the lip. During phase 0 to 0.2 grinds
		// slide there on the mesh with a quarter turn. Otherwise the body blends from the target
		// to the lip over the first 25% of trickPhase and back to the face over the last 20%, with
		// lift and tilt blended to match.
		if (kind >= 3 && kind <= 15 || kind >= 19) {
			final double target = grind(kind) ? face + sideSign * .18D : face;
			if (grind(kind) && phase < .2D) {
				final double y = face + (target - face) * smooth(phase / .2D);
				final double turn = (side == 0 ? -1D : 1D) * (localX >= 40D ? 1D : -1D);
				offsetX = y - rampLocalY;
				lift = meshHeight(y);
				pitch = 0D;
				trickPose = -1D;
				spin = turn * Math.PI / 2D * smooth(phase / .2D);
				tilt = slope(y, (int) sideSign);
			} else {
				final double blend = smooth(trickPhase / .25D);
				final double blendOut = smooth((trickPhase - .8D) / .2D);
				offsetX = target + (lipY - target) * blend
					+ (face - lipY) * blendOut - rampLocalY;
				lift += (meshHeight(target) - LIP) * (1D - blend)
					+ (meshHeight(face) - LIP) * blendOut;
				tilt = slope(target, (int) sideSign) * (1D - blend)
					+ slope(face, (int) sideSign) * blendOut;
			}
		}
		// Airs and specials 33 and 34 replace position and height with a 130-unit arc along a sine
		// of phase, pushed 0.12 outward at the peak, with tilt capped. Kind 11 narrows the arc to
		// phase 0.23 to 0.86 and times its half turn to match.
		if (kind >= 11 && kind <= 15 || kind == 33 || kind == 34) {
			if (kind == 33) spin = 0D;
			if (kind == 34) spin = 0D;
			double sin = Math.sin(Math.PI * phase);
			double target = face + sideSign * .12D * sin;
			if (kind == 11) {
				final double clamp = clamp((phase - .23D) / .63D);
				sin = 4D * clamp * (1D - clamp);
				target = face + sideSign * .12D * sin;
				spin = Math.PI * smooth((phase - .25D) / .55D);
			}
			offsetX = target - rampLocalY;
			lift = meshHeight(face) + 130D * sin;
			tilt = Math.min(1.4765485471872026D, slope(face, (int) sideSign) + .1D * sin);
		}
		// Specials 33 and 34 flatten tilt between phase 0.1 and 0.28 and restore it from 0.76 to
		// 0.96.
		if (kind == 33 || kind == 34) {
			tilt *= 1D - smooth((phase - .1D) / .18D) * (1D - smooth((phase - .76D) / .2D));
		}
		// Kind 35 flattens tilt in the middle of the phase and turns half around late, from 0.7 to
		// 0.96.
		if (kind == 35) {
			final double weight = smooth((phase - .08D) / .24D)
				* (1D - smooth((phase - .7D) / .26D));
			spin = Math.PI * smooth((phase - .7D) / .26D);
			tilt *= 1D - weight;
		}
		return new double[] {lift, pitch, spin, trickPose, offsetX, tilt};
	}

	public static synchronized Model model(final int turns) {
		return model(OBJECT, turns);
	}

	/**
	 * Builds the base mesh once per ramp and returns a rotated, lit model built from it on each
	 * call. The mesh uses the local frame: 120 slices of 16 units along z, one eighth each, with
	 * side walls at x 0 and 896 following height(). It adds posts at each tile centre where the
	 * wall is over 8 high, coping beams at both lips, short rails at the outer edges and the
	 * mural. Vertices are then scaled to the ramp.
	 */
	public static synchronized Model model(final int type, final int turns) {
		final Ramp ramp = ramp(type);
		final int index = type - OBJECT;
		if (meshes[index] == null) {
			final SkatePark554.Mesh mesh = new SkatePark554.Mesh();
			final int trimColour = SkatePark554.colour(0xDFE3E8);
			final int postColour = SkatePark554.colour(0x62402B);
			final int sideColour = SkatePark554.colour(0x805432);
			for (int i = 0; i < 120; i++) {
				final double startY = 15D + i / 8D, endY = 15D + (i + 1) / 8D;
				final double startZ = i * 16D, endZ = startZ + 16D;
				final double height = height(startY), nextHeight = height(endY);
				mesh.quad(0D, 0D, startZ, 0D, height, startZ, 0D, nextHeight, endZ, 0D, 0D, endZ,
					sideColour);
				mesh.quad(896D, 0D, startZ, 896D, 0D, endZ, 896D, nextHeight, endZ, 896D, height, startZ,
					sideColour);
			}
			for (int i = 64; i < 1920; i += 128) {
				final double height = height(15D + i / 128D);
				for (final int postX : new int[] {20, 876}) {
					if (height > 8D) mesh.box(postX - 9, 0D, i - 9, postX + 9, height - 3D, i + 9,
						postColour);
				}
			}
			for (final double lip : new double[] {19.5D, 25.5D}) {
				mesh.beam(0D, 152D, (lip - 15D) * 128D, 896D, 152D, (lip - 15D) * 128D, 6D, trimColour);
			}
			for (final int i : new int[] {5, 891}) {
				for (final double start : new double[] {18.55D, 25.55D}) {
					mesh.beam(i, 152D, (start - 15D) * 128D, i, 152D, (start - 15D) * 128D + 114D, 5D,
						trimColour);
				}
			}
			// Records the face count before the mural is painted; each returned model passes it to
			// HalfpipeMural570.finish.
			paintStarts[index] = mesh.f.size();
			HalfpipeMural570.paint(mesh, index);
			// The arguments are half of the 896 by 1920 span that the loops lay out.
			final Model model = mesh.build(448, 960);
			for (int i = 0; i < model.numVertices; i++) {
				// E.g. on the full ramp (width 12, vertical 2.2, length 18) a value of 896 across
				// becomes 1536, 148 up becomes 326, and 1920 along becomes 2304.
				model.vertexX[i] = (int) Math.round(model.vertexX[i] * ramp.width / 7D);
				model.vertexY[i] = (int) Math.round(model.vertexY[i] * ramp.vertical);
				model.vertexZ[i] = (int) Math.round(model.vertexZ[i] * ramp.longitudinal());
			}
			meshes[index] = model;
		}
		final Model model = new Model(false, true, false, meshes[index]);
		// Only the low two bits of turns count, so 5 rotates once.
		for (int i = 0; i < (turns & 3); i++) model.rotate90Degrees();
		model.light(85, 900, -30, -60, -40, true);
		HalfpipeMural570.finish(model, paintStarts[index]);
		model.calculateDistances();
		SkateDisplayDepth550.tagRail(model);
		return model;
	}

	public static Model modelAt(final int action, final int rotation, final int heightA,
		final int heightB, final int heightC, final int heightD) {
		return modelAt(OBJECT, action, rotation, heightA, heightB, heightC, heightD);
	}

	public static Model modelAt(final int type, final int action, final int rotation, final int heightA,
		final int heightB, final int heightC, final int heightD) {
		// Only placement type 10 produces a model. The model is lowered by the mean of the four
		// corner heights plus 16, e.g. corners 100, 104, 96 and 100 give a shift of -116.
		if (action != 10) return null;
		final Model model = model(type, rotation);
		model.translate(0, -(heightA + heightB + heightC + heightD >> 2) - 16, 0);
		model.calculateDistances();
		return model;
	}
}
