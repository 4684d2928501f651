package com.bribevex;

import com.bribevex.cache.def.ItemDefinition;
import com.bribevex.graphics.sprite.Sprite;

/** Icon for the prayer regeneration timer. */
public final class PrayerRegenerationTimer {
    private static Sprite potion;

    private PrayerRegenerationTimer() {}

    /** Downscales the item sprite to 22x22 once and caches it; the original sprite is left untouched. */
    public static Sprite icon() {
        // Cached after the first success; a missing source sprite is not cached and is retried
        // next call.
        if (potion != null) {
            return potion;
        }
        Sprite source = ItemDefinition.getSprite(30_125, 1, 0);
        if (source == null) {
            return null;
        }
        Sprite small = new Sprite(22, 22);
        for (int y = 0; y < 22; y++) {
            for (int x = 0; x < 22; x++) {
                // Nearest-neighbour sampling: with a source 32 wide, x=21 reads column 21*32/22 =
                // 30.
                int pixel = source.myPixels[(y * source.myHeight / 22) * source.myWidth
                    + x * source.myWidth / 22];
                // Zero stays transparent; every other pixel is made fully opaque.
                small.myPixels[y * 22 + x] = pixel == 0 ? 0 : 0xff00_0000 | (pixel & 0x00ff_ffff);
            }
        }
        potion = small;
        return small;
    }
}
