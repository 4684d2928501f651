/*
 * Reads a binary manifest of spot animations, creates a Graphic for each record through reflection
 * and stores it in Graphic.cache. Each Graphic's model id, recolour and retexture pairs and tint
 * go into a side table keyed by that exact Graphic instance. install() must run first: after the
 * manifest loop it adjusts a few animations and adds five procedural warning effects and a settled
 * trap effect, which read entries the loop has just stored. model() later turns a Graphic into a
 * Model on first request and keeps the result in the side table. It either builds a warning shape
 * from geometry or loads, tints, recolours and retextures an asset model.
 */
package com.bribevex.expansion;

import com.bribevex.cache.anim.Animation;
import com.bribevex.cache.anim.Graphic;
import com.bribevex.entity.model.Model;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Imports spot animations with their colour and texture replacements
 */
public final class NpcEffects443 {
    /**
     * Side data for one imported Graphic. A tint of -1 means no tint, and segments only matters
     * for unfilled warning rings. cached holds the Model built by model(), so each one is built
     * once.
     */
    private static final class Effect {
        int model;
        int segments = 32;
        int[][] colours, textures;
        Model cached;
        boolean warning, filled;
        int tint = -1;
    }

    /**
     * Keys are compared by identity, so a lookup succeeds only with the object stored in
     * Graphic.cache. Graphic 15_995 shares the Effect object of 14_343, so both share one cached
     * Model.
     */
    private static final Map<Graphic, Effect> effects = new IdentityHashMap<>();

    /**
     * Writes an int field of Graphic by name through reflection; a missing field name throws,
     * which aborts install().
     */
    private static void set(Graphic effect, String field, int value) throws Exception {
        Field f = Graphic.class.getDeclaredField(field);
        f.setAccessible(true);
        f.setInt(effect, value);
    }
    /**
     * Reads an unsigned 16-bit count and then that many pairs of unsigned 16-bit values. A count
     * of 0 yields an empty array, so the matching loop in model() does nothing.
     */
    private static int[][] pairs(DataInputStream in) throws IOException {
        int[][] data = new int[in.readUnsignedShort()][2];
        for (int[] entry : data) {
            entry[0] = in.readUnsignedShort();
            entry[1] = in.readUnsignedShort();
        }
        return data;
    }
    public static void install() {
        try (DataInputStream in = NpcAssets443.openData("spots.bin")) {
            // The manifest must start with this fixed header int, otherwise nothing is installed.
            if (in.readInt() != 1195783733) {
                throw new IOException("Effects manifest version");
            }
            // Grows the cache to at least 16,000 slots so the fixed ids up to 15_995 added below
            // fit; a larger cache keeps its length.
            Graphic.cache =
                    Arrays.copyOf(Graphic.cache, Math.max(Graphic.cache.length, 16_000));
            Constructor<Graphic> create = Graphic.class.getDeclaredConstructor();
            create.setAccessible(true);
            // Each record is read in this fixed order: id, model, animation, five ints for size,
            // rotation and lighting, then colour pairs and texture pairs.
            int count = in.readUnsignedShort();
            for (int n = 0; n < count; n++) {
                int id = in.readInt();
                Effect data = new Effect();
                data.model = in.readInt();
                int animationID = in.readInt();
                Graphic effect = create.newInstance();
                set(effect, "anInt404", id);
                set(effect, "modelId", data.model);
                set(effect, "animationId", animationID);
                effect.animationSequence = animationID < 0 ? null : Animation.animations[animationID];
                // Ids 15_980 to 15_987 get a single frame -1 held for 29, replacing the animation
                // the manifest named.
                if (id >= 15_980 && id <= 15_987) {
                    Constructor<Animation> res = Animation.class.getDeclaredConstructor();
                    res.setAccessible(true);
                    Animation an = res.newInstance();
                    an.frameCount = 1;
                    an.primaryFrames = new int[]{-1};
                    an.secondaryFrames = new int[]{-1};
                    an.durations = new int[]{29};
                    effect.animationSequence = an;
                }
                // Keeps only the first frame of the manifest animation, held for 149 for 14_350 or
                // 89 for 14_349.
                if (id == 14_349 || id == 14_350) {
                    Constructor<Animation> res = Animation.class.getDeclaredConstructor();
                    res.setAccessible(true);
                    Animation an = res.newInstance();
                    Animation source = effect.animationSequence;
                    an.frameCount = 1;
                    an.primaryFrames = new int[]{source.primaryFrames[0]};
                    an.secondaryFrames = new int[]{-1};
                    an.durations = new int[]{id == 14_350 ? 149 : 89};
                    effect.animationSequence = an;
                }
                if (id == 13_654) effect.animationSequence = settledPool(effect.animationSequence);
                else if (id == 13_665) effect.animationSequence = oneTickTile(effect.animationSequence);
                effect.resizeXY = in.readInt();
                effect.resizeZ = in.readInt();
                effect.rotation = in.readInt();
                effect.modelBrightness = in.readInt();
                effect.modelShadow = in.readInt();
                data.colours = pairs(in);
                data.textures = pairs(in);
                effects.put(effect, data);
                Graphic.cache[id] = effect;
            }
            // These calls must follow the loop, because the warnings read graphic 14_034 and the
            // trap reads 14_343.
            installMaledictusWarnings();
            installSettledTrap();
            Novelty469.effects();
        } catch (Exception ex) {
            throw new IllegalStateException("Imported NPC effects", ex);
        }
    }

