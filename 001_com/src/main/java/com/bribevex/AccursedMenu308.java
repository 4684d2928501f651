/*
 * Reorders parallel menu-entry columns in place, working only on rows of interface 3214 and
 * keeping every column aligned by swapping all five together.
 */
package com.bribevex;

import com.bribevex.cache.def.AccursedClient;

public final class AccursedMenu308 {

	/**
	 * Moves the entry with canonical base below 1000 up to the primary's position, within the rows
	 * whose interface id is 3214.
	 */
	public static void prioritize(int count, String[] actions, int[] bases, int[] canon,
			int[] slots, int[] interfaceIds) {
		if (actions == null || bases == null || slots == null || canon == null || interfaceIds == null) {
			return;
		}
		// Both indices end up holding the last match, because neither loop breaks early.
		int primary = -1;
		int canonical = -1;
		for (int i = 0; i < count; i++) {
			if (interfaceIds[i] != 3214 || !AccursedClient.handles(canon[i])) {
				continue;
			}
			if (bases[i] == 454) {
				primary = i;
			}
		}
		if (primary < 0) {
			return;
		}
		for (int i = 0; i < count; i++) {
			if (interfaceIds[i] != 3214 || canon[i] != canon[primary] || slots[i] != slots[primary]) {
				continue;
			}
			if (bases[i] < 1000) {
				canonical = i;
			}
		}
		// The primary row has base 454 and passes its own filter, so canonical is never below
		// primary. Equal means there is no later match, and nothing moves.
		if (canonical <= primary) {
			return;
		}
		String temp = actions[primary];
		actions[primary] = actions[canonical];
		actions[canonical] = temp;
		int[][] arrays = new int[][] { bases, slots, canon, interfaceIds };
		for (int[] arr : arrays) {
			int x = arr[primary];
			arr[primary] = arr[canonical];
			arr[canonical] = x;
		}
	}
}
