package com.bribevex.entity;

import com.bribevex.Client;
import com.bribevex.cache.anim.Animation;
import com.bribevex.cache.anim.Graphic;
import com.bribevex.entity.model.Model;
import com.bribevex.expansion.SkateBowl582;
import com.bribevex.expansion.SkateParkMotion564;
import com.bribevex.raids.ChambersRope651;
import com.dravatra.skating.BowlLayout;

/**
 * A moving entity of the scene (player or NPC). x, y are fine units (128 a tile, tile centre at
 * tile * 128 + size * 64); pathX/pathY hold the queued tiles, pathX[0] the newest.
 * Orientation: 0 south, 512 west, 1024 north, 1536 east (2048 a turn).
 */
public class Mob {
    public int x;
    public int y;
    public int size = 1;
    public int height;
    public int orientation;
    /** Orientation the mob turns to, 32 units a cycle. */
    public int turnDirection;
    public int[] pathX = new int[10];
    public int[] pathY = new int[10];
    public boolean[] pathRun = new boolean[10];
    public int remainingPath;
    /** Cycles the mob has stood on a waypoint without a next step. */
    public int idleCycles;
    /** Cycles spent on the current step. */
    public int stepCycles;
    /** Cycle (Client.tick) until which the last hit is shown; -1000 = none. */
    public int loopCycleStatus = -1000;
    public int currentHealth;
    public int maxHealth;
    /** Index the mob faces: npc index, or player index + 32768; -1 none. */
    public int interactingEntity = -1;

    /** Stand, walk, turn and run sequences; movementAnimation is the one playing. */
    public int idleAnimation = -1;
    public int walkAnimation = -1;
    public int runAnimation = -1;
    public int standTurnAnimIndex = -1;
    public int movementAnimation = -1;
    public int displayedMovementFrames;
    public int anInt1519;

    public int emoteAnimation = -1;
    public int displayedEmoteFrames;
    public int emoteFrameCycles;
    public int animationDelay;
    public int currentAnimationLoops;

    /** Spot graphic: id, current frame (currentAnimation), frame cycles, start cycle, height. */
    public int graphic = -1;
    public int currentAnimation;
    public int graphicFrameCycles;
    public int graphicDelay;
    public int graphicHeight;

    /** Forced movement: from start tile to destination tile between two Client.tick cycles. */
    public int startX;
    public int startY;
    public int destinationX;
    public int destinationY;
    public int startForceMovement;
    public int endForceMovement;

    /** Hit splats: type, damage and the cycle until which each shows. */
    public final int[] hitTypes = new int[4];
    public final int[] hitDamages = new int[4];
    public final int[] hitCycles = new int[4];

    /** Overhead chat text and the cycle (Client.tick) until which it shows. */
    public String spokenText;
    public int textCycle;

    public Model getRotatedModel() {
        return null;
    }

    /** Shows a hit splat until cycle + 70 and the health bar until cycle + 300. */
    public void updateHitData(int type, int damage, int cycle) {
        for (int i = 0; i < 4; i++) {
            if (hitCycles[i] <= cycle) {
                hitTypes[i] = type;
                hitDamages[i] = damage;
                hitCycles[i] = cycle + 70;
                break;
            }
        }
        loopCycleStatus = cycle + 300;
    }

    public boolean isVisible() {
        return false;
    }

    /** Places the mob on a local tile; teleport clears its path, else it walks there. */
    public void setPos(int x, int y, boolean teleport) {
        SkateParkMotion564.placement(this, x, y);
        if (!teleport) {
            int dx = x - pathX[0], dy = y - pathY[0];
            if (dx >= -8 && dx <= 8 && dy >= -8 && dy <= 8) {
                SkateParkMotion564.beforeWalk(this);
                if (remainingPath < 9) {
                    remainingPath++;
                }
                for (int i = remainingPath; i > 0; i--) {
                    pathX[i] = pathX[i - 1];
                    pathY[i] = pathY[i - 1];
                }
                pathX[0] = x;
                pathY[0] = y;
                return;
            }
        }
        remainingPath = 0;
        idleCycles = 0;
        stepCycles = 0;
        pathX[0] = x;
        pathY[0] = y;
        this.x = x * 128 + size * 64;
        this.y = y * 128 + size * 64;
    }

    /** Starts an emote (-1 stops it) after delay cycles. */
    public void animate(int id, int delay) {
        emoteAnimation = id;
        displayedEmoteFrames = 0;
        emoteFrameCycles = 0;
        currentAnimationLoops = 0;
        animationDelay = delay;
    }

    /** Starts a spot graphic at the given height after delay cycles. */
    public void spotGraphic(int id, int height, int delay) {
        graphic = id;
        graphicHeight = height;
        graphicDelay = Client.tick + delay;
        currentAnimation = 0;
        graphicFrameCycles = 0;
    }

    /** One client cycle (20 ms) of movement, turning and animation. */
    public void cycle() {
        if (Client.tick < endForceMovement && endForceMovement > startForceMovement) {
            forcedMove();
        } else if (SkateParkMotion564.released(this) || SkateParkMotion564.holdingBowl(this)) {
            movementAnimation = idleAnimation;
        } else {
            walk();
        }
        turn();
        animateCycle();
    }

