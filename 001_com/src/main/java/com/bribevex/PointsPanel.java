/*
 * Puts a "Convert to points" action on item 13307 and builds tab interface 57000 with wallet and
 * PvP text lines, two of them clickable. It then appends one extra text line each to interfaces
 * 55100 and 55550 before building the bounty-token and donator-shop panels.
 */
package com.bribevex;

import com.bribevex.cache.def.ItemDefinition;
import com.bribevex.graphics.widget.Widget;

import java.util.Arrays;

/**
 * Points tab contents and the "Convert to points" item option.
 */
public final class PointsPanel {
    private PointsPanel() {}

    /**
     * Edits the definition in place: a five-slot array is made when there are no actions, and slot
     * 0 is overwritten either way; null and other ids pass through.
     */
    public static ItemDefinition item(ItemDefinition item) {
        if (item != null && item.id == 13307) {
            if (item.actions == null) {
                item.actions = new String[5];
            }
            item.actions[0] = "Convert to points";
        }
        return item;
    }

    private static void text(int id, String value, int font, int colour, boolean centered) {
        Widget.addText(id, value, Widget.fonts, font, colour, centered, true);
        // Every text made here gets parent 57000, including 57031 and 57032, which are shown under
        // other interfaces.
        Widget.interfaceCache[id].parent = 57000;
    }

    public static void build() {
        // The highest id used is 57032, so a length below 57033 is grown to 57100.
        if (Widget.interfaceCache.length < 57_033) {
            Widget.interfaceCache = Arrays.copyOf(Widget.interfaceCache, 57_100);
        }
        Widget root = Widget.addTabInterface(57000);
        // Exactly 18 slots are filled through c below; adding or removing a line needs this count
        // changed too.
        root.width = 190; root.height = 261; root.totalChildren(18);
        int c = 0;
        Widget.addPixels(57001, 0x655139, 186, 257, 0, true); root.child(c++, 57001, 2, 2);
        Widget.addPixels(57002, 0x29251d, 182, 253, 0, true); root.child(c++, 57002, 4, 4);
        Widget.addPixels(57003, 0x43372a, 180, 31, 0, true); root.child(c++, 57003, 5, 5);
        text(57004, "Points & PvP", 2, 0xffcc66, true); root.child(c++, 57004, 95, 13);

        // Both Blood Money lines are clickable and convert points to Blood Money.
        text(57005, "YOUR WALLET", 0, 0xc9aa7d, true); root.child(c++, 57005, 95, 45);
        text(57009, "Blood Money points", 0, 0xffcc66, false); root.child(c++, 57009, 12, 62);
        // Action type 1 with a tooltip and an explicit size gives the label a clickable area that
        // turns white on hover.
        Widget.interfaceCache[57009].atActionType = 1;
        Widget.interfaceCache[57009].tooltip = "Convert points to Blood Money";
        Widget.interfaceCache[57009].width = 169; Widget.interfaceCache[57009].height = 12;
        Widget.interfaceCache[57009].defaultHoverColor = 0xffffff;
        text(57010, "0", 0, 0xffcc66, false); root.child(c++, 57010, 12, 76);
        Widget pointsValue = Widget.interfaceCache[57010];
        pointsValue.atActionType = 1; pointsValue.tooltip = "Convert points to Blood Money";
        pointsValue.width = 169; pointsValue.height = 15; pointsValue.defaultHoverColor = 0xffffff;
        text(57012, "AFK points: 0", 0, 0xeee1ca, false); root.child(c++, 57012, 12, 96);
        text(57014, "Bounty points: 0", 0, 0xeee1ca, false); root.child(c++, 57014, 12, 114);
        text(57015, "Total Blood Money", 0, 0x80dfaf, false); root.child(c++, 57015, 12, 132);
        text(57016, "0", 0, 0x80dfaf, false); root.child(c++, 57016, 12, 146);
        text(57017, "Click BM points to withdraw", 0, 0xa59c8d, true); root.child(c++, 57017, 95, 162);
        Widget.addPixels(57018, 0x655139, 166, 1, 0, true); root.child(c++, 57018, 12, 176);
        text(57019, "PVP RECORD", 0, 0xc9aa7d, true); root.child(c++, 57019, 95, 185);
        text(57020, "Bounty streak: 0", 0, 0xeee1ca, false); root.child(c++, 57020, 12, 201);
        text(57022, "Kill streak: 0", 0, 0xeee1ca, false); root.child(c++, 57022, 12, 215);
        text(57024, "Kill / death ratio: 0.00", 0, 0xffcc66, false); root.child(c++, 57024, 12, 229);
        text(57026, "Kills: 0   Deaths: 0", 0, 0xa59c8d, false); root.child(c++, 57026, 12, 245);
        text(57031, "Blood Money total: 0", 0, 0x80dfaf, false);
        Widget parent = Widget.interfaceCache[55100];
        int insert = parent.children.length;
        // children, childX and childY grow by one together, and child then fills the new last slot
        // at (18, 286).
        parent.children = Arrays.copyOf(parent.children, insert + 1);
        parent.childX = Arrays.copyOf(parent.childX, insert + 1);
        parent.childY = Arrays.copyOf(parent.childY, insert + 1);
        parent.child(insert, 57031, 18, 286);

        // An empty line is appended the same way to 55550 at (18, 307).
        text(57032, "", 0, 0x80dfaf, false);
        Widget infoPanel = Widget.interfaceCache[55550];
        insert = infoPanel.children.length;
        infoPanel.children = Arrays.copyOf(infoPanel.children, insert + 1);
        infoPanel.childX = Arrays.copyOf(infoPanel.childX, insert + 1);
        infoPanel.childY = Arrays.copyOf(infoPanel.childY, insert + 1);
        infoPanel.child(insert, 57032, 18, 307);

        BountyTokenClient.panel();
        DonatorShopClient.panel();
    }
}
