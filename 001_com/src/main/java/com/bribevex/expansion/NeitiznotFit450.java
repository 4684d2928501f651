/*
 * Adjusts equipment models by item id: three other fitters take their items first, and only ids
 * matched here get cape collision and depth buffer adjustments.
 */
package com.bribevex.expansion;

import com.bribevex.CapeCollision312;
import com.bribevex.entity.model.CapeDepthBuffer;
import com.bribevex.entity.model.Model;

public final class NeitiznotFit450 {
    private NeitiznotFit450() { }

    public static boolean matches(int itemId) {
        return itemId == 10828
            || itemId == 23591;
    }

    public static Model fit(Model model, int itemId, int slot) {
        if (SkeletonMask481.matches(itemId)) return SkeletonMask481.fit(model, itemId, slot);
        if (itemId == ChaoticCrossbow480.ITEM) return ChaoticCrossbow480.fit(model, itemId, slot);
        if (MorriganCoif478.matches(itemId)) return MorriganCoif478.fit(model, itemId);
        // Skipped for models without triangle colours; the same model object is returned either
        // way.
        if (model != null && matches(itemId) && model.triangleColours != null) {
            CapeCollision312.neitiznot(model);
            CapeDepthBuffer.enableForNeitiznot(model);
        }
        return model;
    }
}
