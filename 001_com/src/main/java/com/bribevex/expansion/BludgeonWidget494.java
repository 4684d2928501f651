/*
 * Builds a new interface tree at ids 56880 to 56891 by copying the fields of twelve existing
 * widgets, re-pointing their ids, parents and child references, and then relabelling texts.
 * install needs interfaceCache already loaded with the source widgets. A second call fails the
 * collision check because the target slots are taken. Any failure surfaces as an
 * IllegalStateException, and copies stored before the failure remain in the cache.
 */
package com.bribevex.expansion;

import com.bribevex.graphics.widget.Widget;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/** Clones the native warhammer combat interface into a bludgeon combat interface. */
public final class BludgeonWidget494 {
    public static final int ROOT = 56880;
    /**
     * FROM and TO are parallel: FROM[i] is copied into slot TO[i], and map relies on the same
     * index pairing.
     */
    private static final int[] FROM = {425,433,432,431,428,430,
            437,438,439,24044,24045,24046};
    private static final int[] TO = {56880,56881,56882,56883,56884,56885,
            56886,56887,56888,56889,56890,56891};
    /**
     * Translates a source id to its copy, for example 433 to 56881; ids not in FROM come back
     * unchanged, so children outside the copied set still point at the original widgets.
     */
    private static int map(int id) {
        for (int i = 0; i < FROM.length; i++)
            if (FROM[i] == id) return TO[i];
        return id;
    }
    public static void install() {
        try {
            if (Widget.interfaceCache[ROOT] != null)
                throw new IllegalStateException(
                        "Bludgeon interface ID collision");
            for (int i = 0; i < FROM.length; i++) {
                if (Widget.interfaceCache[TO[i]] != null)
                    throw new IllegalStateException(
                            "Bludgeon child ID collision " + TO[i]);
                Widget source = Widget.interfaceCache[FROM[i]];
                Widget copy = new Widget();
                if (source == null)
                    throw new IllegalStateException(
                            "Missing native warhammer interface");
                // Shallow copy of every instance field. int[] and String[] values are cloned so
                // that remapping the copy's children leaves the source untouched, while other
                // arrays and objects stay shared with the source.
                for (Field f : Widget.class.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()))
                        continue;
                    f.setAccessible(true);
                    Object value = f.get(source);
                    if (value instanceof int[])
                        value = ((int[])value).clone();
                    else if (value instanceof String[])
                        value = ((String[])value).clone();
                    f.set(copy, value);
                }
                copy.id = TO[i];
                // Every copy, ROOT itself included, gets ROOT as its parent.
                copy.parent = ROOT;
                if (copy.children != null)
                    for (int child = 0;
                            child < copy.children.length;
                            child++)
                        copy.children[child] =
                                map(copy.children[child]);
                Widget.interfaceCache[TO[i]] = copy;
            }
            Widget.interfaceCache[56884]
                    .defaultText = "Abyssal bludgeon";
            Widget.interfaceCache[56888]
                    .defaultText = "Smash";
            // A null defaultText in any of these three widgets throws NullPointerException, which
            // the catch below turns into IllegalStateException.
            for (int i = 56889; i <= 56891; i++)
                Widget.interfaceCache[i].defaultText =
                        Widget.interfaceCache[i]
                                .defaultText
                        .replace("(Accurate)",
                                "(Aggressive)")
                        .replace("(Defensive)",
                                "(Aggressive)")
                        .replace("(Attack XP)",
                                "(Strength XP)")
                        .replace("(Defence XP)",
                                "(Strength XP)");
        } catch (Exception e) {
            throw new IllegalStateException(
                    "Bludgeon combat interface", e);
        }
    }
}
