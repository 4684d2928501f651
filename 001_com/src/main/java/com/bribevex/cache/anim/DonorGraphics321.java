/*
 * Clones six existing graphics, chosen by BASE, into consecutive ids FIRST to FIRST + 5 and
 * recolours models for them. install() copies each source's instance fields, writes the new id
 * into anInt404, records the clone's index in IDS, then calls TeleportAssets322.install(). tint
 * uses that index to pick a hue from HUE and rewrites a model's triangle colours once, tracking
 * done models in TINTED.
 */
package com.bribevex.cache.anim;

import com.bribevex.entity.model.Model;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.WeakHashMap;

public final class DonorGraphics321 {
    public static final int FIRST = 3300;
    /**
     * BASE and HUE pair by index: clone i copies graphic BASE[i] and is tinted with HUE[i]. Both
     * need six entries to match the loop.
     */
    private static final int[] BASE = { 308, 569, 1118, 392, 3003, 1247 };
    private static final int[] HUE = { 33, 5, 22, 35, 41, 10 };

    /**
     * Keyed by object identity, so tint finds an index only for the exact Graphic instances
     * created in install.
     */
    private static final Map<Graphic, Integer> IDS = new IdentityHashMap<>();
    private static final Map<Model, Boolean> TINTED = new WeakHashMap<>();

    private DonorGraphics321() {}

    public static void install() {
        Graphic[] old = Graphic.cache;
        if (old == null) {
            throw new IllegalStateException("Graphics cache missing");
        }
        // At least FIRST + 6 = 3306 entries, so ids 3300 to 3305 fit. A larger table is copied
        // unchanged, and sources are still read from old.
        Graphic.cache = Arrays.copyOf(old, Math.max(old.length, FIRST + 6));
        // The snapshot lets a repeated install replace its own earlier clones. A slot counts as a
        // collision only if it holds a graphic this class did not create.
        Map<Graphic, Integer> previous = new IdentityHashMap<>(IDS);
        IDS.clear();
        TINTED.clear();
        try {
            Constructor<Graphic> c = Graphic.class.getDeclaredConstructor();
            c.setAccessible(true);
            for (int i = 0; i < 6; i++) {
                if (Graphic.cache[FIRST + i] != null && !previous.containsKey(Graphic.cache[FIRST + i])) {
                    throw new IllegalStateException("Donor graphic ID collision");
                }
                Graphic src = old[BASE[i]];
                Graphic g = c.newInstance();
                if (src == null) {
                    throw new IllegalStateException("Missing donor source graphic " + BASE[i]);
                }
                for (Field f : Graphic.class.getDeclaredFields()) {
                    if ((f.getModifiers() & Modifier.STATIC) != 0) continue;
                    f.setAccessible(true);
                    Object value = f.get(src);
                    // int arrays are cloned so edits to a clone's colour arrays leave the source
                    // alone. Other references stay shared.
                    if (value instanceof int[]) value = ((int[]) value).clone();
                    f.set(g, value);
                }
                Field id = Graphic.class.getDeclaredField("anInt404");
                id.setAccessible(true);
                id.setInt(g, FIRST + i);
                Graphic.cache[FIRST + i] = g;
                IDS.put(g, i);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot register donor teleport graphics", e);
        }
        TeleportAssets322.install();
    }

    public static Model tint(Model model, Graphic graphic) {
        Integer index = IDS.get(graphic);
        // Returns the model unchanged when it is null, has no colours, is already tinted, or the
        // graphic is not one of the six clones. Each model is therefore recoloured at most once
        // until install clears TINTED.
        if (model == null || index == null || model.triangleColours == null
                || TINTED.containsKey(model)) {
            return model;
        }
        // Replaces the array before editing so any other holder of the previous array keeps its
        // colours.
        model.triangleColours = model.triangleColours.clone();
        for (int i = 0; i < model.triangleColours.length; i++) {
            int hsl = model.triangleColours[i] & 0xFFFF;
            // Skips faces whose low 16 bits are 65534 or 65535, and faces with a texture entry of
            // 0 or more.
            if (hsl >= 65534 || (model.texture != null && i < model.texture.length && model.texture[i] >= 0)) {
                continue;
            }
            // Example for index 0 and an input with hsl & 127 = 20: light is clamped up to 38. (33
            // << 10) | 768 | 38 = 34598, stored as the short -30938.
            int light = Math.max(38, Math.min(112, hsl & 127));
            model.triangleColours[i] = (short) ((HUE[index] << 10) | 768 | light);
        }
        TINTED.put(model, Boolean.TRUE);
        return model;
    }
}
