/*
 * Builds the drops viewer interface 57500. Before that, it makes sure the cache has at least 60000
 * slots and calls WildernessMapInterfacePatch.apply. The text and button helpers register each
 * widget with ROOT as its parent and add an {id, x, y} triple to a shared list. Only at the end
 * does build set the root's child count from that list and copy the positions across, so the count
 * always matches what was added. Buttons and the background draw sprites generated by panel.
 */
package com.bribevex.graphics.widget;

import com.bribevex.graphics.sprite.Sprite;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class DropsInterface279 {
    /**
     * Every widget created here takes this ID as its parent.
     */
    private static final int ROOT = 57500;

    private DropsInterface279() {}

    public static void build() {
        // Arrays.copyOf returns a new array even when the cache is already 60000 or longer.
        Widget.interfaceCache = Arrays.copyOf(Widget.interfaceCache,
                Math.max(60000, Widget.interfaceCache.length));
        WildernessMapInterfacePatch.apply();
        Widget root = Widget.addInterface(ROOT);
        root.width = 512;
        root.height = 334;
        List<int[]> children = new ArrayList<>();

        Widget background = Widget.addInterface(57501);
        background.type = 5;
        // The chained assignment gives the disabled and enabled states the same sprite.
        background.disabledSprite = background.enabledSprite = panel(512, 334, 0x201B15);
        background.width = 512;
        background.height = 334;
        background.parent = ROOT;
        children.add(new int[]{57501, 0, 0});

        text(children, 57507, "WILDERNESS & VARROCK DROPS", 1, 0xFFD87A, 12, 8, 460);
        text(children, 57502, "Choose an encounter", 1, 0xFFD87A, 178, 34, 323);
        text(children, 57503, "Per-kill odds", 0, 0xBEB8AB, 178, 53, 323);
        text(children, 57504, "Sources", 0, 0xBEB8AB, 14, 278, 143);
        text(children, 57505, "Drops", 0, 0xBEB8AB, 181, 278, 180);
        text(children, 57506, "Hotspot: 1/5 double loot; pets remain single.", 0, 0xBEB8AB, 12, 318, 489);

        // Eight source rows spaced 29 px apart, each with its label 5 px right of and 7 px below
        // the button. For example, i = 7 puts the button at y 243 and the label at y 250.
        for (int i = 0; i < 8; i++) {
            button(children, 57510 + i, 14, 40 + i * 29, 147, 26, "View drops");
            text(children, 57530 + i, "", 0, 0xFFFFFF, 19, 47 + i * 29, 137);
        }
        button(children, 57518, 14, 294, 66, 19, "Previous sources");
        text(children, 57540, "Previous", 0, 0xFFFFFF, 23, 298, 60);
        button(children, 57519, 94, 294, 66, 19, "Next sources");
        text(children, 57541, "Next", 0, 0xFFFFFF, 114, 298, 44);
        button(children, 57520, 181, 294, 66, 19, "Previous drops");
        text(children, 57542, "Previous", 0, 0xFFFFFF, 189, 298, 60);
        button(children, 57521, 259, 294, 66, 19, "Next drops");
        text(children, 57543, "Next", 0, 0xFFFFFF, 279, 298, 44);
        button(children, 57523, 416, 294, 81, 19, "Refresh drops");
        text(children, 57544, "Refresh", 0, 0xFFFFFF, 435, 298, 60);
        button(children, 57522, 483, 7, 21, 21, "Close");
        // The "X" label sits 6 px right of the 21×21 close button, with the same 3 px top offset
        // as the other labels.
        text(children, 57545, "X", 1, 0xFFDDAA, 489, 10, 15);

        // Six drop slots spaced 34 px apart. Each slot has an item grid at x 179 and two text
        // lines at x 218, the second 13 px lower. For example, i = 5 gives y 244 and 257.
        for (int i = 0; i < 6; i++) {
            Widget grid = Widget.addInterface(57580 + i);
            grid.parent = ROOT;
            grid.type = 2;
            grid.height = 1;
            grid.width = 1;
            grid.inventoryItemId = new int[1];
            grid.inventoryAmounts = new int[1];
            grid.spritesX = new int[20];
            grid.spritesY = new int[20];
            grid.sprites = new Sprite[20];
            // Five action slots, left unset.
            grid.actions = new String[5];
            grid.hoverType = -1;
            children.add(new int[]{57580 + i, 179, 74 + i * 34});
            text(children, 57600 + i, "", 0, 0xFFFFFF, 218, 74 + i * 34, 278);
            text(children, 57610 + i, "", 0, 0x9DCB89, 218, 87 + i * 34, 278);
        }

        // The child count is set from the list size before any child is written, so each index i
        // has a slot.
        root.totalChildren(children.size());
        for (int i = 0; i < children.size(); i++) {
            int[] child = children.get(i);
            root.child(i, child[0], child[1], child[2]);
        }
    }

    /**
     * Creates a left-aligned text widget, 14 px tall, with a shadow, and records it at (x, y) in
     * the list.
     */
    private static void text(List<int[]> children, int id, String value,
                             int font, int color, int x, int y, int width) {
        Widget.addText(id, value, Widget.fonts, font, color, false);
        Widget widget = Widget.interfaceCache[id];
        widget.parent = ROOT;
        widget.width = width;
        widget.height = 14;
        widget.textShadow = true;
        children.add(new int[]{id, x, y});
    }

    /**
     * Creates a clickable type-5 sprite widget whose own panel sprite matches its size, and
     * records its position.
     */
    private static void button(List<int[]> children, int id,
                               int x, int y, int width, int height, String tooltip) {
        Widget button = Widget.addInterface(id);
        button.parent = ROOT;
        button.type = 5;
        button.atActionType = 1;
        button.hoverType = -1;
        button.tooltip = tooltip;
        button.width = width;
        button.height = height;
        button.disabledSprite = button.enabledSprite = panel(width, height, 0x393026);
        children.add(new int[]{id, x, y});
    }

    /**
     * Fills the sprite with shade and then draws a 1-px border in 0x9B845D. The bottom row starts
     * at (height - 1) * width; for the 21×21 close button that is index 420.
     */
    private static Sprite panel(int width, int height, int shade) {
        Sprite sprite = new Sprite(width, height);
        Arrays.fill(sprite.myPixels, shade);
        for (int x = 0; x < width; x++) {
            sprite.myPixels[x] = sprite.myPixels[(height - 1) * width + x] = 0x9B845D;
        }
        for (int y = 0; y < height; y++) {
            sprite.myPixels[y * width] = sprite.myPixels[y * width + width - 1] = 0x9B845D;
        }
        return sprite;
    }
}
