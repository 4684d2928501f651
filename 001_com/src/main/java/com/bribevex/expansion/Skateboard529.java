/*
 * Builds and poses a skateboard rider. load registers a board model, reads a rig and fills one
 * frame table (slot GROUP) with computed rest, trick, attack, running, ollie and grab frames, and
 * installSequences adds the manual trick animations that point into that table. Per-player State
 * lives in a WeakHashMap and state() advances it at most once per Client.tick, tracking movement,
 * wheel spin, pushes, automatic tricks, manual tricks, park moves and the terrain under the board.
 * pose() bends the player model with those frames plus leg and arm inverse kinematics and leaves a
 * matching deck model in state.deck. attach() then merges figure and deck and tilts or lifts the
 * pair onto the ground or park surface; the code treats larger Y as lower, so feet are parked at Y
 * = -17 and negative shifts raise things.
 */
package com.bribevex.expansion;

import com.dravatra.skating.BowlLayout;
import com.bribevex.Client;
import com.bribevex.cache.anim.Animation;
import com.bribevex.cache.anim.Frame;
import com.bribevex.cache.anim.FrameBase;
import com.bribevex.cache.def.ItemDefinition;
import com.bribevex.entity.Player;
import com.bribevex.entity.model.CapeDepthBuffer;
import com.bribevex.entity.model.Model;
import com.bribevex.io.Buffer;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Static-only holder: the private constructor below blocks instances, and the tables, caches and
 * per-player map declared here are shared by every caller.
 */
public final class Skateboard529 {

	/**
	 * Item id of the definition built by item(); equipped() compares against the worn id, read as
	 * equipment slot 3 minus 512.
	 */
	public static final int ITEM = 31260;
	/**
	 * Model id that load registers from 299220.dat; load first widens Model.modelHeader to 300000
	 * entries so this id has a slot.
	 */
	public static final int MODEL = 299220;
	/**
	 * Slot in Frame.animationlist that load fills with the 592-entry frame table. In hex it is
	 * 0x7FEE, the upper half of the 0x7FEE0000 ids passed to applyTransform and written into the
	 * installed sequences, with the table slot in the lower half.
	 */
	public static final int GROUP = 32750;
	/**
	 * Ticks per automatic trick: ticks 0..64, and motion divides by 64, so the last tick reaches
	 * progress 1. Table slots 1..65 hold the plain trick and 66..130 the treflip copy.
	 */
	public static final int TRICK_TICKS = 65;
	/**
	 * Ticks per push stroke; pushPose spreads pushPhase 0..43 over progress 0..1.
	 */
	public static final int PUSH_TICKS = 44;
	/**
	 * World units coasted after a push ends before a moving rider starts a treflip on its own; in
	 * approach mode one third of this (128) starts another push instead. At 128 units per tile
	 * this is three tiles.
	 */
	public static final int COAST_DISTANCE = 384;

	/**
	 * First of the three contiguous manual trick ids 15902..15904 that installSequences creates
	 * and operating() accepts.
	 */
	public static final int GHETTO_BIRD = 15902;
	/**
	 * Frame count of the GHETTO_BIRD sequence; manualFrames returns it for every id other than the
	 * two PHAT ones.
	 */
	public static final int BIRD_TICKS = 85;
	public static final int PHAT_GHETTO_BIRD = 15903;
	public static final int PHAT_TREFLIP = 15904;
	/**
	 * Frame count shared by PHAT_GHETTO_BIRD and PHAT_TREFLIP, about twice BIRD_TICKS, so those
	 * sequences run slower over the same pose curve.
	 */
	public static final int PHAT_TICKS = 171;

	/**
	 * Start slots in the frame table: 208..288 running, 289..389 ollie, 390..490 grab and 491..591
	 * inverted grab. Each range holds STEPS + 1 frames so both progress 0 and progress 1 have a
	 * frame.
	 */
	private static final int RUN_BASE = 208;
	/**
	 * Running frames per stride; runningFrame spreads the 34-tick RUN_LEGS cycle over steps 0..79,
	 * and step 80 is a zeroed leg pose that airLegs uses.
	 */
	private static final int RUN_STEPS = 80;
	private static final int OLLIE_BASE = 289;
	private static final int OLLIE_STEPS = 100;
	private static final int GRAB_BASE = 390;
	private static final int INVERT_GRAB_BASE = 491;
	/**
	 * Eight key poses of the running cycle. Each row gives x, y, z rotations in 256-per-turn units
	 * for transforms 8 through 19 in order; runningFrame blends each pose into the next and wraps
	 * pose 7 back to pose 0.
	 */
	private static final int[][][] RUN_LEGS = {
		{ { -9, 0, 0 }, { 25, -3, 0 }, { 0, 0, 0 }, { 10, 0, 0 }, { 0, 0, 0 }, { 21, 0, 5 }, { 8, 0, 0 },
				{ -26, 4, 0 }, { 0, 0, 0 }, { 6, 0, 0 }, { 0, 0, 0 }, { 0, 5, 0 } },
		{ { -9, 0, 0 }, { 2, 0, 0 }, { 0, 0, 0 }, { 45, 0, 0 }, { 0, 0, 0 }, { 15, 0, 5 }, { 8, 0, 0 },
				{ -8, 3, 0 }, { 0, 0, 0 }, { 8, 0, 0 }, { 0, 0, 0 }, { 5, 3, -2 } },
		{ { -9, 0, 0 }, { -17, 1, 0 }, { 0, 0, 0 }, { 65, 0, 0 }, { 0, 0, 0 }, { 10, 0, 5 }, { 8, 0, 0 },
				{ 0, 3, 0 }, { 0, 0, 0 }, { 9, 0, 0 }, { 0, 0, 0 }, { -6, 2, -3 } },
		{ { -9, 0, 0 }, { -36, 2, 0 }, { 0, 0, 0 }, { 55, 0, 0 }, { 0, 0, 0 }, { 1, 0, 5 }, { 8, 0, 0 },
				{ 17, 2, 0 }, { 0, 0, 0 }, { 9, 0, 0 }, { 0, 0, 0 }, { 5, 1, -4 } },
		{ { -9, 0, 0 }, { -26, 2, 0 }, { 0, 0, 0 }, { 6, 0, 0 }, { 0, 0, 0 }, { 0, 0, 5 }, { 8, 0, 0 },
				{ 25, 2, 0 }, { 0, 0, 0 }, { 10, 0, 0 }, { 0, 0, 0 }, { 21, 0, -6 } },
		{ { -9, 0, 0 }, { -8, 0, 0 }, { 0, 0, 0 }, { 8, 0, 0 }, { 0, 0, 0 }, { 5, -4, -2 }, { 8, 0, 0 },
				{ 2, 0, 0 }, { 0, 0, 0 }, { 45, 0, 0 }, { 0, 0, 0 }, { 15, 0, 5 } },
		{ { -9, 0, 0 }, { 0, -4, 0 }, { 0, 0, 0 }, { 9, 0, 0 }, { 0, 0, 0 }, { -6, -3, -3 }, { 8, 0, 0 },
				{ -17, 1, 0 }, { 0, 0, 0 }, { 65, 0, 0 }, { 0, 0, 0 }, { 10, 0, 5 } },
		{ { -9, 0, 0 }, { 17, 2, 0 }, { 0, 0, 0 }, { 9, 0, 0 }, { 0, 0, 0 }, { 5, -2, -4 }, { 8, 0, 0 },
				{ -36, 2, 0 }, { 0, 0, 0 }, { 55, 0, 0 }, { 0, 0, 0 }, { 1, 0, 5 } } };

	private static final double TAU = Math.PI * 2.0;
	/**
	 * Distance rolled divided by this gives wheel turn in radians, so 12 units forward turn the
	 * wheels 2 radians; boardAt also uses it as the axle height above the deck origin.
	 */
	private static final double WHEEL_RADIUS = 6.0;
	/**
	 * Built lazily by item() and returned on later calls.
	 */
	private static ItemDefinition definition;
	/**
	 * Default deck model, used whenever SkateDecks544 does not supply a model for the worn item,
	 * and as the vertex-group layout boardAt spins wheels by.
	 */
	private static Model board;
	/**
	 * Set only after every load step succeeds, so an exception leaves it false and the next call
	 * runs the whole load again.
	 */
	private static boolean loaded;
	/**
	 * Two label lists, rig skinList 11 and 17, whose vertices stand for the two feet. Posers use
	 * the largest Y among them as the point that touches the deck, and clearFeet tests them
	 * against the deck.
	 */
	private static int[][] footLabels;
	/**
	 * Rig read from rig.dat. Every generated frame is built on it, and its skinList entries are
	 * the label sets used to find joint centres for inverse kinematics.
	 */
	private static FrameBase rig;

	/**
	 * Emote id that attacking() waits for; its 77 generated frames sit at slots 131..207.
	 */
	public static final int ATTACK = 7516;
	public static final int ATTACK_STEPS = 77;
	/**
	 * Equals 1 + 2 × TRICK_TICKS, so the attack frames follow directly after the two trick ranges.
	 */
	public static final int ATTACK_BASE = 131;

	/**
	 * Weak keys let an entry go once its Player is no longer referenced elsewhere; state() and
	 * attach() also remove entries for players who no longer wear a board.
	 */
	private static final Map<Player, State> states = new WeakHashMap<>();
	/**
	 * Reflective handles into Client terrain fields, looked up on the first ground() call and then
	 * reused.
	 */
	private static Field terrainHeights;
	private static Field terrainFlags;
	private static Field terrainPlane;
	/**
	 * Region base handles, looked up on the first parkWorld call and then reused.
	 */
	private static Field parkBaseX;
	private static Field parkBaseY;

	private Skateboard529() {
	}

	/**
	 * Widens Animation.animations to cover id 15904, then builds the three manual sequences
	 * through the private no-argument constructor. Each gets manualFrames(id) one-tick frames (85
	 * or 171) that all name 0x7FEE0000, slot 0 of the GROUP table; the drawn pose comes from
	 * state() and ghettoPose reading displayedEmoteFrames. Loop offset −1 and one loop mean each
	 * plays once. Reflection failures surface as IllegalStateException, and
	 * SkatePark554.sequences() runs only after these three are in place.
	 */
	public static void installSequences() { try { Constructor<Animation> ctor = Animation.class.getDeclaredConstructor(); ctor.setAccessible(true); if (Animation.animations.length <= 15904) Animation.animations = Arrays.copyOf(Animation.animations, 15905); for (int sequence = GHETTO_BIRD; sequence <= PHAT_TREFLIP; sequence++) { Animation animation = ctor.newInstance(); int frames = manualFrames(sequence); animation.frameCount = frames; animation.primaryFrames = new int[frames]; animation.secondaryFrames = new int[frames]; animation.durations = new int[frames]; Arrays.fill(animation.primaryFrames, 0x7FEE0000); Arrays.fill(animation.secondaryFrames, -1); Arrays.fill(animation.durations, 1); animation.loopOffset = -1; animation.maximumLoops = 1; animation.forcedPriority = 5; animation.animatingPrecedence = 2; animation.priority = 2; animation.replayMode = 1; Animation.animations[sequence] = animation; } } catch (Exception e) { throw new IllegalStateException("Skateboard Operate sequence", e); } SkatePark554.sequences(); }

	/**
	 * Reads the whole classpath entry /skate529/<name> in 4 KB chunks. A missing entry raises
	 * FileNotFoundException rather than returning an empty array, and both streams close through
	 * try-with-resources.
	 */
	private static byte[] resource(String name) throws IOException { try (InputStream input = Skateboard529.class.getResourceAsStream("/skate529/" + name); ByteArrayOutputStream out = new ByteArrayOutputStream()) { if (input == null) throw new FileNotFoundException(name); byte[] buffer = new byte[4096]; int read; while ((read = input.read(buffer)) != -1) out.write(buffer, 0, read); return out.toByteArray(); } }

	/**
	 * Builds all shared assets once, under the class lock. The board is skinned so its vertex
	 * groups exist for wheel spin in boardAt. The frame table is laid out as 0 rest, 1..65 plain
	 * trick, 66..130 treflip, 131..207 attack, 208..288 running, 289..389 ollie, 390..490 grab and
	 * 491..591 inverted grab, 592 slots in all. Frame.animationlist is created or widened just
	 * enough to hold index GROUP. Every failure is rethrown as IllegalStateException with loaded
	 * still false.
	 */
	private static synchronized void load() { if (loaded) return; try { Field headers = Model.class.getDeclaredField("modelHeader"); headers.setAccessible(true); Object[] values = (Object[]) headers.get(null); if (values.length < 300000) headers.set(null, Arrays.copyOf(values, 300000)); Model.register(resource("299220.dat"), MODEL); board = Model.getModel(MODEL); board.skin(); CapeDepthBuffer.enableForNeitiznot(board); rig = new FrameBase(new Buffer(resource("rig.dat"))); footLabels = new int[][] { rig.skinList[11], rig.skinList[17] }; if (Frame.animationlist == null) Frame.animationlist = new Frame[GROUP + 1][]; else if (Frame.animationlist.length <= GROUP) Frame.animationlist = Arrays.copyOf(Frame.animationlist, GROUP + 1); Frame[] frames = new Frame[592]; frames[0] = frame(rig, -1, false); for (int trick = 0; trick < 2; trick++) for (int step = 0; step < TRICK_TICKS; step++) frames[1 + trick * TRICK_TICKS + step] = frame(rig, step, trick == 1); for (int step = 0; step < ATTACK_STEPS; step++) frames[ATTACK_BASE + step] = attackFrame(rig, step / (double) (ATTACK_STEPS - 1)); for (int step = 0; step <= RUN_STEPS; step++) frames[RUN_BASE + step] = runningFrame(rig, step); for (int step = 0; step <= OLLIE_STEPS; step++) frames[OLLIE_BASE + step] = ollieFrame(rig, step / (double) OLLIE_STEPS); for (int step = 0; step <= OLLIE_STEPS; step++) { frames[GRAB_BASE + step] = grabFrame(rig, step / (double) OLLIE_STEPS); frames[INVERT_GRAB_BASE + step] = invertedGrabFrame(rig, step / (double) OLLIE_STEPS); } Frame.animationlist[GROUP] = frames; loaded = true; } catch (Exception e) { throw new IllegalStateException("Skateboard assets", e); } }

	/**
	 * Runs load first so MODEL is registered before the definition names it as inventory_model.
	 * The definition comes from the private constructor plus the private setDefaults, then gets
	 * the board's name, zoom, rotations and menu actions (Wield in slot 1, Drop in slot 4, Take on
	 * the ground). It is cached, so later calls return the same object.
	 */
	public static ItemDefinition item() { load(); if (definition != null) return definition; try { Constructor<ItemDefinition> ctor = ItemDefinition.class.getDeclaredConstructor(); ctor.setAccessible(true); ItemDefinition item = ctor.newInstance(); Method method = ItemDefinition.class.getDeclaredMethod("setDefaults"); method.setAccessible(true); method.invoke(item); item.id = ITEM; item.name = "Trickster skateboard"; item.inventory_model = MODEL; item.modelZoom = 1100; item.rotation_x = 350; item.rotation_y = 300; item.rotation_z = 0; item.actions = new String[] { null, "Wield", null, null, "Drop" }; item.groundActions = new String[] { null, null, "Take", null, null }; item.value = 0; item.equipped_model_female_1 = -1; item.equipped_model_male_1 = -1; item.unnoted_item_id = -1; item.noted_item_id = -1; definition = item; return item; } catch (Exception e) { throw new IllegalStateException("Skateboard item", e); } }

	/**
	 * A board counts as worn when slot 3 minus 512 is an id SkateDecks544.isBoard accepts and the
	 * player has no npcDefinition.
	 */
	public static boolean equipped(Player player) { return player != null && SkateDecks544.isBoard(player.equipment[3] - 512) && player.npcDefinition == null; }
	/**
	 * Riding needs the board worn, no emote (emoteAnimation below 0), either maxHealth at or below
	 * 0 or currentHealth above 0, and no playerModel override; state() clears all trick and push
	 * timing whenever this turns false.
	 */
	public static boolean riding(Player player) { return equipped(player) && player.emoteAnimation < 0 && (player.maxHealth <= 0 || player.currentHealth > 0) && player.playerModel == null; }
	/**
	 * Same guards as riding, but the emote must be ATTACK and animationDelay must have reached 0.
	 */
	public static boolean attacking(Player player) { return equipped(player) && player.emoteAnimation == ATTACK && player.animationDelay == 0 && (player.maxHealth <= 0 || player.currentHealth > 0) && player.playerModel == null; }
	/** Frame count of the given manual trick sequence. */
	public static int manualFrames(int animation) { return (animation == PHAT_GHETTO_BIRD || animation == PHAT_TREFLIP) ? PHAT_TICKS : BIRD_TICKS; }
	/**
	 * Accepts the inclusive id range 15902..15904, again only once animationDelay is 0.
	 */
	public static boolean operating(Player player) { return equipped(player) && player.emoteAnimation >= GHETTO_BIRD && player.emoteAnimation <= PHAT_TREFLIP && player.animationDelay == 0 && (player.maxHealth <= 0 || player.currentHealth > 0) && player.playerModel == null; }

	/**
	 * True when some pose path will run; attach returns the figure unchanged otherwise.
	 */
	public static boolean activePose(Player player) { return riding(player) || attacking(player) || operating(player) || SkatePark554.active(player); }
	/**
	 * Clamps to 0..1 and applies smoothstep 3v² − 2v³, which eases in and out: 0.25 gives 0.15625
	 * and 0.5 gives 0.5.
	 */
	private static double smooth(double value) { value = Math.max(0, Math.min(1, value)); return value * value * (3 - 2 * value); }
	/**
	 * Maps value from start..end onto an eased 0..1, giving 0 before start and 1 past end.
	 * Products like segment(p, a, b) × (1 − segment(p, c, d)) form the rise-hold-fall envelopes
	 * used throughout. Example: segment(.30, .24, .40) = smooth(.375) ≈ .32.
	 */
	private static double segment(double value, double start, double end) { return smooth((value - start) / (end - start)); }
	/**
	 * Converts degrees to the 256-per-turn units that frame transforms use, rounded: 90° is 64 and
	 * 10° is 7.
	 */
	private static int angle(double degrees) { return (int) Math.round(degrees * 256.0 / 360.0); }

