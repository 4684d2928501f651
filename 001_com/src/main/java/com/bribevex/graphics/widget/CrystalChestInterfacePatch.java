/*
 * Builds three interfaces: the chest panel at 55800, a rewards preview at 55900 and quick-open
 * results at 55700. build lays out the panel with a scrolling reward rail and a reward popup that
 * starts hidden, calls buildResults, then builds the preview. tick first runs Tutorial310.tick and
 * DonatorBoxesClient.updateLabels. It then watches the text of widget ROOT + 99; each change
 * either resets the rail or starts a 16-second eased slide that ends by showing the popup. tick
 * also resizes the two item lists' scroll height from their last filled slot. objectOptions gives
 * object 172 its Open and Quick open options.
 */
package com.bribevex.graphics.widget;

import com.bribevex.cache.def.DonatorBoxesClient;
import com.bribevex.cache.def.ObjectDefinition;

/** Client widgets for the Crystal Key Chest. */
public final class CrystalChestInterfacePatch {
    public static final int ROOT = 55800;
    public static final int REWARDS = 55900;
    /**
     * Each builder uses offsets below 100 from its own base, so the three ranges do not overlap;
     * ROOT + 99 is 55899.
     */
    public static final int RESULTS = 55700;

    private CrystalChestInterfacePatch() {}

    /**
     * The parent must already have a free slot at, reserved by totalChildren or extendChildren.
     */
    private static void box(Widget parent, int at, int id, int x, int y,
                            int width, int height, int colour) {
        Widget.addPixels(id, colour, width, height, 0, true);
        parent.child(at, id, x, y);
    }

    private static void text(Widget parent, int at, int id, String value,
                             int x, int y, int font) {
        // Callers pass the middle of the target area as x, such as 256 for the 512-wide panel.
        Widget.addText(id, value, Widget.fonts, font, 0xFFCC66, true, true);
        parent.child(at, id, x, y);
    }

    /**
     * Uses slots at and at + 1 and ids id and id + 1 for the box and its label, so callers step
     * both by 2; the OPEN KEY label is therefore ROOT + 31, which tick rewrites.
     */
    private static void button(Widget parent, int at, int id, String value,
                               int x, int y, int width) {
        Widget.addPixels(id, 0x594C38, width, 26, 0, true);
        Widget.interfaceCache[id].tooltip = value;
        Widget.interfaceCache[id].atActionType = 1;
        parent.child(at, id, x, y);
        text(parent, at + 1, id + 1, value, x + width / 2, y + 7, 1);
    }

    /**
     * width and height hold columns and rows here; both item arrays have columns * rows zero
     * entries, with five empty action slots.
     */
    private static Widget inventory(int id, int owner, int columns, int rows) {
        Widget.addItemOnInterface(id, owner, new String[0]);
        Widget slots = Widget.interfaceCache[id];
        slots.width = columns;
        slots.height = rows;
        slots.spritePaddingX = 14;
        slots.spritePaddingY = 18;
        slots.inventoryItemId = new int[columns * rows];
        slots.inventoryAmounts = new int[columns * rows];
        slots.actions = new String[5];
        return slots;
    }

