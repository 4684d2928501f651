/*
 * Builds three full-screen interfaces from ids 58000 to 58514: a main menu, a supplies screen and
 * a catalogue. The helpers share static state. begin sets the root id and a fresh child list.
 * node, rect, text, button and icon register widgets in interfaceCache and queue (id, x, y)
 * triples. finish copies that queue into the root's child slots and clears it, so each screen must
 * be built between one begin and one finish. Before building anything, install enlarges the cache
 * and throws if any id in the range is already taken.
 */
package com.bribevex.graphics.widget;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Arena416 {
    /**
     * Id of the screen being built; node uses it as every new widget's parent.
     */
    static int root;
    /**
     * Queued child entries in insertion order, each as {id, x, y}. Null outside a begin/finish
     * pair.
     */
    static List<int[]> children;

    /**
     * Stores the widget straight into interfaceCache, replacing whatever held that id.
     */
    static Widget node(int id, int type, int w, int h) {
        Widget widget = new Widget();
        widget.id = id;
        widget.parent = root;
        widget.type = type;
        widget.width = w;
        widget.height = h;
        widget.hoverType = -1;
        Widget.interfaceCache[id] = widget;
        return widget;
    }

    static void child(int id, int x, int y) {
        children.add(new int[] {id, x, y});
    }

    /**
     * The fill colour is set through textColor.
     */
    static void rect(int id, int x, int y, int w, int h, int color) {
        Widget widget = node(id, 3, w, h);
        widget.filled = true;
        widget.textColor = color;
        child(id, x, y);
    }

    /**
     * cx is the horizontal centre, so the left edge is cx - maxWidth / 2; for example, cx 256 and
     * width 480 place the text at x 16.
     */
    static void text(int id, int cx, int y, int maxWidth,
            String value, int font, int color) {
        Widget widget = node(id, 4, maxWidth, 14);
        widget.defaultText = value;
        widget.secondaryText = "";
        widget.textDrawingAreas = Widget.fonts[font];
        widget.centerText = true;
        widget.textColor = color;
        widget.textShadow = true;
        child(id, cx - maxWidth / 2, y);
    }

    /**
     * A textId of 0 or less adds no label. Otherwise the label is centred vertically for 12-pixel
     * text, so a button 27 high puts it 7 pixels down.
     */
    static void button(int id, int textId, int x, int y, int w, int h,
            String label) {
        rect(id, x, y, w, h, 0x514832);
        Widget widget = Widget.interfaceCache[id];
        widget.atActionType = 1;
        widget.tooltip = label;
        if (textId > 0) {
            text(textId, x + w / 2, y + (h - 12) / 2, w, label, 0, 0xFFDA87);
        }
    }

    /**
     * A single item slot with no actions, sized 1x1.
     */
    static void icon(int id, int x, int y) {
        Widget widget = node(id, 2, 1, 1);
        widget.inventoryItemId = new int[1];
        widget.inventoryAmounts = new int[1];
        widget.spritesX = new int[20];
        widget.spritesY = new int[20];
        widget.hasActions = false;
        widget.usableItems = false;
        child(id, x, y);
    }

    /**
     * Every screen reserves id+1 to id+3 for its header texts and id+80 to id+82 for its three
     * nested frame rectangles.
     */
    static void begin(int id, String title) {
        root = id;
        children = new ArrayList<int[]>();
        Widget parent = node(root, 0, 512, 334);
        parent.scrollMax = 334;
        rect(id + 80, 6, 5, 500, 326, 0x211C17);
        rect(id + 81, 10, 9, 492, 318, 0xA58B55);
        rect(id + 82, 13, 12, 486, 312, 0x352D22);
        text(id + 1, 256, 18, 480, title, 2, 0xFFDA87);
        text(id + 2, 256, 40, 480, "", 0, 0xD8C9AE);
        text(id + 3, 256, 57, 480, "", 0, 0xD8C9AE);
    }

    static void finish() {
        Widget widget = Widget.interfaceCache[root];
        // Child slots follow queue order, so the frames come first and are drawn beneath later
        // widgets.
        widget.totalChildren(children.size());
        for (int index = 0; index < children.size(); index++) {
            int[] pair = children.get(index);
            widget.child(index, pair[0], pair[1], pair[2]);
        }
        // Clearing the list means a helper call outside begin/finish fails with a
        // NullPointerException instead of adding to a finished screen.
        children = null;
    }

    public static void install() {
        // 66000 is enough to cover the highest id used here, 58514.
        if (Widget.interfaceCache.length < 66_000) {
            Widget.interfaceCache = Arrays.copyOf(Widget.interfaceCache, 66_000);
        }

        // The whole range is checked before any widget is created, so a collision leaves the cache
        // unchanged.
        for (int id = 58_000; id <= 58_514; id++) {
            if (Widget.interfaceCache[id] != null) {
                throw new IllegalStateException("Arena widget collision " + id);
            }
        }

        begin(58_000, "PVP ARENA");
        text(58_007, 256, 71, 470, "", 0, 0xD8C9AE);
        text(58_004, 256, 85, 470, "", 1, 0xFFDA87);
        text(58_005, 256, 106, 470, "", 0, 0xD8C9AE);
        text(58_006, 256, 122, 470, "", 0, 0xD8C9AE);
        String[] main = {
                "Ranked queue", "Unranked queue", "Cancel queue", "Build",
                "Style", "Supplies", "Leaderboard", "Tournaments",
                "Close menu", "Leave arena"
        };
        for (int index = 0; index < 10; index++) {
            // Buttons sit in two columns at x 25 and 261, 33 pixels apart vertically. For example,
            // index 9 lands at x 261, y 150 + 4 * 33 = 282.
            button(58_010 + index, 58_040 + index, 25 + (index % 2) * 236,
                    150 + (index / 2) * 33, 226, 27, main[index]);
        }
        finish();

        begin(58_100, "ARENA SUPPLIES");
        // Each pair is the x and y of one equipment slot, in index order. Pairs of (-100, -100)
        // put that slot outside the panel.
        int[][] equipment = {
                {84, 78}, {44, 114}, {84, 114}, {44, 150}, {84, 150},
                {124, 150}, {-100, -100}, {84, 186}, {-100, -100},
                {44, 222}, {84, 222}, {-100, -100}, {124, 222}, {124, 114}
        };
        String[] equipmentNames = {
                "Head", "Cape", "Neck", "Weapon", "Body", "Shield", "Unused",
                "Legs", "Unused", "Hands", "Feet", "Unused", "Ring", "Ammo"
        };
        for (int index = 0; index < equipment.length; index++) {
            int x = equipment[index][0];
            int y = equipment[index][1];
            // For each slot, the button id is 58220 plus the index and the icon id is 58200 plus
            // the index. The icon sits 1 pixel inside its button.
            button(58_220 + index, 0, x, y, 34, 34,
                    "Remove " + equipmentNames[index]);
            icon(58_200 + index, x + 1, y + 1);
        }
        for (int index = 0; index < 28; index++) {
            // A grid of 7 columns by 4 rows, 37 pixels apart horizontally and 43 vertically.
            int x = 230 + (index % 7) * 37;
            int y = 83 + (index / 7) * 43;
            button(58_270 + index, 0, x, y, 35, 36, "Remove inventory slot");
            icon(58_240 + index, x + 1, y + 2);
        }
        String[] supply = {
                "Browse items", "Spellbook", "Save slot", "Save", "Load",
                "Default kit", "Clear inventory", "Copy opponent",
                "Apply / Done", "Back"
        };
        for (int index = 0; index < 10; index++) {
            button(58_110 + index, 58_140 + index, 20 + (index % 5) * 96,
                    263 + (index / 5) * 29, 92, 25, supply[index]);
        }
        finish();

        begin(58_300, "ARENA CATALOGUE");
        // Each of the 35 cells has a 62-pixel button, an icon 15 pixels from its left edge and a
        // label centred at x + 31.
        for (int index = 0; index < 35; index++) {
            int x = 24 + (index % 7) * 67;
            int y = 77 + (index / 7) * 41;
            button(58_440 + index, 0, x, y, 62, 38, "Select supply");
            icon(58_400 + index, x + 15, y);
            text(58_480 + index, x + 31, y + 26, 62, "", 0, 0xD8C9AE);
        }
        String[] catalogue = {
                "Previous", "Next", "Search", "Clear search", "Mode",
                "Stack size", "Category", "Back", "", ""
        };
        for (int index = 0; index < 8; index++) {
            // Four buttons per row, 120 pixels apart, with the two rows 20 pixels apart.
            button(58_310 + index, 58_340 + index, 18 + (index % 4) * 120,
                    286 + (index / 4) * 20, 116, 18, catalogue[index]);
        }
        finish();
    }
}