	/**
	 * Shared timeline for the automatic trick and for everything that borrows its timing. Returns
	 * {air, bob, spin, flip, treflipPhase, p}. Callers scale bob by 38 units of lift, turn spin
	 * into full board turns, subtract flip from the rider's height and use p, the raw progress,
	 * for the board's side tilt.
	 */
	public static double[] motion(int tick, boolean treflip) {
		// A negative tick means no trick: all zeros, which baseRider and boardAt turn into the
		// rest pose with no lift.
		if (tick < 0) return new double[] { 0, 0, 0, 0, 0, 0 };
		// Divides by 64 rather than TRICK_TICKS so tick 64, the last of the 65, lands exactly on
		// 1; tick 16 gives .25.
		double p = tick / 64.0;
		// Two bumps: 0 at p 0, 1 at .24, 0 again by .40, flat until .70, 1 at .85 and 0 at 1.
		// Example p .25: 1 − segment(.25, .24, .40) = 1 − smooth(.0625) ≈ .99.
		double air = p < 0.24 ? segment(p, 0.0, 0.24) : p < 0.4 ? 1.0 - segment(p, 0.24, 0.4)
			: p < 0.7 ? 0.0 : p < 0.85 ? segment(p, 0.7, 0.85) : 1.0 - segment(p, 0.85, 1.0);
		// Half-sine arch, 0 outside .27..0.80 and 1 at p .535; this .27..0.80 window is also what
		// flight() and terrainBlend() treat as airborne.
		double bob = p <= 0.27 || p >= 0.8 ? 0 : Math.sin(Math.PI * (p - 0.27) / 0.53);
		// Eases 0→1 between p .36 and .69; boardAt multiplies it by a full turn.
		double spin = segment(p, 0.36, 0.69);
		// Rises to 22 over .32–.44 and falls back over .60–.72; baseRider subtracts it from Y,
		// raising the rider up to 22 units.
		double flip = 22.0 * segment(p, 0.32, 0.44) * (1.0 - segment(p, 0.6, 0.72));
		// Envelope for the treflip leg kick in frame(): up over .28–.39 and back down over
		// .44–.59.
		double treflipPhase = segment(p, 0.28, 0.39) * (1.0 - segment(p, 0.44, 0.59));
		return new double[] { air, bob, spin, flip, treflipPhase, p };
	}

	/**
	 * Builds one generated frame over 36 transforms mapped one-to-one onto rig labels, with unset
	 * entries left at 0. Called with tick −1 it gives the rest pose that every other generator
	 * starts from, legs bent 12° and spread 14°.
	 */
	private static Frame frame(FrameBase base, int tick, boolean treflip) {
		double[] value = motion(tick, treflip); double rise = value[0]; double bob = value[1]; double treflipPose = value[4];
		// At peak air (rise 1, bob 0) the front angle is 52°; with bob 1 as well it reaches 84°.
		double legFront = 12 + 40 * rise + 32 * bob;
		double legBack = 14 + 8 * rise + 10 * bob;
		Frame frame = new Frame(); frame.base = base; frame.transformationCount = 36;
		frame.transformationIndices = new int[36]; frame.transformX = new int[36]; frame.transformY = new int[36]; frame.transformZ = new int[36];
		for (int index = 0; index < 36; index++) frame.transformationIndices[index] = index;
		// Transforms 7 and 4 lean in opposite directions as rise grows; the values in this frame
		// are all in the 256-per-turn units from angle().
		frame.transformX[7] = angle(10 + 24 * rise); frame.transformY[7] = angle(-12); frame.transformX[4] = angle(-5 - 12 * rise); frame.transformY[4] = angle(-32);
		// Transforms 9–11–13 and 15–17–19 form two mirrored chains: the middle one turns by twice
		// the outer ones, so −L + 2L − L = 0 and the chain's last part keeps its starting angle
		// while the middle bends. treflipPose then skews the two ends apart.
		frame.transformX[9] = angle(-legFront - 14 * treflipPose); frame.transformZ[9] = angle(legBack); frame.transformX[11] = angle(2 * legFront); frame.transformX[13] = angle(-legFront + 14 * treflipPose); frame.transformZ[13] = angle(-legBack);
		// Only the treflip variant adds the extra turn on 15 and the −25° twist on 19; with
		// treflip false both terms are 0.
		frame.transformX[15] = angle(-legFront + (treflip ? 8 * treflipPose : 0)); frame.transformZ[15] = angle(-legBack); frame.transformX[17] = angle(2 * legFront); frame.transformX[19] = angle(-legFront); frame.transformZ[19] = angle(legBack); frame.transformY[19] = angle(treflip ? -25 * treflipPose : 0);
		// Transforms 22/24 and 30/32 form a second pair: their Z spreads with bob and their X with
		// rise, in opposite signs on the two sides.
		frame.transformZ[22] = angle(20 + 35 * bob); frame.transformX[22] = angle(-8 - 18 * rise); frame.transformX[24] = angle(-25 - 20 * rise);
		frame.transformZ[30] = angle(-24 - 40 * bob); frame.transformX[30] = angle(-8 - 16 * rise); frame.transformX[32] = angle(-20 - 28 * rise);
		return frame;
	}

	/**
	 * Interpolates RUN_LEGS onto the rest frame for transforms 8..19. Steps 0..79 cover one
	 * 34-tick cycle; step 80 (RUN_STEPS) zeroes those transforms instead of repeating step 0.
	 */
	private static Frame runningFrame(FrameBase base, int step) {
		Frame frame = frame(base, -1, false);
		// Tick length of each of the eight key poses; they sum to 34, the span the next line
		// scales progress to.
		final int[] DURATIONS = { 5, 4, 4, 4, 5, 4, 4, 4 };
		// Example step 20: progress = 20 × 34 / 80 = 8.5. Pose 0 uses 5 (3.5 left); pose 1 needs
		// 4, so the loop stops at pose 1 with amount .875, blending pose 1 toward pose 2.
		double progress = step % RUN_STEPS * 34.0 / RUN_STEPS;
		int pose = 0;
		while (pose + 1 < DURATIONS.length && progress >= DURATIONS[pose]) progress -= DURATIONS[pose++];
		// The pose + 1 guard keeps pose at 7 or below, so amount stays within the last pose's
		// duration.
		double amount = progress / DURATIONS[pose];
		for (int bone = 8; bone < 20; bone++) {
			// The modulo joins pose 7 back to pose 0, closing the cycle.
			int[] a = RUN_LEGS[pose][bone - 8]; int[] b = RUN_LEGS[(pose + 1) % RUN_LEGS.length][bone - 8];
			frame.transformX[bone] = step == RUN_STEPS ? 0 : (int) Math.round(lerp(a[0], b[0], amount));
			frame.transformY[bone] = step == RUN_STEPS ? 0 : (int) Math.round(lerp(a[1], b[1], amount));
			frame.transformZ[bone] = step == RUN_STEPS ? 0 : (int) Math.round(lerp(a[2], b[2], amount));
		}
		return frame;
	}

	/**
	 * Ollie frame at progress 0..1: tuck peaks near .18, push holds .44–.67 and soak dips around
	 * .92. All three add into one bend angle applied to both legs, so the legs stay symmetric.
	 */
	private static Frame ollieFrame(FrameBase base, double p) {
		Frame frame = frame(base, -1, false);
		double tuck = segment(p, 0.0, 0.18) * (1.0 - segment(p, 0.18, 0.31));
		double push = segment(p, 0.30, 0.44) * (1.0 - segment(p, 0.67, 0.85));
		double soak = segment(p, 0.84, 0.92) * (1.0 - segment(p, 0.92, 1.0));
		// Example full tuck (tuck 1, others 0): leg 60° and back 20°.
		double leg = 12 + 48 * tuck + 28 * push + 32 * soak, back = 14 + 6 * tuck + 5 * push;
		frame.transformX[7] = angle(10 + 26 * tuck + 12 * soak); frame.transformX[4] = angle(-5 - 12 * tuck - 7 * soak);
		frame.transformX[9] = frame.transformX[15] = angle(-leg); frame.transformZ[9] = angle(back); frame.transformZ[15] = angle(-back);
		frame.transformX[11] = frame.transformX[17] = angle(2 * leg); frame.transformX[13] = frame.transformX[19] = angle(-leg);
		frame.transformZ[13] = angle(-back); frame.transformZ[19] = angle(back);
		// Transforms 22 and 30 spread with pull from .17 to .96, wider than the trick frame's bob
		// spread.
		double pull = segment(p, 0.17, 0.33) * (1.0 - segment(p, 0.74, 0.96));
		frame.transformZ[22] = angle(20 + 42 * pull); frame.transformZ[30] = angle(-24 - 44 * pull);
		frame.transformX[22] = angle(-8 - 18 * tuck); frame.transformX[30] = angle(-8 - 16 * tuck);
		frame.transformX[24] = angle(-25 - 20 * tuck); frame.transformX[32] = angle(-20 - 28 * tuck);
		return frame;
	}

	/**
	 * Grab frame linear in p: at p 1 the legs bend 65°, transform 7 tips to −30° in X and −110° in
	 * Z and transform 4 to 35° in X.
	 */
	private static Frame grabFrame(FrameBase base, double p) {
		Frame frame = frame(base, -1, false);
		double leg = 12 + 53 * p, back = 14 + 4 * p;
		frame.transformX[7] = angle(10 - 40 * p); frame.transformX[4] = angle(-5 + 40 * p);
		frame.transformZ[7] = angle(-110 * p);
		frame.transformX[9] = frame.transformX[15] = angle(-leg);
		frame.transformX[11] = frame.transformX[17] = angle(2 * leg);
		frame.transformX[13] = frame.transformX[19] = angle(-leg);
		frame.transformZ[9] = angle(back); frame.transformZ[15] = angle(-back);
		frame.transformZ[13] = angle(-back); frame.transformZ[19] = angle(back);
		return frame;
	}

	/**
	 * Starts from the grab frame at the same p and overrides only transforms 7 and the leg chains:
	 * the legs bend further (75° at p 1) and transform 7 turns only to −55° in Z while its X eases
	 * back to 0.
	 */
	private static Frame invertedGrabFrame(FrameBase base, double p) {
		Frame frame = grabFrame(base, p);
		double leg = 12 + 63 * p;
		frame.transformX[7] = angle(10 * (1 - p));
		frame.transformZ[7] = angle(-55 * p);
		frame.transformX[9] = frame.transformX[15] = angle(-leg);
		frame.transformX[11] = frame.transformX[17] = angle(2 * leg);
		frame.transformX[13] = frame.transformX[19] = angle(-leg);
		return frame;
	}

	/**
	 * Upright grab; the five-argument form chooses the frame range.
	 */
	private static void grabTuck(Model model, State state, double pull) {
		grabTuck(model, state, pull, GRAB_BASE);
	}

	/**
	 * Overwrites model's vertices with a grab frame applied to state.unposed, the raw copy saved
	 * before baseRider ran, so the grab starts from the raw mesh instead of stacking on the ride
	 * pose. pull 0..1 picks slot grab + 0..100. The result gets baseRider's quarter turn and
	 * feet-at-−17 placement but no stance turn, which matches callers that wrap it in
	 * −stance/+stance turns. With no saved copy the model is left as it was.
	 */
	private static void grabTuck(Model model, State state, double pull, int grab) {
		if (state.unposed == null) return;
		Model copy = new Model(false, true, false, state.unposed); copy.vertexGroups = state.unposed.vertexGroups;
		// The id pairs the GROUP tag with slot grab + round(pull × 100); pull .5 picks GRAB_BASE +
		// 50 = 440.
		copy.applyTransform(0x7FEE0000 | grab + (int) Math.round(pull * 100));
		int lowest = Integer.MIN_VALUE;
		// The largest Y among both feet's vertices, that is the lowest foot point; it is moved to
		// Y −17 below.
		for (int[] foot : footLabels) for (int group : foot) if (group < copy.vertexGroups.length) for (int point : copy.vertexGroups[group]) lowest = Math.max(lowest, copy.vertexY[point]);
		for (int vertex = 0; vertex < model.numVertices; vertex++) {
			// Each output vertex takes the quarter-turned position of the same index in the posed
			// copy (x ← z + 8, z ← −x), so model and copy must share one vertex layout.
			model.vertexX[vertex] = copy.vertexZ[vertex] + 8; model.vertexZ[vertex] = -copy.vertexX[vertex]; model.vertexY[vertex] = copy.vertexY[vertex] - 17 - lowest;
		}
		// Re-checked because the feet moved after the deck was placed.
		clearFeet(model, state.deck);
	}

	/**
	 * Per-player riding memory, created by state() on first use. phase/started time the automatic
	 * trick (−1 when none), due is the tick an idle trick fires, the push fields run strokes and
	 * coasting, the operate fields track a manual sequence, the park fields snapshot stance,
	 * direction and deck flip when a park move starts, and deck/source/unposed hold the models
	 * built for the current frame.
	 */
	public static final class State {
		public int lastTick = Integer.MIN_VALUE; public int x, y; public int phase = -1, due, started = -1, pushStarted = -1, pushPhase = -1, pushesLeft; public double coastDistance; public int operatePhase = -1, operateAnimation = GHETTO_BIRD; public boolean wasOperating, airLocked; public double stance, manualStance, manualDirection = 1.0; public double surfaceHeight, airOrigin; public boolean moving, tre; public double wheel, groundX, groundZ, groundY; private Model deck, source, unposed; private int sourceItem; private boolean wasPark, wasApproach, halfpipeDeckFlipped, parkDeckFlipped; private int parkEnd, parkAnimation; private double parkStance, parkDirection = 1; private double parkBirdProgress; private double bowlDeckYaw;
		/**
		 * The first idle trick becomes due 250 ticks after creation; later resets in state() use
		 * 285.
		 */
		State(Player player) { x = player.x; y = player.y; due = Client.tick + 250; }
	}

	/**
	 * Returns the player's State after at most one update per Client.tick; a second call in the
	 * same tick only refreshes the deck source. Null means no board is worn, and the entry is
	 * dropped. Order matters: a park move short-circuits everything, then come approach mode, an
	 * active manual trick, the landing after one, leaving riding, trick timeout, and push, coast
	 * and idle scheduling, with terrain sampled last.
	 */
	public static State state(Player player) {
		if (!equipped(player)) { states.remove(player); return null; }
		State state = states.get(player); if (state == null) { state = new State(player); states.put(player, state); }
		int item = player.equipment[3] - 512;
		// A deck change picks that item's own model or the default board and clears deck so the
		// next pose builds from the new source.
		if (state.sourceItem != item) { state.sourceItem = item; state.source = SkateDecks544.handles(item) ? SkateDecks544.board(item) : board; state.deck = null; }
		// Later calls in the same tick stop here, after the deck source check but before any
		// timing moves.
		int tick = Client.tick; if (state.lastTick == tick) return state;
		// The first update counts as one elapsed tick.
		int elapsed = state.lastTick == Integer.MIN_VALUE ? 1 : tick - state.lastTick;
		// Straight-line distance since the last update, in world units (128 per tile).
		double dx = player.x - state.x, dy = player.y - state.y, moved = Math.sqrt(dx * dx + dy * dy);
		state.x = player.x; state.y = player.y; state.lastTick = tick;
		// A gap over 50 ticks, a negative gap or a jump over 256 units (two tiles) discards the
		// distance and restarts trick, push and flight timing, so the wheel does not spin and no
		// coast trick fires from the jump.
		boolean movedLastTick = state.moving; if (elapsed < 1 || elapsed > 50 || moved > 256) { state.started = -1; state.due = tick + 250; state.phase = -1; moved = 0; movedLastTick = false; state.airLocked = false; resetPush(state); }
		// Moves of 0.10 units or less count as standing still.
		state.moving = moved > .10;
		// Orientation runs 2048 units per turn, so 512 becomes π/2 radians.
		double heading = player.orientation * Math.PI / 1024.0;
		// Projection of the step onto the facing; only its sign is used, so rolling backward turns
		// the wheels backward.
		double forward = -dx * Math.sin(heading) - dy * Math.cos(heading);
		// Example: 12 units forward adds 2 radians. Java's remainder keeps the sign, so the angle
		// stays within ±2π either way.
		if (moved > 0) state.wheel = (state.wheel + Math.copySign(moved, forward) / WHEEL_RADIUS) % TAU;
		// During a park move the move drives the pose: automatic trick, flight lock, manual flag
		// and pushes are cleared and due is pushed 285 ticks out, so nothing fires the moment the
		// move ends.
		if (SkatePark554.active(player)) { parkState(player, state); state.wasApproach = false; state.started = -1; state.phase = -1; state.airLocked = false; state.wasOperating = false; state.due = tick + 285; resetPush(state); ground(player, state); return state; }
		state.wasPark = false;
		// idleAnimation 16038 marks approach mode; approachStarted is true only on the first tick
		// of it.
		boolean approach = player.idleAnimation == 16038; boolean approachStarted = approach && !state.wasApproach; state.wasApproach = approach;
		// Entering or staying in approach while riding cancels any automatic trick.
		if (approach && riding(player)) { state.started = -1; state.phase = -1; state.airLocked = false; state.due = tick + 285; }
		// frame is the displayed frame clamped into the sequence. A new manual trick, a different
		// one, or the frame going backwards snapshots stance into manualStance and picks
		// manualDirection from the sign of cos(stance), so the trick turns consistently for the
		// rest of its run. flight then uses manual progress so the deck holds its takeoff height
		// mid-air.
		if (operating(player)) { int frame = Math.max(0, Math.min(manualFrames(player.emoteAnimation) - 1, player.displayedEmoteFrames)); if (!state.wasOperating || state.operateAnimation != player.emoteAnimation || frame < state.operatePhase) { state.manualStance = state.stance; state.manualDirection = Math.cos(state.stance) >= 0 ? 1 : -1; state.airLocked = false; } state.wasOperating = true; state.operateAnimation = player.emoteAnimation; state.operatePhase = frame; state.started = -1; state.phase = -1; state.due = tick + 285; resetPush(state); ground(player, state); flight(state, manualProgress(state)); return state; }
		// Counts as landed only if it reached 86% of its frames: ceil(.86 × 84) = 73 of 85, or 147
		// of 171. Landing turns stance half a turn against manualDirection, except PHAT_TREFLIP
		// which ends facing the same way. A moving rider then gets two pushes, and movedLastTick
		// is forced true so the block below does not restart them as a single push.
		if (state.wasOperating) { boolean landed = state.operatePhase >= (int) Math.ceil(.86 * (manualFrames(state.operateAnimation) - 1)); if (landed) state.stance = normalAngle(state.manualStance - (state.operateAnimation == PHAT_TREFLIP ? 0 : Math.PI * state.manualDirection)); state.wasOperating = false; state.operatePhase = -1; state.airLocked = false; state.started = -1; state.phase = -1; state.due = tick + 285; if (landed && state.moving && riding(player)) { startPush(state, tick, 2); movedLastTick = true; } }
		// Not riding: everything is cleared and moving forced false, so the next riding tick that
		// moves counts as starting to move.
		if (!riding(player)) { state.started = -1; state.phase = -1; state.due = tick + 250; state.moving = false; state.airLocked = false; resetPush(state); return state; }
		// Ticks since the automatic trick began, or −1 when none runs.
		state.phase = state.started < 0 ? -1 : tick - state.started;
		// After 65 ticks the trick ends; a moving rider goes straight into two pushes, a
		// stationary one clears them.
		if (state.phase >= TRICK_TICKS) { state.started = -1; state.phase = -1; state.due = tick + 285; if (state.moving) startPush(state, tick, 2); else resetPush(state); }
		if (state.phase < 0) {
			if (state.moving) {
				state.due = tick + 285;
				// Starting to move, or entering approach mode while moving, starts a single push
				// stroke.
				if (!movedLastTick || approachStarted) startPush(state, tick, 1);
				// Each stroke lasts 44 ticks. pushesLeft counts strokes including the current one,
				// so startPush(..., 2) gives two back-to-back strokes before coasting begins from
				// coastDistance 0.
				if (state.pushStarted >= 0) { state.pushPhase = tick - state.pushStarted; if (state.pushPhase >= PUSH_TICKS) { if (--state.pushesLeft > 0) { state.pushStarted = tick; state.pushPhase = 0; } else { state.pushStarted = -1; state.pushPhase = -1; state.coastDistance = 0; } } }
				else { state.coastDistance += moved; if (approach && state.coastDistance >= COAST_DISTANCE / 3.0) startPush(state, tick, 1); else if (!approach && state.coastDistance >= COAST_DISTANCE) { state.started = tick; state.phase = 0; state.tre = true; resetPush(state); } }
			} else {
				// On the first still tick the push state is dropped and the idle timer restarts at
				// 285.
				if (movedLastTick) { resetPush(state); state.due = tick + 285; }
				// Standing still past due starts the plain trick (tre false); approach mode
				// suppresses it.
				if (!approach && tick >= state.due) { state.started = tick; state.phase = 0; state.tre = false; resetPush(state); }
			}
		}
		// Automatic trick progress uses the same phase / 64 scale as motion().
		ground(player, state); flight(state, state.phase < 0 ? -1 : state.phase / 64.0); return state;
	}

