/*
 * Adds two purple variants of the graphics at indices 88 and 89 to Graphic.cache, then recolours
 * their models to purple when they are drawn. installGraphics grows the cache if needed, copies
 * each source through reflection into a new Graphic with its own id, and clears Graphic.models.
 * recolorIfNeeded is the per-model step: it reads a graphic's id through the same reflective
 * handles and rewrites triangle colours only for the two new ids. Both methods call
 * prepareReflection first, which looks the handles up once and keeps them in static fields.
 */
package com.bribevex.cache.anim;

import com.bribevex.entity.model.Model;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

/**
 * Adds purple copies of graphics 88 and 89 under {@link #PURPLE_FIREBALL} and {@link #PURPLE_IMPACT}.
 */
public final class GodKillerGraphicPatch {

    /**
     * These ids are both the cache slots written by installGraphics and the markers that
     * recolorIfNeeded checks before it changes any colour.
     */
    public static final int PURPLE_FIREBALL = 3010;
    public static final int PURPLE_IMPACT = 3011;
    /**
     * Reflective handles, null until prepareReflection fills them.
     */
    private static Field idField;
    private static Field modelIdField;
    private static Field animationIdField;
    private static Field originalColoursField;
    private static Field modifiedColoursField;
    private static Constructor<Graphic> constructor;

    private GodKillerGraphicPatch() {
    }

    /**
     * Synchronized so two callers cannot both grow and replace the shared cache array at once; any
     * failure is caught and printed rather than thrown.
     */
    public static synchronized void installGraphics() {
        try {
            if (Graphic.cache == null) return;
            // Grows the array to 3012 entries so index 3011 is valid; the copied entries keep
            // their positions and the new ones start null.
            if (Graphic.cache.length <= PURPLE_IMPACT) {
                final Graphic[] extended = new Graphic[PURPLE_IMPACT + 1];
                System.arraycopy(Graphic.cache, 0, extended, 0, Graphic.cache.length);
                Graphic.cache = extended;
            }
            prepareReflection();
            Graphic.cache[PURPLE_FIREBALL] = cloneGraphic(Graphic.cache[88], PURPLE_FIREBALL);
            Graphic.cache[PURPLE_IMPACT] = cloneGraphic(Graphic.cache[89], PURPLE_IMPACT);
            // Clearing Graphic.models means no model built before these entries existed is reused
            // from that cache.
            Graphic.models.clear();
        } catch (final Throwable e) {
            System.out.println("GodKiller graphic patch failed: " + e.getMessage());
        }
    }

    /**
     * Changes model.triangleColours in place and returns quietly on null input, on any other id,
     * or on any reflection error.
     */
    public static void recolorIfNeeded(final Graphic graphic, final Model model) {
        if (graphic == null || model == null || model.triangleColours == null) return;
        try {
            prepareReflection();
            final int id = idField.getInt(graphic);
            if (id != PURPLE_FIREBALL && id != PURPLE_IMPACT) return;
            // Keep each colour's lightness, replace hue and saturation with purple
            for (int i = 0; i < model.triangleColours.length; i++) {
                final short colour = model.triangleColours[i];
                if (colour == -1) continue;
                final int hsl = colour & 65535;
                // Takes the low 7 bits, adds 8 and clamps to 16..126: low bits 10 give 18, 5 gives
                // 13 and is raised to 16, and 125 gives 133 and is cut to 126.
                final int lightness = Math.min(126, Math.max(16, (hsl & 127) + 8));
                model.triangleColours[i] = (short) (52096 | lightness);
            }
        } catch (final Throwable ignored) {
        }
    }

    /**
     * A null source gives a null clone, so its cache slot ends up empty rather than failing.
     */
    private static Graphic cloneGraphic(final Graphic source, final int id) throws Exception {
        if (source == null) return null;
        final Graphic clone = constructor.newInstance();
        idField.setInt(clone, id);
        modelIdField.setInt(clone, modelIdField.getInt(source));
        animationIdField.setInt(clone, animationIdField.getInt(source));
        clone.animationSequence = source.animationSequence;
        clone.resizeXY = source.resizeXY;
        clone.resizeZ = source.resizeZ;
        clone.rotation = source.rotation;
        clone.modelBrightness = source.modelBrightness;
        clone.modelShadow = source.modelShadow;
        // The clone gets fresh one-element colour arrays instead of sharing the source's arrays.
        originalColoursField.set(clone, new int[]{0});
        modifiedColoursField.set(clone, new int[]{0});
        return clone;
    }

    private static void prepareReflection() throws Exception {
        // The constructor handle serves as the "already prepared" marker, so the lookups below run
        // only on the first call that reaches them.
        if (constructor != null) return;
        constructor = Graphic.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        idField = field("anInt404");
        modelIdField = field("modelId");
        animationIdField = field("animationId");
        originalColoursField = field("originalModelColours");
        modifiedColoursField = field("modifiedModelColours");
    }

    private static Field field(final String name) throws Exception {
        final Field field = Graphic.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
