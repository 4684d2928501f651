/*
 * Changes only item 9925: its model is completed by SkeletonFace482, its render priorities are
 * cleared and the cape depth buffer is enabled. Other items and null models come back unchanged.
 */
package com.bribevex.expansion;

import com.bribevex.entity.model.CapeDepthBuffer;
import com.bribevex.entity.model.Model;

public final class SkeletonMask481 {
    private SkeletonMask481() {}

    public static boolean matches(int item) {
        return item == 9925;
    }

    /**
     * Uses colour 0, which merges in the jaw.
     */
    public static Model fit(Model model, int item) {
        return fit(model, item, 0);
    }

    public static Model fit(Model model, int item, int colour) {
        if (model == null || !matches(item))
            return model;
        Model mask = SkeletonFace482.complete(model, colour);
        mask.clearRenderPriorities();
        CapeDepthBuffer.enableForNeitiznot(mask);
        return mask;
    }
}