	/**
	 * Wraps an angle into −π..π through atan2; 3π/2 becomes −π/2.
	 */
	private static double normalAngle(double value) { return Math.atan2(Math.sin(value), Math.cos(value)); }
	/**
	 * Sequence progress 0..1; frame 42 of 85 gives 42 / 84 = .5.
	 */
	private static double manualProgress(State state) { return state.operatePhase / (double) (manualFrames(state.operateAnimation) - 1); }
	/**
	 * Airborne window .27–.80: the first tick inside records surfaceHeight as airOrigin, so attach
	 * keeps the board at takeoff height over changing ground. The lock then holds until progress
	 * drops below 0 or reaches .94.
	 */
	private static void flight(State state, double progress) { if (progress < 0 || progress >= .94) { state.airLocked = false; return; } if (progress >= .27 && progress < .80 && !state.airLocked) { state.airLocked = true; state.airOrigin = state.surfaceHeight; } }
	/**
	 * Weight of the terrain tilt and offset in attach: 1 on the ground and with no trick (negative
	 * progress), easing to 0 by .27 and back to 1 by .94, the same window flight uses.
	 */
	private static double terrainBlend(double progress) { return progress < 0 ? 1 : 1.0 - segment(progress, .18, .27) * (1.0 - segment(progress, .80, .94)); }

	private static void resetPush(State state) { state.pushStarted = -1; state.pushPhase = -1; state.pushesLeft = 0; state.coastDistance = 0; }
	/**
	 * Clears first so leftover counts or coast distance never carry into a new series of strokes.
	 */
	private static void startPush(State state, int tick, int pushes) { resetPush(state); state.pushStarted = tick; state.pushPhase = 0; state.pushesLeft = pushes; }

	/**
	 * Poses a player model for one frame. load runs first so rig and frames exist before any
	 * applyTransform. The park check comes before attacking and operating, so a park move takes
	 * over even if another condition also holds; with none active only the root marker faces are
	 * changed.
	 */
	public static void pose(Model model, Player player) {
		load(); State state = state(player); if (state == null) return; hideRootMarker(model);
		if (SkatePark554.active(player)) { parkPose(model, player, state); return; }
		if (attacking(player)) { attackPose(model, player, state); return; }
		if (operating(player)) { ghettoPose(model, state); return; }
		if (riding(player)) ridePose(model, state);
	}

	/**
	 * Park position in tiles: fine position divided by 128 plus the region base read reflectively
	 * from Client, minus the fixed origin (2304, 5888), keeping fractions within a tile.
	 */
	public static double[] parkWorld(Player player) {
		try { if (parkBaseX == null) { parkBaseX = Client.class.getDeclaredField("regionBaseX"); parkBaseY = Client.class.getDeclaredField("regionBaseY"); parkBaseX.setAccessible(true); parkBaseY.setAccessible(true); }
			return new double[] { player.x / 128.0 + parkBaseX.getInt(Client.instance) - 2304.0, player.y / 128.0 + parkBaseY.getInt(Client.instance) - 5888.0 };
		} catch (Exception e) { throw new IllegalStateException("Skatepark world position", e); }
	}
	/**
	 * Negative of the rider's height above the park base plus 16, taken from the bowl sample, the
	 * halfpipe motion or parkMotion depending on which family the emote belongs to.
	 */
	public static int parkCameraHeight(Player player) { if (BowlLayout.animation(player.emoteAnimation)) return -(int) Math.round(16.0 + SkateBowl582.motion(player).h); double[] world = parkWorld(player); return -(int) Math.round(16.0 + (MiniHalfpipe567.animation(player.emoteAnimation) ? MiniHalfpipe567.motion(player, world[0], world[1])[0] : parkMotion(player.emoteAnimation, world[0], world[1])[0])); }

	/**
	 * Height profile of generic park moves at park position (x, y) in tiles. Returns {height,
	 * airPhase, roll}: height in model units, airPhase 0..1 during a jump or −1 on the ground, and
	 * roll the pitch in radians that parkAttach applies. x picks lane and depth (under 20: 4,
	 * under 30: 8, else 12) and y the distance along the run. Rail entry and exit blends recurse
	 * with a base id whose exit is 0 at a y where the entry blend is already 1, so recursion stops
	 * after one level.
	 */
	public static double[] parkMotion(int animation, double x, double y) {
		if (ManualPad580.padAnimation(animation)) { double[] pad = ManualPad580.motion(animation, y); return new double[] { pad[0], pad[1], 0 }; }
		// Emote ids count from 15910; parkKind folds the index into a trick kind.
		int index = animation - 15910; int kind = parkKind(index); double height = 0, airPhase = -1, roll = 0;
		if (railKind(kind)) {
			// Upper rails: past y 30 on three x bands, one per depth.
			if (y > 30 && ((x > 12 && x < 14) || (x > 22 && x < 24) || (x > 31.9 && x < 35))) {
				// Example depth 8: lip = 40 − 6 = 34 and rise = 6 tiles.
				int depth = x < 20 ? 4 : x < 30 ? 8 : 12; double lip = 40 - (depth / 2 + 2); double rise = 40 - lip;
				// Contact weight: eases in across the lip (33.5 to 34.2 for depth 8) and out
				// between y 40.15 and 41.5.
				double offer = segment(y, lip - .5, lip + .2) * (1.0 - segment(y, 40.15, 41.5));
				boolean channel = depth == 12 && Math.abs(x - 32.5) < .6;
				// Linear climb from the lip to y 40, reaching depth × 16 (128 for depth 8); the
				// centre channel of the deepest lane takes its height from SkatePark554 instead.
				double rail = channel ? SkatePark554.doubleSetHeight(y) : Math.max(0, Math.min(1, (y - lip) / rise)) * depth * 16;
				// From y 40 on the full depth × 16 applies; 104 × offer lifts the rider onto the
				// rail by the contact weight.
				height = (y >= 40 ? y >= 40 ? depth * 16 : 0 : rail) + 104 * offer;
				// Before the lip only the contact lift is left.
				if (y < lip) height = 104 * offer;
				// Ramp slope as a pitch: depth 8 gives −atan(128 / 768) ≈ −.165 rad, scaled by the
				// contact weight.
				roll = (channel ? SkatePark554.centerRailPitch(y) : -Math.atan((depth * 16) / (rise * 128.0))) * offer;
			} else height = 104 * segment(y, 17.5, 18.2) * (1.0 - segment(y, 24.7, 26.5));
		} else if (x >= 45 && x <= 50) {
			// Mega ramp air over y 25..32: height 224 + 360 sin(π·airPhase), 584 at y 28.5, while
			// roll eases to −atan(.5) over the last 12% to meet the landing slope.
			if (y >= 25 && y <= 32) { airPhase = (y - 25) / 7.0; height = 224.0 + 360.0 * Math.sin(Math.PI * airPhase); roll = -Math.atan(.5) * segment(airPhase, .88, 1); }
			else { height = SkatePark554.megaHeight(y);
				// On the ramp itself height comes from SkatePark554.megaHeight and roll from the
				// slope per tile, a difference over ±0.04 tiles divided by 128 units per tile;
				// fixed linear slopes replace the difference right at the air edges.
				double slope = y > 24.96 && y < 25 ? 448.0 * (y - 22) / 9 : y > 32 && y < 32.04 ? -448.0 * (39 - y) / 49 : (SkatePark554.megaHeight(y + .04) - SkatePark554.megaHeight(y - .04)) / .08; roll = Math.atan(slope / 128.0); }
			// Kind 9 swaps the arc for a parabola 224 + 1440·a(1 − a) with the same 584 peak at a
			// .5, and starts roll at atan(7/6) ≈ .86 rad, fading out by a .16.
			if (kind == 9 && airPhase >= 0) { height = 224 + 1440.0 * airPhase * (1.0 - airPhase); roll = Math.atan(1.1666666666666667) * (1.0 - segment(airPhase, 0, .16)) - Math.atan(.5) * segment(airPhase, .84, 1.0); }
			else if (kind == 9) { double slope = y > 17 && y < 22 ? -768.0 * (22 - y) / 25 : y >= 22 && y < 25 ? 448.0 * (y - 22) / 9 : y > 32 && y < 39 ? -448.0 * (39 - y) / 49 : 0; roll = Math.atan(slope / 128.0); }
		} else {
			// Drop-in lanes: rim is where the jump happens, the same lip formula as the rails.
			int depth = x < 20 ? 4 : x < 30 ? 8 : 12; double rim = 40 - (depth / 2 + 2);
			// p is the fraction of the way from y 41.5 toward the rim over 42 − rim tiles (6 for
			// depth 4); end is .95 for depth 4.
			double p = (41.5 - y) / (42 - rim); double start = .13, end = 1 - .30 / (42 - rim);
			// Before p .13 the rider holds at depth × 16; between .13 and end it jumps on an arc
			// falling to 0 plus a hump of 75 + 4·depth; after that height stays 0. Example depth
			// 4, y 38.5: p .5, airPhase ≈ .451, height ≈ 64 × .549 + 91 × .988 ≈ 125.
			if (p < start) height = depth * 16; else if (p <= end) { airPhase = (p - start) / (end - start); height = depth * 16 * (1.0 - airPhase) + (75 + depth * 4) * Math.sin(Math.PI * airPhase); }
			// Kind 9 replaces the hump with a parabola peaking at 100 + 5·depth above the midpoint
			// of the drop.
			if (kind == 9 && airPhase >= 0) height = depth * 16 * (1 - airPhase) + 4 * (100 + depth * 5) * airPhase * (1 - airPhase);
		}
		// While sliding onto a rail (entry progress below 1), height blends from the platform
		// height (64/128/192 upper, 0 lower) to the rail profile at the start point with a 62-unit
		// hop, and roll is cleared.
		if (railKind(kind)) { double progress = railEntry(x, y); if (progress < 1) { double lip = y > 27 ? 41.5 : 26.5, start = y > 27 ? 39.8 : 24.65; double upper = y > 27 ? (x < 20 ? 64 : x < 30 ? 128 : 192) : 0; double lower = parkMotion(15910 + (kind >= 13 ? 0 : kind), x, start)[0]; double weight = segment(progress, .16, 1); height = lerp(upper, lower, weight) + 62 * Math.sin(Math.PI * weight); roll = 0; } }
		// Exits launch .2 tiles beyond the rail end and land 2.5 tiles short of it, moving toward
		// smaller y: airPhase runs 0..1 over those 2.7 tiles, height fades from the profile at the
		// launch point with a 68-unit hop, and roll is cleared.
		if (parkExit(index) > 0) { double lip = railEnd(x, y), launch = lip + .2, end = lip - 2.5; if (y < launch) { airPhase = Math.max(0, Math.min(1, (launch - y) / (launch - end))); height = parkMotion(15910 + (kind >= 13 ? 0 : kind), x, launch)[0] * (1 - segment(airPhase, 0, 1)) + 68 * Math.sin(Math.PI * airPhase); roll = 0; } }
		return new double[] { height, airPhase, roll };
	}

	/**
	 * 0 at the lip (41.5 upper, 26.5 lower) rising to 1 at the start point 1.7 or 1.85 tiles
	 * further down y, clamped at both ends; y 40.65 on an upper rail gives .5.
	 */
	private static double railEntry(double x, double y) { double lip = y > 27 ? 41.5 : 26.5; return Math.max(0, Math.min(1, (lip - y) / (lip - (y > 27 ? 39.8 : 24.65)))); }
	/**
	 * Upper rails end at their lip, which depends on the lane's depth; lower rails end at y 18.
	 */
	private static double railEnd(double x, double y) { return y > 27 ? 40 - ((x < 20 ? 4 : x < 30 ? 8 : 12) / 2 + 2) : 18; }
	/**
	 * Same contact weight as parkMotion's rail branch, for either rail height.
	 */
	private static double parkContact(double x, double y) { return y > 30 ? segment(y, 40 - ((x < 20 ? 4 : x < 30 ? 8 : 12) / 2 + 2) - .5, 40 - ((x < 20 ? 4 : x < 30 ? 8 : 12) / 2 + 2) + .2) * (1 - segment(y, 40.15, 41.5)) : segment(y, 17.5, 18.2) * (1 - segment(y, 24.7, 26.5)); }

	/**
	 * Trick progress 0..1 from position: takeoff maps to .27 and landing to .86, matching motion's
	 * bob window, with airPhase spread linearly between them. Before takeoff it climbs to .27 over
	 * the last tile of the mega run-in or the first 13% of a drop-in; after landing it runs .86→1.
	 * depth here is 4 + depth/2, the same 42 − rim span parkMotion divides by.
	 */
	private static double parkBirdProgress(double x, double y, double airPhase) { if (airPhase >= 0) return .27 + .59 * airPhase; if (x >= 45 && x <= 50) return y < 25 ? .27 * Math.max(0, Math.min(1, y - 24)) : .86 + .14 * Math.max(0, Math.min(1, y - 32)); double depth = 2 + (x < 20 ? 4 : x < 30 ? 8 : 12) / 2 + 2, p = (41.5 - y) / depth, end = 1 - .30 / depth; return p < .13 ? .27 * Math.max(0, Math.min(1, p / .13)) : .86 + .14 * Math.max(0, Math.min(1, (p - end) / (1 - end))); }
	/**
	 * airPhase 0 gives tick 17 and 1 gives 64, so the trick frames from takeoff to the end span
	 * the air.
	 */
	private static int parkAirPhase(double progress) { return (int) Math.round((.27 + .73 * progress) * 64.0); }
	/**
	 * Kinds 0..3 and 13..20 except 15 slide on rails.
	 */
	private static boolean railKind(int kind) { return kind < 4 || (kind >= 13 && kind <= 20 && kind != 15); }
	/**
	 * Folds an emote index into a kind: extended rails give 16 plus one per 16 ids from 16900,
	 * index 922 is kind 15, 290..321 give 13 or 14, indices from 13 up cycle through 0..3, and
	 * 0..12 map to themselves. Example index 30: (30 − 25) % 4 = 1.
	 */
	private static int parkKind(int index) { if (ManualPad580.extendedRail(index + 15910)) return 16 + (index + 15910 - 16900) / 16; if (index == 922) return 15; if (index >= 290 && index < 322) return 13 + (index - 290) / 16; return index >= 25 ? (index - 25) % 4 : index >= 13 ? (index - 13) % 4 : index; }
	/**
	 * Exit style 0..3; 0 means no exit jump. Example index 30: (5 / 4) % 4 = 1; index 17: 4 / 4 +
	 * 1 = 2.
	 */
	private static int parkExit(int index) { if (ManualPad580.extendedRail(index + 15910)) return ManualPad580.exit(index + 15910); if (index == 922) return 0; if (index >= 290 && index < 322) return (index - 290) % 4; return index >= 25 ? (index - 25) / 4 % 4 : index >= 13 ? (index - 13) / 4 + 1 : 0; }
	/**
	 * Entry style; 0 means the entry slide has no rail offset pivot. Example index 30: 5 / 16 + 1
	 * = 1.
	 */
	private static int parkEntry(int index) { if (ManualPad580.extendedRail(index + 15910)) return ManualPad580.entry(index + 15910); if (index == 922) return 0; if (index >= 290 && index < 322) return (index - 290) / 4 % 4; return index >= 25 ? (index - 25) / 16 + 1 : 0; }
	/**
	 * Like parkBirdProgress but with the ollie's takeoff at .24 and eased ramps before and after
	 * the air.
	 */
	private static double parkOllieProgress(double x, double y, double airPhase) { if (airPhase >= 0) return .24 + .62 * airPhase; if (x >= 45 && x <= 50) return y < 25 ? .24 * segment(y, 23.7, 25) : .86 + .14 * segment(y, 32, 33.1); double depth = 2 + (x < 20 ? 4 : x < 30 ? 8 : 12) / 2 + 2, p = (41.5 - y) / depth, end = 1 - .30 / depth; return p < .13 ? .24 * Math.max(0, Math.min(1, p / .13)) : .86 + .14 * Math.max(0, Math.min(1, (p - end) / (1 - end))); }
	/**
	 * Runs each tick of a park move. When the move starts, changes, or a new forced movement
	 * begins (startForceMovement reaching the saved end), it snapshots deck flip, stance and turn
	 * direction. Half-turn moves then set stance from that snapshot once past their turn point
	 * (halfpipe kinds 15/34 at phase .99, emote 16832 from y 32, 15916 from progress .86);
	 * deriving it from the snapshot keeps later ticks from turning again.
	 */
	private static void parkState(Player player, State state) { double[] world = parkWorld(player); double[] motion = BowlLayout.animation(player.emoteAnimation) || MiniHalfpipe567.animation(player.emoteAnimation) ? new double[] { 0, -1, 0 } : parkMotion(player.emoteAnimation, world[0], world[1]); double progress = player.emoteAnimation == 15916 ? parkBirdProgress(world[0], world[1], motion[1]) : SkatePark554.progress(player); if (!state.wasPark || state.parkAnimation != player.emoteAnimation || player.startForceMovement >= state.parkEnd) { state.parkDeckFlipped = state.halfpipeDeckFlipped; state.parkStance = state.stance; state.parkDirection = Math.cos(state.stance) >= 0 ? 1 : -1; } state.wasPark = true; state.parkBirdProgress = progress; state.parkEnd = player.endForceMovement; state.parkAnimation = player.emoteAnimation; if (MiniHalfpipe567.animation(player.emoteAnimation) && (MiniHalfpipe567.kind(player.emoteAnimation) == 15 || MiniHalfpipe567.kind(player.emoteAnimation) == 34) && MiniHalfpipe567.phase(player) >= .99) state.stance = normalAngle(state.parkStance - Math.PI * state.parkDirection); if (MiniHalfpipe567.animation(player.emoteAnimation) && MiniHalfpipe567.kind(player.emoteAnimation) == 34 && MiniHalfpipe567.phase(player) >= .99) state.halfpipeDeckFlipped = !state.parkDeckFlipped; if (player.emoteAnimation == 16832 && world[1] >= 32) state.stance = normalAngle(state.parkStance - Math.PI * state.parkDirection); if (player.emoteAnimation == 15916 && progress >= .86) state.stance = normalAngle(state.parkStance - Math.PI * state.parkDirection); }

