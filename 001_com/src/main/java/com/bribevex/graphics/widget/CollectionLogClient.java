/*
 * Clones the drop-catalogue widgets at 57500 to 57699 into 63000 to 63199 by reflection, remapping
 * every id reference inside that range by +5500. It then relabels three clones and adds six more
 * copies of the tab icons at 63120 to 63125 to the root 63000, each at its source icon's position.
 * icon returns a darkened greyscale copy of any sprite drawn by those six widgets and caches it
 * per source sprite. install fails if the catalogue is absent and calls Tutorial310.install only
 * after the cloning succeeds.
 */
package com.bribevex.graphics.widget;

import com.bribevex.graphics.sprite.Sprite;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

public final class CollectionLogClient {
    /**
     * Weak keys let an entry be dropped once its source sprite is no longer referenced elsewhere.
     */
    private static final Map<Sprite, Sprite> grey = new WeakHashMap<>();

    /**
     * Only instance fields declared by Widget itself are copied; array fields get one level of
     * copying, so editing the clone's children or childX leaves the source alone, while other
     * objects stay shared.
     */
    private static Widget copy(Widget source) throws Exception {
        Widget destination = new Widget();
        for (Field field : Widget.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) continue;
            field.setAccessible(true);
            Object value = field.get(source);
            if (value != null && value.getClass().isArray()) {
                int length = Array.getLength(value);
                Object clone = Array.newInstance(value.getClass().getComponentType(), length);
                System.arraycopy(value, 0, clone, 0, length);
                value = clone;
            }
            field.set(destination, value);
        }
        return destination;
    }

    /**
     * For example 57523 becomes 63023; anything outside the range, such as -1, is returned
     * unchanged.
     */
    private static int mapped(int id) { return id >= 57500 && id < 57700 ? id + 5500 : id; }

    public static void install() {
        try {
            // The cache grows to at least 63200 so 63199 fits, and it never shrinks.
            Widget.interfaceCache =
                    Arrays.copyOf(Widget.interfaceCache, Math.max(63200, Widget.interfaceCache.length));
            if (Widget.interfaceCache[57500] == null)
                throw new IllegalStateException("Drop catalogue not installed");
            for (int id = 57500; id < 57700; id++) {
                // A missing source is skipped, so its target slot keeps whatever it held before.
                if (Widget.interfaceCache[id] == null) continue;
                Widget copied = copy(Widget.interfaceCache[id]);
                copied.id = mapped(copied.id);
                copied.parent = mapped(copied.parent);
                copied.hoverType = mapped(copied.hoverType);
                if (copied.children != null)
                    for (int child = 0; child < copied.children.length; child++)
                        copied.children[child] = mapped(copied.children[child]);
                Widget.interfaceCache[id + 5500] = copied;
            }
            // These are clones of 57507, 57523 and 57544; if one is missing, the resulting
            // NullPointerException is wrapped below.
            Widget.interfaceCache[63007].defaultText = "COLLECTION LOG";
            Widget.interfaceCache[63023].tooltip = "Claim collection reward";
            Widget.interfaceCache[63044].defaultText = "Claim";

            Widget root = Widget.interfaceCache[63000];
            int size = root.children.length;
            // Work happens on enlarged copies that are assigned to root only after all six tabs
            // succeed, so a failure leaves the root's lists unchanged.
            int[] children = Arrays.copyOf(root.children, size + 6);
            int[] xs = Arrays.copyOf(root.childX, size + 6);
            int[] ys = Arrays.copyOf(root.childY, size + 6);
            for (int tab = 0; tab < 6; tab++) {
                // Each new icon copies tab 63080 + tab and takes that tab's exact position in the
                // root.
                Widget copied = copy(Widget.interfaceCache[63080 + tab]);
                copied.id = 63120 + tab;
                copied.parent = 63000;
                Widget.interfaceCache[copied.id] = copied;
                children[size + tab] = copied.id;
                boolean found = false;
                for (int child = 0; child < size; child++)
                    if (root.children[child] == 63080 + tab) {
                        xs[size + tab] = root.childX[child];
                        ys[size + tab] = root.childY[child];
                        found = true;
                        break;
                    }
                if (!found) throw new IllegalStateException("No collection icon position");
            }
            root.children = children;
            root.childX = xs;
            root.childY = ys;
        } catch (Exception exception) {
            throw new IllegalStateException("Collection log interface", exception);
        }
        Tutorial310.install();
    }

    public static Sprite icon(Sprite source, Widget widget) {
        // Null input and widgets other than the six copied icons get the source sprite back
        // unchanged.
        if (source == null || widget == null || widget.id < 63120 || widget.id > 63125) return source;
        Sprite cached = grey.get(source);
        if (cached != null) return cached;
        Sprite copy = new Sprite(source.myWidth, source.myHeight);
        copy.drawOffsetY = source.drawOffsetY;
        copy.maxWidth = source.maxWidth;
        copy.maxHeight = source.maxHeight;
        try {
            // drawOffsetX is copied by reflection, unlike the other offsets, which are set
            // directly.
            Field offset = Sprite.class.getDeclaredField("drawOffsetX");
            offset.setAccessible(true);
            offset.setInt(copy, offset.getInt(source));
        } catch (Exception exception) { throw new IllegalStateException(exception); }
        for (int i = 0; i < source.myPixels.length; i++) {
            int pixel = source.myPixels[i];
            // Zero pixels are skipped, so they stay zero in the copy.
            if (pixel == 0) continue;
            // The weights 77, 150 and 29 add to 256, so the shift gives 0 to 255; this is scaled
            // to 55 percent with a floor of 18. White gives 255 and then 140, while pure blue
            // gives 28, then 15, raised to 18.
            int value = Math.max(18, ((77 * ((pixel >> 16) & 255)
                    + 150 * ((pixel >> 8) & 255) + 29 * (pixel & 255)) >> 8) * 55 / 100);
            copy.myPixels[i] = value << 16 | value << 8 | value;
        }
        // Later calls for the same source return this same copy.
        grey.put(source, copy);
        return copy;
    }
}
