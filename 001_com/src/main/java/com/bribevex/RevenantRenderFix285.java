/*
 * For NPC definitions with ids 7931 through 7940, swaps a model's face alpha array for a copy in
 * which alphas 1 to 150 are 0, leaving every other model unchanged.
 */
package com.bribevex;

import com.bribevex.cache.def.NpcDefinition;
import com.bribevex.entity.model.Model;

import java.util.Map;
import java.util.WeakHashMap;

public final class RevenantRenderFix285 {
  /**
   * Keyed by array identity, so the same original reuses its copy. Weak keys let an entry go once
   * its original array is unreachable.
   */
  private static final Map<int[], int[]> COPIES = new WeakHashMap<>();

  private RevenantRenderFix285() {}

  public static Model apply(NpcDefinition definition, Model model) {
    if (definition == null || model == null || definition.id < 7931 || definition.id > 7940 || model.face_alpha == null) return model;
    int[] faceAlpha = model.face_alpha;
    int count = Math.min(model.numTriangles, faceAlpha.length);
    boolean present = false;
    for (int face = 0; face < count; face++) {
      if (faceAlpha[face] > 0 && faceAlpha[face] <= 150) {
        present = true;
        break;
      }
    }
    if (!present) return model;
    // A cached copy of the original alpha array with alphas 1..150 reset to 0.
    int[] patched = COPIES.get(faceAlpha);
    if (patched == null || patched.length != faceAlpha.length) {
      patched = new int[faceAlpha.length];
      COPIES.put(faceAlpha, patched);
    }
    // For example, alphas 0, 100, 200 become 0, 0, 200. The model then holds the copy, which has
    // no alpha in 1..150, so a later call returns early.
    for (int face = 0; face < count; face++) patched[face] = faceAlpha[face] > 0 && faceAlpha[face] <= 150 ? 0 : faceAlpha[face];
    model.face_alpha = patched;
    return model;
  }
}
