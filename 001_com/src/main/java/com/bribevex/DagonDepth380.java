package com.bribevex;

/**
 * True if the flag is set or one of the items 24800, 24803 or 24806 is in its slot.
 */
public final class DagonDepth380 {
	private DagonDepth380() {
	}

	public static boolean wearing(boolean fallback, int[] cosmetic) {
		// Each slot is read only if the array is long enough. A null array with fallback false gives
		// false.
		return fallback
				|| cosmetic != null && (cosmetic.length > 0 && cosmetic[0] == 24800
				|| cosmetic.length > 4 && cosmetic[4] == 24803
				|| cosmetic.length > 7 && cosmetic[7] == 24806);
	}
}
