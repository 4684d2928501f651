package com.bribevex.cache.anim;

import com.bribevex.entity.model.Model;
import com.bribevex.expansion.NpcEffects443;

import java.util.HashMap;
import java.util.Map;

/**
 * A spot animation: model modelId recoloured by the colour pairs, played with sequence
 * animationId. anInt404 is the graphic id (its slot in cache).
 */
public class Graphic {
    public static Graphic[] cache;
    /** Built (recoloured, unlit) models by graphic id; cleared when graphics are patched. */
    public static final Map<Integer, Model> models = new HashMap<>();
    public int anInt404;
    public int modelId;
    public int animationId = -1;
    public Animation animationSequence;
    public int[] originalModelColours = new int[6];
    public int[] modifiedModelColours = new int[6];
    public int modelBrightness;
    public int modelShadow;
    public int resizeXY = 128;
    public int resizeZ = 128;
    public int rotation;

    public Graphic() {}

    /**
     * The graphic's model, unlit and unanimated: an imported/generated effect model when
     * NpcEffects443 has one, else the decoded model recoloured (GodKillerGraphicPatch recolours
     * the fresh copy before it is cached), then DonorGraphics321's tint.
     */
    public Model getModel() {
        Model effect = NpcEffects443.model(this);
        if (effect != null) return effect;
        Model model;
        synchronized (models) {
            model = models.get(anInt404);
            if (model == null) {
                model = Model.getModel(modelId);
                if (model == null) return null;
                for (int i = 0; i < originalModelColours.length && i < modifiedModelColours.length; i++) {
                    if (originalModelColours[i] != modifiedModelColours[i])
                        model.recolor(originalModelColours[i], modifiedModelColours[i]);
                }
                GodKillerGraphicPatch.recolorIfNeeded(this, model);
                models.put(anInt404, model);
            }
        }
        return DonorGraphics321.tint(model, this);
    }
}
