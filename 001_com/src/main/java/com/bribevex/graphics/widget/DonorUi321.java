/*
 * Builds a donor perks tab in two parts. First it extends the existing list 45081 to 20 selectable
 * entries. Then it creates a new interface 64600 containing a framed background, a title, a close
 * button, five tab actions, six text rows with three actions each, four footer actions and two
 * status lines. The rect, text and action helpers create each widget and set its size, and install
 * records each child with its position as it goes. Most labels start as empty strings.
 */
package com.bribevex.graphics.widget;

import java.util.Arrays;

/**
 * Donor perks tab widget builder.
 */
public final class DonorUi321 {

    private DonorUi321() {
    }

    /**
     * Creates a type-3 rectangle with its colour in textColor. When filled is false only an
     * outline is drawn, which is how 64691 frames 64690.
     */
    private static void rect(int id, int w, int h, int color, boolean filled) {
        Widget r = Widget.addTabInterface(id);
        r.type = 3;
        r.width = w;
        r.height = h;
        r.textColor = color;
        r.filled = filled;
    }

    /**
     * A centered text gets width 0, so wrapWidth has no effect unless centered is false.
     */
    private static void text(int id, String s, int font, int color, boolean centered, int wrapWidth) {
        Widget.addText(id, s, Widget.fonts, font, color, centered, true);
        Widget w = Widget.interfaceCache[id];
        w.width = centered ? 0 : wrapWidth;
    }

    /**
     * Creates a hover text in font 0 with white hover colour and a single "Select" action.
     */
    private static void action(int id, String s, int w) {
        Widget.addHoverText(id, s, "Select", Widget.fonts, 0, 0xFFC66D, false, true, w, 0xFFFFFF);
        Widget.interfaceCache[id].actions = new String[]{"Select"};
    }

    public static void install() {
        Widget[] cache = Widget.interfaceCache;
        // The cache grows only when it exists and is too short. A null cache goes straight to the
        // exception below.
        if (cache != null && cache.length < 64800) {
            cache = Widget.interfaceCache = Arrays.copyOf(cache, 64800);
        }
        if (cache == null || cache[45081] == null) {
            throw new IllegalStateException("Preset interface missing");
        }

        Widget d = cache[45081];
        d.totalChildren(20);
        // The last of the 20 rows sits at y = 3 + 19 * 20 = 383, which is within the scroll range.
        d.scrollMax = 410;
        for (int i = 0; i < 20; i++) {
            // The first ten rows reuse 45082 to 45091. Rows 10 to 19 get new "Locked" hover texts
            // 64700 to 64709, so i = 15 gives 64705 at y 303.
            int id = i < 10 ? 45082 + i : 64700 + (i - 10);
            if (i >= 10) {
                Widget.addHoverText(id, "Locked", null, Widget.fonts, 1, 0xFF8000, false, true, 240, 0xFFFFFF);
            }
            cache[id].actions = new String[]{"Select"};
            d.child(i, id, 5, 3 + i * 20);
        }

        Widget r = Widget.addTabInterface(64600);
        // There is room for 70 children, but 44 are used: 4 rectangles, 3 header items, 5 tabs, 2
        // headings, 24 row widgets, 4 footer actions and 2 status lines.
        int[] kids = new int[70];
        int[] xs = new int[70];
        int[] ys = new int[70];
        int n = 0;

        rect(64690, 492, 316, 0x241F19, true);
        kids[n] = 64690; xs[n] = 10; ys[n++] = 8;
        rect(64691, 492, 316, 0x98764A, false);
        kids[n] = 64691; xs[n] = 10; ys[n++] = 8;
        rect(64692, 132, 242, 0x30291F, true);
        kids[n] = 64692; xs[n] = 20; ys[n++] = 57;
        rect(64693, 332, 242, 0x1C1915, true);
        kids[n] = 64693; xs[n] = 160; ys[n++] = 57;

        text(64602, "Donator perks", 2, 0xFFCF75, true, 300);
        kids[n] = 64602; xs[n] = 256; ys[n++] = 17;
        Widget.closeButton(64601, 24, 25);
        kids[n] = 64601; xs[n] = 473; ys[n++] = 14;

        text(64603, "Player", 0, 0xC8C2B4, true, 260);
        kids[n] = 64603; xs[n] = 256; ys[n++] = 39;
        String[] tabs = {"Your benefits", "Yell colours", "Yell titles", "Saved looks", "Teleport effects"};
        for (int i = 0; i < 5; i++) {
            action(64610 + i, tabs[i], 115);
            kids[n] = 64610 + i; xs[n] = 29; ys[n++] = 75 + i * 31;
        }

        text(64604, "Your benefits", 1, 0xFFCF75, false, 310);
        kids[n] = 64604; xs[n] = 172; ys[n++] = 65;
        text(64605, "Page 1 / 1", 0, 0xC8C2B4, false, 110);
        kids[n] = 64605; xs[n] = 172; ys[n++] = 85;
        for (int i = 0; i < 6; i++) {
            text(64620 + i, "", 0, 0xE6DFD0, false, 157);
            kids[n] = 64620 + i; xs[n] = 172; ys[n++] = 109 + i * 25;
            for (int stage = 0; stage < 3; stage++) {
                // Each row's three actions are 10 IDs apart; row 2, stage 2 gives 64662. The
                // stages sit at x 334, 382 and 441 with widths 43, 52 and 43.
                int id = 64640 + i + stage * 10;
                action(id, "", stage == 1 ? 52 : 43);
                kids[n] = id; xs[n] = stage == 0 ? 334 : stage == 1 ? 382 : 441; ys[n++] = 109 + i * 25;
            }
        }

        // The four footer actions share y 265, and their widths fit between x 172 and 491.
        action(64680, "", 75); kids[n] = 64680; xs[n] = 172; ys[n++] = 265;
        action(64681, "", 55); kids[n] = 64681; xs[n] = 259; ys[n++] = 265;
        action(64682, "", 92); kids[n] = 64682; xs[n] = 330; ys[n++] = 265;
        action(64683, "", 52); kids[n] = 64683; xs[n] = 439; ys[n++] = 265;

        text(64607, "", 0, 0xC8C2B4, false, 320);
        kids[n] = 64607; xs[n] = 172; ys[n++] = 287;
        text(64606, "", 0, 0xD7C499, true, 480);
        kids[n] = 64606; xs[n] = 256; ys[n++] = 307;

        // Trims the child arrays to the n entries actually filled, keeping them the same length.
        r.children = Arrays.copyOf(kids, n);
        r.childX = Arrays.copyOf(xs, n);
        r.childY = Arrays.copyOf(ys, n);
    }
}
