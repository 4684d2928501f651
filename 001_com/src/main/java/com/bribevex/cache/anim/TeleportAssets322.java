package com.bribevex.cache.anim;

/**
 * Finishes the donor teleport graphics 3300-3305 that DonorGraphics321 copied: each one takes the
 * sequence its animationId names from the current sequence table (the copies keep the source's
 * reference, which is null when the sequence was installed after the source graphic was built)
 * and drops any model built for its id before, so getModel rebuilds it with the tint.
 */
public final class TeleportAssets322 {
    private TeleportAssets322() {}

    public static void install() {
        for (int id = DonorGraphics321.FIRST; id < DonorGraphics321.FIRST + 6; id++) {
            Graphic graphic = id < Graphic.cache.length ? Graphic.cache[id] : null;
            if (graphic == null) continue;
            Animation[] sequences = Animation.animations;
            if (sequences != null && graphic.animationId >= 0 && graphic.animationId < sequences.length
                    && sequences[graphic.animationId] != null)
                graphic.animationSequence = sequences[graphic.animationId];
            synchronized (Graphic.models) {
                Graphic.models.remove(id);
            }
        }
    }
}