	/**
	 * Called with the id of a park move that ended. Bowl kinds 13, 14 and 30 also turn the saved
	 * deck yaw by π. For half-turn moves stance is recomputed from the snapshot (or from stance
	 * outside a park) with the same formula parkState uses, so a turn already applied there is not
	 * doubled. lastTick is cleared so the next state() call counts as a first update.
	 */
	public static void finishPark(Player player, int animation) { State state = states.get(player); if (state == null || !equipped(player)) return; if (BowlLayout.animation(animation) && (BowlLayout.kind(animation) == 13 || BowlLayout.kind(animation) == 14 || BowlLayout.kind(animation) == 30)) state.bowlDeckYaw = normalAngle(state.bowlDeckYaw + Math.PI); if (MiniHalfpipe567.animation(animation) && MiniHalfpipe567.kind(animation) == 34) state.halfpipeDeckFlipped = !state.parkDeckFlipped; if ((BowlLayout.animation(animation) && (BowlLayout.kind(animation) == 13 || BowlLayout.kind(animation) == 14 || BowlLayout.kind(animation) == 30)) || animation == 15916 || animation == 16832 || (MiniHalfpipe567.animation(animation) && (MiniHalfpipe567.kind(animation) == 15 || MiniHalfpipe567.kind(animation) == 34))) { double base = state.wasPark ? state.parkStance : state.stance; state.stance = normalAngle(base - Math.PI * (Math.cos(base) >= 0 ? 1 : -1)); } state.wasPark = false; state.lastTick = Integer.MIN_VALUE; state.started = -1; state.phase = -1; state.airLocked = false; state.due = Client.tick + 285; resetPush(state); }

	/**
	 * Poses generic park moves after sending bowl, pad and halfpipe emotes to their own posers.
	 * Kind 15 runs an mcTwist, 9 a park ollie and 6 a bird, each returning early. Others pick a
	 * trick tick from airPhase or rail entry progress, build rider and deck, then add rail lean
	 * and offset scaled by contact, and finally mega airs.
	 */
	private static void parkPose(Model model, Player player, State state) { if (BowlLayout.animation(player.emoteAnimation)) { bowlPose(model, player, state); return; } if (ManualPad580.padAnimation(player.emoteAnimation)) { manualPadPose(model, player, state); return; } if (MiniHalfpipe567.animation(player.emoteAnimation)) { halfpipePose(model, player, state); return; } double[] world = parkWorld(player); double[] motion = parkMotion(player.emoteAnimation, world[0], world[1]);
		// Extended rails roll the wheels from y (128 units per tile over the radius). For kind 15
		// stance is removed before mcTwist and restored after, so the twist works on the board's
		// own axes; before the air its progress is 0 or 1 by which side of y 25 the rider is on.
		int index = player.emoteAnimation - 15910, kind = parkKind(index), exit = parkExit(index), entry = parkEntry(index); if (ManualPad580.extendedRail(player.emoteAnimation)) state.wheel = world[1] * 128.0 / WHEEL_RADIUS % TAU; if (kind == 15) { state.unposed = new Model(false, true, false, model); state.unposed.vertexGroups = model.vertexGroups; baseRider(model, -1, false, state.parkStance); state.deck = boardAt(-1, false, state.wheel, state.source); clearFeet(model, state.deck); turn(model, -state.parkStance); turn(state.deck, -state.parkStance); mcTwist(model, state, motion[1] >= 0 ? motion[1] : world[1] < 25 ? 0 : 1); turn(model, state.parkStance); turn(state.deck, state.parkStance); return; } if (kind == 9) { parkOlliePose(model, state, parkOllieProgress(world[0], world[1], motion[1]), motion[2]); return; } if (kind == 6) { ghettoPoseProgress(model, state, parkBirdProgress(world[0], world[1], motion[1]), state.parkStance, state.parkDirection); return; } double air = motion[1]; int tick = air < 0 ? -1 : parkAirPhase(air);
		// Kinds 4–8 use progress-based ticks: in the air .27 + .73·airPhase, otherwise bird
		// progress capped at .27, so the pre-jump crouch plays before takeoff.
		if (kind >= 4 && kind <= 9) tick = (int) Math.round((air >= 0 ? .27 + .73 * air : Math.min(.27, parkBirdProgress(world[0], world[1], air))) * 64.0);
		// Once landed (bird progress past .27 with no air) the pose stays on tick 64, the last
		// trick frame.
		if (kind >= 4 && kind <= 9 && air < 0 && parkBirdProgress(world[0], world[1], air) > .27) tick = 64;
		// A slide turns the board only for entry 1; outside a slide kinds 5 and 8 or exit 1 do.
		double railProgress = railKind(kind) ? railEntry(world[0], world[1]) : 1; boolean sliding = railProgress < 1, manualRail = kind == 9 || (sliding && entry == 0); boolean rotated = sliding ? entry == 1 : kind == 5 || kind == 8 || exit == 1;
		// Mega kinds 10–12 hold a raw copy of the model for megaAirPose and airLegs. Entry or exit
		// 3 sets the deck's nose sign to −1, reversing its roll direction.
		if (kind >= 10 && kind <= 12) tick = -1; if (sliding) tick = (int) Math.round(railProgress * 64.0); state.unposed = kind == 10 || kind == 11 || kind == 12 ? new Model(false, true, false, model) : null; if (state.unposed != null) state.unposed.vertexGroups = model.vertexGroups; baseRider(model, tick, rotated, state.parkStance); state.deck = boardAt(manualRail ? -1 : tick, rotated, state.wheel, state.source, (int) state.parkDirection * (sliding ? entry == 3 ? -1 : 1 : exit == 3 ? -1 : 1), (int) state.parkDirection); if (manualRail && air >= 0) state.deck.translate(0, -(int) Math.round(38 * motion(tick, false)[1]), 0);
		// Shifting by (0, 4, −32) before parkTilt and back after makes (0, −4, 32) the tilt pivot.
		// Rail lean: yaw, pitch and a (drop, reach) offset depend on kind; the offset is rotated
		// by pitch and yaw and both models are shifted by minus it, all scaled by the contact
		// weight, which fades out over the first 18% of an exit jump.
		if (sliding && entry == 0) { double lift = 38 * motion(tick, false)[1]; double pivot = .30 * segment(railProgress, .12, .32) * (1 - segment(railProgress, .38, .70)); state.deck.translate(0, 4, -32); parkTilt(state.deck, pivot); state.deck.translate(0, -4 - (int) Math.round(lift), 32); } if (railKind(kind)) { double offer = parkContact(world[0], world[1]) * segment(railProgress, .70, 1); if (exit > 0 && air >= 0) offer *= 1 - segment(air, 0, .18); if (kind >= 16) { grind580(model, state, kind - 10, offer); clearFeet(model, state.deck); return; } double yaw = (kind >= 13 ? (kind == 14 ? -.65 : .55) * state.parkDirection : kind == 1 || kind == 3 ? Math.PI / 2 : 0) * offer; double pitch = (kind >= 13 ? (kind == 14 ? -.42 : -.30) * state.parkDirection : kind == 2 ? .22 : kind == 3 ? .20 : 0) * offer;
			parkTilt(model, pitch); parkTilt(state.deck, pitch); turn(model, yaw); turn(state.deck, yaw); double drop = kind == 1 ? -14 : kind == 3 ? -16.5 : -4, reach = kind >= 13 ? -32 * state.parkDirection : kind == 2 ? 32 : kind == 3 ? 48 : 0; double fore = drop * Math.cos(pitch) + reach * Math.sin(pitch), across = reach * Math.cos(pitch) - drop * Math.sin(pitch); int offsetX = -(int) Math.round(across * Math.sin(yaw) * offer), offsetY = -(int) Math.round(fore * offer), offsetZ = -(int) Math.round(across * Math.cos(yaw) * offer); model.translate(offsetX, offsetY, offsetZ); state.deck.translate(offsetX, offsetY, offsetZ); } clearFeet(model, state.deck);
		// Mega airs run between −stance and +stance turns, like kind 15.
		if (kind >= 10 && kind <= 12 && air >= 0) { turn(model, -state.parkStance); turn(state.deck, -state.parkStance); megaAirPose(model, state, kind, air); turn(model, state.parkStance); turn(state.deck, state.parkStance); } }

	/**
	 * Full-strength ollie; bowls and halfpipe exits pass 0 to keep the deck flat.
	 */
	private static void parkOlliePose(Model model, State state, double progress, double roll) { parkOlliePose(model, state, progress, roll, 1); }

	/**
	 * Ollie frame at progress 0..1, placed like baseRider and turned to parkStance, with a flat
	 * rest deck. With a nonzero jumpFraction the deck then pitches up to .68 rad between progress
	 * .12 and .44, is lifted so its lowest vertex sits at Y 0, and each foot is re-aimed by leg()
	 * at where its original spot on the board ends up.
	 */
	private static void parkOlliePose(Model model, State state, double progress, double roll, double jumpFraction) { model.applyTransform(0x7FEE0000 | OLLIE_BASE + (int) Math.round(Math.max(0, Math.min(1, progress)) * OLLIE_STEPS)); int lowest = Integer.MIN_VALUE; for (int[] foot : footLabels) for (int group : foot) if (model.vertexGroups != null && group < model.vertexGroups.length) for (int vertex : model.vertexGroups[group]) lowest = Math.max(lowest, model.vertexY[vertex]); if (lowest == Integer.MIN_VALUE) for (int vertexY : model.vertexY) lowest = Math.max(lowest, vertexY); for (int vertex = 0; vertex < model.numVertices; vertex++) { int x = model.vertexX[vertex], z = model.vertexZ[vertex]; model.vertexX[vertex] = z + 8; model.vertexZ[vertex] = -x; model.vertexY[vertex] += -17 - lowest; } turn(model, state.parkStance); state.deck = boardAt(-1, false, state.wheel, state.source); clearFeet(model, state.deck); double ollie = .68 * jumpFraction * segment(progress, .12, .23) * (1.0 - segment(progress, .25, .44)); if (ollie < 1e-8) return; Model source = new Model(false, true, false, model); source.vertexGroups = model.vertexGroups;
		// The body tilts slightly with the deck (18% of its pitch) less a share of the ramp roll,
		// pivoting at the mean height of label sets 8 and 14; the board target is the ankle offset
		// 10 down and 50 back, rotated with the deck.
		state.deck.translate(0, 10, -50); parkTilt(state.deck, ollie); state.deck.translate(0, -10, 50); int base = Integer.MIN_VALUE; for (int y : state.deck.vertexY) base = Math.max(base, y); state.deck.translate(0, -base, 0); double[] heel = centre(model, rig.skinList[8]), toe = centre(model, rig.skinList[14]); int pitchPivot = (int) Math.round((heel[1] + toe[1]) * .5); model.translate(0, -pitchPivot, 0); parkTilt(model, ollie * .18 - roll * .55 * segment(progress, .12, .23) * (1.0 - segment(progress, .25, .44))); model.translate(0, pitchPivot, 0); for (int side = 0; side < 2; side++) { int defaultFeet = side == 0 ? 12 : 18, defaultShins = side == 0 ? 11 : 17; double[] ankle = centre(source, rig.skinList[defaultFeet]); double[] board = new double[] { ankle[0], ankle[1] + 10, ankle[2] - 50 }; double[] target = new double[] { board[0], board[1] * Math.cos(ollie) + board[2] * Math.sin(ollie) - 10 - base, board[1] * -Math.sin(ollie) + board[2] * Math.cos(ollie) + 50 }; leg(model, source, side, target, 0, true, -state.parkDirection, 0);
			// Lower-shin vertices within 22 units above the old ankle height rotate by the deck
			// pitch about the new ankle, so the foot lies along the tilted board.
			double oldAnkleY = ankle[1], newAnkleY = target[1]; for (int group : rig.skinList[defaultShins]) if (group < model.vertexGroups.length) for (int vertex : model.vertexGroups[group]) if (source.vertexY[vertex] >= oldAnkleY - 22) { double y = model.vertexY[vertex] - newAnkleY, z = model.vertexZ[vertex] - target[2]; model.vertexY[vertex] = (int) Math.round(newAnkleY + y * Math.cos(ollie) + z * Math.sin(ollie)); model.vertexZ[vertex] = (int) Math.round(target[2] + z * Math.cos(ollie) - y * Math.sin(ollie)); } } }

	/**
	 * Mega ramp airs, run in a stance-free frame; kind 10 is a backflip grab. Otherwise flight
	 * (.02–.98) and throwTime (.18–.87) envelopes drive the pose: the body leans back by .75·tuck
	 * and rises, the left hand reaches the deck nose and then carries the deck to the shoulder
	 * while turning it up to 90° about the nose.
	 */
	private static void megaAirPose(Model model, State state, int kind, double progress) { if (kind == 10) { backflipGrab(model, state, progress); return; } double flight = segment(progress, .02, .18) * (1.0 - segment(progress, .87, .98)), throwTime = segment(progress, .18, .36) * (1.0 - segment(progress, .68, .87)); if (flight <= 0) return; Model source = new Model(false, true, false, model); source.vertexGroups = model.vertexGroups; double tuck = flight * (1 - throwTime);
		double[] heel = centre(source, rig.skinList[8]), toe = centre(source, rig.skinList[14]); int pitchPivot = (int) Math.round((heel[1] + toe[1]) * .5); model.translate(0, -pitchPivot, 0); parkTilt(model, -.75 * tuck); model.translate(0, pitchPivot + (int) Math.round(36 * tuck), 0); state.deck.translate(0, -(int) Math.round(24 * tuck), 0);
		// Kind 11 and other kinds differ only in the reach offsets: 35 and 57 against 3 and 73 for
		// the left hand.
		double[] nose = leadingNose(state.deck); double[] left = centre(model, rig.skinList[25]), leftShoulder = centre(model, rig.skinList[20]); double leftSide = leftShoulder[2] >= 0 ? 1 : -1; double[] leftGoal = { lerp(nose[0], leftShoulder[0], throwTime), lerp(nose[1], leftShoulder[1] + (kind == 11 ? 35 : 3), throwTime), lerp(nose[2], leftShoulder[2] + leftSide * (kind == 11 ? 57 : 73), throwTime) }; for (int axis = 0; axis < 3; axis++) leftGoal[axis] = lerp(left[axis], leftGoal[axis], flight); arm(model, 0, leftGoal);
		// Each deck vertex follows the left hand's offset from the nose, scaled by flight, and
		// pitches about the nose by up to π/2 as throwTime reaches 1.
		double[] leftNow = centre(model, rig.skinList[25]); double angle = Math.PI / 2 * throwTime, sin = Math.sin(angle), cos = Math.cos(angle); double shiftX = (leftNow[0] - nose[0]) * flight, shiftY = (leftNow[1] - nose[1]) * flight, shiftZ = (leftNow[2] - nose[2]) * flight; for (int vertex = 0; vertex < state.deck.numVertices; vertex++) { double y = state.deck.vertexY[vertex] - nose[1], z = state.deck.vertexZ[vertex] - nose[2]; state.deck.vertexX[vertex] += (int) Math.round(shiftX); state.deck.vertexY[vertex] = (int) Math.round(nose[1] + y * cos + z * sin + shiftY); state.deck.vertexZ[vertex] = (int) Math.round(nose[2] + z * cos - y * sin + shiftZ); }
		// Both feet aim at their raw ankle positions, carried along with the deck while the deck
		// is still under them (1 − throwTime).
		for (int side = 0; side < 2; side++) { double[] ankle = centre(source, rig.skinList[side == 0 ? 12 : 18]); ankle[0] += shiftX * (1 - throwTime); ankle[1] += (shiftY - 24 * tuck) * (1 - throwTime); ankle[2] += shiftZ * (1 - throwTime); leg(model, source, side, ankle, 0, false, side == 0 ? 1 : -1, tuck); }
		// The right arm stretches out from its shoulder label set as the deck is thrown, 48 or 73
		// units sideways depending on kind.
		if (throwTime > 0 && state.unposed != null) airLegs(model, state.unposed, kind, progress, throwTime); double[] right = centre(model, rig.skinList[28]), rightHand = centre(model, rig.skinList[33]); double rightSide = right[2] >= 0 ? 1 : -1; arm(model, 1, new double[] { lerp(rightHand[0], right[0], throwTime), lerp(rightHand[1], right[1] + (kind == 11 ? 18 : 3), throwTime), lerp(rightHand[2], right[2] + rightSide * (kind == 11 ? 48 : 73), throwTime) });
		state.deck.light(72, 850, -30, -50, -30, true); }

	/**
	 * Blends the leg vertices (label sets 9 and 15) toward a running frame applied to the raw
	 * model: kind 12 uses the zeroed step 80, others cycle the stride twice over progress .18–.76.
	 * Example progress .47: (.29 / .58) × 160 = 80, and floorMod gives step 0. The running pose
	 * gets the same quarter turn and is aligned by the midpoint of label sets 8 and 14 before
	 * blending.
	 */
	private static void airLegs(Model model, Model frameTemplate, int kind, double progress, double blend) { Model pose = new Model(false, true, false, frameTemplate); pose.vertexGroups = frameTemplate.vertexGroups; pose.applyTransform(0x7FEE0000 | RUN_BASE + (kind == 12 ? RUN_STEPS : Math.floorMod((int) Math.round((progress - .18) / .58 * RUN_STEPS * 2), RUN_STEPS))); for (int vertex = 0; vertex < pose.numVertices; vertex++) { int x = pose.vertexX[vertex]; pose.vertexX[vertex] = pose.vertexZ[vertex] + 8; pose.vertexZ[vertex] = -x; } double[] heel = centre(model, rig.skinList[8]), toe = centre(model, rig.skinList[14]), poseHeel = centre(pose, rig.skinList[8]), poseToe = centre(pose, rig.skinList[14]); double[] offset = { (heel[0] + toe[0] - poseHeel[0] - poseToe[0]) * .5, (heel[1] + toe[1] - poseHeel[1] - poseToe[1]) * .5, (heel[2] + toe[2] - poseHeel[2] - poseToe[2]) * .5 }; boolean[] legs = new boolean[model.numVertices]; for (int skin : new int[] { 9, 15 }) for (int group : rig.skinList[skin]) if (group < model.vertexGroups.length) for (int vertex : model.vertexGroups[group]) legs[vertex] = true; for (int vertex = 0; vertex < model.numVertices; vertex++) if (legs[vertex]) { model.vertexX[vertex] = (int) Math.round(lerp(model.vertexX[vertex], pose.vertexX[vertex] + offset[0], blend)); model.vertexY[vertex] = (int) Math.round(lerp(model.vertexY[vertex], pose.vertexY[vertex] + offset[1], blend)); model.vertexZ[vertex] = (int) Math.round(lerp(model.vertexZ[vertex], pose.vertexZ[vertex] + offset[2], blend)); } }

