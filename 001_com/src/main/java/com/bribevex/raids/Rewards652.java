/*
 * Registers the reward dialogue's widgets in the shared interface cache. Helpers create filled
 * boxes, centred texts and clickable text buttons, and build() assembles them into dialogue 60700
 * before calling LootClient714.build(). build() throws if any id from 60700 to 60712 is already
 * taken, so a second call on the same cache fails.
 */
package com.bribevex.raids;

import com.bribevex.expansion.LootClient714;
import com.bribevex.graphics.widget.Widget;

import java.util.Arrays;

/** Builds the client-side Chambers of Xeric reward interface. */
public final class Rewards652 {
    static Widget box(int id, int width, int height, int color) {
        Widget widget = Widget.addInterface(id);
        widget.type = 3;
        widget.width = width;
        widget.height = height;
        widget.filled = true;
        widget.textColor = color;
        return widget;
    }

    static void text(int id, String value, int font, int color) {
        Widget.addText(id, value, Widget.fonts, font, color, true, true);
    }

    /**
     * Reuses text() and then turns the new text widget into a clickable 120×25 button with its
     * label as tooltip.
     */
    static void button(int id, String value) {
        text(id, value, 1, 0xFF981F);
        Widget widget = Widget.interfaceCache[id];
        widget.atActionType = 1;
        widget.tooltip = value;
        widget.width = 120;
        widget.height = 25;
    }

    public static void build() {
        // Grows the cache to at least 60721 entries so every id used here, up to 60720, is a valid
        // index.
        if (Widget.interfaceCache.length <= 60_720) {
            Widget.interfaceCache =
                    Arrays.copyOf(Widget.interfaceCache, 60_721);
        }
        for (int id = 60_700; id <= 60_712; id++) {
            if (Widget.interfaceCache[id] != null) {
                throw new IllegalStateException("Reward widget collision " + id);
            }
        }

        Widget dialogue = Widget.addInterface(60_700);
        // Must match the nine child() calls below, indices 0 to 8.
        dialogue.totalChildren(9);
        box(60_701, 416, 270, 0x726451);
        box(60_702, 410, 264, 0x30291F);
        text(60_703, "Chambers of Xeric Rewards", 2, 0xFF981F);
        Widget.closeButton(60_704, 142, 143);
        Widget scroll = Widget.addInterface(60_705);
        scroll.width = 360;
        scroll.height = 140;
        // 20 rows of 44 px from y 4 (884 of content) scroll inside a 140-high view.
        scroll.scrollMax = 884;
        scroll.totalChildren(1);

        Widget.addItemOnInterface(60_706, 60_700,
                new String[] {"Take", "Take-5", "Take-10", "Take-All", "Take-X"});
        Widget slot = Widget.interfaceCache[60_706];
        // Width 6 and height 20 give 120 slots, matching the 120-entry item and amount arrays.
        slot.width = 6;
        slot.height = 20;
        slot.inventoryItemId = new int[120];
        slot.inventoryAmounts = new int[120];
        slot.spritePaddingX = 24;
        slot.spritePaddingY = 12;
        slot.allowSwapItems = false;
        slot.replaceItems = false;
        // The item grid is the scroll area's only child, offset 12 right and 4 down.
        scroll.child(0, 60_706, 12, 4);

        button(60_707, "Take all");
        button(60_708, "Bank all");
        text(60_709, "", 0, 0xFFD080);
        text(60_710, "", 0, 0xFFD080);

        dialogue.child(0, 60_701, 48, 32);
        dialogue.child(1, 60_702, 51, 35);
        dialogue.child(2, 60_703, 256, 48);
        dialogue.child(3, 60_704, 438, 40);
        dialogue.child(4, 60_705, 76, 85);
        dialogue.child(5, 60_707, 154, 245);
        dialogue.child(6, 60_708, 348, 245);
        dialogue.child(7, 60_709, 256, 276);
        dialogue.child(8, 60_710, 256, 68);
        LootClient714.build();
    }
}