    /**
     * Adds graphic 15_995, which holds the last frame of 14_343's animation and reuses its size,
     * rotation and lighting.
     */
    private static void installSettledTrap() throws Exception {
        Graphic source = Graphic.cache[14_343];
        Constructor<Graphic> create = Graphic.class.getDeclaredConstructor();
        create.setAccessible(true);
        Graphic effect = create.newInstance();
        set(effect, "anInt404", 15_995);

        Animation animation = settledPool(source.animationSequence);
        effect.animationSequence = animation;
        effect.resizeXY = source.resizeXY;
        effect.resizeZ = source.resizeZ;
        effect.rotation = source.rotation;
        effect.modelBrightness = source.modelBrightness;
        effect.modelShadow = source.modelShadow;
        effects.put(effect, effects.get(source));
        Graphic.cache[15_995] = effect;
    }

    /**
     * Builds a one-frame animation from the source's last primary frame, held for 29. Counting
     * each frame as duration + 1, this totals 30, the length oneTickTile also targets.
     */
    private static Animation settledPool(Animation source) throws Exception {
        Constructor<Animation> create = Animation.class.getDeclaredConstructor();
        create.setAccessible(true);
        Animation animation = create.newInstance();
        animation.frameCount = 1;
        animation.primaryFrames = new int[] {source.primaryFrames[source.frameCount - 1]};
        animation.secondaryFrames = new int[] {-1};
        animation.durations = new int[] {29};
        return animation;
    }

    /**
     * Stretches only the last frame so that all frames total 30, counting each as duration + 1.
     * For example, durations 4, 4, x give elapsed 5 + 5 = 10, so x becomes 19 and 5 + 5 + 20 = 30.
     * The source arrays are cloned first and are not changed.
     */
    private static Animation oneTickTile(Animation source) throws Exception {
        Constructor<Animation> create = Animation.class.getDeclaredConstructor();
        create.setAccessible(true);
        Animation animation = create.newInstance();
        animation.frameCount = source.frameCount;
        animation.primaryFrames = source.primaryFrames.clone();
        animation.secondaryFrames = source.secondaryFrames == null ? null : source.secondaryFrames.clone();
        animation.durations = source.durations.clone();
        int elapsed = 0;
        for (int index = 0; index < animation.frameCount - 1; index++) elapsed += animation.durations[index] + 1;
        if (elapsed >= 30) {
            throw new IllegalStateException("Imported floor prefix exceeds one tick");
        }
        animation.durations[animation.frameCount - 1] = 29 - elapsed;
        return animation;
    }

