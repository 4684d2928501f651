/*
 * Resolves NPC ids to definitions and builds their body and chat-head models. lookup asks a fixed
 * chain of content providers, falls back to a blank default, runs two patch hooks and caches the
 * result per id. morph redirects a transforming NPC to the child chosen by a client setting.
 * getAnimatedModel and getHeadModel follow morph first, then let model hooks supply the whole
 * result, and otherwise build from merged parts. The body model is built once per interfaceType by
 * base and shared; each call applies frames to a new Model made from it. Both static maps are
 * guarded by locking on the map itself.
 */
package com.bribevex.cache.def;

import com.bribevex.Bob343;
import com.bribevex.Client;
import com.bribevex.CorpAnimations379;
import com.bribevex.GodwarsAssets348;
import com.bribevex.RevenantRenderFix285;
import com.bribevex.cards.CardShopAssets613;
import com.bribevex.entity.model.MaledictusPicking;
import com.bribevex.entity.model.Model;
import com.bribevex.expansion.AbductionCow594;
import com.bribevex.expansion.AstralWarden594;
import com.bribevex.expansion.BreachItems467;
import com.bribevex.expansion.BuzzLightyear515;
import com.bribevex.expansion.Casino473;
import com.bribevex.expansion.ClawCrew524;
import com.bribevex.expansion.ElvisStitch511;
import com.bribevex.expansion.EmperorZurg518;
import com.bribevex.expansion.HeadshopKeeper602;
import com.bribevex.expansion.KbdSailing566;
import com.bribevex.expansion.KushBob501;
import com.bribevex.expansion.NpcAssets443;
import com.bribevex.expansion.SkateShopkeeper547;
import com.bribevex.expansion.TerrorbirdRaceAssets704;
import com.bribevex.raids.ChambersAssets639;

import java.util.HashMap;
import java.util.Map;

/** NPC definitions: the content providers and patches, and the NPC model build. */
public class NpcDefinition {
    /**
     * Per-id definition cache. lookup holds its lock only to read and to store, so providers and
     * patches run outside it.
     */
    private static final Map<Integer, NpcDefinition> cache = new HashMap<>();
    /**
     * Shared base body models, keyed by interfaceType rather than id, so definitions with the same
     * interfaceType share one model. Entries are never removed.
     */
    private static final Map<Long, Model> models = new HashMap<>();

    public int id;
    /**
     * Key into models; a blank definition gets its own id here.
     */
    public long interfaceType;
    public String name;
    public byte[] description;
    public String[] actions;
    public int size;
    public int combatLevel;
    public int[] modelId;
    public int[] additionalModels;
    public int[] recolourOriginal;
    public int[] recolourTarget;
    public int standAnim;
    public int walkAnim;
    public int turn180AnimIndex;
    public int turn90CWAnimIndex;
    public int turn90CCWAnimIndex;
    public int degreesToTurn;
    public int scaleXZ;
    public int scaleY;
    public int lightModifier;
    public int shadowModifier;
    public int headIcon;
    public boolean drawMinimapDot;
    public boolean clickable;
    public boolean priorityRender;
    public int[] childrenIDs;
    public int varBitID;
    public int settingId;
    /** The frame this definition's model showed last (NpcAssets443.blend leaves skeletal poses by it). */
    private int lastFrame = -1;

    /**
     * Defaults for a definition that no provider fills: one tile, no combat level, no animations,
     * turn speed 32, unscaled (128 means scale 1), no head icon, minimap dot and clicking on, and
     * no varbit or setting.
     */
    public NpcDefinition() {
        size = 1;
        combatLevel = -1;
        standAnim = walkAnim = turn180AnimIndex = turn90CWAnimIndex = turn90CCWAnimIndex = -1;
        degreesToTurn = 32;
        scaleXZ = scaleY = 128;
        headIcon = -1;
        drawMinimapDot = true;
        clickable = true;
        varBitID = settingId = -1;
    }

