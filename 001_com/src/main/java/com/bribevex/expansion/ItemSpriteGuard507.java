/*
 * Logs item icon render failures and lets callers save and restore the rasterizer's static
 * viewport state around a render. failed() only reports the failure and returns null. A State
 * captures the 2D and 3D rasterizer fields when it is constructed, and its restore() writes those
 * saved values back.
 */
package com.bribevex.expansion;

import com.bribevex.draw.Rasterizer2D;
import com.bribevex.draw.Rasterizer3D;
import com.bribevex.graphics.sprite.Sprite;

import java.util.HashSet;
import java.util.Set;

/** Reports failed item icon renders and snapshots the rasterizer viewport. */
public final class ItemSpriteGuard507 {
   /**
    * Item ids already reported. The set is capped at 100 entries, which also caps how many
    * failures get printed.
    */
   private static final Set<Integer> reported = new HashSet<>();
   public static Sprite failed(int itemID, RuntimeException failure) {
      // The size is checked before add, so once 100 ids are stored no new id is recorded or
      // printed. A repeated id prints nothing because add returns false.
      if (reported.size() < 100 && reported.add(itemID)) {
         System.err.println("[Item icon] Unable to render item " + itemID + "; game viewport restored.");
         failure.printStackTrace();
      }
      // Returns null in every case, so the caller gets no sprite for the failed item.
      return null;
   }
   /** Immutable 2D/3D viewport snapshot, put back by restore(). */
   public static final class State {
      /**
       * The field initialisers read the static values when the State is constructed, so it must be
       * created before the render changes them. pixels and scanOffsets are kept as array
       * references, so restore() puts back the same arrays, not their earlier contents.
       */
      private final int[] pixels = Rasterizer2D.pixels, scan = Rasterizer3D.scanOffsets;
      private final int width = Rasterizer2D.width, height = Rasterizer2D.height;
      private final int left = Rasterizer2D.leftX, right = Rasterizer2D.bottomX;
      private final int top = Rasterizer2D.topY, bottom = Rasterizer2D.bottomY, last = Rasterizer2D.lastX;
      private final int cx = Rasterizer2D.viewportCenterX, cy = Rasterizer2D.viewportCenterY;
      private final int ox = Rasterizer3D.originViewX, oy = Rasterizer3D.originViewY;
      private final int alpha = Rasterizer3D.alpha;
      private final boolean shading = Rasterizer3D.gouraudShading, clipped = Rasterizer3D.textureOutOfDrawingBounds;
      public void restore() {
         Rasterizer2D.pixels = pixels; Rasterizer2D.width = width; Rasterizer2D.height = height;
         Rasterizer2D.leftX = left; Rasterizer2D.bottomX = right; Rasterizer2D.topY = top;
         Rasterizer2D.bottomY = bottom; Rasterizer2D.lastX = last;
         Rasterizer2D.viewportCenterX = cx; Rasterizer2D.viewportCenterY = cy;
         Rasterizer3D.originViewX = ox; Rasterizer3D.originViewY = oy; Rasterizer3D.scanOffsets = scan;
         Rasterizer3D.alpha = alpha; Rasterizer3D.gouraudShading = shading;
         Rasterizer3D.textureOutOfDrawingBounds = clipped;
      }
   }
}
