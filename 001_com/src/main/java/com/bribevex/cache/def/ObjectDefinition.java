/*
 * Resolves object ids to definitions and builds the models of placed objects. lookup asks a chain
 * of providers, falls back to a blank default carrying only the id, applies patch hooks and caches
 * the result per id. modelAt is the placement entry point: it sends raid ids and some content ids
 * to their own builders, and otherwise takes model for the placement type and bends it to the
 * tile's corner heights. model chooses the part for the placement type, then builds and lights it
 * once per id, part and rotation, running content hooks before caching. It applies animation
 * frames to a new Model, leaving the cached one unchanged.
 */
package com.bribevex.cache.def;

import com.bribevex.Corp371;
import com.bribevex.GodwarsAssets348;
import com.bribevex.Roulette401;
import com.bribevex.Slots405;
import com.bribevex.cards.CardShopAssets613;
import com.bribevex.entity.model.Model;
import com.bribevex.expansion.BreachAssets462;
import com.bribevex.expansion.FeroxGatePick462;
import com.bribevex.expansion.GrowAssets602;
import com.bribevex.expansion.LootClient714;
import com.bribevex.expansion.ManualPad580;
import com.bribevex.expansion.MiniHalfpipe567;
import com.bribevex.expansion.PlinkoAssets704;
import com.bribevex.expansion.PlinkoMarquee712;
import com.bribevex.expansion.PlinkoPyramid707;
import com.bribevex.expansion.RaceTrack710;
import com.bribevex.expansion.RoyalTitansArenaAssets664;
import com.bribevex.expansion.RoyalTitansFullRegionAssets665;
import com.bribevex.expansion.RoyalTitansIceAssets665;
import com.bribevex.expansion.SkateBowl582;
import com.bribevex.expansion.SkateSigns545;
import com.bribevex.expansion.SkateTables544;
import com.bribevex.expansion.SkateWallDecks546;
import com.bribevex.graphics.widget.Arena417;
import com.bribevex.graphics.widget.CrystalChestInterfacePatch;
import com.bribevex.raids.ChambersAssets639;

import java.util.HashMap;
import java.util.Map;

/** Object (location) definitions: the providers and patches and the object model build. */
public class ObjectDefinition {
    /**
     * Per-id definition cache, locked only to read and store; providers and patches run outside
     * the lock.
     */
    private static final Map<Integer, ObjectDefinition> cache = new HashMap<>();
    /**
     * Built object models, keyed by id, part and rotation as packed in model. Entries are never
     * removed.
     */
    private static final Map<Long, Model> models = new HashMap<>();
    /**
     * Set while ChambersAssets639.runtimeModel runs on this thread, so any modelAt call nested
     * inside it takes the normal path instead of entering that builder again.
     */
    private static final ThreadLocal<Boolean> raidBuild = ThreadLocal.withInitial(() -> false);

    /** The object id. */
    public int type;
    public String name;
    public String description;
    public String[] interactions;
    public int[] modelIds;
    public int[] modelTypes;
    public int[] originalModelColors;
    public int[] modifiedModelColors;
    public int objectSizeX;
    public int objectSizeY;
    public boolean solid;
    public boolean impenetrable;
    public boolean isInteractive;
    public boolean contouredGround;
    public boolean delayShading;
    public boolean occludes;
    public boolean castsShadow;
    public boolean inverted;
    public boolean obstructsGround;
    public boolean removeClipping;
    public int animation;
    public int decorDisplacement;
    public int ambientLighting;
    public int lightDiffusion;
    public int minimapFunction;
    public int mapscene;
    public int scaleX;
    public int scaleY;
    public int scaleZ;
    public int translateX;
    public int translateY;
    public int translateZ;
    public int surroundings;
    public int supportItems;
    public int varbit;
    public int varp;
    public int[] childrenIDs;

    public ObjectDefinition() {
        reset();
    }

    /** The defaults of a definition before its data (or a provider) fills it. */
    public void reset() {
        name = null;
        description = null;
        interactions = null;
        modelIds = null;
        modelTypes = null;
        originalModelColors = null;
        modifiedModelColors = null;
        objectSizeX = objectSizeY = 1;
        solid = impenetrable = castsShadow = true;
        isInteractive = contouredGround = delayShading = occludes = inverted = obstructsGround = removeClipping = false;
        animation = -1;
        decorDisplacement = 16;
        ambientLighting = lightDiffusion = 0;
        minimapFunction = mapscene = -1;
        scaleX = scaleY = scaleZ = 128;
        translateX = translateY = translateZ = 0;
        surroundings = 0;
        supportItems = -1;
        varbit = varp = -1;
        childrenIDs = null;
    }