    /**
     * Every caller with the same id gets the same cached object, so changes to its fields are seen
     * by all of them.
     */
    public static NpcDefinition lookup(int id) {
        synchronized (cache) {
            NpcDefinition done = cache.get(id);
            if (done != null) return done;
        }
        NpcDefinition npc = provided(id);
        // With no provider for the id, a blank default carrying only the id and interfaceType is
        // used, so lookup never returns null.
        if (npc == null) {
            npc = new NpcDefinition();
            npc.id = id;
            npc.interfaceType = id;
        }
        // Both patches run on every definition, provided or blank. Each may return a different
        // object, and that object is what gets cached.
        npc = Bob343.definition(npc, id);
        npc = CorpAnimations379.definition(npc, id);
        synchronized (cache) {
            cache.put(id, npc);
        }
        return npc;
    }

    private static NpcDefinition provided(int id) {
        // The first non-null result wins, so the order is a priority: a provider earlier in the
        // chain overrides a later one for the same id.
        NpcDefinition d = NpcAssets443.npc(id);
        if (d == null) d = GodwarsAssets348.npc(id);
        if (d == null) d = MaledictusAssets.lookup(id);
        if (d == null) d = Venenatis310.lookup(id);
        // These providers are called only for their own single id; the others are passed every id
        // and return null for ids they do not handle.
        if (d == null && id == 11991) d = VoidwakerClient.madam();
        if (d == null) d = BreachItems467.vendor(id);
        if (d == null) d = KbdSailing566.npc(id);
        if (d == null && id == HeadshopKeeper602.ID) d = HeadshopKeeper602.npc();
        if (d == null) d = SkateShopkeeper547.npc(id);
        if (d == null) d = TerrorbirdRaceAssets704.npc(id);
        if (d == null && id == CardShopAssets613.NPC) d = CardShopAssets613.npc();
        if (d == null) d = ChambersAssets639.npc(id);
        if (d == null) d = AbductionCow594.npc(id);
        if (d == null) d = AstralWarden594.npc(id);
        if (d == null) d = BuzzLightyear515.npc(id);
        if (d == null) d = ClawCrew524.npc(id);
        if (d == null) d = ElvisStitch511.npc(id);
        if (d == null) d = EmperorZurg518.npc(id);
        if (d == null) d = KushBob501.npc(id);
        return d;
    }

    /** The definition this NPC shows now when it transforms by a varp (childrenIDs); null = hidden. */
    public NpcDefinition morph() {
        // A definition without childrenIDs does not transform and stands for itself.
        if (childrenIDs == null) return this;
        // -1 means the setting could not be read: it is unset, there is no client yet, or the
        // index is past the end of settings. varBitID is not read here.
        int value = -1;
        if (settingId != -1 && Client.instance != null && settingId < Client.instance.settings.length)
            value = Client.instance.settings[settingId];
        // With childrenIDs {100, -1, 200}: a value of 0 shows 100, a value of 1 hits -1 and
        // returns null (hidden), and a value of 5 or an unread -1 falls to the last entry, 200.
        int child = value >= 0 && value < childrenIDs.length ? childrenIDs[value] : childrenIDs[childrenIDs.length - 1];
        return child == -1 ? null : lookup(child);
    }

    /**
     * All ids must load. One missing part makes the whole result null, and null or empty ids also
     * give null.
     */
    private static Model merge(int[] ids) {
        if (ids == null || ids.length == 0) return null;
        Model[] parts = new Model[ids.length];
        for (int i = 0; i < ids.length; i++)
            if ((parts[i] = Model.getModel(ids[i])) == null) return null;
        return new Model(parts.length, parts);
    }

