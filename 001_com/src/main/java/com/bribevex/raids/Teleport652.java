/*
 * Returns a composite of the player model and a posed, lit copy of the player's current graphic
 * model; the player mesh itself is only wrapped, not replaced. Whenever the graphic, its sequence,
 * frame or model is missing, or any runtime exception occurs, the unchanged player model is
 * returned.
 */
package com.bribevex.raids;

import com.bribevex.cache.anim.Frame;
import com.bribevex.cache.anim.Graphic;
import com.bribevex.entity.Player;
import com.bribevex.entity.model.Model;

/** Merges the selected teleport graphic without replacing the actor mesh. */
public final class Teleport652 {
    public static Model merge(Model playerModel, Player entity) {
        try {
            Graphic graphic = Graphic.cache[entity.graphic];
            if (graphic == null || graphic.animationSequence == null) {
                return playerModel;
            }
            int[] frames = graphic.animationSequence.primaryFrames;
            // currentAnimation serves as the frame index into the graphic's sequence and must be
            // in range.
            if (entity.currentAnimation < 0 || entity.currentAnimation >= frames.length) {
                return playerModel;
            }
            Frame graphicFrame = Frame.lookup(frames[entity.currentAnimation]);
            if (graphicFrame == null) {
                return playerModel;
            }
            Model graphicModel = graphic.getModel();
            if (graphicModel == null) {
                return playerModel;
            }
            Model scratch = new Model(true, false, false, graphicModel);
            // The copy is lifted by graphicHeight, posed with the current frame, and has its group
            // data dropped before scaling and lighting.
            scratch.translate(0, -entity.graphicHeight, 0);
            scratch.skin();
            scratch.applyTransform(frames[entity.currentAnimation]);
            scratch.faceGroups = null;
            scratch.vertexGroups = null;
            // Scaling runs only when a resize value differs from 128.
            if (graphic.resizeXY != 128 || graphic.resizeZ != 128) {
                scratch.scale(graphic.resizeXY, graphic.resizeXY, graphic.resizeZ);
            }
            scratch.light(64 + graphic.modelShadow, 850 + graphic.modelBrightness, -30, -50, -30, true);
            return new Model(new Model[] {playerModel, scratch});
        } catch (RuntimeException e) {
            // Boolean.getBoolean reads a system property; the trace prints only when that property
            // is set to true, and otherwise the failure is silent.
            if (Boolean.getBoolean("dravatra.teleport.debug")) {
                e.printStackTrace();
            }
            return playerModel;
        }
    }
}