	/**
	 * Grab tuck with the left hand drawn to the deck nose, then a full pitch turn of rider and
	 * deck between .18 and .82; shifting by 86 and back makes Y −86 the pivot.
	 */
	private static void backflipGrab(Model model, State state, double progress) { double pull = segment(progress, .02, .17) * (1.0 - segment(progress, .84, .98)); grabTuck(model, state, pull); if (pull > 0) { double[] nose = leadingNose(state.deck), hand = centre(model, rig.skinList[25]); arm(model, 0, new double[] { lerp(hand[0], nose[0], pull), lerp(hand[1], nose[1], pull), lerp(hand[2], nose[2], pull) }); } double twist = TAU * segment(progress, .18, .82); model.translate(0, 86, 0); state.deck.translate(0, 86, 0); parkTilt(model, twist); parkTilt(state.deck, twist); model.translate(0, -86, 0); state.deck.translate(0, -86, 0); }

	/**
	 * Inverted-grab frames with the left hand drawn to the grip point; with pull 0 only the raw
	 * pose is restored.
	 */
	private static void muteGrab(Model model, State state, double pull) { grabTuck(model, state, pull, INVERT_GRAB_BASE); if (pull <= 0) return; double[] grip = muteGrip(state.deck); double[] hand = centre(model, rig.skinList[25]); arm(model, 0, new double[] { lerp(hand[0], grip[0], pull), lerp(hand[1], grip[1], pull), lerp(hand[2], grip[2], pull) }); }
	/**
	 * Deck vertex nearest (16, −17, −20) by squared distance with the Y term weighted by 4, so
	 * height counts more than position along the deck.
	 */
	private static double[] muteGrip(Model model) { int best = 0; double score = Double.POSITIVE_INFINITY; for (int vertex = 0; vertex < model.numVertices; vertex++) { double value = Math.pow(model.vertexX[vertex] - 16, 2) + 4 * Math.pow(model.vertexY[vertex] + 17, 2) + Math.pow(model.vertexZ[vertex] + 20, 2); if (value < score) { score = value; best = vertex; } } return new double[] { model.vertexX[best], model.vertexY[best], model.vertexZ[best] }; }

	/** Tilt and turn angles in radians for a Mc Twist at the given progress. */
	public static double[] mcTwistAngles(double progress, double direction) { double spin = segment(progress, .10, .90); return new double[] { -TAU * spin, -9.42477796076938 * spin * direction }; }

	/**
	 * Mute grab, then the mcTwistAngles turns about the Y −86 pivot; the roll happens with the
	 * rider yawed by .22 rad toward direction, and that offset is undone together with the spin
	 * yaw.
	 */
	private static void mcTwist(Model model, State state, double progress) { muteGrab(model, state, segment(progress, .02, .16) * (1.0 - segment(progress, .82, .97))); double[] angles = mcTwistAngles(progress, state.parkDirection); double roll = angles[0], yaw = angles[1]; double heel = 0.22 * state.parkDirection;
		model.translate(0, 86, 0); state.deck.translate(0, 86, 0); turn(model, -heel); turn(state.deck, -heel); parkTilt(model, roll); parkTilt(state.deck, roll); turn(model, heel + yaw); turn(state.deck, heel + yaw); model.translate(0, -86, 0); state.deck.translate(0, -86, 0); }

	/**
	 * Grab, then flip rider and deck by π·plant about Y −86 and swing both about the shoulder
	 * (label set 6) so the line from it to the hip midpoint turns toward straight up (−Y). The
	 * right hand then reaches 55 below the root, and both models shift so that hand moves toward
	 * the origin, scaled by plant.
	 */
	private static void handplant(Model model, State state, double progress) { double plant = segment(progress, .08, .32) * (1.0 - segment(progress, .70, .96)); muteGrab(model, state, plant); model.translate(0, 86, 0); state.deck.translate(0, 86, 0); parkTilt(model, Math.PI * plant); parkTilt(state.deck, Math.PI * plant); model.translate(0, -86, 0); state.deck.translate(0, -86, 0); double[] shoulder = centre(model, rig.skinList[6]), heel = centre(model, rig.skinList[8]), toe = centre(model, rig.skinList[14]); double[] boardAxis = unit(sub(new double[] { (heel[0] + toe[0]) * .5, (heel[1] + toe[1]) * .5, (heel[2] + toe[2]) * .5 }, shoulder)); double[] upright = unit(new double[] { boardAxis[0] * (1 - plant), lerp(boardAxis[1], -1, plant), boardAxis[2] * (1 - plant) }); alignHeld(model, shoulder, boardAxis, upright); alignHeld(state.deck, shoulder, boardAxis, upright);
		double[] rootAfter = centre(model, rig.skinList[6]); double[] hand = centre(model, rig.skinList[33]); arm(model, 1, new double[] { lerp(hand[0], rootAfter[0], plant), lerp(hand[1], rootAfter[1] + 55, plant), lerp(hand[2], rootAfter[2], plant) }); double[] currentHand = centre(model, rig.skinList[33]); int shiftX = -(int) Math.round(currentHand[0] * plant), shiftY = -(int) Math.round(currentHand[1] * plant), shiftZ = -(int) Math.round(currentHand[2] * plant); model.translate(shiftX, shiftY, shiftZ); state.deck.translate(shiftX, shiftY, shiftZ); }

	/**
	 * Rotates every vertex about pivot by the rotation that takes from onto to, rounding to
	 * integers.
	 */
	private static void alignHeld(Model model, double[] pivot, double[] from, double[] to) { for (int vertex = 0; vertex < model.numVertices; vertex++) { double[] point = rotateBetween(sub(new double[] { model.vertexX[vertex], model.vertexY[vertex], model.vertexZ[vertex] }, pivot), from, to); model.vertexX[vertex] = (int) Math.round(point[0] + pivot[0]); model.vertexY[vertex] = (int) Math.round(point[1] + pivot[1]); model.vertexZ[vertex] = (int) Math.round(point[2] + pivot[2]); } }

	/**
	 * Mean of the vertices within 6 units of the smallest Z; the count guard keeps an empty model
	 * at the origin.
	 */
	private static double[] leadingNose(Model model) { int most = Integer.MAX_VALUE; for (int z : model.vertexZ) most = Math.min(most, z); double[] total = new double[3]; int count = 0; for (int vertex = 0; vertex < model.numVertices; vertex++) if (model.vertexZ[vertex] <= most + 6) { total[0] += model.vertexX[vertex]; total[1] += model.vertexY[vertex]; total[2] += model.vertexZ[vertex]; count++; } for (int axis = 0; axis < 3; axis++) total[axis] /= Math.max(1, count); return total; }

	/**
	 * Rotation in the Y-Z plane: with roll π/2 a point at (y 0, z 1) ends at (y 1, z 0).
	 */
	private static void parkTilt(Model model, double roll) { double sin = Math.sin(roll), cos = Math.cos(roll); for (int vertex = 0; vertex < model.numVertices; vertex++) { double y = model.vertexY[vertex], z = model.vertexZ[vertex]; model.vertexY[vertex] = (int) Math.round(y * cos + z * sin); model.vertexZ[vertex] = (int) Math.round(z * cos - y * sin); } }

	/**
	 * Lifts the merged rider and deck onto the park surface. The shift is surface height plus deck
	 * clearance minus lift minus approach: approach (−surfaceHeight − 16) cancels the tile height
	 * and a 16-unit offset, and lift is the 38·bob rise already built into rider and deck, so it
	 * is not counted twice.
	 */
	private static Model parkAttach(Model model, Player player, State state) {
		if (BowlLayout.animation(player.emoteAnimation)) return bowlAttach(model, player, state);
		// Pad modes 0 and 4 are posed with a flat ollie deck, so only other modes subtract a trick
		// lift; clearance comes from ManualPad580 at the current park position and heading.
		if (ManualPad580.padAnimation(player.emoteAnimation)) { double[] world = parkWorld(player), pad = ManualPad580.motion(player.emoteAnimation, world[1]); int tick = pad[1] < 0 ? -1 : (int) Math.round(pad[1] * 64.0); double manualLift = tick >= 0 && pad[2] != 0 && pad[2] != 4 ? 38 * motion(tick, pad[2] == 1)[1] : 0.0; double approach = -state.surfaceHeight - 16; double railAim = pad[0] - manualLift; double rail = ManualPad580.clearance(state.deck, world[0], world[1], player.orientation * Math.PI / 1024.0, railAim); int manualTarget = (int) Math.round(pad[0] + rail - approach - manualLift); model.translate(0, -manualTarget, 0); model.calculateDistances(); model.fits_on_single_square = true; CapeDepthBuffer.enableForNeitiznot(model); return model; }
		if (MiniHalfpipe567.animation(player.emoteAnimation)) return halfpipeAttach(model, player, state); double[] world = parkWorld(player), motion = parkMotion(player.emoteAnimation, world[0], world[1]);
		// No lift while grounded, for emote 16832 or for 15920..15922; only indices 0..3 and 13 up
		// (other than 16832) use the rail entry progress below.
		double lift = motion[1] < 0 || player.emoteAnimation == 16832 || (player.emoteAnimation >= 15920 && player.emoteAnimation <= 15922) ? 0 : 38 * motion(parkAirPhase(motion[1]), false)[1]; int index = player.emoteAnimation - 15910, rail = index >= 4 && (index < 13 || player.emoteAnimation == 16832) ? 0 : 1;
		// Index 9 never lifts, index 6 lifts by bird progress, and a rail slide lifts by its entry
		// progress, matching how parkPose chose ticks.
		if (index == 9) lift = 0; if (index == 6) lift = 38 * motion((int) Math.round(parkBirdProgress(world[0], world[1], motion[1]) * 64.0), false)[1]; double progress = rail != 0 ? railEntry(world[0], world[1]) : 1; if (progress < 1) lift = 38 * motion((int) Math.round(progress * 64.0), false)[1];
		// Only extended rails ask ManualPad580 for deck clearance; other moves use 0.
		double clearance = ManualPad580.extendedRail(player.emoteAnimation) ? ManualPad580.railClearance(state.deck, world[0], world[1], player.orientation * Math.PI / 1024.0, motion[2], motion[0] - lift) : 0;
		// The ramp roll is applied before the vertical shift.
		parkTilt(model, motion[2]); int target = (int) Math.round(motion[0] + clearance - (-state.surfaceHeight - 16) - lift); model.translate(0, -target, 0); model.calculateDistances(); model.fits_on_single_square = true; CapeDepthBuffer.enableForNeitiznot(model); return model; }

	/**
	 * Manual pad moves: modes 0 and 4 use a flat ollie (mode 4 also spins the deck a full turn
	 * over .25–.82), other modes the trick pose, with mode 1 turning the board and mode 3
	 * reversing its nose. Coping moves then grind; otherwise a nonzero motion[3] tips into a blunt
	 * pose and both models are raised so the deck's lowest vertex sits at Y 0.
	 */
	private static void manualPadPose(Model model, Player player, State state) { double[] world = parkWorld(player), motion = ManualPad580.motion(player.emoteAnimation, world[1]); int tick = motion[1] < 0 ? -1 : (int) Math.round(motion[1] * 64.0); boolean rotated = motion[2] == 1; state.wheel = world[1] * 128.0 / WHEEL_RADIUS % TAU; if (tick >= 0 && (motion[2] == 0 || motion[2] == 4)) { parkOlliePose(model, state, motion[1], 0); if (motion[2] == 4) turn(state.deck, TAU * segment(motion[1], .25, .82) * state.parkDirection); } else { baseRider(model, tick, rotated, state.parkStance); state.deck = boardAt(tick, rotated, state.wheel, state.source, (int) state.parkDirection * (motion[2] == 3 ? -1 : 1), (int) state.parkDirection); } if (ManualPad580.coping(player.emoteAnimation)) grind580(model, state, ManualPad580.index(player.emoteAnimation), motion[4]); else if (Math.abs(motion[3]) > 1e-8) { halfpipeBluntPose(model, state, motion[3] * state.parkDirection); int base = Integer.MIN_VALUE; for (int y : state.deck.vertexY) base = Math.max(base, y); model.translate(0, -base, 0); state.deck.translate(0, -base, 0); } clearFeet(model, state.deck); }

	/**
	 * Grind lean from ManualPad580 table data, applied between −stance and +stance turns: yaw and
	 * pitch scaled by blend, indices 7 and up using the blunt pose for the pitch. data[2] and
	 * data[3] are a contact offset rotated by pitch and yaw, and both models move by minus it.
	 */
	private static void grind580(Model model, State state, int index, double blend) { double[] data = ManualPad580.grind(index); double yaw = data[0] * blend, pitch = data[1] * blend; turn(model, -state.parkStance); turn(state.deck, -state.parkStance); if (index == 7 || index == 8 || index >= 9) halfpipeBluntPose(model, state, pitch); else { parkTilt(model, pitch); parkTilt(state.deck, pitch); } turn(model, yaw); turn(state.deck, yaw); double fore = data[3] * Math.cos(pitch) + data[2] * Math.sin(pitch), across = data[2] * Math.cos(pitch) - data[3] * Math.sin(pitch); int offsetX = -(int) Math.round(across * Math.sin(yaw) * blend), offsetY = -(int) Math.round(fore * blend), offsetZ = -(int) Math.round(across * Math.cos(yaw) * blend); model.translate(offsetX, offsetY, offsetZ); state.deck.translate(offsetX, offsetY, offsetZ); turn(model, state.parkStance); turn(state.deck, state.parkStance); }

	/**
	 * Bowl grind: like grind580 but yaw is mirrored by wallSide and the profile comes from
	 * SkateBowl582.
	 */
	private static void bowlGrind586(Model model, State state, int index, double blend, int wallSide) { int kind = SkateBowl582.miniGrindKind(index); double[] data = SkateBowl582.grindProfile(index); double yaw = data[0] * blend * wallSide, pitch = data[1] * blend;
		if (MiniHalfpipe567.blunt(kind) || MiniHalfpipe567.rearTruck(kind)) halfpipeBluntPose(model, state, pitch); else { parkTilt(model, pitch); parkTilt(state.deck, pitch); }
		turn(model, yaw); turn(state.deck, yaw);
		// Blunt kinds instead shift both models so the centre of the deck's lowest vertices
		// (within 1 unit of its largest Y) moves to the origin, scaled by blend.
		if (MiniHalfpipe567.blunt(kind)) { int top = Integer.MIN_VALUE; for (int y : state.deck.vertexY) top = Math.max(top, y); double pivotX = 0, pivotZ = 0, held = 0; for (int vertex = 0; vertex < state.deck.numVertices; vertex++) if (state.deck.vertexY[vertex] >= top - 1) { pivotX += state.deck.vertexX[vertex]; pivotZ += state.deck.vertexZ[vertex]; held++; } int shiftX = -(int) Math.round(pivotX / Math.max(1, held) * blend), shiftY = -(int) Math.round(top * blend), shiftZ = -(int) Math.round(pivotZ / Math.max(1, held) * blend); model.translate(shiftX, shiftY, shiftZ); state.deck.translate(shiftX, shiftY, shiftZ); }
		else { double fore = data[3] * Math.cos(pitch) + data[2] * Math.sin(pitch), across = data[2] * Math.cos(pitch) - data[3] * Math.sin(pitch); int shiftX = -(int) Math.round(across * Math.sin(yaw) * blend), shiftY = -(int) Math.round(fore * blend), shiftZ = -(int) Math.round(across * Math.cos(yaw) * blend); model.translate(shiftX, shiftY, shiftZ); state.deck.translate(shiftX, shiftY, shiftZ); } }

	/**
	 * Poses bowl moves from a SkateBowl582 sample. The raw model is kept for grabs, and the wheels
	 * roll with sample x + y.
	 */
	private static void bowlPose(Model model, Player player, State state) { BowlLayout.Sample sample = SkateBowl582.motion(player); int kind = BowlLayout.kind(player.emoteAnimation); SkateBowl582.phase(player);
		state.unposed = new Model(false, true, false, model); state.unposed.vertexGroups = model.vertexGroups; state.wheel = (sample.x + sample.y) * 128.0 / WHEEL_RADIUS; int tick = sample.air < 0 || sample.flip == 0 ? -1 : (int) Math.round(sample.air * 64.0);
		// Kinds 14 and 30 start from the rest pose and flat deck that mcTwist expects. In the air,
		// flip 0 is a flat ollie and other flips a trick pose; on the ground a pump crouches by
		// 15.36·load ticks (load 1 gives tick 15, near motion's air peak at .24) while leg() keeps
		// both feet at their standing ankles.
		if (kind == 14 || kind == 30) { baseRider(model, -1, false, state.parkStance); state.deck = boardAt(-1, false, state.wheel, state.source); }
		else if (sample.air >= 0 && sample.flip == 0) parkOlliePose(model, state, sample.air, 0, 0);
		else if (sample.air >= 0) { baseRider(model, tick, sample.flip == 3, state.parkStance); state.deck = boardAt(tick, sample.flip == 3, state.wheel, state.source, (int) state.parkDirection * (sample.flip == 2 ? -1 : 1), (int) state.parkDirection); }
		else { Model top = new Model(false, true, false, model); top.vertexGroups = model.vertexGroups; baseRider(top, -1, false, state.parkStance); baseRider(model, (int) Math.round(15.36 * sample.load), false, state.parkStance); state.deck = boardAt(-1, false, state.wheel, state.source); if (sample.load > 0) for (int side = 0; side < 2; side++) leg(model, top, side, centre(top, rig.skinList[side == 0 ? 12 : 18]), 0, true, -state.parkDirection, 0); }
		// bowlDeckYaw holds the half turns finishPark added after bowl spins.
		turn(state.deck, state.bowlDeckYaw); clearFeet(model, state.deck);
		if (BowlLayout.grind(kind)) bowlGrind586(model, state, kind - 16, sample.contact, BowlLayout.wallSide(player.emoteAnimation));
		// Twists, backflips and mega airs run between −stance and +stance turns.
		if (kind == 14 || kind == 30 || (sample.air >= 0 && (kind == 15 || kind == 31 || kind == 32))) { turn(model, -state.parkStance); turn(state.deck, -state.parkStance); if (kind == 14 || kind == 30) mcTwist(model, state, sample.trickProgress); else if (kind == 15) backflipGrab(model, state, sample.air); else megaAirPose(model, state, kind == 31 ? 11 : 12, sample.air); turn(model, state.parkStance); turn(state.deck, state.parkStance); }
		// Spins over .15–.85 of the trick: a full turn for kinds 8, 29 and 33, 1.5 turns (3π) for
		// kind 13.
		double spin = (kind == 8 || kind == 29 || kind == 33 ? TAU : kind == 13 ? 9.42477796076938 : 0) * segment(sample.trickProgress, .15, .85) * state.parkDirection; turn(model, spin); turn(state.deck, spin);
		// The sample's pitch, roll and yaw are applied last, the yaw relative to the player's
		// facing.
		parkTilt(model, sample.pitch); parkTilt(state.deck, sample.pitch); bowlRoll(model, sample.roll); bowlRoll(state.deck, sample.roll); double yaw = sample.yaw - player.orientation * Math.PI / 1024.0; turn(model, yaw); turn(state.deck, yaw); }