    public static void build() {
        Widget panel = Widget.addInterface(ROOT);
        // The 18 slots cover 0 to 17, with the three buttons using 12 to 17; two more are added
        // further down.
        panel.totalChildren(18);
        box(panel, 0, ROOT + 1, 6, 8, 500, 314, 0x817354);
        box(panel, 1, ROOT + 2, 8, 10, 496, 310, 0x3E3529);
        box(panel, 2, ROOT + 3, 10, 12, 492, 24, 0x594C38);
        text(panel, 3, ROOT + 4, "Crystal Key Chest", 256, 18, 2);
        Widget.addHoverText(ROOT + 5, "X", "Close", Widget.fonts, 1, 0xFFCC66, true, true, 20, 0xFFFFFF);
        panel.child(4, ROOT + 5, 478, 18);
        text(panel, 5, ROOT + 6, "Feeling lucky?", 256, 61, 1);
        text(panel, 6, ROOT + 7, "Open a key and watch the rewards roll!", 256, 83, 0);
        text(panel, 7, ROOT + 8,
                "Rewards go to your inventory, bank, or the ground if both are full.", 256, 100, 0);

        box(panel, 8, ROOT + 9, 27, 133, 458, 66, 0x817354);
        // A 454-by-62 container sits inside the 458-by-66 frame; its child 1 is a 60-by-1 item row
        // whose x offset tick moves.
        Widget rail = Widget.addInterface(ROOT + 19);
        rail.width = 454;
        rail.height = 62;
        rail.scrollMax = 62;
        rail.totalChildren(2);
        Widget.addPixels(ROOT + 18, 0x3E3529, 454, 62, 0, true);
        rail.child(0, ROOT + 18, 0, 0);
        inventory(ROOT + 20, ROOT + 19, 60, 1);
        rail.child(1, ROOT + 20, 0, 14);
        panel.child(9, ROOT + 19, 29, 135);
        // These two markers sit at x 256, above and below the rail.
        text(panel, 10, ROOT + 21, "v", 256, 128, 1);
        text(panel, 11, ROOT + 22, "^", 256, 190, 1);

        button(panel, 12, ROOT + 30, "OPEN KEY", 196, 221, 120);
        button(panel, 14, ROOT + 40, "View Rewards", 90, 269, 145);
        button(panel, 16, ROOT + 42, "Quick Open All", 275, 269, 145);

        // ROOT + 10 shows in the popup and ROOT + 11 on the panel; ROOT + 99 starts as "idle" and
        // is not attached to any parent here.
        Widget.addText(ROOT + 10, "", Widget.fonts, 1, 0xFFCC66, true, true);
        Widget.addText(ROOT + 11, "", Widget.fonts, 0, 0xFFCC66, true, true);
        Widget.addText(ROOT + 99, "idle", Widget.fonts, 0, 0, false, false);

        // Centred on the panel (147 + 109 = 256) and hidden until a spin finishes.
        Widget finish = Widget.addInterface(ROOT + 60);
        finish.width = 218;
        finish.height = 180;
        finish.invisible = true;
        finish.totalChildren(7);
        box(finish, 0, ROOT + 61, 0, 0, 218, 180, 0x817354);
        box(finish, 1, ROOT + 62, 2, 2, 214, 176, 0x3E3529);
        text(finish, 2, ROOT + 63, "Your reward", 109, 15, 2);
        Widget icon = Widget.addInterface(ROOT + 64);
        icon.type = 6;
        icon.width = 110;
        icon.height = 70;
        icon.defaultMediaType = 0;
        icon.defaultAnimationId = -1;
        icon.secondaryAnimationId = -1;
        finish.child(3, ROOT + 64, 54, 30);
        finish.child(4, ROOT + 10, 109, 100);
        button(finish, 5, ROOT + 66, "CONTINUE", 44, 137, 130);
        // Slots 18 and 19 come from this extension, added after the fixed 18.
        Widget.extendChildren(panel, 2);
        panel.child(18, ROOT + 60, 147, 71);
        panel.child(19, ROOT + 11, 256, 254);
        buildResults();

        Widget preview = Widget.addInterface(REWARDS);
        // Slots 0 to 5 hold the frame, title, Back and close, 6 to 15 the five tier buttons at y
        // 57, 104, 151, 198 and 245, 16 the list, and 17 and 18 the text lines.
        preview.totalChildren(19);
        box(preview, 0, REWARDS + 1, 6, 8, 500, 314, 0x817354);
        box(preview, 1, REWARDS + 2, 8, 10, 496, 310, 0x3E3529);
        box(preview, 2, REWARDS + 3, 10, 12, 492, 24, 0x594C38);
        text(preview, 3, REWARDS + 4, "Crystal Chest Rewards", 256, 18, 2);
        Widget.addHoverText(REWARDS + 5, "Back", "Back to chest", Widget.fonts, 1, 0xFFCC66, false, true, 50, 0xFFFFFF);
        preview.child(4, REWARDS + 5, 20, 19);
        Widget.addHoverText(REWARDS + 6, "X", "Close", Widget.fonts, 1, 0xFFCC66, true, true, 20, 0xFFFFFF);
        preview.child(5, REWARDS + 6, 478, 18);
        String[] tiers = {"Common", "Semi-rare", "Rare", "Mega-rare", "Jackpot"};
        for (int row = 0; row < 5; row++)
            button(preview, 6 + row * 2, REWARDS + 10 + row * 2, tiers[row], 17, 57 + row * 47, 112);
        Widget list = Widget.addInterface(REWARDS + 40);
        list.width = 334;
        list.height = 232;
        list.scrollMax = 232;
        list.totalChildren(1);
        // 7 columns by 40 rows gives 280 slots; tick recomputes the list's scroll height.
        inventory(REWARDS + 41, REWARDS + 40, 7, 40);
        list.child(0, REWARDS + 41, 6, 6);
        preview.child(16, REWARDS + 40, 148, 57);
        text(preview, 17, REWARDS + 42, "Common - 77%", 316, 298, 0);
        text(preview, 18, REWARDS + 43, "Showing the server's current reward pool", 256, 39, 0);
    }

