/*
 * Draws a mob from its NpcDefinition. refreshDefinition copies size and the stand and walk
 * sequences whenever desc points to a different object, and both cycle and getRotatedModel call it
 * first. getRotatedModel then takes a model from one of three per-id hooks or from the
 * definition's animated model, passes it through Muttadile656.adjust, and records its base height.
 */
package com.bribevex.entity;

import com.bribevex.cache.anim.Animation;
import com.bribevex.cache.def.NpcDefinition;
import com.bribevex.entity.model.Model;
import com.bribevex.expansion.AbductionCow594;
import com.bribevex.expansion.HeadshopKeeper602;
import com.bribevex.expansion.SkateShopkeeper547;
import com.bribevex.raids.Muttadile656;

/** A non-player character; its model and stand/walk sequences come from its definition (desc). */
public class Npc extends Mob {
    public NpcDefinition desc;
    /**
     * The definition whose values were last copied. The comparison is by reference, so
     * refreshDefinition does nothing until desc is replaced.
     */
    private NpcDefinition applied;

    /** Takes the size and stand/walk sequences of desc when it was (re)assigned. */
    public void refreshDefinition() {
        if (desc == applied) {
            return;
        }
        applied = desc;
        if (desc != null) {
            // A definition size of 0 or below still gives a mob one tile wide.
            size = Math.max(1, desc.size);
            idleAnimation = desc.standAnim;
            walkAnimation = desc.walkAnim;
            // An unset movement sequence (-1) starts on the new stand sequence.
            if (movementAnimation == -1 || movementAnimation == idleAnimation) {
                movementAnimation = desc.standAnim;
            }
        }
    }

    @Override
    public void cycle() {
        refreshDefinition();
        super.cycle();
    }

    @Override
    public boolean isVisible() {
        return desc != null;
    }

    @Override
    public Model getRotatedModel() {
        if (desc == null) {
            return null;
        }
        refreshDefinition();
        Model model = null;
        int id = desc.id;
        if (AbductionCow594.handles(id)) {
            model = AbductionCow594.model(this);
        } else if (id == HeadshopKeeper602.ID) {
            model = HeadshopKeeper602.model(this);
        } else if (SkateShopkeeper547.handles(id)) {
            model = SkateShopkeeper547.model(this);
        }
        if (model == null) {
            int emote = emoteFrame(), move = movementFrame();
            // With an emote frame playing, the movement frame is passed beside it only while the
            // movement sequence differs from the stand one. Without an emote, the movement frame
            // is the only frame, with no interleave order.
            model = emote != -1
                    ? desc.getAnimatedModel(movementAnimation != idleAnimation ? move : -1, emote, interleave())
                    : desc.getAnimatedModel(-1, move, null);
        }
        model = Muttadile656.adjust(model, this);
        if (model != null) {
            height = model.modelBaseY;
        }
        return model;
    }

    private int emoteFrame() {
        // The emote is sampled only once animationDelay reaches 0. The result is -1 when the
        // sequence is missing, has no primary frames, or the displayed index is past its last
        // frame.
        Animation a = animationDelay == 0 ? animation(emoteAnimation) : null;
        return a == null || a.primaryFrames == null || displayedEmoteFrames >= a.primaryFrames.length ? -1 : a.primaryFrames[displayedEmoteFrames];
    }

    private int movementFrame() {
        Animation a = animation(movementAnimation);
        return a == null || a.primaryFrames == null || displayedMovementFrames >= a.primaryFrames.length ? -1 : a.primaryFrames[displayedMovementFrames];
    }

    private int[] interleave() {
        Animation a = animation(emoteAnimation);
        return a == null ? null : a.interleaveOrder;
    }
}