    /**
     * The returned definition is shared by every caller with the same id.
     */
    public static ObjectDefinition lookup(int id) {
        synchronized (cache) {
            ObjectDefinition done = cache.get(id);
            if (done != null) return done;
        }
        // A null result gives a blank default, so lookup never returns null.
        ObjectDefinition def = provided(id);
        if (def == null) {
            def = new ObjectDefinition();
            def.type = id;
        }
        // Corp371.object and CrystalChestInterfacePatch.objectOptions work on def in place, while
        // the GodwarsAssets348 and Roulette401 patches may return a different object; the final
        // object is cached.
        Corp371.object(def);
        def = GodwarsAssets348.actions(def, id);
        def = Roulette401.definition(def, id);
        CrystalChestInterfacePatch.objectOptions(id, def);
        synchronized (cache) {
            cache.put(id, def);
        }
        return def;
    }

    private static ObjectDefinition provided(int id) {
        // The first non-null result wins, so earlier providers take priority. Providers guarded by
        // handles are called only for ids they claim.
        ObjectDefinition d = GodwarsAssets348.object(id);
        if (d == null) d = Slots405.definition(id);
        if (d == null) d = TravelPortal420.object(id);
        if (d == null) d = Venenatis310.object(id);
        if (d == null) d = Arena417.object(id);
        if (d == null) d = BreachAssets462.object(id);
        if (d == null) d = GrowAssets602.object(id);
        if (d == null) d = LootClient714.object(id);
        if (d == null && CardShopAssets613.handles(id)) d = CardShopAssets613.object(id);
        if (d == null) d = ChambersAssets639.object(id);
        if (d == null) d = PlinkoAssets704.object(id);
        if (d == null) d = PlinkoPyramid707.object(id);
        if (d == null && PlinkoMarquee712.handles(id)) d = PlinkoMarquee712.object(id);
        if (d == null && RaceTrack710.handles(id)) d = RaceTrack710.object(id);
        if (d == null && ManualPad580.handles(id)) d = ManualPad580.object(id);
        // MiniHalfpipe567 builds its main OBJECT id with the no-argument factory and its other
        // claimed ids by id.
        if (d == null && MiniHalfpipe567.handles(id)) d = id == MiniHalfpipe567.OBJECT ? MiniHalfpipe567.object() : MiniHalfpipe567.object(id);
        if (d == null && SkateBowl582.handles(id)) d = SkateBowl582.object(id);
        if (d == null && SkateSigns545.handles(id)) d = SkateSigns545.object(id);
        if (d == null && SkateTables544.handles(id)) d = SkateTables544.object(id);
        if (d == null && SkateWallDecks546.handles(id)) d = SkateWallDecks546.object(id);
        if (d == null && RoyalTitansArenaAssets664.handles(id)) d = RoyalTitansArenaAssets664.object(id);
        if (d == null && RoyalTitansIceAssets665.handles(id)) d = RoyalTitansIceAssets665.object(id);
        if (d == null && RoyalTitansFullRegionAssets665.handles(id)) d = RoyalTitansFullRegionAssets665.object(id);
        return d;
    }

    /**
     * The model of this object placed with the given type and rotation on a tile whose corner heights are
     * south-west, south-east, north-east, north-west; frame = animation frame or -1.
     */
    public Model modelAt(int kind, int orientation, int sw, int se, int ne, int nw, int frame) {
        int id = type;
        // Ids 40000 to 40999 go to the raid builder once per thread. The finally clears the flag
        // even if that builder throws, so later calls can use it again.
        if (id >= 40000 && id < 41000 && !raidBuild.get()) {
            raidBuild.set(true);
            try {
                return ChambersAssets639.runtimeModel(this, kind, orientation, sw, se, ne, nw, frame);
            } finally {
                raidBuild.set(false);
            }
        }
        // Type 11 shares type 10's shape for the content builders. model is still passed the raw
        // kind and maps it itself.
        int shape = kind == 11 ? 10 : kind;
        if (id >= GrowAssets602.FIRST && id <= GrowAssets602.LAST) {
            // A null grown model falls through to the normal build. The three builders below
            // return their result even when it is null.
            Model grown = GrowAssets602.modelAt(id, shape, orientation, sw, se, ne, nw);
            if (grown != null) return grown;
        }
        if (ManualPad580.handles(id)) return ManualPad580.modelAt(id, shape, orientation, sw, se, ne, nw);
        if (MiniHalfpipe567.handles(id)) return MiniHalfpipe567.modelAt(id, shape, orientation, sw, se, ne, nw);
        if (SkateBowl582.handles(id)) return SkateBowl582.modelAt(id, shape, orientation, sw, se, ne, nw);
        Model model = model(kind, frame, orientation);
        if (model == null) return null;
        // When either flag is set, the height changes go to a new Model rather than to the cached
        // one returned by model.
        if (contouredGround || delayShading) model = new Model(contouredGround, delayShading, model);
        if (contouredGround) {
            // Heights are added relative to the mean of the four corners. The vertex x and z are
            // shifted by 64 into 0 to 128 across the tile, and the corner heights are interpolated
            // first along x and then along z.
            int mean = (sw + se + ne + nw) / 4;
            for (int v = 0; v < model.numVertices; v++) {
                int x = model.vertexX[v] + 64, z = model.vertexZ[v] + 64;
                int south = sw + (se - sw) * x / 128, north = nw + (ne - nw) * x / 128;
                // With sw 0, se 128, ne 128, nw 0 the mean is 64. A vertex at x 0, z 0 gets south
                // = north = 64 and moves by 64 - 64 = 0, while a vertex at x 64 gets 128 and moves
                // up by 64. Integer division rounds toward zero.
                model.vertexY[v] += south + (north - south) * z / 128 - mean;
            }
        }
        return model;
    }

