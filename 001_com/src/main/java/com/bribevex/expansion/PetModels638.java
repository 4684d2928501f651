/*
 * Remembers marked models in a synchronized, weakly keyed set, so a mark disappears once its model
 * is no longer referenced elsewhere.
 */
package com.bribevex.expansion;

import com.bribevex.entity.model.Model;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Weakly remembers marked models
 */
public final class PetModels638 {
    private static final Map<Model, Boolean> POSES = Collections.synchronizedMap(new WeakHashMap<Model, Boolean>());

    /**
     * Ignores null and returns its argument, so a call can wrap an expression.
     */
    public static Model mark(Model model) {
        if (model != null) POSES.put(model, Boolean.TRUE);
        return model;
    }

    public static boolean contains(Model model) {
        return POSES.containsKey(model);
    }

    private PetModels638() {
    }
}