	/**
	 * Rotation in the X-Y plane, used for the bowl's sideways lean.
	 */
	private static void bowlRoll(Model model, double radians) { double cos = Math.cos(radians), sin = Math.sin(radians); for (int vertex = 0; vertex < model.numVertices; vertex++) { int x = model.vertexX[vertex], y = model.vertexY[vertex]; model.vertexX[vertex] = (int) Math.round(x * cos - y * sin); model.vertexY[vertex] = (int) Math.round(y * cos + x * sin); } }

	/**
	 * The offset between the sample position and the player's park position, turned into model
	 * axes by the heading and scaled by 128, moves the pair sideways; clearance is queried at the
	 * shifted park point.
	 */
	private static Model bowlAttach(Model model, Player player, State state) { BowlLayout.Sample sample = SkateBowl582.motion(player); double[] world = parkWorld(player); double heading = player.orientation * Math.PI / 1024.0, cos = Math.cos(heading), sin = Math.sin(heading); int localX = (int) Math.round(((sample.x - world[0]) * cos - (sample.y - world[1]) * sin) * 128.0), localZ = (int) Math.round(((sample.y - world[1]) * cos + (sample.x - world[0]) * sin) * 128.0); int tick = sample.air < 0 || sample.flip == 0 ? -1 : (int) Math.round(sample.air * 64.0); double lift = tick < 0 ? 0 : 38 * motion(tick, sample.flip == 3)[1]; double y = sample.h - lift; int target = (int) Math.round(y + SkateBowl582.clearance(state.deck, world[0] + (localX * cos + localZ * sin) / 128.0, world[1] + (localZ * cos - localX * sin) / 128.0, heading, y) - (-state.surfaceHeight - 16)); model.translate(localX, -target, localZ); model.calculateDistances(); model.fits_on_single_square = true; CapeDepthBuffer.enableForNeitiznot(model); return model; }

	/**
	 * Poses mini halfpipe moves from MiniHalfpipe567 motion: exits, kind 11 ollies, pumps for
	 * kinds 1 and 2, or the trick pose. The wheels roll only for kinds 0, 1 and 16. Kinds 33–35
	 * keep a raw copy for their grabs.
	 */
	private static void halfpipePose(Model model, Player player, State state) { double[] world = parkWorld(player), motion = MiniHalfpipe567.motion(player, world[0], world[1]); int kind = MiniHalfpipe567.kind(player.emoteAnimation), entry = MiniHalfpipe567.entry(player.emoteAnimation); if (kind >= 33 && kind <= 35) { state.unposed = new Model(false, true, false, model); state.unposed.vertexGroups = model.vertexGroups; } state.wheel = ((kind == 0 || kind == 1 || kind == 16) ? (world[1] + motion[4]) * 128.0 / WHEEL_RADIUS : 0) % TAU; int tick = motion[3] < 0 ? -1 : (int) Math.round(motion[3] * 64.0); boolean rotated = kind == 13 || entry == 3;
		if (MiniHalfpipe567.exit(kind)) halfpipeExitPose(model, player, state, kind);
		else if (kind == 11) parkOlliePose(model, state, MiniHalfpipe567.phase(player), 0);
		else if (kind == 1 || kind == 2) halfpipePumpPose(model, player, state);
		else { baseRider(model, tick, rotated, state.parkStance); state.deck = boardAt(tick, rotated, state.wheel, state.source, (int) state.parkDirection * (kind == 14 || entry == 2 ? -1 : 1), (int) state.parkDirection); }
		// A saved deck flip turns the deck half a turn before the feet are checked.
		if (state.parkDeckFlipped) turn(state.deck, Math.PI);
		clearFeet(model, state.deck);
		// Air tricks in a stance-free frame: 33 mcTwist, 34 backflip grab, 35 handplant.
		if (kind >= 33 && kind <= 35) { double airProgress = MiniHalfpipe567.phase(player); turn(model, -state.parkStance); turn(state.deck, -state.parkStance); if (kind == 33) mcTwist(model, state, airProgress); else if (kind == 34) backflipGrab(model, state, airProgress); else handplant(model, state, airProgress); turn(model, state.parkStance); turn(state.deck, state.parkStance); }
		// Blunt and rear-truck kinds tip through halfpipeBluntPose; others tilt rider and deck
		// together.
		if (MiniHalfpipe567.blunt(kind) || MiniHalfpipe567.rearTruck(kind)) halfpipeBluntPose(model, state, motion[1]); if (!MiniHalfpipe567.blunt(kind) && !MiniHalfpipe567.rearTruck(kind)) { parkTilt(model, motion[1]); parkTilt(state.deck, motion[1]); }
		turn(model, motion[2]); turn(state.deck, motion[2]);
		// Blunt stalls shift both models so the centre of the deck's lowest vertices goes toward
		// the origin, eased in over .28 and out after .80 of the pose phase, and delayed for
		// entries until trick phase .32–.40.
		if (MiniHalfpipe567.blunt(kind)) { double posePhase = MiniHalfpipe567.posePhase(player); double side = segment(posePhase, 0, .28) * (1 - segment(posePhase, .80, 1)); if (entry > 0) side *= segment(MiniHalfpipe567.trickPhase(player), .32, .40); int base = Integer.MIN_VALUE; for (int y : state.deck.vertexY) base = Math.max(base, y); double pivotX = 0, pivotZ = 0, held = 0; for (int vertex = 0; vertex < state.deck.numVertices; vertex++) if (state.deck.vertexY[vertex] >= base - 1) { pivotX += state.deck.vertexX[vertex]; pivotZ += state.deck.vertexZ[vertex]; held++; } int shiftX = -(int) Math.round(pivotX / Math.max(1, held) * side), shiftY = -(int) Math.round(base * side), shiftZ = -(int) Math.round(pivotZ / Math.max(1, held) * side); model.translate(shiftX, shiftY, shiftZ); state.deck.translate(shiftX, shiftY, shiftZ); }
		// Stalls and grinds shift the pair by a kind-specific contact offset, rotated by the
		// halfpipe pitch and yaw and weighted by a transfer envelope (disasters start later, at
		// .34).
		if ((kind >= 3 && kind <= 10) || MiniHalfpipe567.disaster(kind) || MiniHalfpipe567.crook(kind) || MiniHalfpipe567.rearTruck(kind)) { double posePhase = MiniHalfpipe567.posePhase(player); double transfer = segment(posePhase, 0, .20) * (1 - segment(posePhase, .80, 1)); if (MiniHalfpipe567.crook(kind) || MiniHalfpipe567.rearTruck(kind)) transfer = segment(posePhase, 0, .22) * (1 - segment(posePhase, .80, 1)); if (MiniHalfpipe567.disaster(kind)) transfer = segment(posePhase, .34, .42) * (1 - segment(posePhase, .82, 1)); if (entry > 0) transfer *= segment(MiniHalfpipe567.trickPhase(player), .32, .40); double fore = kind == 3 || kind == 8 || MiniHalfpipe567.disaster(kind) ? -14 : kind == 5 || kind == 6 || kind == 10 ? -16 : -4; double across = MiniHalfpipe567.rearTruck(kind) ? 32 : MiniHalfpipe567.crook(kind) ? -32 : kind == 5 ? -48 : kind == 6 || kind == 10 ? 48 : kind == 9 ? 32 : 0; double rotatedFore = fore * Math.cos(motion[1]) + across * Math.sin(motion[1]), rotatedAcross = across * Math.cos(motion[1]) - fore * Math.sin(motion[1]); int shiftX = -(int) Math.round(rotatedAcross * Math.sin(motion[2]) * transfer), shiftY = -(int) Math.round(rotatedFore * transfer), shiftZ = -(int) Math.round(rotatedAcross * Math.cos(motion[2]) * transfer); model.translate(shiftX, shiftY, shiftZ); state.deck.translate(shiftX, shiftY, shiftZ); }
		// motion[5] adds a final tilt to rider and deck.
		parkTilt(model, motion[5]); parkTilt(state.deck, motion[5]); }

	/**
	 * Halfpipe exits: a flat ollie pose plus a small kick tilt up to .18 rad about (0, −10, 50)
	 * between progress .12 and .31, lifted back if the deck drops below 0. Kind 17 swaps in a
	 * trick-pose deck from progress .28.
	 */
	private static void halfpipeExitPose(Model model, Player player, State state, int kind) { double progress = MiniHalfpipe567.exitPosePhase(MiniHalfpipe567.phase(player)); parkOlliePose(model, state, progress, 0, 0); double kipup = .18 * segment(progress, .12, .23) * (1 - segment(progress, .23, .31)); if (kipup > 0) { model.translate(0, 10, -50); state.deck.translate(0, 10, -50); parkTilt(model, kipup); parkTilt(state.deck, kipup); model.translate(0, -10, 50); state.deck.translate(0, -10, 50); int base = Integer.MIN_VALUE; for (int y : state.deck.vertexY) base = Math.max(base, y); if (base > 0) { model.translate(0, -base, 0); state.deck.translate(0, -base, 0); } } if (kind == 17 && progress >= .28) { state.deck = boardAt((int) Math.round(progress * 64.0), false, state.wheel, state.source, (int) state.parkDirection, 1); clearFeet(model, state.deck); } }

	/**
	 * The deck tips by the full roll, the body by 12% of it about the height of label set 8, and
	 * each foot follows its ankle rotated by roll.
	 */
	private static void halfpipeBluntPose(Model model, State state, double roll) { Model source = new Model(false, true, false, model); source.vertexGroups = model.vertexGroups; parkTilt(state.deck, roll); double pivot = centre(model, rig.skinList[8])[1]; model.translate(0, -(int) Math.round(pivot), 0); parkTilt(model, roll * .12); model.translate(0, (int) Math.round(pivot), 0); double sin = Math.sin(roll), cos = Math.cos(roll);
		for (int side = 0; side < 2; side++) { double[] ankle = centre(source, rig.skinList[side == 0 ? 12 : 18]), rocked = new double[] { ankle[0], ankle[1] * cos + ankle[2] * sin, ankle[2] * cos - ankle[1] * sin }; leg(model, source, side, rocked, 0, true, -state.parkDirection, 0);
			// Lower-shin vertices within 22 units above the ankle are rebuilt from the raw copy,
			// rotated by roll about the rocked ankle.
			for (int group : rig.skinList[side == 0 ? 11 : 17]) if (group < model.vertexGroups.length) for (int point : model.vertexGroups[group]) if (source.vertexY[point] >= ankle[1] - 22) { double y = source.vertexY[point] - ankle[1], z = source.vertexZ[point] - ankle[2]; model.vertexX[point] = source.vertexX[point]; model.vertexY[point] = (int) Math.round(rocked[1] + y * cos + z * sin); model.vertexZ[point] = (int) Math.round(rocked[2] + z * cos - y * sin); } } }

	/**
	 * Halfpipe pump: kind 2 uses .75 sin(π·progress), others MiniHalfpipe567.pump. 15.36·pump
	 * picks the crouch tick (pump 1 gives 15), and leg() pins both feet to the upright pose's
	 * ankles.
	 */
	private static void halfpipePumpPose(Model model, Player player, State state) { Model source = new Model(false, true, false, model); source.vertexGroups = model.vertexGroups; baseRider(source, -1, false, state.parkStance); double progress = MiniHalfpipe567.phase(player), pump = MiniHalfpipe567.kind(player.emoteAnimation) == 2 ? .75 * Math.sin(Math.PI * progress) : MiniHalfpipe567.pump(progress); baseRider(model, (int) Math.round(15.36 * pump), false, state.parkStance); state.deck = boardAt(-1, false, state.wheel, state.source); if (pump > 1e-8) for (int side = 0; side < 2; side++) leg(model, source, side, centre(source, rig.skinList[side == 0 ? 12 : 18]), 0, true, -state.parkDirection, 0); }

	/**
	 * Moves the pair sideways and forward by motion[4] tiles along the heading, queries clearance
	 * at the matching park point, then lifts it as parkAttach does.
	 */
	private static Model halfpipeAttach(Model model, Player player, State state) { double[] world = parkWorld(player), motion = MiniHalfpipe567.motion(player, world[0], world[1]); int tick = motion[3] < 0 ? -1 : (int) Math.round(motion[3] * 64.0); double lift = tick < 0 ? 0 : 38 * motion(tick, MiniHalfpipe567.kind(player.emoteAnimation) == 13 || MiniHalfpipe567.entry(player.emoteAnimation) == 3)[1]; if (MiniHalfpipe567.kind(player.emoteAnimation) == 17 && MiniHalfpipe567.exitPosePhase(MiniHalfpipe567.phase(player)) < .28) lift = 0; double approach = -state.surfaceHeight - 16; double heading = player.orientation * Math.PI / 1024.0; int sideways = -(int) Math.round(motion[4] * 128.0 * Math.sin(heading)), forward = (int) Math.round(motion[4] * 128.0 * Math.cos(heading)); double worldX = world[0] + (sideways * Math.cos(heading) + forward * Math.sin(heading)) / 128.0, worldY = world[1] + (forward * Math.cos(heading) - sideways * Math.sin(heading)) / 128.0; double nearest = MiniHalfpipe567.clearance(state.deck, worldX, worldY, heading, motion[0] - lift); int target = (int) Math.round(motion[0] + nearest - approach - lift); model.translate(sideways, -target, forward); model.calculateDistances(); model.fits_on_single_square = true; CapeDepthBuffer.enableForNeitiznot(model); return model; }

	/**
	 * Marks with −1 each face whose three corners all belong to vertex group 0. It works on a
	 * clone of faceDrawType, or a new zero array when there is none, so the original array object
	 * is left as it was.
	 */
	private static void hideRootMarker(Model model) { if (model.vertexGroups == null || model.vertexGroups.length == 0) return; boolean[] hidden = new boolean[model.numVertices]; for (int index : model.vertexGroups[0]) hidden[index] = true; model.faceDrawType = model.faceDrawType == null ? new int[model.numTriangles] : model.faceDrawType.clone(); for (int face = 0; face < model.numTriangles; face++) if (hidden[model.facePointA[face]] && hidden[model.facePointB[face]] && hidden[model.facePointC[face]]) model.faceDrawType[face] = -1; }
	/**
	 * The push pose only runs between tricks.
	 */
	private static void ridePose(Model model, State state) { baseRider(model, state.phase, state.tre, state.stance); state.deck = boardAt(state.phase, state.tre, state.wheel, state.source); clearFeet(model, state.deck); if (state.phase < 0 && state.pushPhase >= 0) pushPose(model, state); }

	/**
	 * Applies the trick or rest frame and places the feet at Y −17, lifted by 38·bob and by flip,
	 * then quarter-turns the model and turns it to stance. Frame slot: 0 for tick < 0, else 1 +
	 * tick, plus 65 for treflip; treflip tick 10 gives slot 76.
	 */
	private static void baseRider(Model model, int tick, boolean treflip, double stance) {
		model.applyTransform(0x7FEE0000 | (tick < 0 ? 0 : 1 + (treflip ? TRICK_TICKS : 0) + tick));
		double[] motion = motion(tick, treflip);
		int lowest = Integer.MIN_VALUE; for (int[] foot : footLabels) for (int group : foot) if (model.vertexGroups != null && group < model.vertexGroups.length) for (int vertex : model.vertexGroups[group]) lowest = Math.max(lowest, model.vertexY[vertex]);
		// With no foot labels the largest Y of the whole model stands in for the feet.
		if (lowest == Integer.MIN_VALUE) for (int vertex = 0; vertex < model.numVertices; vertex++) lowest = Math.max(lowest, model.vertexY[vertex]);
		double drop = -17 - lowest - 38 * motion[1] - motion[3];
		// Quarter turn about Y with an 8-unit shift: x ← z + 8, z ← −x, matching the placement in
		// grabTuck and parkOlliePose.
		for (int vertex = 0; vertex < model.numVertices; vertex++) { int x = model.vertexX[vertex], z = model.vertexZ[vertex]; model.vertexX[vertex] = z + 8; model.vertexZ[vertex] = -x; model.vertexY[vertex] += (int) Math.round(drop); }
		turn(model, stance);
	}

	/**
	 * Rotation about Y: 90° takes (x 1, z 0) to (x 0, z −1). Angles under 1e-10 skip the pass and
	 * its rounding.
	 */
	private static void turn(Model model, double radians) { if (Math.abs(radians) < 1e-10) return; double sin = Math.sin(radians), cos = Math.cos(radians); for (int vertex = 0; vertex < model.numVertices; vertex++) { int x = model.vertexX[vertex], z = model.vertexZ[vertex]; model.vertexX[vertex] = (int) Math.round(x * cos + z * sin); model.vertexZ[vertex] = (int) Math.round(z * cos - x * sin); } }

