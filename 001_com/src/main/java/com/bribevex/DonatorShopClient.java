/*
 * Adds a "Shop" text link to widget 57000 as one more child at (152, 13), with a hover colour and
 * a tooltip; nothing happens until that widget and its child list exist.
 */
package com.bribevex;

import com.bribevex.graphics.widget.Widget;

import java.util.Arrays;

/** The donator-shop link of the Points &amp; PvP tab 57000 (after BountyTokenClient's part). */
public final class DonatorShopClient {
    public static final int LINK = 57033;

    private DonatorShopClient() {}

    public static void panel() {
        Widget root = Widget.interfaceCache[57000];
        if (root == null || root.children == null) return;
        Widget.addText(LINK, "Shop", Widget.fonts, 0, 0xffcc66, false, true);
        Widget link = Widget.interfaceCache[LINK];
        link.parent = 57000;
        link.atActionType = 1;
        link.tooltip = "Open donator shop";
        link.defaultHoverColor = 0xffffff;
        // The three parallel child arrays each grow by one, so the old length becomes the link's
        // index: 12 children put it at index 12.
        int at = root.children.length;
        root.children = Arrays.copyOf(root.children, at + 1);
        root.childX = Arrays.copyOf(root.childX, at + 1);
        root.childY = Arrays.copyOf(root.childY, at + 1);
        root.child(at, LINK, 152, 13);
    }
}
