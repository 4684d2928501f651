/*
 * Adds four Graphic entries at cache ids 6040 to 6043, each pairing a model id with a sequence
 * from Animation.animations. Fields are written either directly or by name through set. Each entry
 * reads its sequence object from the table at install time, so CurseAnimations310.install() must
 * run first for these references to be the curse sequences.
 */
package com.bribevex.cache.anim;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Arrays;

public final class CurseGraphics310 {
    private CurseGraphics310() {}

    /**
     * Looks up the declared field by name on every call. A wrong name throws NoSuchFieldException,
     * which install wraps in IllegalStateException.
     */
    private static void set(Graphic g, String name, Object value) throws Exception {
        Field f = Graphic.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(g, value);
    }

    public static void install() {
        try {
            // 6044 is the smallest length that holds index 6043.
            if (Graphic.cache.length <= 6043) {
                Graphic.cache = Arrays.copyOf(Graphic.cache, 6044);
            }
            Constructor<Graphic> constructor = Graphic.class.getDeclaredConstructor();
            constructor.setAccessible(true);

            Graphic g = constructor.newInstance();
            set(g, "anInt404", 6040);
            set(g, "modelId", 94300);
            set(g, "animationId", 11501);
            // animationId and animationSequence are set together so the id and the resolved object
            // name the same slot.
            g.animationSequence = Animation.animations[11501];
            set(g, "originalModelColours", new int[] { 32486, 0, 0, 0, 0, 0 });
            set(g, "modifiedModelColours", new int[] { 11391, 0, 0, 0, 0, 0 });
            g.modelBrightness = 64;
            g.modelShadow = 80;
            Graphic.cache[6040] = g;

            g = constructor.newInstance();
            set(g, "anInt404", 6041);
            set(g, "modelId", 94301);
            set(g, "animationId", 11502);
            g.animationSequence = Animation.animations[11502];
            g.modelBrightness = 64;
            Graphic.cache[6041] = g;

            g = constructor.newInstance();
            set(g, "anInt404", 6042);
            set(g, "modelId", 94301);
            set(g, "animationId", 11503);
            g.animationSequence = Animation.animations[11503];
            g.modelBrightness = 64;
            Graphic.cache[6042] = g;
            // Graphics 6041 to 6043 share model 94301. This one plays sequence 21650, not one of
            // the 115xx sequences, and also sets a shadow.
            g = constructor.newInstance();
            set(g, "anInt404", 6043);
            set(g, "modelId", 94301);
            set(g, "animationId", 21650);
            g.animationSequence = Animation.animations[21650];
            g.modelBrightness = 64;
            g.modelShadow = 64;
            Graphic.cache[6043] = g;
        } catch (Exception e) {
            throw new IllegalStateException("Ancient Curses graphics", e);
        }
    }
}