    /** The merged, recoloured, lit model of the parts, built once (hooks that edit it in place run here once). */
    private Model base() {
        // The whole build runs under the models lock, so each interfaceType is built at most once.
        synchronized (models) {
            Model model = models.get(interfaceType);
            if (model != null) return model;
            model = merge(modelId);
            // A failed merge is not stored, so it is retried on the next call.
            if (model == null) return null;
            // The pairs are matched by index, so recolourTarget must be at least as long as
            // recolourOriginal.
            if (recolourOriginal != null)
                for (int i = 0; i < recolourOriginal.length; i++) model.recolor(recolourOriginal[i], recolourTarget[i]);
            model.skin();
            model.light(64 + lightModifier, 850 + shadowModifier, -30, -50, -30, true);
            // The prepare hook sees the coloured, skinned and lit model and runs only when the
            // model is first stored.
            NpcAssets443.prepare(this, model);
            models.put(interfaceType, model);
            return model;
        }
    }

    /** The model in the given frames: secondary = movement frame, primary = emote (or idle) frame, interleave = emote groups. */
    public Model getAnimatedModel(int secondary, int primary, int[] interleave) {
        // A transforming NPC draws as its current child, with the same frames; a hidden child
        // draws nothing.
        if (childrenIDs != null) {
            NpcDefinition shown = morph();
            return shown == null ? null : shown.getAnimatedModel(secondary, primary, interleave);
        }
        // Content hooks are tried in order. The first non-null model is returned as it is,
        // skipping the frame, scale and size steps below, and is only marked for picking.
        Model whole = AstralWarden594.model(this, secondary, primary, interleave);
        if (whole == null) whole = BuzzLightyear515.model(this, secondary, primary, interleave);
        if (whole == null) whole = ClawCrew524.model(this, secondary, primary, interleave);
        if (whole == null) whole = ElvisStitch511.model(this, secondary, primary, interleave);
        if (whole == null) whole = EmperorZurg518.model(this, secondary, primary, interleave);
        if (whole == null) whole = KushBob501.model(this, secondary, primary, interleave);
        if (whole == null) whole = Casino473.model(this, secondary, primary, interleave);
        if (whole != null) return MaledictusPicking.mark(this, whole);
        Model base = base();
        if (base == null) return null;
        // Frame ids may be remapped per NPC id before use; the result can be -1.
        primary = KbdSailing566.frame(id, primary);
        secondary = KbdSailing566.frame(id, secondary);
        // base is the shared cached model, so frames are applied to this new Model made from it
        // and not to base.
        Model model = new Model(true, true, false, base);
        NpcAssets443.copyWeights(model, base);
        // Interleaved animation needs both frames and the emote groups. Without them only primary
        // is applied, and a secondary frame on its own is ignored.
        if (primary != -1 && secondary != -1 && interleave != null) {
            model.applyAnimationFrames(interleave, secondary, primary);
        } else if (primary != -1) {
            // blend is tried first with the previous frame, and applyTransform runs only when
            // blend returns false. lastFrame advances either way.
            if (!NpcAssets443.blend(model, lastFrame, primary)) model.applyTransform(primary);
            lastFrame = primary;
        }
        // Scaling runs after the frames, with the horizontal factor used for both X and Z.
        if (scaleXZ != 128 || scaleY != 128) model.scale(scaleXZ, scaleXZ, scaleY);
        model.calculateDistances();
        if (size == 1) model.fits_on_single_square = true;
        model = RevenantRenderFix285.apply(this, model);
        return MaledictusPicking.mark(this, model);
    }

    /** The chat-head model (additionalModels), with the head hooks. */
    public Model getHeadModel() {
        // A transforming NPC shows its current child's head; a hidden child has none.
        if (childrenIDs != null) {
            NpcDefinition shown = morph();
            return shown == null ? null : shown.getHeadModel();
        }
        Model casino = Casino473.head(this);
        if (casino != null) return casino;
        // The head model is not cached; it is merged and recoloured again on every call.
        Model model = merge(additionalModels);
        if (model == null) return null;
        if (recolourOriginal != null)
            for (int i = 0; i < recolourOriginal.length; i++) model.recolor(recolourOriginal[i], recolourTarget[i]);
        NpcAssets443.prepareHead(this, model);
        return model;
    }
}
