package com.bribevex.expansion;

import com.bribevex.entity.model.CapeDepthBuffer;
import com.bribevex.entity.model.Model;

/**
 * Skate park display models (deck signs, wall decks, ramp copings and rails) are drawn with the
 * per-pixel depth pass, so their thin overlapping parts do not sort by face order.
 */
public final class SkateDisplayDepth550 {
    private SkateDisplayDepth550() {
    }

    /** Tags a display model and returns it; null passes through. */
    public static Model tag(Model model) {
        CapeDepthBuffer.enableForNeitiznot(model);
        return model;
    }

    /** Ramp, pad and shop models with copings or rails: tagged the same way. */
    public static Model tagRail(Model model) {
        return tag(model);
    }
}
