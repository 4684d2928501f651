package com.bribevex.scene;

import com.bribevex.cache.anim.Animation;
import com.bribevex.cache.anim.Graphic;
import com.bribevex.collection.Deque;
import com.bribevex.entity.model.Model;
import com.bribevex.raids.StaticGraphics651;

/** A spot graphic played once at a position (fine units) of the scene. */
public class AnimableObject {
    /** Plane, x and y (fine units, 128 a tile) where the graphic plays. */
    public int plane;
    public int x;
    public int y;
    public int height;
    public int startCycle;
    public int frame;
    public int frameTime;
    public boolean finished;
    public final Graphic graphic;
    Deque<AnimableObject> owner;

    public AnimableObject(int graphicId, int plane, int x, int y, int height, int startCycle) {
        this.graphic = Graphic.cache != null && graphicId >= 0 && graphicId < Graphic.cache.length ? Graphic.cache[graphicId] : null;
        this.plane = plane;
        this.x = x;
        this.y = y;
        this.height = height;
        this.startCycle = startCycle;
        this.finished = graphic == null;
    }

    public void link(Deque<AnimableObject> deque) {
        owner = deque;
        deque.insertTail(this);
    }

    public void unlink() {
        if (owner != null) {
            owner.remove(this);
            owner = null;
        }
    }

    /** Advances the frame by the cycles elapsed; finished once the sequence has played through. */
    public void advance(int cycles) {
        Animation seq = graphic == null ? null : graphic.animationSequence;
        if (seq == null || seq.primaryFrames == null || seq.frameCount <= 0) {
            finished = true;
            return;
        }
        for (frameTime += cycles; frameTime > Math.max(1, seq.duration(frame)); ) {
            frameTime -= Math.max(1, seq.duration(frame));
            if (++frame >= Math.min(seq.frameCount, seq.primaryFrames.length)) {
                finished = true;
                frame = 0;
                return;
            }
        }
    }

    public Model getRotatedModel() {
        return graphicModel(graphic, frame);
    }

    /** The graphic's model in a frame of its sequence, scaled and lit; null without a model. */
    public static Model graphicModel(Graphic graphic, int frame) {
        Model base = graphic == null ? null : graphic.getModel();
        if (base == null) {
            return null;
        }
        Model model = new Model(true, false, false, base);
        int id = StaticGraphics651.frame(graphic, frame);
        if (id != -1) {
            model.skin();
            model.applyTransform(id);
            model.faceGroups = null;
            model.vertexGroups = null;
        }
        if (graphic.resizeXY != 128 || graphic.resizeZ != 128) {
            model.scale(graphic.resizeXY, graphic.resizeXY, graphic.resizeZ);
        }
        model.light(64 + graphic.modelShadow, 850 + graphic.modelBrightness, -30, -50, -30, true);
        return model;
    }
}