	/**
	 * PHAT_TREFLIP replays the treflip frames and board at tick progress × 64; the bird sequences
	 * use ghettoPoseProgress.
	 */
	private static void ghettoPose(Model model, State state) { double progress = manualProgress(state), motionTick = progress * 64.0; int tick = (int) Math.round(motionTick); if (state.operateAnimation == PHAT_TREFLIP) { baseRider(model, tick, true, state.manualStance); state.deck = boardAt(tick, true, state.wheel, state.source); clearFeet(model, state.deck); } else ghettoPoseProgress(model, state, progress, state.manualStance, state.manualDirection); }
	/**
	 * The rider turns half a turn against direction over .62–.86 and rises 12 units during
	 * .28–.70.
	 */
	private static void ghettoPoseProgress(Model model, State state, double progress, double stance, double direction) { baseRider(model, (int) Math.round(progress * 64.0), false, stance - Math.PI * direction * segment(progress, .62, .86)); model.translate(0, -(int) Math.round(12 * segment(progress, .28, .36) * (1 - segment(progress, .60, .70))), 0); state.deck = ghettoBoardProgress(progress, direction, state.wheel, state.source); clearFeet(model, state.deck); }
	/** Board pose for a Ghetto Bird frame, clamped to the sequence length. */
	public static Model ghettoBoardAt(int frame, double direction, double wheel) { return ghettoBoardProgress(Math.max(0, Math.min(BIRD_TICKS - 1, frame)) / (double) (BIRD_TICKS - 1), direction, wheel); }

	/**
	 * Uses the default board through boardAt.
	 */
	private static Model ghettoBoardProgress(double p, double phase, double wheel) { return ghettoBoardProgress(p, phase, wheel, null); }

	/**
	 * Spin makes a full turn in the X-Y plane over .36–.62; flip turns about Y to π at .62 and
	 * back to 0 by .86.
	 */
	private static Model ghettoBoardProgress(double p, double phase, double wheel, Model boardSource) { Model deck = boardAt(-1, false, wheel, boardSource); double spin = phase * TAU * segment(p, .36, .62), flip = phase * Math.PI * (segment(p, .32, .62) - segment(p, .62, .86));
		// Roll leans the deck up to 1.1 rad in the Y-Z plane along a sine over .28–.60.
		double roll = -phase * 1.1 * Math.sin(Math.PI * segment(p, .28, .60));
		double drop = motion((int) Math.round(p * 64.0), false)[1]; double sin = Math.sin(spin), cos = Math.cos(spin), sinRoll = Math.sin(roll), cosRoll = Math.cos(roll), sinFlip = Math.sin(flip), cosFlip = Math.cos(flip);
		// Rotations pivot at Y −17 in order spin, roll, flip, and the bob lift of 38 units scales
		// with the trick timeline.
		for (int vertex = 0; vertex < deck.numVertices; vertex++) { double x = deck.vertexX[vertex], y = deck.vertexY[vertex] + 17, z = deck.vertexZ[vertex]; double rx = x * cos - y * sin, ry = x * sin + y * cos; double rollY = ry * cosRoll - z * sinRoll, rollZ = ry * sinRoll + z * cosRoll; deck.vertexX[vertex] = (int) Math.round(rx * cosFlip + rollZ * sinFlip); deck.vertexZ[vertex] = (int) Math.round(rollZ * cosFlip - rx * sinFlip); deck.vertexY[vertex] = (int) Math.round(rollY - 17 - 38 * drop); }
		// Any vertex below Y 0 lifts the whole deck so the lowest one sits at 0.
		int base = Integer.MIN_VALUE; for (int y : deck.vertexY) base = Math.max(base, y); if (base > 0) deck.translate(0, -base, 0); deck.light(72, 850, -30, -50, -30, true); return deck; }

	/**
	 * Raises the rider if a foot sinks into the deck. For each foot, ankle is its largest Y and
	 * the footprint is the X-Z box of foot vertices within 14 of it; any deck face overlapping
	 * that box adds its top Y minus ankle. Example: ankle −17, overlapping face top −20 gives −3,
	 * so the model moves 3 up.
	 */
	private static void clearFeet(Model model, Model deck) { double repair = 0; for (int[] foot : footLabels) { int ankle = Integer.MIN_VALUE; for (int group : foot) if (group < model.vertexGroups.length) for (int vertex : model.vertexGroups[group]) ankle = Math.max(ankle, model.vertexY[vertex]); if (ankle == Integer.MIN_VALUE) continue; int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, minZ = Integer.MAX_VALUE, maxZ = Integer.MIN_VALUE; for (int group : foot) if (group < model.vertexGroups.length) for (int vertex : model.vertexGroups[group]) if (model.vertexY[vertex] >= ankle - 14) { minX = Math.min(minX, model.vertexX[vertex]); maxX = Math.max(maxX, model.vertexX[vertex]); minZ = Math.min(minZ, model.vertexZ[vertex]); maxZ = Math.max(maxZ, model.vertexZ[vertex]); } for (int face = 0; face < deck.numTriangles; face++) { int a = deck.facePointA[face], b = deck.facePointB[face], c = deck.facePointC[face]; if (maxX < Math.min(deck.vertexX[a], Math.min(deck.vertexX[b], deck.vertexX[c])) || minX > Math.max(deck.vertexX[a], Math.max(deck.vertexX[b], deck.vertexX[c])) || maxZ < Math.min(deck.vertexZ[a], Math.min(deck.vertexZ[b], deck.vertexZ[c])) || minZ > Math.max(deck.vertexZ[a], Math.max(deck.vertexZ[b], deck.vertexZ[c]))) continue; repair = Math.min(repair, Math.min(deck.vertexY[a], Math.min(deck.vertexY[b], deck.vertexY[c])) - ankle); } }
		// Only the deepest overlap counts, and floor rounds toward raising.
		if (repair < 0) model.translate(0, (int) Math.floor(repair), 0); }

	/**
	 * One push stroke on top of the ride pose: the body crouches 17 units and turns a quarter, the
	 * support foot stays planted and the drive foot sweeps along a scripted path; both are placed
	 * by leg().
	 */
	private static void pushPose(Model model, State state) {
		// pushPhase 0..43 maps to 0..1; no pose at p 0 or from .94 on.
		double p = state.pushPhase / (double) (PUSH_TICKS - 1); if (p <= 0 || p >= .94) return;
		double push = segment(p, 0, .18) * (1.0 - segment(p, .76, .94));
		// The sign of cos(stance) picks which foot drives (1 when positive) and which way forward
		// points.
		double side = Math.cos(state.stance) >= 0 ? 1 : -1, forward = -side;
		int drive = side > 0 ? 1 : 0, support = 1 - drive;
		double[] pushTarget = centre(model, rig.skinList[drive == 0 ? 12 : 18]);
		double[] supportTarget = centre(model, rig.skinList[support == 0 ? 12 : 18]);
		double supportBase = Double.NEGATIVE_INFINITY; for (int label : footLabels[drive]) if (label < model.vertexGroups.length) for (int vertex : model.vertexGroups[label]) supportBase = Math.max(supportBase, model.vertexY[vertex]);
		// Drive foot Z: toward −8 by .18, hold to .30, sweep to 42 by .62, hold to .76, then
		// return to its start.
		double offset = p < .18 ? lerp(pushTarget[2], -8, segment(p, 0, .18)) : p < .30 ? -8 : p < .62 ? lerp(-8, 42, segment(p, .30, .62)) : p < .76 ? 42 : lerp(42, pushTarget[2], segment(p, .76, .94));
		// Drive foot Y offset: up 10 by .18, then to minus the drive foot's largest Y by .30, hold
		// to .62, then −14 and back to 0.
		double baseOffset = p < .18 ? -10 * segment(p, 0, .18) : p < .30 ? lerp(-10, -supportBase, segment(p, .18, .30)) : p < .62 ? -supportBase : p < .76 ? lerp(-supportBase, -14, segment(p, .62, .76)) : lerp(-14, 0, segment(p, .76, .94));
		double[] traj = { lerp(pushTarget[0], 39 * forward, push), pushTarget[1] + baseOffset, offset };
		// Unbent copy whose foot shapes leg() reuses.
		Model olliePose = new Model(false, true, false, model); olliePose.vertexGroups = model.vertexGroups;
		model.translate(0, (int) Math.round(17 * push), 0);
		// A quarter turn at full push, away from the drive side.
		double yaw = -side * Math.PI * .5 * push; turn(model, yaw);
		double[] gripAnchor = centre(model, rig.skinList[3]);
		double pitch = Math.toRadians(44) * push, sin = Math.sin(pitch), cos = Math.cos(pitch);
		// Vertices of label set 4 turn up to 44° in the X-Z plane about the centre of label set 3.
		for (int group : rig.skinList[4]) if (group < model.vertexGroups.length) for (int vertex : model.vertexGroups[group]) {
			double rx = model.vertexX[vertex] - gripAnchor[0], rz = model.vertexZ[vertex] - gripAnchor[2];
			model.vertexX[vertex] = (int) Math.round(gripAnchor[0] + rx * cos + rz * sin);
			model.vertexZ[vertex] = (int) Math.round(gripAnchor[2] + rz * cos - rx * sin);
		}
		// Contact is the support foot's lowest point in the unbent pose; its centroid is taken
		// over vertices within 7 units of that.
		double contact = Double.NEGATIVE_INFINITY; for (int label : footLabels[support]) if (label < model.vertexGroups.length) for (int vertex : model.vertexGroups[label]) contact = Math.max(contact, olliePose.vertexY[vertex]);
		double fingerX = 0, fingerZ = 0, fingers = 0; for (int label : footLabels[support]) if (label < model.vertexGroups.length) for (int vertex : model.vertexGroups[label]) if (olliePose.vertexY[vertex] >= contact - 7) { fingerX += olliePose.vertexX[vertex]; fingerZ += olliePose.vertexZ[vertex]; fingers++; }
		fingerX /= Math.max(1, fingers); fingerZ /= Math.max(1, fingers);
		// The support target turns by yaw about that centroid, so the planted foot keeps its spot
		// as the body turns.
		double relativeX = supportTarget[0] - fingerX, relativeZ = supportTarget[2] - fingerZ;
		supportTarget[0] = fingerX + relativeX * Math.cos(yaw) + relativeZ * Math.sin(yaw);
		supportTarget[2] = fingerZ + relativeZ * Math.cos(yaw) - relativeX * Math.sin(yaw);
		leg(model, olliePose, support, supportTarget, yaw, true, forward, push);
		// If the support foot still sinks into the deck, its target rises by the overlap and it is
		// solved again.
		leg(model, olliePose, drive, traj, yaw, false, forward, push); double clearance = footClearance(model, state.deck, footLabels[support]); if (clearance < 0) { supportTarget[1] += Math.floor(clearance); leg(model, olliePose, support, supportTarget, yaw, true, forward, push); }
	}

	/**
	 * Same overlap test as clearFeet for one foot, returning the deepest overlap (0 or negative)
	 * without moving anything.
	 */
	private static double footClearance(Model pose, Model deck, int[] labels) {
		int ankle = Integer.MIN_VALUE; for (int label : labels) if (label < pose.vertexGroups.length) for (int vertex : pose.vertexGroups[label]) ankle = Math.max(ankle, pose.vertexY[vertex]);
		if (ankle == Integer.MIN_VALUE) return 0;
		int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, minZ = Integer.MAX_VALUE, maxZ = Integer.MIN_VALUE;
		for (int label : labels) if (label < pose.vertexGroups.length) for (int vertex : pose.vertexGroups[label]) if (pose.vertexY[vertex] >= ankle - 14) { minX = Math.min(minX, pose.vertexX[vertex]); maxX = Math.max(maxX, pose.vertexX[vertex]); minZ = Math.min(minZ, pose.vertexZ[vertex]); maxZ = Math.max(maxZ, pose.vertexZ[vertex]); }
		double sink = 0;
		for (int face = 0; face < deck.numTriangles; face++) { int a = deck.facePointA[face], b = deck.facePointB[face], c = deck.facePointC[face];
			if (maxX < Math.min(deck.vertexX[a], Math.min(deck.vertexX[b], deck.vertexX[c])) || minX > Math.max(deck.vertexX[a], Math.max(deck.vertexX[b], deck.vertexX[c])) || maxZ < Math.min(deck.vertexZ[a], Math.min(deck.vertexZ[b], deck.vertexZ[c])) || minZ > Math.max(deck.vertexZ[a], Math.max(deck.vertexZ[b], deck.vertexZ[c]))) continue;
			sink = Math.min(sink, Math.min(deck.vertexY[a], Math.min(deck.vertexY[b], deck.vertexY[c])) - ankle);
		}
		return sink;
	}

	/**
	 * Two-bone inverse kinematics for one leg: hip, knee and ankle centres come from label sets
	 * 8/10/12 or 14/16/18, and the knee is placed on the side the pole vector chooses. Only
	 * vertices in the upper set (9 or 15) move.
	 */
	private static void leg(Model model, Model pose, int side, double[] target, double yaw, boolean grounded, double forward, double push) {
		int hip = side == 0 ? 8 : 14, knee = side == 0 ? 10 : 16, ankle = side == 0 ? 12 : 18;
		int upper = side == 0 ? 9 : 15, lower = side == 0 ? 11 : 17;
		double[] a = centre(model, rig.skinList[hip]), b = centre(model, rig.skinList[knee]), c = centre(model, rig.skinList[ankle]);
		double[] joint = centre(pose, rig.skinList[ankle]); double upperLength = norm(sub(b, a)), lowerLength = norm(sub(c, b));
		double[] aiming = sub(target, a); double distance = norm(aiming);
		// Reach is clamped just inside the chain's range, so out-of-range targets still give a
		// valid triangle; with segments 30 and 30 a target 70 away is treated as 59.9.
		double[] dir = unit(aiming); double reach = Math.max(Math.abs(upperLength - lowerLength) + .1, Math.min(distance, upperLength + lowerLength - .1));
		// Grounded legs blend their pole from forward toward straight back (−Z) as push grows;
		// lifted legs use a fixed mostly-back pole.
		double[] rawPole = grounded ? new double[] { lerp(forward, forward * .15, push), 0, lerp(-.12, -1, push) } : new double[] { forward * .25, 0, -1 };
		// Removes the pole's component along the aim so it is perpendicular.
		double dot = dot(rawPole, dir); for (int k = 0; k < 3; k++) rawPole[k] -= dot * dir[k];
		double[] pole = unit(rawPole);
		// Law of cosines: with segments 30 and 30 and reach 40, along = 20 and height = √(900 −
		// 400) ≈ 22.4.
		double along = (upperLength * upperLength - lowerLength * lowerLength + reach * reach) / (2 * reach);
		double height = Math.sqrt(Math.max(0, upperLength * upperLength - along * along));
		double[] newKnee = new double[3];
		for (int k = 0; k < 3; k++) newKnee[k] = a[k] + dir[k] * along + pole[k] * height;
		boolean[] footGroup = new boolean[model.numVertices], shinGroup = new boolean[model.numVertices];
		for (int group : rig.skinList[lower]) if (group < model.vertexGroups.length) for (int vertex : model.vertexGroups[group]) footGroup[vertex] = true;
		for (int group : rig.skinList[upper]) if (group < model.vertexGroups.length) for (int vertex : model.vertexGroups[group]) shinGroup[vertex] = true;
		double sin = Math.sin(yaw), cos = Math.cos(yaw);
		// Vertices in both sets within 22 units above the pose ankle move rigidly to the target,
		// turned by yaw; other lower-set vertices rotate about the knee onto the new shin;
		// upper-only vertices rotate about the hip onto the new thigh.
		for (int vertex = 0; vertex < model.numVertices; vertex++) if (shinGroup[vertex]) { double[] point; if (footGroup[vertex] && pose.vertexY[vertex] >= joint[1] - 22) {
			double dx = pose.vertexX[vertex] - joint[0], dy = pose.vertexY[vertex] - joint[1], dz = pose.vertexZ[vertex] - joint[2];
			point = new double[] { target[0] + dx * cos + dz * sin, target[1] + dy, target[2] + dz * cos - dx * sin };
		} else {
			double[] oldPivot = footGroup[vertex] ? b : a, newPivot = footGroup[vertex] ? newKnee : a;
			point = rotateBetween(sub(new double[] { model.vertexX[vertex], model.vertexY[vertex], model.vertexZ[vertex] }, oldPivot), footGroup[vertex] ? sub(c, b) : sub(b, a), footGroup[vertex] ? sub(target, newKnee) : sub(newKnee, a));
			for (int k = 0; k < 3; k++) point[k] += newPivot[k];
		} model.vertexX[vertex] = (int) Math.round(point[0]); model.vertexY[vertex] = (int) Math.round(point[1]); model.vertexZ[vertex] = (int) Math.round(point[2]); } }

	/**
	 * Deck for a trick tick with the default board.
	 */
	public static Model boardAt(int tick, boolean treflip, double wheelLean) { return boardAt(tick, treflip, wheelLean, null); }
	public static Model boardAt(int tick, boolean treflip, double wheelLean, Model source) { return boardAt(tick, treflip, wheelLean, source, 1); }
	private static Model boardAt(int tick, boolean treflip, double wheelLean, Model source, int nose) { return boardAt(tick, treflip, wheelLean, source, nose, 1); }
	/**
	 * Builds a deck from source or the default board: wheels roll by wheelLean, then the deck
	 * rolls by spin full turns (sign from nose), tilts sideways up to .40 rad over .23–.46 and,
	 * for treflips, also turns about Y by direction. Negative ticks give a flat deck.
	 */
	private static Model boardAt(int tick, boolean treflip, double wheelLean, Model source, int nose, int direction) { load(); Model selected = source == null ? board : source; Model deck = new Model(false, true, false, selected); deck.vertexGroups = selected.vertexGroups; double[] motion = motion(tick, treflip); double spin = motion[2], phase = motion[5]; double roll = TAU * spin * nose; double kick = treflip ? TAU * spin * direction : 0; double side = -.40 * segment(phase, .23, .34) * (1.0 - segment(phase, .34, .46)); if (tick < 0) side = 0;
		double sin = Math.sin(roll), cos = Math.cos(roll), kickSin = Math.sin(kick), kickCos = Math.cos(kick), sideSin = Math.sin(side), sideCos = Math.cos(side), wheelSin = Math.sin(wheelLean), wheelCos = Math.cos(wheelLean);
		// Groups 1–2 are turned about an axle at Z −32 and groups 3–4 at Z +32, both WHEEL_RADIUS
		// above the origin.
		for (int group = 1; group <= 4; group++) { double centreZ = group <= 2 ? -32 : 32; for (int vertex : board.vertexGroups[group]) { double y = deck.vertexY[vertex] + WHEEL_RADIUS, z = deck.vertexZ[vertex] - centreZ; deck.vertexY[vertex] = (int) Math.round(-WHEEL_RADIUS + y * wheelCos - z * wheelSin); deck.vertexZ[vertex] = (int) Math.round(centreZ + y * wheelSin + z * wheelCos); } }
		// Rotations pivot at Y −17, and the bob lift of 38 units follows the trick timeline.
		for (int vertex = 0; vertex < deck.numVertices; vertex++) { double x = deck.vertexX[vertex], y = deck.vertexY[vertex] + 17, z = deck.vertexZ[vertex]; double turnedX = x * cos - y * sin, turnedY = x * sin + y * cos; double tiltedY = turnedY * sideCos - z * sideSin, tiltedZ = turnedY * sideSin + z * sideCos; deck.vertexX[vertex] = (int) Math.round(turnedX * kickCos + tiltedZ * kickSin); deck.vertexZ[vertex] = (int) Math.round(tiltedZ * kickCos - turnedX * kickSin); deck.vertexY[vertex] = (int) Math.round(tiltedY - 17 - 38 * motion[1]); }
		// Any vertex below Y 0 lifts the deck so its lowest point sits at 0.
		int base = Integer.MIN_VALUE; for (int vertex = 0; vertex < deck.numVertices; vertex++) base = Math.max(base, deck.vertexY[vertex]); if (base > 0) deck.translate(0, -base, 0); deck.light(72, 850, -30, -50, -30, true); return deck;
	}

