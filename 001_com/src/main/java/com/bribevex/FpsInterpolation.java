/*
 * Smooths drawing between fixed-rate logic ticks by keeping, for each tracked mob, its position
 * and orientation at the start and end of a tick, along with four camera fields read reflectively
 * from Client. before() swaps the two pose maps so each mob keeps its pose object, and snapshots
 * the camera; after() records the tick's end values and sets ready. apply() writes blended values
 * into the live mobs and camera for a draw, and restore() must follow to put the end-of-tick
 * values back. logicalX/Y report those end values while blended ones are in place, and idle()
 * drops all tracking.
 */
package com.bribevex;

import com.bribevex.entity.Mob;
import com.bribevex.entity.Npc;
import com.bribevex.entity.Player;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

public final class FpsInterpolation {

	static final class Pose {
		Mob mob;
		int prevX, prevY, prevOrientation;
		int x, y, orientation;
		Pose(Mob mob) {
			this.mob = mob;
			prevX = x = mob.x; prevY = y = mob.y;
			prevOrientation = orientation = mob.orientation;
		}
	}

	/**
	 * Mob-to-pose map for the current tick; before() swaps it with spare so last tick's poses stay
	 * reachable while the new map is rebuilt.
	 */
	static IdentityHashMap<Mob, Pose> tracks = new IdentityHashMap<>();
	static IdentityHashMap<Mob, Pose> spare = new IdentityHashMap<>();
	/**
	 * Poses tracked this tick, in the order they were added; apply, after and restore walk this
	 * list.
	 */
	static final ArrayList<Pose> active = new ArrayList<>();

	private static final String[] CAM = {"anInt1014", "anInt1015", "anInt1184", "cameraHorizontal"};
	private static final Field[] camera = new Field[4];
	private static final int[] previous = new int[4];
	private static final int[] current = new int[4];
	private static boolean applied;
	private static boolean ready;
	static double fraction;
	private static final Map<String, Field> fields = new HashMap<>();

	static {
		for (int i = 0; i < 4; i++) camera[i] = field(CAM[i]);
	}

	private static Field field(String name) {
		if (fields.containsKey(name)) return fields.get(name);
		try {
			Field f = Client.class.getDeclaredField(name);
			f.setAccessible(true);
			fields.put(name, f);
			return f;
		} catch (Exception e) {
			throw new IllegalStateException(name, e);
		}
	}

	private static void add(Mob mob, IdentityHashMap<Mob, Pose> old) {
		// Skips a mob already added this tick, for example the local player if it also shows up in
		// the player list.
		if (mob == null || tracks.containsKey(mob)) return;
		Pose pose = old.get(mob);
		// A newly seen mob starts with its previous pose equal to its current one, so it appears
		// in place instead of sliding in from elsewhere.
		if (pose == null) pose = new Pose(mob);
		else {
			pose.prevX = pose.x;
			pose.prevY = pose.y;
			pose.prevOrientation = pose.orientation;
		}
		tracks.put(mob, pose);
		active.add(pose);
	}

	public static boolean needed() { return !FpsOptions.mobile && FpsOptions.limit > 50; }

	public static void idle() {
		if (!ready) return;
		ready = false;
		active.clear();
		tracks.clear();
		spare.clear();
	}

	public static void before(Client client) {
		IdentityHashMap<Mob, Pose> old = tracks;
		tracks = spare;
		spare = old;
		tracks.clear();
		active.clear();
		add(Client.localPlayer, old);
		try {
			Player[] players = (Player[]) field("players").get(client);
			int[] indices = (int[]) field("playerList").get(client);
			int count = field("playerCount").getInt(client);
			for (int i = 0; i < count; i++) add(players[indices[i]], old);
			Npc[] npcs = (Npc[]) field("npcs").get(client);
			int[] npcIndices = (int[]) field("npcIndices").get(client);
			count = field("npcCount").getInt(client);
			for (int i = 0; i < count; i++) add(npcs[npcIndices[i]], old);
			for (int i = 0; i < 4; i++) previous[i] = camera[i].getInt(client);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static void after(Client client) {
		for (Pose pose : active) {
			pose.x = pose.mob.x; pose.y = pose.mob.y; pose.orientation = pose.mob.orientation;
			// A jump of more than 256 units on either axis snaps the previous pose to the new one,
			// so teleports are not drawn as a slide.
			if (Math.abs(pose.x - pose.prevX) > 256 || Math.abs(pose.y - pose.prevY) > 256) {
				pose.prevX = pose.x; pose.prevY = pose.y; pose.prevOrientation = pose.orientation;
			}
		}
		try {
			for (int i = 0; i < 4; i++) current[i] = camera[i].getInt(client);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		ready = true;
	}

	/**
	 * Linear blend rounded to an int, e.g. a=100, b=200, f=0.25 gives 125.
	 */
	public static int lerp(int a, int b, double f) { return a + (int) Math.round((b - a) * f); }
	/**
	 * Blends around a 2048-unit circle the short way: a=2000, b=40 gives diff (-936 & 2047) - 1024
	 * = 88, so f=0.5 yields 2044.
	 */
	public static int angle(int a, int b, double f) { return a + (int) Math.round(((b - a + 1024 & 2047) - 1024) * f) & 2047; }

	public static void apply(Client client, double alpha) {
		if (!ready || !needed()) return;
		fraction = Math.max(0, Math.min(1, alpha));
		applied = true;
		for (Pose pose : active) {
			pose.mob.x = lerp(pose.prevX, pose.x, fraction);
			pose.mob.y = lerp(pose.prevY, pose.y, fraction);
			pose.mob.orientation = angle(pose.prevOrientation, pose.orientation, fraction);
		}
		try {
			// Index 3 is blended as an angle; the other fields snap to the new value when they
			// change by more than 256, otherwise they are blended linearly.
			for (int i = 0; i < 4; i++) camera[i].setInt(client, i == 3 ? angle(previous[i], current[i], fraction) : Math.abs(current[i] - previous[i]) > 256 ? current[i] : lerp(previous[i], current[i], fraction));
		} catch (Exception e) {
			// Puts the logical values back before rethrowing so mobs are not left at blended
			// positions.
			restore(client);
			throw new IllegalStateException(e);
		}
	}

	public static void restore(Client client) {
		if (!applied) return;
		for (Pose pose : active) {
			pose.mob.x = pose.x;
			pose.mob.y = pose.y;
			pose.mob.orientation = pose.orientation;
		}
		try {
			for (int i = 0; i < 4; i++) camera[i].setInt(client, current[i]);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		} finally {
			// Cleared even if a write fails, so a later restore does not run again.
			applied = false;
		}
	}

	/**
	 * Returns the end-of-tick coordinate only while blended values are applied; otherwise the
	 * mob's own field is already the logical one.
	 */
	public static int logicalX(Mob mob) { Pose pose = applied ? tracks.get(mob) : null; return pose == null ? mob.x : pose.x; }
	public static int logicalY(Mob mob) { Pose pose = applied ? tracks.get(mob) : null; return pose == null ? mob.y : pose.y; }
}