    private void forcedMove() {
        if (this instanceof Player && Client.tick >= startForceMovement && isBowl()) {
            SkateBowl582.advance(this);
            return;
        }
        if (Client.tick < startForceMovement) {
            return;
        }
        // The last cycle before endForceMovement lands on the destination.
        double t = Math.min(1, (Client.tick + 1 - startForceMovement) / (double) Math.max(1, endForceMovement - startForceMovement));
        int fromX = startX * 128 + size * 64, fromY = startY * 128 + size * 64;
        int toX = destinationX * 128 + size * 64, toY = destinationY * 128 + size * 64;
        x = fromX + (int) ((toX - fromX) * t);
        y = fromY + (int) ((toY - fromY) * t);
        stepCycles = 0;
    }

    private boolean isBowl() {
        return BowlLayout.animation(emoteAnimation);
    }

    /** Forced movement (player-update mask): tiles from and to, between two Client.tick cycles. */
    public void forceMove(int fromX, int fromY, int toX, int toY, int startCycle, int endCycle) {
        startX = fromX;
        startY = fromY;
        destinationX = toX;
        destinationY = toY;
        startForceMovement = startCycle;
        endForceMovement = endCycle;
        remainingPath = 0;
        pathX[0] = toX;
        pathY[0] = toY;
        SkateParkMotion564.track(this);
    }

    private void walk() {
        if (remainingPath == 0) {
            movementAnimation = idleAnimation;
            idleCycles++;
            return;
        }
        idleCycles = 0;
        stepCycles++;
        int tx = pathX[remainingPath - 1] * 128 + size * 64;
        int ty = pathY[remainingPath - 1] * 128 + size * 64;
        int dx = tx - x, dy = ty - y;
        if (dx > 256 || dx < -256 || dy > 256 || dy < -256) {
            x = tx;
            y = ty;
            remainingPath--;
            return;
        }
        if (dx != 0 || dy != 0) {
            turnDirection = (int) Math.round(Math.atan2(-dx, -dy) * 1024 / Math.PI) & 2047;
        }
        boolean run = pathRun[remainingPath - 1] || remainingPath > 2;
        int speed = remainingPath > 3 ? 8 : run ? 8 : 4;
        movementAnimation = run && runAnimation != -1 ? runAnimation : walkAnimation != -1 ? walkAnimation : idleAnimation;
        x += Math.max(-speed, Math.min(speed, dx));
        y += Math.max(-speed, Math.min(speed, dy));
        if (x == tx && y == ty) {
            remainingPath--;
            stepCycles = 0;
        }
    }

    private void turn() {
        int delta = (turnDirection - orientation) & 2047;
        if (delta == 0) {
            return;
        }
        if (delta < 32 || delta > 2016) {
            orientation = turnDirection;
        } else {
            orientation = orientation + (delta > 1024 ? -32 : 32) & 2047;
        }
    }

    private void animateCycle() {
        Animation move = animation(movementAnimation);
        if (move != null) {
            if (++anInt1519 > Math.max(1, move.duration(displayedMovementFrames))) {
                anInt1519 = 1;
                displayedMovementFrames++;
            }
            if (displayedMovementFrames >= frames(move)) {
                displayedMovementFrames = 0;
            }
        } else {
            displayedMovementFrames = 0;
        }
        if (graphic != -1 && Client.tick >= graphicDelay) {
            Graphic g = Graphic.cache != null && graphic >= 0 && graphic < Graphic.cache.length ? Graphic.cache[graphic] : null;
            Animation seq = g == null ? null : g.animationSequence;
            if (seq == null) {
                graphic = -1;
            } else {
                if (++graphicFrameCycles > Math.max(1, seq.duration(currentAnimation))) {
                    graphicFrameCycles = 1;
                    currentAnimation++;
                }
                if (currentAnimation >= frames(seq)) {
                    graphic = -1;
                    currentAnimation = 0;
                }
            }
        }
        if (animationDelay > 0) {
            animationDelay--;
            return;
        }
        Animation emote = animation(emoteAnimation);
        if (emoteAnimation != -1 && emote == null) {
            endEmote();
        } else if (emote != null) {
            if (++emoteFrameCycles > Math.max(1, emote.duration(displayedEmoteFrames))) {
                emoteFrameCycles = 1;
                displayedEmoteFrames++;
            }
            if (displayedEmoteFrames >= frames(emote)) {
                displayedEmoteFrames -= emote.loopOffset > 0 ? emote.loopOffset : frames(emote);
                displayedEmoteFrames = Math.max(0, displayedEmoteFrames);
                if (++currentAnimationLoops >= Math.max(1, emote.maximumLoops) || emote.loopOffset <= 0) {
                    endEmote();
                }
            }
        }
    }

    private void endEmote() {
        int id = emoteAnimation;
        emoteAnimation = -1;
        displayedEmoteFrames = 0;
        emoteFrameCycles = 0;
        currentAnimationLoops = 0;
        ChambersRope651.afterAnimation(this, id);
    }

    static Animation animation(int id) {
        return id >= 0 && Animation.animations != null && id < Animation.animations.length ? Animation.animations[id] : null;
    }

    static int frames(Animation a) {
        int n = a.primaryFrames == null ? 0 : a.primaryFrames.length;
        return a.frameCount > 0 ? Math.min(a.frameCount, n) : n;
    }
}