    /** The lit model for a placement type (11 uses 10's model, wall decorations 5-8 use 4's), animation frame (-1 none) and rotation. */
    public Model model(int kind, int frame, int orientation) {
        int id = type;
        // Types 5 to 8 are wall decorations and reuse type 4's model, so only the part lookup uses
        // the mapped kind.
        if (kind == 11) kind = 10;
        else if (kind >= 5 && kind <= 8) kind = 4;
        Model hooked = null;
        // Content hooks chosen by id return a finished model. It skips the part lookup, the cache
        // and the frame step below.
        if (id == 32763) hooked = BreachAssets462.model(this, kind, orientation);
        else if (SkateSigns545.handles(id)) hooked = SkateSigns545.model(this, kind, orientation);
        else if (SkateTables544.handles(id)) hooked = SkateTables544.model(this, kind, orientation);
        else if (SkateWallDecks546.handles(id)) hooked = SkateWallDecks546.model(this, kind, orientation);
        else if (modelIds == null && CardShopAssets613.handles(id)) hooked = CardShopAssets613.model(id, orientation);
        if (hooked != null) return hooked;
        int part = -1;
        // Without modelTypes, only type 10 has a model and it merges every part (part -1).
        // Otherwise the last index whose type matches is used, since the loop does not stop at the
        // first match.
        if (modelIds == null) return null;
        if (modelTypes == null) {
            if (kind != 10) return null;
        } else {
            for (int i = 0; i < modelTypes.length; i++) if (modelTypes[i] == kind) part = i;
            if (part == -1) return null;
        }
        // The id fills bits 16 and up, part + 1 fills bits 3 to 15, and the rotation fills bits 0
        // and 1. For id 1234, part 0 and rotation 2 the key is (1234 << 16) | 8 | 2. Keys stay
        // distinct while part + 1 is below 8192.
        long key = ((long) id << 16) | ((part + 1L) << 3) | (orientation & 3);
        Model model;
        synchronized (models) {
            model = models.get(key);
        }
        // The build runs outside the lock, and a failed build is not cached. The three hooks run
        // before storing, so they apply once per key.
        if (model == null) {
            model = build(part, orientation & 3);
            if (model == null) return null;
            model = Roulette401.table(model, this, id);
            model = Slots405.booth(model, this, orientation);
            model = FeroxGatePick462.solid(model, this);
            synchronized (models) {
                models.put(key, model);
            }
        }
        // frame -1 returns the cached model itself. A frame is applied to a new Model made from
        // it, so the cached model stays unchanged.
        if (frame == -1) return model;
        Model animated = new Model(true, true, false, model);
        animated.applyTransform(frame);
        return animated;
    }

    private Model build(int part, int turns) {
        // part -1 merges every model id; any other part builds just that one.
        int[] ids = part == -1 ? modelIds : new int[] {modelIds[part]};
        Model[] parts = new Model[ids.length];
        for (int i = 0; i < ids.length; i++)
            if ((parts[i] = Model.getModel(ids[i])) == null) return null;
        Model model = new Model(parts.length, parts);
        // Mirroring Z flips the winding of every triangle, and swapping points A and C restores
        // it.
        if (inverted) {
            for (int v = 0; v < model.numVertices; v++) model.vertexZ[v] = -model.vertexZ[v];
            for (int f = 0; f < model.numTriangles; f++) {
                int a = model.facePointA[f];
                model.facePointA[f] = model.facePointC[f];
                model.facePointC[f] = a;
            }
        }
        // Only indexes present in both arrays are recoloured.
        if (originalModelColors != null && modifiedModelColors != null)
            for (int i = 0; i < originalModelColors.length && i < modifiedModelColors.length; i++)
                model.recolor(modifiedModelColors[i], originalModelColors[i]); // the object files keep the model's colour in modified
        // The scale factors are passed in X, Z, Y order; 128 on every axis means unscaled.
        if (scaleX != 128 || scaleY != 128 || scaleZ != 128) model.scale(scaleX, scaleZ, scaleY);
        if (translateX != 0 || translateY != 0 || translateZ != 0) model.translate(translateX, translateY, translateZ);
        // Each turn is 90 degrees, so rotation 3 turns the model three times. This runs after
        // scaling and translation.
        for (int i = 0; i < turns; i++) model.rotate90Degrees();
        // The model is skinned only when the object has an animation, which frames need before
        // model can apply them.
        if (animation != -1) model.skin();
        // Lighting runs last, after every geometry change. Its final flag is off for delayShading
        // objects.
        model.light(64 + ambientLighting, 768 + lightDiffusion, -50, -10, -50, !delayShading);
        return model;
    }
}