    /**
     * Adds ids 15_990 to 15_994. Index 2 is a filled dot held 149, indices 0, 1 and 4 are rings
     * held 89, and index 4's ring has four segments. Index 3 reuses graphic 14_034's model and
     * animation with tint 960.
     */
    private static void installMaledictusWarnings() throws Exception {
        Constructor<Graphic> create = Graphic.class.getDeclaredConstructor();
        create.setAccessible(true);
        Constructor<Animation> createAnimation = Animation.class.getDeclaredConstructor();
        createAnimation.setAccessible(true);
        for (int index = 0; index < 5; index++) {
            int id = 15_990 + index;
            Graphic effect = create.newInstance();
            Effect data = new Effect();
            set(effect, "anInt404", id);
            data.colours = new int[0][2];
            data.textures = new int[0][2];
            effect.resizeXY = 128;
            effect.resizeZ = 128;
            if (index < 3 || index == 4) {
                data.warning = true;
                if (index == 4) data.segments = 4;
                effect.modelBrightness = 80;
                data.tint = index == 0 ? 41_936 : index == 1 || index == 4 ? 980 : 960;
                data.filled = index == 2;
                Animation animation = createAnimation.newInstance();
                animation.frameCount = 1;
                animation.primaryFrames = new int[]{-1};
                animation.secondaryFrames = new int[]{-1};
                animation.durations = new int[]{index == 2 ? 149 : 89};
                effect.animationSequence = animation;
            } else {
                data.model = effects.get(Graphic.cache[14_034]).model;
                data.tint = 960;
                effect.animationSequence = Graphic.cache[14_034].animationSequence;
            }
            effects.put(effect, data);
            Graphic.cache[id] = effect;
        }
    }

    /**
     * Builds a flat disc: vertex 0 is the centre (0, -5, 0), because its X and Z stay zero, and
     * vertices 1 to 32 lie on a circle of radius 22. Each slice gets two triangles with the same
     * corners in opposite order.
     */
    private static Model warningDot(int colour) throws Exception {
        Constructor<Model> create = Model.class.getDeclaredConstructor(boolean.class);
        create.setAccessible(true);
        Model model = create.newInstance(false);
        int sides = 32;
        model.numVertices = sides + 1;
        model.vertexX = new int[sides + 1];
        model.vertexY = new int[sides + 1];
        model.vertexZ = new int[sides + 1];
        Arrays.fill(model.vertexY, -5);
        for (int i = 0; i < sides; i++) {
            double angle = 2D * Math.PI * i / sides;
            model.vertexX[i + 1] = (int) Math.round(Math.cos(angle) * 22D);
            model.vertexZ[i + 1] = (int) Math.round(Math.sin(angle) * 22D);
        }
        model.numTriangles = sides * 2;
        model.faceDrawType = new int[model.numTriangles];
        Arrays.fill(model.faceDrawType, 1);
        model.facePointA = new int[model.numTriangles];
        model.facePointB = new int[model.numTriangles];
        model.facePointC = new int[model.numTriangles];
        model.triangleColours = new short[model.numTriangles];
        Arrays.fill(model.triangleColours, (short) colour);
        for (int i = 0; i < sides; i++) {
            int o = i * 2;

            // facePointA stays 0, the centre; next wraps the last slice back to rim vertex 1, e.g.
            // i = 31 gives 32 % 32 + 1 = 1.
            int next = (i + 1) % sides + 1;
            model.facePointB[o] = i + 1;
            model.facePointC[o] = next;
            model.facePointB[o + 1] = next;
            model.facePointC[o + 1] = i + 1;
        }
        return model;
    }

