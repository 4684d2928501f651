/*
 * Adds two Graphic entries, 2363 and 2834, to Graphic.cache. Both use model 93138 with the same
 * recolouring, and they differ only in their id and their animation, 11464 or 11463. Their
 * animationSequence is read from Animation.animations, so VoidwakerAnimations.install has to run
 * first; otherwise the sequence is null or the lookup fails.
 */
package com.bribevex.cache.anim;

import com.bribevex.cache.def.VoidwakerClient;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Arrays;

/**
 * Provides graphic IDs 2363 and 2834 used by the Voidwaker.
 */
public final class VoidwakerGraphics {

    /**
     * Sets a declared field through reflection; set with a boxed Integer unboxes it into an int
     * field.
     */
    static void field(Graphic g, String name, Object value) throws Exception { Field f = Graphic.class.getDeclaredField(name); f.setAccessible(true); f.set(g, value); }

    public static void install() {
        try {
            // Grows the cache so that 2834, the higher of the two slots, is a valid index.
            if (Graphic.cache.length <= 2834)
                Graphic.cache = Arrays.copyOf(Graphic.cache, 2835);

            final Constructor<Graphic> ctor = Graphic.class.getDeclaredConstructor();
            ctor.setAccessible(true);
            final int modelId = 93138;

            // ── Slot 2363 ────────────────────────────────────────────────────
            final Graphic normal = ctor.newInstance();
            field(normal, "anInt404", 2363);
            field(normal, "modelId",   modelId);
            field(normal, "animationId",  11464);
            // Holds the Animation object itself beside its id, taken from the table at this
            // moment.
            normal.animationSequence = Animation.animations[11464];
            VoidwakerClient.loadModel(modelId);
            normal.modelBrightness = 100;
            normal.modelShadow     = 0;
            // The two colour arrays pair up by index, so 445 becomes 58813, 468 becomes 55762 and
            // 39 becomes 54441.
            field(normal, "originalModelColours", new int[]{445, 468, 39, 0, 0, 0});
            field(normal, "modifiedModelColours", new int[]{58813, 55762, 54441, 0, 0, 0});
            Graphic.cache[2363] = normal;

            // ── Slot 2834 ────────────────────────────────────────────────────
            final Graphic special = ctor.newInstance();
            field(special, "anInt404", 2834);
            field(special, "modelId",   modelId);
            field(special, "animationId",  11463);
            special.animationSequence = Animation.animations[11463];
            VoidwakerClient.loadModel(modelId);
            special.modelBrightness = 100;
            special.modelShadow     = 0;
            field(special, "originalModelColours", new int[]{445, 468, 39, 0, 0, 0});
            field(special, "modifiedModelColours", new int[]{58813, 55762, 54441, 0, 0, 0});
            Graphic.cache[2834] = special;
        } catch (final Exception exception) {
            throw new IllegalStateException("Voidwaker graphics", exception);
        }
    }
}
