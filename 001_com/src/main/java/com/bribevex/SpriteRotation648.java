package com.bribevex;

import com.bribevex.graphics.sprite.Sprite;

/*
 * Reads one pixel of a sprite, returning 0 for a missing sprite or any
 * position outside its stored dimensions or pixel array.
 */
public final class SpriteRotation648 {

    private SpriteRotation648() {
    }

    public static int sample(Sprite sprite, int x, int y) {
        if (sprite == null || sprite.myPixels == null
                || x < 0 || y < 0
                || x >= sprite.myWidth || y >= sprite.myHeight) {
            return 0;
        }

        // Long arithmetic keeps large dimensions from overflowing, and the offset is also checked
        // against the real pixel array, which may be shorter than the dimensions imply.
        long offset = (long) y * sprite.myWidth + x;
        return offset < sprite.myPixels.length
                ? sprite.myPixels[(int) offset] : 0;
    }

}