    /**
     * Builds a flat band at height -4 between an outer circle of radius 58 (vertices 0 to sides-1)
     * and an inner circle of radius 45 (vertices sides to 2*sides-1). With sides = 4 the corners
     * sit on the axes, so the outline is a diamond.
     */
    private static Model warningRing(int colour, int sides) throws Exception {
        Constructor<Model> create = Model.class.getDeclaredConstructor(boolean.class);
        create.setAccessible(true);
        Model model = create.newInstance(false);
        model.numVertices = sides *
                2;
        model.vertexX = new int[sides * 2];
        model.vertexY = new int[sides * 2];
        model.vertexZ = new int[sides * 2];
        for (int ring = 0; ring < 2; ring++)
            for (int i = 0; i < sides; i++) {
                double angle =
                        2D * Math.PI * i / sides;

                int vertex = ring * sides + i, radius = ring == 0 ?
                        58 : 45;
                model.vertexX[vertex] = (int) Math.round(Math.cos(angle) * radius);
                model.vertexY[vertex] = -4;
                model.vertexZ[vertex] = (int) Math.round(Math.sin(angle) * radius);
            }
        model.numTriangles =
                sides * 4;
        model.faceDrawType = new int[model.numTriangles];
        Arrays.fill(model.faceDrawType, 1);
        model.facePointA = new int[model.numTriangles];
        model.facePointB = new int[model.numTriangles];
        model.facePointC = new int[model.numTriangles];
        model.triangleColours = new short[model.numTriangles];
        for (int i = 0; i < sides; i++) {
            int next = (i + 1) % sides;
            // The first two triangles cover the quad between outer i and next and inner i and
            // next. The last two are the same triangles in reverse corner order. next wraps, so i
            // = sides-1 joins back to vertex 0.
            int[][] faces = {{i, next, sides + i}, {next, sides + next, sides + i}, {sides + i, next, i},
                    {sides
                                    + i, sides + next, next}};
            for (int j = 0; j < 4; j++) {
                int face = i * 4 + j;
                model.facePointA[face] = faces[j][0];
                model.facePointB[face] = faces[j][1];
                model.facePointC[face] =
                        faces[j][2];
                model.triangleColours[face] = (short) colour;
            }
        }
        return model;
    }

    /**
     * Returns null when this class has no entry for the graphic, and a model from Novelty469 takes
     * precedence.
     */
    public static Model model(Graphic effect) {
        Model novelty = Novelty469.effect(effect);
        if (novelty != null) return novelty;
        try {
            Effect data = effects.get(effect);
            if (data == null) return null;
            if (effect.animationSequence != null) NpcAssets443.ensureEffectFrame(effect.animationSequence.primaryFrames[0]);

            if (data.cached == null) {
                if (data.warning) {
                    // Warning shapes use the tint as their triangle colour and skip asset loading.
                    return data.cached = data.filled ? warningDot(data.tint) : warningRing(data.tint, data.segments);
                }
                NpcAssets443.loadModel(data.model);
                Model model = Model.getModel(data.model);
                if (data.tint >= 0) {
                    model = new Model(false, false, false, model);
                    for (int index = 0; index < model.triangleColours.length; index++) model.triangleColours[index] = (short) data.tint;
                }
                // Pairs apply in manifest order after any tint, and texture pairs use ids from
                // before the shift below.
                for (int[] pair : data.colours) model.recolor(pair[0], pair[1]);
                for (int[] pair : data.textures) model.retexture((short) pair[0], (short) pair[1]);
                // Raises each non-negative texture id by 256, into the range NpcTextures443
                // resolves, since that class returns -1 or null below 256. This runs once, before
                // caching, so ids are never shifted twice.
                if (model.texture != null)
                    for (int i = 0; i < model.texture.length; i++)
                        if (model.texture[i] >= 0)
                            model.texture[i] = (short) (model.texture[i] + 256);
                data.cached = model;
            }
            return data.cached;
        } catch (Exception ex) {
            throw new IllegalStateException("Imported effect model", ex);
        }
    }
}