    private static void buildResults() {
        Widget result = Widget.addInterface(RESULTS);
        // Ten slots: the button at 8 also takes 9 for its label.
        result.totalChildren(10);
        box(result, 0, RESULTS + 1, 6, 8, 500, 314, 0x817354);
        box(result, 1, RESULTS + 2, 8, 10, 496, 310, 0x3E3529);
        box(result, 2, RESULTS + 3, 10, 12, 492, 24, 0x594C38);
        text(result, 3, RESULTS + 4, "Quick Open Rewards", 256, 18, 2);
        Widget.addHoverText(RESULTS + 5, "X", "Close", Widget.fonts, 1, 0xFFCC66, true, true, 20, 0xFFFFFF);
        result.child(4, RESULTS + 5, 478, 18);
        text(result, 5, RESULTS + 6, "Opening your keys...", 256, 43, 1);
        Widget list = Widget.addInterface(RESULTS + 19);
        list.width = 422;
        list.height = 202;
        list.scrollMax = 202;
        list.totalChildren(1);
        // 9 columns by 240 rows gives 2160 slots.
        inventory(RESULTS + 20, RESULTS + 19, 9, 240);
        list.child(0, RESULTS + 20, 6, 6);
        result.child(6, RESULTS + 19, 38, 69);
        text(result, 7, RESULTS + 7,
                "Repeated rewards are grouped; quantities show everything received.", 256, 282, 0);
        button(result, 8, RESULTS + 10, "Back to Chest", 186, 296, 140);
    }

    public static void tick() {
        Tutorial310.tick();
        DonatorBoxesClient.updateLabels();
        // Returns quietly until build has created ROOT + 99.
        if (Widget.interfaceCache == null || Widget.interfaceCache.length <= ROOT + 99 ||
                Widget.interfaceCache[ROOT + 99] == null) return;
        // A changed marker text restarts the reward rail state.
        String marker = Widget.interfaceCache[ROOT + 99].defaultText;
        // Since last starts empty, the first tick sees "idle" as a change; this resets the rail to
        // 0 and sets the label to OPEN KEY. A bulk: marker sets OPENING ALL..., and a spin: marker
        // starts the timer.
        if (marker != null && !marker.equals(last)) {
            last = marker;
            spinning = marker.startsWith("spin:");
            started = System.nanoTime();
            // The popup hides on every marker change, including one that starts a new spin.
            Widget.interfaceCache[ROOT + 60].invisible = true;
            if (!spinning) {
                Widget.interfaceCache[ROOT + 19].childX[1] = 0;
                Widget.interfaceCache[ROOT + 31].defaultText =
                        marker.startsWith("bulk:") ? "OPENING ALL..." : "OPEN KEY";
            }
        }
        Widget previewRewards = Widget.interfaceCache[REWARDS + 41];
        int visiblePreview = 0;
        // This is the last filled index plus one, not a count: filling up to slot 9 gives 10, then
        // 2 rows and 112, so the 232 minimum applies, while all 280 give 2012.
        for (int at = 0; at < previewRewards.inventoryItemId.length; at++)
            if (previewRewards.inventoryItemId[at] > 0) visiblePreview = at + 1;
        Widget.interfaceCache[REWARDS + 40].scrollMax =
                Math.max(232, ((visiblePreview + 6) / 7) * 50 + 12);

        Widget summary = Widget.interfaceCache[RESULTS + 20];
        int visible = 0;
        for (int at = 0; at < summary.inventoryItemId.length; at++)
            if (summary.inventoryItemId[at] > 0) visible = at + 1;
        // Results wrap at 9 per row; a last filled slot of 99 gives 12 rows, or 612.
        Widget.interfaceCache[RESULTS + 19].scrollMax =
                Math.max(202, ((visible + 8) / 9) * 50 + 12);
        if (!spinning) return;
        // Cubic ease-out of the rail over 16 seconds.
        double elapsed = Math.min(1.0, (System.nanoTime() - started) / 16_000_000_000.0);
        double eased = 1.0 - Math.pow(1.0 - elapsed, 3.0);
        Widget.interfaceCache[ROOT + 19].childX[1] = (int) Math.round(-1997.0 * eased);
        Widget.interfaceCache[ROOT + 31].defaultText = elapsed < 1.0 ? "SPINNING..." : "OPEN KEY";
        // Clearing spinning leaves the row at -1997 until the next marker change and shows the
        // popup once.
        if (elapsed >= 1.0) {
            spinning = false;
            Widget.interfaceCache[ROOT + 60].invisible = false;
        }
    }

    private static String last = "";
    private static long started;
    private static boolean spinning;

    public static void objectOptions(int object, ObjectDefinition definition) {
        // Only object 172 is changed; its interactions array is replaced with five entries, and
        // the last three are null.
        if (object != 172 || definition == null) return;
        definition.interactions = new String[] {"Open", "Quick open", null, null, null};
    }
}
