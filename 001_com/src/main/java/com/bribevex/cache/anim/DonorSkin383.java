/*
 * Widens the body recolour palette at Client.PLAYER_BODY_RECOLOURS[4] from eight to fourteen
 * entries by appending HSL after the original values.
 */
package com.bribevex.cache.anim;

import com.bribevex.Client;

import java.util.Arrays;

public final class DonorSkin383 {
    // Body recolours appended at indices 8..13.
    public static final int[] HSL = {823, 23218, 41660, 49852, 59093, 16321};

    private DonorSkin383() {}

    public static void install() {
        int[] old = Client.PLAYER_BODY_RECOLOURS[4];
        // Requiring exactly 8 entries makes a second install, which would find 14, throw instead
        // of appending again.
        if (old.length != 8) {
            throw new IllegalStateException("Unexpected skin palette length " + old.length);
        }
        int[] bodies = Arrays.copyOf(old, 14);
        System.arraycopy(HSL, 0, bodies, 8, HSL.length);
        Client.PLAYER_BODY_RECOLOURS[4] = bodies;
    }
}
