/*
 * Rewrites interface 17100 in the shared cache so that it holds a kept-items pane and a lost-items
 * pane, both scrollable. First it patches the background sprite of child 17101. It then places
 * eight existing children and builds two scroll containers, which become children 8 and 9. Last,
 * it replaces three heading texts. Nothing changes unless the cache already holds 17100 and is
 * long enough to index 56651, the highest ID written here.
 */
package com.bribevex.graphics.widget;

import com.bribevex.graphics.sprite.Sprite;

/**
 * Rebuilds the death preview interface 17100 with scrolling kept (56600) and
 * lost (56650) item panes.
 */
public final class DeathPreviewInterfacePatch {
    private DeathPreviewInterfacePatch() {}

    public static void apply() {
        if (Widget.interfaceCache == null || Widget.interfaceCache.length <= 56651 || Widget.interfaceCache[17100] == null) {
            return;
        }

        Widget panel = Widget.interfaceCache[17101];
        Sprite source = panel.disabledSprite;
        // The size check makes sure row 115 and columns 8 to 323 exist, so the pixel writes below
        // stay inside the array.
        if (source != null && source.myWidth > 325 && source.myHeight > 116) {
            Sprite patched = new Sprite(source.myWidth, source.myHeight);
            // Cloning gives the patched sprite its own pixel array, so the source sprite keeps its
            // original pixels.
            patched.myPixels = source.myPixels.clone();
            patched.drawOffsetY = source.drawOffsetY;
            for (int x = 8; x < 324; x++) {
                // Copies row 114 down onto row 115 using the index row * width + x. For a width of
                // 400 and x = 8, index 46008 takes the value at index 45608.
                patched.myPixels[115 * patched.myWidth + x] = patched.myPixels[114 * patched.myWidth + x];
            }
            panel.disabledSprite = patched;
            panel.enabledSprite = patched;
        }

        Widget root = Widget.interfaceCache[17100];
        root.width = 512;
        root.height = 334;
        // Ten slots are reserved, but only slots 0 to 7 are filled here; slots 8 and 9 receive the
        // scroll containers once those are built.
        root.totalChildren(10);
        root.child(0, 17101, 7, 8);
        root.child(1, 16999, 478, 14);
        root.child(2, 17103, 119, 18);
        root.child(3, 17104, 22, 50);
        root.child(4, 17105, 22, 164);
        root.child(5, 17106, 347, 50);
        root.child(6, 17107, 412, 287);
        root.child(7, 17315, 348, 64);

        Widget keptScroll = Widget.addInterface(56600);
        keptScroll.parent = 17100;
        keptScroll.width = 305;
        keptScroll.height = 84;
        keptScroll.scrollMax = 245;
        keptScroll.totalChildren(46);
        for (int i = 0; i < 46; i++) {
            // The first four slots reuse the existing items 17108 to 17111. The other 42 slots get
            // new item widgets 56601 to 56642, so i = 4 gives 56601.
            int id = i < 4 ? 17108 + i : 56601 + (i - 4);
            if (i >= 4) {
                Widget.addItemOnInterface(id, 17100, new String[]{null});
            }
            // Seven columns 42 px apart and rows 35 px apart. Slot 45 falls in column 3, row 6, at
            // (130, 212).
            keptScroll.child(i, id, 4 + (i % 7) * 42, 2 + (i / 7) * 35);
        }
        root.child(8, 56600, 22, 72);

        Widget lostScroll = Widget.addInterface(56650);
        lostScroll.parent = 17100;
        lostScroll.width = 305;
        lostScroll.height = 138;
        lostScroll.scrollMax = 210;
        lostScroll.totalChildren(42);
        // Item 56651 is created before the loop because only the last slot, i = 41, uses it.
        Widget.addItemOnInterface(56651, 17100, new String[]{null});
        for (int i = 0; i < 42; i++) {
            // Slots 0 to 40 reuse the existing items 17112 to 17152, and the 42nd slot takes the
            // new widget 56651.
            int id = i < 41 ? 17112 + i : 56651;
            lostScroll.child(i, id, 4 + (i % 7) * 42, 2 + (i / 7) * 35);
        }
        root.child(9, 56650, 22, 184);

        Widget.interfaceCache[17103].defaultText = "Wilderness Items Kept on Death";
        Widget.interfaceCache[17104].defaultText = "Protected / retained after Wilderness death:";
        Widget.interfaceCache[17105].defaultText = "Items dropped in the Wilderness:";
    }
}
