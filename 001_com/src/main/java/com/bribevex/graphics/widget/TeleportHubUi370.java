/*
 * Builds a travel-directory interface under root widget 60000 in the shared Widget.interfaceCache.
 * It has a framed background, a title, a close button, five category buttons drawn on painted
 * frame sprites, and a scrolling list of ten destination rows whose texts start empty. install
 * first checks that ids 60000 to 60199 are all free. It then creates each child through the small
 * helpers, collecting {id, x, y} triples, and attaches them to the root in that order. Last, it
 * rewrites the action of eighteen existing spell widgets, so it must run after those widgets are
 * in the cache, and only once, because a second call fails the collision check.
 */
package com.bribevex.graphics.widget;

import com.bribevex.graphics.sprite.Sprite;

import java.util.ArrayList;
import java.util.List;

public final class TeleportHubUi370 {
    private TeleportHubUi370() {
    }

    /**
     * Makes a type 3 widget in which textColor holds the rectangle colour and filled picks a solid
     * box or an outline; the background and border pair below use one of each at the same size and
     * position.
     */
    private static void rect(int id, int width, int height, int color, boolean filled) {
        Widget w = Widget.addTabInterface(id);
        w.type = 3;
        w.width = width;
        w.height = height;
        w.textColor = color;
        w.filled = filled;
    }

    /**
     * Sets the width after addText, so the text area is exactly as wide as the caller asks.
     */
    private static void text(int id, String value, int font, int color, int width) {
        Widget.addText(id, value, Widget.fonts, font, color, false, true);
        Widget.interfaceCache[id].width = width;
    }

    /**
     * After addHoverText the height is forced to 22 and the action list is replaced by the single
     * given option.
     */
    private static void action(int id, String value, String option, int child) {
        Widget.addHoverText(id, value, option, Widget.fonts, 0, 0xFFD27D, false, true, child, 0xffffff);
        Widget w = Widget.interfaceCache[id];
        w.height = 22;
        w.actions = new String[] {option};
    }

    /**
     * Paints a 90x28 bevelled frame pixel by pixel. edge is the distance to the nearest border:
     * ring 0 is a dark outline, and rings 1 and 2 are lighter on the top half (y < 14) and darker
     * below. The interior darkens one step every two rows; at y = 10 the fill is 0x36 - 5 = 0x31,
     * giving red 0x31, green 0x29 and blue 0x1E.
     */
    private static void categoryFrame(int id) {
        Sprite s = new Sprite(90, 28);
        for (int y = 0; y < 28; y++) {
            for (int x = 0; x < 90; x++) {
                int edge = Math.min(Math.min(x, 89 - x), Math.min(y, 27 - y));
                int color;
                if (edge == 0) {
                    color = 0x17130E;
                } else if (edge == 1) {
                    color = y < 14 ? 0xB39862 : 0x514027;
                } else if (edge == 2) {
                    color = y < 14 ? 0x685432 : 0x2A2116;
                } else {
                    int fill = 0x36 - y / 2;
                    color = fill << 16 | fill - 8 << 8 | fill - 19;
                }
                s.myPixels[y * 90 + x] = color;
            }
        }
        // Puts a two-pixel stud, light over dark, near each corner at x 5 or 84 and y 5 or 22; y +
        // 1 stays within the 28 rows.
        for (int x : new int[] {5, 84}) {
            for (int y : new int[] {5, 22}) {
                s.myPixels[y * 90 + x] = 0x9C8050;
                s.myPixels[(y + 1) * 90 + x] = 0x332619;
            }
        }
        Widget w = Widget.addTabInterface(id);
        w.type = 5;
        w.width = 90;
        w.height = 28;
        // Both states share one sprite, so the frame looks the same whether or not the widget is
        // toggled.
        w.disabledSprite = s;
        w.enabledSprite = s;
    }

