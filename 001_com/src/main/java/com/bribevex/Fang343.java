package com.bribevex;

import java.util.TreeSet;

/**
 * Fang sequences and frames, chained by CurseAnimations310 like Berserker341; resources under
 * /fang343/ in the layout Miasmic342 reads (sequences.bin, frames-<group>.bin).
 */
public final class Fang343 {
	private static final TreeSet<Integer> groups = new TreeSet<>();

	private Fang343() {}

	public static void animations() {
		Miasmic342.install("fang343", "Fang", groups);
	}

	public static void frames() {
		Miasmic342.frames("fang343", "Fang", groups);
	}
}
