package com.bribevex;

import com.bribevex.cache.def.ItemDefinition;
import com.bribevex.graphics.sprite.Sprite;

/**
 * Builds the 22x22 icons for the DFS cooldown timers from item sprites.
 */
public final class DfsCooldownClient {
	public static final int TIMER_SPRITE = 20000;
	public static final int BLUNT_TIMER_SPRITE = 20002;
	private static Sprite shield;
	private static Sprite blunt;

	private DfsCooldownClient() {
	}

	/**
	 * Each icon is built once and cached. A null result leaves the field null, so the next call
	 * tries again.
	 */
	public static Sprite icon() {
		if (shield == null) {
			shield = itemIcon(11283);
		}
		return shield;
	}

	public static Sprite bluntIcon() {
		if (blunt == null) {
			blunt = itemIcon(31240);
		}
		return blunt;
	}

	/** Scales the item sprite to 22x22 by nearest-neighbour sampling; non-transparent pixels become opaque. */
	private static Sprite itemIcon(int itemId) {
		Sprite art = ItemDefinition.getSprite(itemId, 1, 0);
		if (art == null) {
			return null;
		}
		Sprite half = new Sprite(22, 22);
		for (int y = 0; y < 22; y++) {
			for (int x = 0; x < 22; x++) {
				// The source pixel is chosen by integer scaling, e.g. on a 36-wide sprite x=21
				// maps to 21*36/22 = 34.
				int pixel = art.myPixels[(y * art.myHeight / 22) * art.myWidth + (x * art.myWidth / 22)];
				// Zero is kept as transparent. Every other pixel gets full alpha.
				half.myPixels[y * 22 + x] = pixel == 0 ? 0 : 0xff000000 | (pixel & 0x00ffffff);
			}
		}
		return half;
	}
}