    public static void install() {
        // Fails fast instead of overwriting any interface that already holds an id in this block.
        for (int id = 60000; id < 60200; id++) {
            if (Widget.interfaceCache[id] != null) {
                throw new IllegalStateException("Teleport hub widget collision: " + id);
            }
        }
        Widget root = Widget.addTabInterface(60000);
        root.width = 512;
        root.height = 334;
        // Each entry is {widget id, x, y}; the list order becomes the root's child index order.
        List<int[]> kids = new ArrayList<int[]>();
        rect(60090, 492, 316, 0x241F19, true);
        kids.add(new int[] {60090, 10, 8});
        rect(60091, 492, 316, 0x98764A, false);
        kids.add(new int[] {60091, 10, 8});
        text(60002, "TRAVEL DIRECTORY", 2, 0xFFCF7D, 300);
        kids.add(new int[] {60002, 176, 17});
        Widget.closeButton(60001, 24, 25);
        kids.add(new int[] {60001, 473, 14});
        text(60003, "Your command destinations - select a place below", 0, 0xC9B9A4, 455);
        kids.add(new int[] {60003, 27, 42});
        // Frames sit 94 px apart from x 21, and each action label below sits 6 px inside its frame
        // (27, 121, 215, 309, 403).
        for (int i = 0; i < 5; i++) {
            categoryFrame(60080 + i);
            kids.add(new int[] {60080 + i, 21 + i * 94, 62});
        }
        action(60010, "Destinations", "Select", 84);
        kids.add(new int[] {60010, 27, 67});
        action(60011, "Boss teleports", "Select", 84);
        kids.add(new int[] {60011, 121, 67});
        action(60012, "Wilderness", "Select", 84);
        kids.add(new int[] {60012, 215, 67});
        action(60013, "Miscellaneous", "Select", 84);
        kids.add(new int[] {60013, 309, 67});
        action(60014, "Skatepark", "Select", 84);
        kids.add(new int[] {60014, 403, 67});

        // The 211 px viewport shows a little over three 64 px rows at once; the rest is reached by
        // scrolling.
        Widget scroll = Widget.addTabInterface(60020);
        scroll.width = 442;
        scroll.height = 211;
        // Ten rows of 64 px end at 576 + 61 = 637, the height of the scrolled content.
        scroll.scrollMax = 637;
        // 40 children are four per row: background, title, description and Teleport action, at
        // indices i*4 to i*4+3.
        scroll.totalChildren(40);
        for (int i = 0; i < 10; i++) {
            int y = i * 64;
            rect(60130 + i, 439, 61, 0x30291F, true);
            scroll.child(i * 4, 60130 + i, 0, y);
            text(60100 + i, "", 1, 0xE9D5B1, 330);
            scroll.child(i * 4 + 1, 60100 + i, 9, y + 4);
            text(60110 + i, "", 0, 0xC9B9A4, 340);
            scroll.child(i * 4 + 2, 60110 + i, 9, y + 22);
            action(60120 + i, "", "Teleport", 77);
            scroll.child(i * 4 + 3, 60120 + i, 360, y + 18);
        }
        kids.add(new int[] {60020, 27, 92});
        text(60004, "Scroll for more destinations. Teleport restrictions still apply.", 0, 0xA8957C, 455);
        kids.add(new int[] {60004, 27, 309});

        // The child count must be set before the child slots are filled in.
        root.totalChildren(kids.size());
        for (int i = 0; i < kids.size(); i++) {
            int[] e = kids.get(i);
            root.child(i, e[0], e[1], e[2]);
        }
        // Simple entry affordance: every teleport spellbook entry opens this command hub.
        for (int id : new int[] {1164, 13035, 30064, 1167, 13045, 30075, 1170, 13053, 30083,
                1174, 13061, 30114, 1540, 13079, 30146, 1541, 13069, 30106}) {
            // Throws if any listed spell widget is absent. Only its actions array is replaced; the
            // other fields are left as they were.
            Widget w = Widget.interfaceCache[id];
            if (w == null) {
                throw new IllegalStateException("Missing teleport spell: " + id);
            }
            w.actions = new String[] {"Open @gre@Travel directory"};
        }
    }
}
