package com.bribevex.expansion;

import com.bribevex.entity.model.CapeDepthBuffer;
import com.bribevex.entity.model.Model;

public final class ChaoticCrossbow480 {
    public static final int ITEM = 18357;

    private ChaoticCrossbow480() {
    }

    /**
     * The worn chaotic crossbow is drawn with per-pixel depth instead of face priorities, so the
     * held stock does not show through the arm or torso. Other items and null pass through.
     */
    public static Model fit(Model model, int itemId, int slot) {
        if (model == null || itemId != ITEM) return model;
        model.clearRenderPriorities();
        CapeDepthBuffer.enableForNeitiznot(model);
        return model;
    }
}
