/*
 * After AccursedMenu308's reorder, this finds the base-454 row for item 29993 or 29994 on
 * interface 3214. Among rows with that item and slot, it moves that row to the last position and
 * the base-74 row to the next-to-last, swapping every column.
 */
package com.bribevex;

public final class BeginnerMenu288 {

	private BeginnerMenu288() {}

	public static void prioritize(int count, String[] actions, int[] bases, int[] canonical,
			int[] slots, int[] interfaceIds) {
		AccursedMenu308.prioritize(count, actions, bases, canonical, slots, interfaceIds);
		if (count < 2 || actions == null || bases == null || slots == null
				|| canonical == null || interfaceIds == null) {
			return;
		}
		int beginner = -1;
		for (int i = 0; i < count; i++) {
			if (interfaceIds[i] == 3214 && (canonical[i] == 29993
					|| canonical[i] == 29994)
					&& bases[i] == 454) {
				beginner = i;
			}
		}
		if (beginner < 0) {
			return;
		}
		int item = canonical[beginner];
		int slot = slots[beginner];
		int switchStyle = -1;
		int cast = -1;
		int autocast = -1;
		for (int i = 0; i < count; i++) {
			if (interfaceIds[i] != 3214 || canonical[i] != item || slots[i] != slot) {
				continue;
			}
			// cast and autocast trail through the matching rows and end as the last and
			// next-to-last indices. With fewer than two matches, autocast stays -1 and nothing
			// moves.
			autocast = cast;
			cast = i;
			if (bases[i] == 74) {
				switchStyle = i;
			}
		}
		if (switchStyle < 0 || autocast < 0) {
			return;
		}
		swap(beginner, cast, actions, bases, canonical, slots, interfaceIds);
		// The first swap may have moved the base-74 row, so its index is looked up again.
		for (int i = 0; i < count; i++) {
			if (interfaceIds[i] == 3214 && canonical[i] == item && slots[i] == slot
					&& bases[i] == 74) {
				switchStyle = i;
				break;
			}
		}
		swap(switchStyle, autocast, actions, bases, canonical, slots, interfaceIds);
	}

	private static void swap(int from, int to, String[] actions, int[] bases, int[] canonical,
			int[] slots, int[] interfaceIds) {
		if (from == to) {
			return;
		}
		String action = actions[from];
		actions[from] = actions[to];
		actions[to] = action;
		int[][] columns = new int[][] { bases, canonical, slots, interfaceIds };
		for (int[] column : columns) {
			int value = column[from];
			column[from] = column[to];
			column[to] = value;
		}
	}
}