	/**
	 * Merges the posed figure and deck into one model and fits it to the ground. The fallback deck
	 * covers the case where no pose call has built one yet. Park moves go to parkAttach; otherwise
	 * the pair tilts by the slopes ground() sampled, weighted by terrainBlend, and during a locked
	 * jump keeps its takeoff height, easing down to the local ground between progress .58 and .80.
	 */
	public static Model attach(Model battleFigure, Player player) {
		if (!equipped(player)) { states.remove(player); return battleFigure; }
		State state = state(player); if (!activePose(player) || state == null) return battleFigure;
		Model deck = state.deck != null ? state.deck : boardAt(state.phase, state.tre, state.wheel, state.source);
		Model actor = new Model(new Model[] { battleFigure, deck });
		if (SkatePark554.active(player)) return parkAttach(actor, player, state);
		double progress = operating(player) ? manualProgress(state) : state.phase < 0 ? -1 : state.phase / 64.0;
		// Attacks ignore terrain tilt and offset.
		double grounding = attacking(player) ? 0 : terrainBlend(progress);
		double flight = state.airLocked ? (state.airOrigin - state.surfaceHeight) * (1.0 - segment(progress, .58, .80)) : 0;
		// atan turns the sampled slopes into angles; both are capped at ±.4 by ground(), about
		// ±22°.
		double alongTilt = Math.atan(state.groundX) * grounding, acrossTilt = -Math.atan(state.groundZ) * grounding;
		double sinA = Math.sin(alongTilt), cosA = Math.cos(alongTilt), sinB = Math.sin(acrossTilt), cosB = Math.cos(acrossTilt);
		for (int vertex = 0; vertex < actor.numVertices; vertex++) { double x = actor.vertexX[vertex], y = actor.vertexY[vertex], z = actor.vertexZ[vertex];
			// The along tilt rotates in the X-Y plane, the across tilt in the Y-Z plane, then the
			// ground offset and flight lift add to Y.
			double alongX = x * cosA - y * sinA, alongY = x * sinA + y * cosA; actor.vertexX[vertex] = (int) Math.round(alongX); actor.vertexY[vertex] = (int) Math.round(alongY * cosB - z * sinB + state.groundY * grounding + flight); actor.vertexZ[vertex] = (int) Math.round(alongY * sinB + z * cosB); }
		CapeDepthBuffer.enableForNeitiznot(actor); actor.calculateDistances(); actor.fits_on_single_square = true; return actor;
	}

	/**
	 * Progress = (durations of frames already shown + emoteFrameCycles) / (total − 1), clamped
	 * to 0..1. For 77 one-tick frames, 38 shown gives 38 / 76 = .5.
	 */
	public static double attackProgress(Player player) { Animation animation = Animation.animations[ATTACK]; int elapsed = 0, total = 0; for (int frame = 0; frame < animation.frameCount; frame++) { int duration = animation.duration(frame); total += duration; if (frame < player.displayedEmoteFrames) elapsed += duration; } return Math.max(0, Math.min(1, (elapsed + player.emoteFrameCycles) / (double) Math.max(1, total - 1))); }

	/**
	 * Attack frame from a zeroed base: the hands and legs wind up until .20–.38, the hands reach
	 * out again over .51–.65, and the legs kick over .76–1; transforms 9 and 15 keep a fixed 12°
	 * spread.
	 */
	private static Frame attackFrame(FrameBase base, double progress) { Frame frame = frame(base, -1, false); Arrays.fill(frame.transformX, 0); Arrays.fill(frame.transformY, 0); Arrays.fill(frame.transformZ, 0); double windUp = 1 - segment(progress, .20, .38), strike = segment(progress, .76, .88) * (1 - segment(progress, .88, 1)); double leg = 12 + 46 * windUp + 36 * strike, hand = 10 + 55 * windUp + 30 * segment(progress, .51, .65) * (1 - segment(progress, .76, .90)); frame.transformX[7] = angle(hand); frame.transformX[4] = angle(-hand * .45); frame.transformX[9] = frame.transformX[15] = angle(-leg); frame.transformX[11] = frame.transformX[17] = angle(2 * leg); frame.transformX[13] = frame.transformX[19] = angle(-leg); frame.transformZ[9] = angle(12); frame.transformZ[15] = angle(-12); return frame; }

	/**
	 * Mean of all vertices in the given label sets; labels past the model's groups are skipped and
	 * an empty set gives the origin.
	 */
	private static double[] centre(Model model, int[] group) { double[] total = new double[3]; int count = 0; for (int label : group) if (label < model.vertexGroups.length) for (int vertex : model.vertexGroups[label]) { total[0] += model.vertexX[vertex]; total[1] += model.vertexY[vertex]; total[2] += model.vertexZ[vertex]; count++; } for (int k = 0; k < 3; k++) total[k] /= Math.max(1, count); return total; }
	private static double[] sub(double[] a, double[] b) { return new double[] { a[0] - b[0], a[1] - b[1], a[2] - b[2] }; }
	private static double dot(double[] a, double[] b) { return a[0] * b[0] + a[1] * b[1] + a[2] * b[2]; }
	private static double norm(double[] a) { return Math.sqrt(dot(a, a)); }
	private static double[] unit(double[] a) { double length = norm(a); return new double[] { a[0] / length, a[1] / length, a[2] / length }; }
	/**
	 * Cross product; rotateBetween uses it for the rotation axis.
	 */
	private static double[] cross(double[] a, double[] b) { return new double[] { a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0] }; }
	/**
	 * Rotates v by the rotation that takes direction from onto to, using v + k × v + k × (k × v) /
	 * (1 + cos) with k = from × to. Example from (1,0,0), to (0,1,0), v (1,0,0): k (0,0,1), result
	 * (0,1,0).
	 */
	private static double[] rotateBetween(double[] v, double[] from, double[] to) { from = unit(from); to = unit(to); double[] axis = cross(from, to); double amount = dot(from, to);
		// Near-opposite directions (cos below −.99999) make 1 + cos vanish, so a half turn about
		// an axis perpendicular to from is used instead: 2a(a·v) − v.
		if (amount < -.99999) { axis = unit(cross(from, Math.abs(from[0]) < .9 ? new double[] { 1, 0, 0 } : new double[] { 0, 0, 1 })); double scale = dot(axis, v); return new double[] { 2 * axis[0] * scale - v[0], 2 * axis[1] * scale - v[1], 2 * axis[2] * scale - v[2] }; }
		double[] c1 = cross(axis, v), c2 = cross(axis, c1); return new double[] { v[0] + c1[0] + c2[0] / (1 + amount), v[1] + c1[1] + c2[1] / (1 + amount), v[2] + c1[2] + c2[2] / (1 + amount) };
	}

	/**
	 * Two-bone inverse kinematics for one arm: shoulder, elbow and hand centres come from label
	 * sets 20/23/25 or 28/31/33, with an outward, slightly raised pole. Only vertices in the
	 * forearm set (22 or 30) move: those also in the wrist set (24 or 32) rotate about the elbow,
	 * the rest about the shoulder.
	 */
	private static void arm(Model model, int side, double[] target) { int shoulder = side == 0 ? 20 : 28, elbow = side == 0 ? 23 : 31, hand = side == 0 ? 25 : 33, forearm = side == 0 ? 22 : 30, wrist = side == 0 ? 24 : 32;
		double[] a = centre(model, rig.skinList[shoulder]), b = centre(model, rig.skinList[elbow]), c = centre(model, rig.skinList[hand]); double upper = norm(sub(b, a)), lower = norm(sub(c, b));
		double[] toTarget = sub(target, a); double reach = Math.max(Math.abs(upper - lower) + .1, Math.min(norm(toTarget), upper + lower - .1)); double[] dir = unit(toTarget); double[] rawPole = new double[] { side == 0 ? 1 : -1, .25, .35 }; double dot = dot(rawPole, dir); for (int k = 0; k < 3; k++) rawPole[k] -= dot * dir[k]; double[] pole = unit(rawPole);
		double along = (upper * upper - lower * lower + reach * reach) / (2 * reach), height = Math.sqrt(Math.max(0, upper * upper - along * along)); double[] newElbow = new double[3], newHand = new double[3];
		// The new hand sits at reach along the aim, so an unreachable target leaves the arm
		// stretched toward it.
		for (int k = 0; k < 3; k++) { newElbow[k] = a[k] + dir[k] * along + pole[k] * height; newHand[k] = a[k] + dir[k] * reach; }
		boolean[] handGroup = new boolean[model.numVertices], forearmGroup = new boolean[model.numVertices]; for (int group : rig.skinList[wrist]) if (group < model.vertexGroups.length) for (int vertex : model.vertexGroups[group]) handGroup[vertex] = true; for (int group : rig.skinList[forearm]) if (group < model.vertexGroups.length) for (int vertex : model.vertexGroups[group]) forearmGroup[vertex] = true;
		for (int vertex = 0; vertex < model.numVertices; vertex++) if (forearmGroup[vertex]) { double[] pivot = handGroup[vertex] ? b : a, newPivot = handGroup[vertex] ? newElbow : a; double[] rotated = rotateBetween(sub(new double[] { model.vertexX[vertex], model.vertexY[vertex], model.vertexZ[vertex] }, pivot), handGroup[vertex] ? sub(c, b) : sub(b, a), handGroup[vertex] ? sub(newHand, newElbow) : sub(newElbow, a)); model.vertexX[vertex] = (int) Math.round(newPivot[0] + rotated[0]); model.vertexY[vertex] = (int) Math.round(newPivot[1] + rotated[1]); model.vertexZ[vertex] = (int) Math.round(newPivot[2] + rotated[2]); } }
	private static double lerp(double a, double b, double p) { return a + (b - a) * p; }
	/**
	 * Keyframe lookup: column 0 is time, and the value eases between neighbouring keys; past the
	 * last key its value holds.
	 */
	private static double key(double p, double[][] frames, int column) { for (int i = 1; i < frames.length; i++) if (p <= frames[i][0]) return lerp(frames[i - 1][column], frames[i][column], segment(p, frames[i - 1][0], frames[i][0])); return frames[frames.length - 1][column]; }
	/**
	 * Attack pose with the board held in both hands. The attack frame is applied, feet are set on
	 * Y 0 and raised 19 at both ends, both hands are solved toward a scripted target, and the held
	 * deck is placed at that target. The first 12% and last 16% blend back toward the ride pose,
	 * and state.deck is replaced with the held deck.
	 */
	private static void attackPose(Model model, Player player, State state) {
		Model original = new Model(false, true, false, model); original.vertexGroups = model.vertexGroups;
		// The 19-unit raise holds before .16, fades by .23 and returns over .82–.90.
		double progress = attackProgress(player); model.applyTransform(0x7FEE0000 | ATTACK_BASE + (int) Math.round(progress * (ATTACK_STEPS - 1))); int lowest = Integer.MIN_VALUE; for (int[] foot : footLabels) for (int group : foot) if (group < model.vertexGroups.length) for (int vertex : model.vertexGroups[group]) lowest = Math.max(lowest, model.vertexY[vertex]); model.translate(0, -lowest - (int) Math.round(19 * (1.0 - segment(progress, .16, .23) + segment(progress, .82, .90))), 0);
		// Columns: time, target Y, target Z, deck roll in radians.
		double[][] timeline = { { 0, -18, 48, 0 }, { .16, -18, -65, 0 }, { .25, -62, -82, -1.15 }, { .38, -194, -65, -2.05 },
			{ .48, -194, -65, -2.05 }, { .64, -126, -65, .28 }, { .72, -126, -65, .28 }, { .86, -26, -78, 0 }, { .90, -18, -65, 0 }, { 1, -18, 48, 0 } };
		double localY = key(progress, timeline, 1), localZ = key(progress, timeline, 2), localRoll = key(progress, timeline, 3);
		double[] target = { 0, localY, localZ };
		// The shared hand target is pulled toward each shoulder until it is within arm length
		// minus 2; three alternating passes let both sides settle, since pulling for one can move
		// it out of reach of the other.
		if (progress > .16 && progress < .90) for (int iteration = 0; iteration < 3; iteration++) for (int side = 0; side < 2; side++) { double[] shoulder = centre(model, rig.skinList[side == 0 ? 20 : 28]), elbow = centre(model, rig.skinList[side == 0 ? 23 : 31]), hand = centre(model, rig.skinList[side == 0 ? 25 : 33]); double armSlack = norm(sub(elbow, shoulder)) + norm(sub(hand, elbow)) - 2; double[] toTarget = sub(new double[] { target[0] + (side == 0 ? 11 : -11), target[1], target[2] }, shoulder); double distance = norm(toTarget); if (distance > armSlack) for (int k = 0; k < 3; k++) target[k] += toTarget[k] * (armSlack / distance - 1); }
		for (int side = 0; side < 2; side++) arm(model, side, new double[] { target[0] + (side == 0 ? 11 : -11), target[1], target[2] });
		// 1 → 0 over the first 12% and 0 → 1 over the last 16%.
		double blend = progress < .12 ? 1 - segment(progress, 0, .12) : segment(progress, .84, 1);
		// The held deck is built so its point (0, −18, 48) lands on the hand target, rolled about
		// the X axis by the keyed roll.
		Model handle = new Model(false, true, false, state.source == null ? board : state.source); double sinA = Math.sin(0), cosA = Math.cos(0), sinR = Math.sin(localRoll), cosR = Math.cos(localRoll);
		for (int vertex = 0; vertex < handle.numVertices; vertex++) { double x = handle.vertexX[vertex], y = handle.vertexY[vertex] + 18, z = handle.vertexZ[vertex] - 48; double ax = x * cosA - y * sinA, ay = x * sinA + y * cosA; handle.vertexX[vertex] = (int) Math.round(ax + target[0]); handle.vertexY[vertex] = (int) Math.round(ay * cosR - z * sinR + target[1]); handle.vertexZ[vertex] = (int) Math.round(ay * sinR + z * cosR + target[2]); }
		// The blend target is the plain ride pose: phase, push, treflip and wheel are cleared for
		// that one ridePose call and then restored, so riding state is left as it was.
		if (blend > 0) { int saved = state.phase, savedPush = state.pushPhase; boolean savedTre = state.tre; double savedWheel = state.wheel; state.phase = -1; state.pushPhase = -1; state.tre = false; state.wheel = 0; ridePose(original, state); state.phase = saved; state.pushPhase = savedPush; state.tre = savedTre; state.wheel = savedWheel;
			for (int vertex = 0; vertex < model.numVertices; vertex++) { model.vertexX[vertex] = (int) Math.round(lerp(model.vertexX[vertex], original.vertexX[vertex], blend)); model.vertexY[vertex] = (int) Math.round(lerp(model.vertexY[vertex], original.vertexY[vertex], blend)); model.vertexZ[vertex] = (int) Math.round(lerp(model.vertexZ[vertex], original.vertexZ[vertex], blend)); } }
		// The held deck replaces state.deck so attach draws it; feet are checked against it only
		// after .90.
		if (progress > .90) clearFeet(model, handle); handle.light(72, 850, -30, -50, -30, true); state.deck = handle;
	}

	/**
	 * Samples the terrain under the board: surfaceHeight at the centre, groundX and groundZ as
	 * slopes, and groundY as the mean corner offset. Everything starts at 0 and stays 0 if the
	 * client, its arrays or the reflective fields are missing.
	 */
	private static void ground(Player player, State state) { state.surfaceHeight = 0; state.groundY = 0; state.groundZ = 0; state.groundX = 0; Client client = Client.instance; if (client == null) return;
		try { if (terrainHeights == null) { terrainHeights = Client.class.getDeclaredField("tileHeights"); terrainFlags = Client.class.getDeclaredField("tileFlags"); terrainPlane = Client.class.getDeclaredField("plane"); terrainHeights.setAccessible(true); terrainFlags.setAccessible(true); terrainPlane.setAccessible(true); }
			int[][][] heights = (int[][][]) terrainHeights.get(client); byte[][][] flags = (byte[][][]) terrainFlags.get(client); int plane = terrainPlane.getInt(client); if (heights == null || flags == null) return;
			double yaw = player.orientation * Math.PI / 1024.0, sin = Math.sin(yaw), cos = Math.cos(yaw); double center = height(heights, flags, plane, player.x, player.y); state.surfaceHeight = center; double[] samples = new double[4]; int index = 0;
			// Four corners at ±18 along the facing and ±32 across it, stored as offsets from the
			// centre height.
			for (int side : new int[] { -32, 32 }) for (int front : new int[] { -18, 18 }) samples[index++] = height(heights, flags, plane, player.x + front * cos + side * sin, player.y + side * cos - front * sin) - center;
			// Slope along the facing is (front − back) summed over both sides across 36 units
			// each, hence /72; across is summed over 64 units, hence /128; both capped at ±.4.
			// Example: both sides rising 9 over 36 units gives (9 + 9) / 72 = .25.
			state.groundX = Math.max(-.4, Math.min(.4, (samples[1] + samples[3] - samples[0] - samples[2]) / 72.0)); state.groundZ = Math.max(-.4, Math.min(.4, (samples[2] + samples[3] - samples[0] - samples[1]) / 128.0)); state.groundY = (samples[0] + samples[1] + samples[2] + samples[3]) / 4.0;
		} catch (ReflectiveOperationException ignored) { } }

	/**
	 * Bilinear height of the tile grid at a fine position, 128 units per tile; outside tiles
	 * 0..103 it returns 0. When bit 2 of flags on plane 1 is set, planes below 3 read one plane
	 * higher. Example: a quarter tile east on a tile edge (u .25, v 0) gives .75·h[x][y] + .25·h[x
	 * + 1][y].
	 */
	private static double height(int[][][] heights, byte[][][] flags, int plane, double worldX, double worldY) { int x = (int) worldX >> 7, y = (int) worldY >> 7; if (x < 0 || y < 0 || x > 103 || y > 103) return 0; if (plane < 3 && (flags[1][x][y] & 2) != 0) plane++; double u = (worldX - x * 128) / 128.0, v = (worldY - y * 128) / 128.0; return (heights[plane][x][y] * (1 - u) + heights[plane][x + 1][y] * u) * (1 - v) + (heights[plane][x][y + 1] * (1 - u) + heights[plane][x + 1][y + 1] * u) * v; }
}
