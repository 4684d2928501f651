package com.bribevex.entity.model;

/**
 * A player body part (identity kit): bodyPartId 0-6 male head, jaw, torso, arms, hands, legs,
 * feet, 7-13 the same for female. kits is filled from the cache; without one it stays empty and
 * players are drawn from their worn items only.
 */
public class IdentityKit {
    public static IdentityKit[] kits = new IdentityKit[0];
    public int bodyPartId = -1;
    public int[] bodyModels;
    public int[] headModels = {-1, -1, -1, -1, -1};
    public int[] originalColors = new int[6];
    public int[] replacementColors = new int[6];
    public boolean validStyle;

    /** The kit's body models merged and recoloured; null when it has none or one is missing. */
    public Model bodyModel() {
        return build(bodyModels);
    }

    /** The chat-head models merged and recoloured. */
    public Model headModel() {
        return build(headModels);
    }

    private Model build(int[] ids) {
        if (ids == null) return null;
        Model[] parts = new Model[ids.length];
        int count = 0;
        for (int id : ids) {
            if (id == -1) continue;
            Model part = Model.getModel(id);
            if (part == null) return null;
            parts[count++] = part;
        }
        if (count == 0) return null;
        Model model = count == 1 ? parts[0] : new Model(count, parts);
        for (int i = 0; i < originalColors.length; i++) {
            if (originalColors[i] == 0) break;
            model.recolor(originalColors[i], replacementColors[i]);
        }
        return model;
    }
}
