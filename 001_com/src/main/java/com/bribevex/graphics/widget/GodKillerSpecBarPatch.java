/*
 * Adds child 7474 to the children of 328 at (21, 205). Once the child is added or found already
 * present, the static applied flag makes every later call return at once. If either widget is
 * missing, the flag stays unset so a later call can try again.
 */
package com.bribevex.graphics.widget;

/**
 * Attaches the spec bar layer {@code 7474} to interface {@code 328} at
 * {@code 21,205}, once.
 */
public final class GodKillerSpecBarPatch {
    private static boolean applied;

    private GodKillerSpecBarPatch() {}

    public static void apply() {
        if (applied || Widget.interfaceCache == null || Widget.interfaceCache.length <= 7474)
            return;
        Widget drawer = Widget.interfaceCache[328];
        Widget bar = Widget.interfaceCache[7474];
        if (drawer == null || bar == null || drawer.children == null) return;

        for (int child : drawer.children)
            if (child == 7474) {
                applied = true;
                return;
            }
        // old is read before extendChildren, so it becomes the index of the new last slot.
        int old = drawer.children.length;
        Widget.extendChildren(drawer, 1);
        drawer.child(old, 7474, 21, 205);
        applied = true;
    }
}
