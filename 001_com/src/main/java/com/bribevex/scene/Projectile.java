/*
 * Moves a graphic from a launch point toward a target and loops its animation. aim sets per-cycle
 * velocities so the graphic reaches the target at endCycle. advance then steps the position,
 * height, heading and frame. getRotatedModel tilts the graphic's model by the pitch. aim must run
 * before advance, since the speeds start at zero.
 */
package com.bribevex.scene;

import com.bribevex.cache.anim.Animation;
import com.bribevex.cache.anim.Graphic;
import com.bribevex.entity.model.Model;
import com.bribevex.expansion.RoyalTitansRain695;
import com.bribevex.raids.StaticGraphics651;

/**
 * A graphic flying from a start point to a target between two client cycles. Positions are fine
 * units (128 a tile); heights grow downwards like the scene's.
 */
public class Projectile {
    private final Graphic graphic;
    public final int plane;
    public final int startX;
    public final int startY;
    public final int startHeight;
    public final int endHeight;
    public final int startCycle;
    public final int endCycle;
    /**
     * Launch angle in 256ths of a turn (aim multiplies it by 2π/256).
     */
    public final int slope;
    /**
     * Fine distance from the start point, along the line to the target, at which the graphic first
     * appears.
     */
    public final int startDistance;
    /** Target: npc index + 1, or -(player index + 1), or 0 for none. */
    public final int target;
    /** Fine position it flies to when it has no target (the packet's end tile). */
    public int endX;
    public int endY;
    /**
     * Set by the first aim. Later aims keep the current position and vertical speed and only
     * re-aim.
     */
    public boolean moving;
    public double x;
    public double y;
    public double height;
    private double speedX;
    private double speedY;
    private double speed;
    private double heightSpeed;
    private double heightAccel;
    public int yaw;
    public int pitch;
    private int frame;
    private int frameTime;

    public Projectile(int graphicId, int plane, int startX, int startY, int startHeight, int endHeight,
            int startCycle, int endCycle, int slope, int startDistance, int target) {
        this.graphic = Graphic.cache != null && graphicId >= 0 && graphicId < Graphic.cache.length ? Graphic.cache[graphicId] : null;
        this.plane = plane;
        this.startX = startX;
        this.startY = startY;
        this.startHeight = startHeight;
        this.endHeight = endHeight;
        this.startCycle = startCycle;
        this.endCycle = endCycle;
        this.slope = slope;
        this.startDistance = startDistance;
        this.target = target;
        this.endX = startX;
        this.endY = startY;
    }

    public Graphic graphic() {
        return graphic;
    }

    /** Aims at (targetX, targetY, targetHeight) from the current position (or the start when not yet moving). */
    public void aim(int cycle, int targetX, int targetY, int targetHeight) {
        if (!moving) {
            double dx = targetX - startX, dy = targetY - startY;
            double distance = Math.sqrt(StaticGraphics651.distance(dx * dx + dy * dy));
            x = startX + dx * startDistance / distance;
            y = startY + dy * startDistance / distance;
            height = startHeight;
        }
        // Cycles left, counting endCycle itself and never below 1. For example, cycle 90 and
        // endCycle 100 give 11.
        double cycles = Math.max(1, endCycle + 1 - cycle);
        speedX = (targetX - x) / cycles;
        speedY = (targetY - y) / cycles;
        speed = Math.sqrt(speedX * speedX + speedY * speedY);
        if (!moving) {
            // Heights grow downwards, so a positive slope gives a negative (upward) starting
            // vertical speed.
            heightSpeed = -speed * Math.tan(slope * 0.02454369);
        }
        // Solves height + v·c + a·c²/2 = targetHeight for a. For example, height 0, target 0, v
        // -10 and c 10 give a = 2, so the graphic rises and then falls back onto the target.
        heightAccel = 2.0 * (targetHeight - height - heightSpeed * cycles) / (cycles * cycles);
        moving = true;
    }

    public void advance(int cycles) {
        x += speedX * cycles;
        y += speedY * cycles;
        height += heightSpeed * cycles + 0.5 * heightAccel * cycles * cycles;
        heightSpeed += heightAccel * cycles;
        // 325.949 is 2048/2π, which turns radians into 2048ths of a turn. The +1024 adds a half
        // turn, and the mask wraps the result into 0..2047.
        yaw = (int) (Math.atan2(speedX, speedY) * 325.949) + 1024 & 0x7ff;
        pitch = RoyalTitansRain695.renderPitch((int) (Math.atan2(heightSpeed, speed) * 325.949) & 0x7ff, this);
        Animation seq = graphic == null ? null : graphic.animationSequence;
        if (seq != null && seq.primaryFrames != null && seq.primaryFrames.length > 0) {
            // Unlike AnimableObject, the sequence wraps back to frame 0 instead of finishing.
            for (frameTime += cycles; frameTime > Math.max(1, seq.duration(frame)); ) {
                frameTime -= Math.max(1, seq.duration(frame));
                if (++frame >= seq.primaryFrames.length) {
                    frame = 0;
                }
            }
        }
    }

    public Model getRotatedModel() {
        Model model = AnimableObject.graphicModel(graphic, frame);
        if (model != null && pitch != 0) {
            // Rotates each vertex about the x axis (y and z), with 1024 pitch units equal to π.
            double a = pitch * Math.PI / 1024, sin = Math.sin(a), cos = Math.cos(a);
            for (int v = 0; v < model.numVertices; v++) {
                int vy = model.vertexY[v], vz = model.vertexZ[v];
                model.vertexY[v] = (int) Math.round(vy * cos - vz * sin);
                model.vertexZ[v] = (int) Math.round(vy * sin + vz * cos);
            }
            model.calculateDistances();
        }
        return model;
    }
}
