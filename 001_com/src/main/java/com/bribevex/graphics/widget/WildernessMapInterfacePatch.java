/*
 * Builds the wilderness activity map interface 54000 by drawing its sprites pixel by pixel and
 * creating text and sprite widgets. Each widget is registered as a numbered child of the root with
 * a position, and mapX and mapY turn world tile coordinates into pixels inside the map panel.
 * After all 80 child slots are filled, the root is checked, the three other map patches run, and
 * the legend rows are positioned again. If the widget cache or fonts are not ready, nothing is
 * built here, but the other patches still run.
 */
package com.bribevex.graphics.widget;

import com.bribevex.graphics.sprite.Sprite;

public final class WildernessMapInterfacePatch {

    private WildernessMapInterfacePatch() {}

    public static void apply() {
        // Stops building when the cache or fonts are missing or the cache is too short to index
        // 56170.
        if (Widget.interfaceCache == null || Widget.fonts == null || 56170 >= Widget.interfaceCache.length) {
            // Widget data is unavailable; still run the dependent map patches.
            RevenantMap284.build();
            ScorpiaMap289.apply();
            WildernessLegend364.apply();
            return;
        }

        Widget root = Widget.addInterface(54000);
        root.width = 512;
        root.height = 334;
        // Sizes the root's child arrays for 80 entries, and every root.child call below uses the
        // next slot in order. The count works out as 11 fixed rail widgets, 7 headers, 6 level
        // labels, 14 boss and 8 skill dot/label pairs, 11 legend lines, 5 ferox and cave widgets
        // plus their two legend lines, 2 buttons, 4 breach widgets and 9 overlay lines. The check
        // at the end fails if this total changes.
        root.totalChildren(80);
        int child = 0;

        addSprite(56100, 54000, background());
        root.child(child++, 56100, 0, 0);

        addSprite(56102, 54000, activeMarker());
        Widget.interfaceCache[56102].invisible = true;
        root.child(child++, 56102, 0, 0);
        addSprite(56101, 54000, playerMarker());
        root.child(child++, 56101, 0, 0);
        addSprite(56170, 54000, activeMarker());
        Widget.interfaceCache[56170].invisible = true;
        root.child(child++, 56170, 0, 0);

        // Right rail text.
        addText(56103, "@yel@No active hotspot", 0, 0xffffff, 125);
        root.child(child++, 56103, 378, 247);
        addText(56104, "@gre@Next rotates randomly", 0, 0xffffff, 125);
        root.child(child++, 56104, 378, 261);
        addText(56105, "@whi@Next: --:--", 0, 0xffffff, 125);
        root.child(child++, 56105, 378, 303);
        addText(56106, "@cya@You are here", 0, 0xffffff, 125);
        Widget.interfaceCache[56106].height = 12;
        root.child(child++, 56106, 378, 317);
        root.child(child++, 54003, 489, 8);
        addText(56171, "@yel@No active hotspot", 0, 0xffffff, 125);
        root.child(child++, 56171, 378, 275);
        addText(56172, "@gre@Two rotate randomly", 0, 0xffffff, 125);
        root.child(child++, 56172, 378, 289);

        // From here, ids are handed out one after another. The 7 headers take 56110 to 56116, so
        // 56113 is MONSTERS and 56114 is SKILLING HOTSPOTS, and the boss and skill legend lines
        // later land on 56145 to 56155. The repositioning loops rely on this numbering.
        int id = 56110;
        addText(id, "@yel@PLANET PROGRESS - WILDERNESS ACTIVITY MAP", 1, 0x00ffe080, 470); root.child(child++, id++, 12, 8);
        addText(id, "@red@EDGEVILLE WILDERNESS DITCH", 0, 0x00ff9977, 180); root.child(child++, id++, mapX(3065), mapY(3520) + 3);
        addText(id, "@whi@Edgeville Bank", 0, 0xffffff, 80); root.child(child++, id++, mapX(3086) + 7, mapY(3492) - 5);
        addText(id, "@red@MONSTERS", 0, 0x00ffaa88, 125); root.child(child++, id++, 378, 34);
        addText(id, "@gre@SKILLING HOTSPOTS", 0, 0x0099eec8, 125); root.child(child++, id++, 378, 137);
        addText(id, "@whi@HOTSPOT / LOCATION", 0, 0x00d0c6ad, 125); root.child(child++, id++, 378, 232);
        addText(id, "@yel@Yellow ring = active hotspot", 0, 0x00ffe55c, 200); root.child(child++, id++, 193, 319);

        for (int level : new int[]{1, 10, 20, 30, 40, 50}) {
            // Each level is treated as 8 tiles north of 3520, the ditch row, so level 10 maps to
            // tile 3592 and then mapY(3592) = 310 - round(122*0.56) = 242. The label sits 9px
            // above the grid line that background draws at the same y.
            addText(id, "@whi@L" + level, 0, 0x00c6bea5, 20); root.child(child++, id++, 11, mapY(3520 + (level - 1) * 8) - 9);
        }

        String[] boss = {"CA", "CF", "VET", "CALL", "VEN", "CE", "ECD"};
        int[][] bossPos = {{2980, 3704}, {2982, 3847}, {3182, 3793}, {3314, 3840}, {3340, 3739}, {3266, 3922}, {3240, 3612}};
        for (int i = 0; i < bossPos.length; i++) {
            // Dots are 9x9, so subtracting 4 centres them on the mapped tile, and the label starts
            // 5px higher to line up with the dot.
            addSprite(id, 54000, dot(0x9a3430, 0x00f0be98, false)); root.child(child++, id++, mapX(bossPos[i][0]) - 4, mapY(bossPos[i][1]) - 4);
            addText(id, "@red@" + boss[i], 0, 0x00ffaaaa, 42); root.child(child++, id++, labelX(bossPos[i][0], boss[i]), mapY(bossPos[i][1]) - 5);
        }

        String[] skills = {"AC", "RB", "MG", "FC"};
        int[][] skillPos = {{3004, 3950}, {3060, 3885}, {3238, 3715}, {3368, 3807}};
        for (int i = 0; i < skillPos.length; i++) {
            addSprite(id, 54000, dot(0x001e735e, 0x0097ecc9, true)); root.child(child++, id++, mapX(skillPos[i][0]) - 4, mapY(skillPos[i][1]) - 4);
            addText(id, "@gre@" + skills[i], 0, 0x00a8f0d2, 44); root.child(child++, id++, labelX(skillPos[i][0], skills[i]), mapY(skillPos[i][1]) - 5);
        }

        // Text rail legend spelling out the abbreviations used on the map.
        String[] bossLegend = {"CA=Crazy Archaeologist", "CF=Chaos Fanatic", "VET=Vet'ion", "CALL=Callisto", "VEN=Venenatis", "CE=Chaos Elemental", "ECD=Elder Chaos Druids"};
        short y = 48;
        for (String line : bossLegend) { addText(id, "@whi@" + line, 0, 0x00ddd6c6, 125); root.child(child++, id++, 378, y); y += 12; }
        short sy = 152;
        for (String line : new String[]{"AC=Agility Course", "RB=Runite Basin", "MG=Magic Grove", "FC=Fishing Cove"}) { addText(id, "@whi@" + line, 0, 0x00ddd6c6, 125); root.child(child++, id++, 378, sy); sy += 12; }

        // Extra wilderness points with their own legend entries.
        addSprite(56156, 54000, dot(0x001f667a, 0x005fd7e5, false)); root.child(child++, 56156, mapX(3086) - 4, mapY(3763) - 4);
        addText(56157, "@cya@FE", 0, 0x00bdeff4, 50); root.child(child++, 56157, labelX(3086, "FE"), mapY(3763) - 5);
        addText(56158, "@whi@FE=Ferox Enclave", 0, 0x00ddd6c6, 125); root.child(child++, 56158, 378, 203);
        int[][] dp = {{3073, 3654}, {3124, 3831}};
        String[] dpName = {"RC L", "RC H"};
        id = 56159;
        for (int i = 0; i < dp.length; i++) {
            addSprite(id, 54000, dot(0x0075519e, 0x00cda6ff, false)); root.child(child++, id++, mapX(dp[i][0]) - 4, mapY(dp[i][1]) - 4);
            addText(id, "@mag@" + dpName[i], 0, 0x00cda6ff, 40); root.child(child++, id++, labelX(dp[i][0], dpName[i]), mapY(dp[i][1]) - 5);
        }
        addText(56163, "@whi@RC=Revenant Caves", 0, 0x00ddd6c6, 125); root.child(child++, 56163, 378, 216);

        int[] childIds = {56113,56114,56115,56145,56146,56147,56148,56149,56150,56151,56152,56153,56154,56155,56158,56163};
        for (int childId : childIds) for (int j = 0; j < child; j++) if (root.children[j] == childId) {
            if (childId == 56113) root.childY[j] = 52;
            else if (childId >= 56145 && childId <= 56151) root.childY[j] = 66 + (childId - 56145) * 12;
            else if (childId == 56114) root.childY[j] = 150;
            else if (childId >= 56152 && childId <= 56155) root.childY[j] = 164 + (childId - 56152) * 12;
            else if (childId == 56158) root.childY[j] = 208;
            else if (childId == 56163) root.childY[j] = 220;
        }

        // Top buttons for the map key and live breach information.
        for (int button = 56180; button <= 56181; button++) {
            addText(button, button == 56180 ? "@yel@Map key" : "@red@Breaches", 0, 0xffffff, 62);
            Widget btn = Widget.interfaceCache[button];
            btn.atActionType = 1;
            btn.tooltip = button == 56180 ? "Show map key" : "Show live breaches";
            btn.height = 18;
            root.child(child++, button, button == 56180 ? 378 : 443, 31);
        }


        // Breach markers and labels, hidden until shown.
        for (int i = 0; i < 2; i++) {
            Sprite breachIcon = activeMarker();
            // A fresh ring comes from each activeMarker call, so recolouring it leaves the other
            // markers alone. Only non-zero pixels change, which keeps the transparent background.
            for (int p = 0; p < breachIcon.myPixels.length; p++) if (breachIcon.myPixels[p] != 0) breachIcon.myPixels[p] = i == 0 ? 0x00ff8844 : 0x00ff4444;
            addSprite(56182 + i, 54000, breachIcon); Widget.interfaceCache[56182 + i].invisible = true; root.child(child++, 56182 + i, 0, 0);
            addText(56190 + i, i == 0 ? "@or1@Breach (S)" : "@red@Breach (M)", 0, 0xffffff, 75); Widget.interfaceCache[56190 + i].invisible = true; root.child(child++, 56190 + i, 0, 0);
        }
        int[] overlayText = {56184,56185,56186,56187,56188,56189,56192,56193,56194};
        String[] overlayContent = {"@or1@SINGLES BREACH", "Inactive", "3038,3860 | Level43", "@red@MULTI BREACH", "Inactive", "3290,3880 | Level46", "Next: --:--", "@red@Wilderness: items at risk", "@whi@::breaches for status"};
        int[] ys = {57,73,87,113,129,143,171,199,213};
        for (int i = 0; i < overlayText.length; i++) { addText(overlayText[i], overlayContent[i], 0, 0xffffff, 128); Widget.interfaceCache[overlayText[i]].invisible = true; root.child(child++, overlayText[i], 378, ys[i]); }

        // Fails fast if the number of registered children no longer matches the 80 declared
        // earlier.
        if (child != root.children.length) throw new IllegalStateException("Wilderness map child count " + child);

        RevenantMap284.build();
        ScorpiaMap289.apply();
        WildernessLegend364.apply();
        // Final legend row positions after the other map patches have run.
        for (int i = 0; i < root.children.length; i++) {
            int widgetId = root.children[i];
            if (widgetId == 56113) root.childY[i] = 52;
            else if (widgetId >= 56145 && widgetId <= 56151) root.childY[i] = 65 + (widgetId - 56145) * 10;
            else if (widgetId == 56502) root.childY[i] = 135;
            else if (widgetId == 56114) root.childY[i] = 148;
            else if (widgetId >= 56152 && widgetId <= 56155) root.childY[i] = 161 + (widgetId - 56152) * 12;
            else if (widgetId == 56158) root.childY[i] = 209;
            else if (widgetId == 56163) root.childY[i] = 221;
        }
    }

    /**
     * Puts a label 6px right of its mapped point, but flips it to the left of the point when its
     * font-0 width would pass x 363. The result is clamped to at least 30. For example, with a
     * point at 340 and a width of 20, 346 + 20 > 363 gives 340 - 20 - 6 = 314.
     */
    private static int labelX(int rx, String text) {
        int width = Widget.fonts[0].getTextWidth(text);
        int x = mapX(rx) + 6;
        return Math.max(30, x + width > 363 ? mapX(rx) - width - 6 : x);
    }

    /**
     * Creates the text widget in font 0 or 1, then forces it under root 54000 with a fixed width,
     * 12px height and shadow. This is why callers only pass the width.
     */
    private static void addText(int id, String text, int font, int colour, int width) {
        Widget.addText(id, text, Widget.fonts, font, colour, false);
        Widget widget = Widget.interfaceCache[id];
        widget.parent = 54000;
        widget.width = width;
        widget.height = 12;
        widget.textShadow = true;
    }

    /**
     * Makes a type 5 sprite widget that uses the same sprite in both states and takes its size
     * from the sprite.
     */
    private static void addSprite(int id, int parent, Sprite sprite) {
        Widget widget = Widget.addInterface(id);
        widget.id = id;
        widget.parent = parent;
        widget.type = 5;
        widget.hoverType = -1;
        widget.disabledSprite = sprite;
        widget.enabledSprite = sprite;
        widget.width = sprite.myWidth;
        widget.height = sprite.myHeight;
    }

    /**
     * Paints the full 512x334 panel: a dark frame, the map area at (5,26), a right rail from x
     * 371, terrain bands, level grid lines, a three-pixel ditch line at mapY(3520) = 282, and two
     * polylines in tile coordinates.
     */
    private static Sprite background() {
        Sprite s = new Sprite(512, 334);
        fill(s, 0, 0, 512, 334, 0x141210);
        fill(s, 5, 26, 364, 288, 0x322e26);
        rect(s, 5, 26, 364, 288, 0x967b4d);
        fill(s, 371, 26, 137, 306, 0x1f1d19);
        rect(s, 371, 26, 137, 306, 0x705e40);
        // horizontal terrain bands, slightly lighter towards the bottom
        for (int row = 0; row < 10; row++) fill(s, 8, 30 + row * 28, 359, 28, 0x38342b + row * 0x020201);
        for (int level : new int[]{1, 10, 20, 30, 40, 50}) hline(s, 8, 366, mapY(3520 + (level - 1) * 8), 0x5b5244);
        hline(s, 8, 366, mapY(3520), 0xd74137); hline(s, 8, 366, mapY(3520) + 1, 0xd74137); hline(s, 8, 366, mapY(3520) + 2, 0xd74137);
        rect(s, 8, 30, 359, 281, 0xc19e5a);
        hline(s, 375, 503, 229, 0x574e40);
        line(s, mapX(2960), mapY(3525), mapX(3040), mapY(3650), 0x435c68);
        line(s, mapX(3040), mapY(3650), mapX(3110), mapY(3760), 0x435c68);
        line(s, mapX(3110), mapY(3760), mapX(3150), mapY(3890), 0x435c68);
        line(s, mapX(3290), mapY(3590), mapX(3270), mapY(3700), 0x4b453a);
        line(s, mapX(3270), mapY(3700), mapX(3310), mapY(3810), 0x4b453a);
        return s;
    }

    /**
     * Fills an 11x11 diamond (Manhattan distance up to 5 from the centre) in red with a white
     * edge. Index 60 = 5*11 + 5 is the centre pixel, coloured yellow.
     */
    private static Sprite playerMarker() {
        Sprite s = new Sprite(11, 11);
        for (int y = 0; y < 11; y++) for (int x = 0; x < 11; x++) {
            int d = Math.abs(x - 5) + Math.abs(y - 5);
            if (d <= 5) s.myPixels[y * 11 + x] = d == 5 ? 0xffffff : 0xe53935;
        }
        s.myPixels[60] = 0xfff176;
        return s;
    }

    /**
     * Sets pixels whose squared distance from (8,8) is between 36 and 64, which gives a ring
     * between radius 6 and 8 with an empty centre.
     */
    private static Sprite activeMarker() {
        Sprite s = new Sprite(17, 17);
        for (int y = 0; y < 17; y++) for (int x = 0; x < 17; x++) {
            int dx = x - 8, dy = y - 8, d = dx * dx + dy * dy;
            if (d >= 36 && d <= 64) s.myPixels[y * 17 + x] = 0xffe55c; // yellow ring
        }
        return s;
    }

    /**
     * The square form fills the 7x7 block from 1 to 7 with a one-pixel outline. The round form
     * fills a radius-4 disc (squared distance up to 16) and outlines it where the squared distance
     * is 10 or more.
     */
    private static Sprite dot(int fill, int outline, boolean square) {
        Sprite s = new Sprite(9, 9);
        for (int y = 0; y < 9; y++) for (int x = 0; x < 9; x++) {
            if (square) {
                if (x > 0 && x < 8 && y > 0 && y < 8) s.myPixels[y * 9 + x] = x == 1 || x == 7 || y == 1 || y == 7 ? outline : fill;
            } else {
                int dx = x - 4, dy = y - 4, d = dx * dx + dy * dy;
                if (d <= 16) s.myPixels[y * 9 + x] = d >= 10 ? outline : fill;
            }
        }
        return s;
    }

    /**
     * Clamps tiles 2940 to 3392 and scales those 452 tiles onto 358px starting at x 8, so
     * mapX(3065) = 8 + round(125*358/452) = 107.
     */
    private static int mapX(int rx) { return 8 + (int) Math.round((Math.max(2940, Math.min(3392, rx)) - 2940) * 358.0 / 452.0); }
    /**
     * Clamps tiles 3470 to 3970 onto 280px measured up from y 310, so north is drawn higher. For
     * example, mapY(3520) = 310 - 28 = 282.
     */
    private static int mapY(int ry) { return 310 - (int) Math.round((Math.max(3470, Math.min(3970, ry)) - 3470) * 280.0 / 500.0); }

    /**
     * Clips the rectangle to the sprite, so parts outside it are dropped instead of being written
     * out of bounds.
     */
    private static void fill(Sprite s, int x, int y, int w, int h, int colour) {
        for (int py = Math.max(0, y); py < Math.min(s.myHeight, y + h); py++) {
            int row = py * s.myWidth;
            for (int px = Math.max(0, x); px < Math.min(s.myWidth, x + w); px++) s.myPixels[row + px] = colour;
        }
    }
    /**
     * Draws a one-pixel outline whose far edges are x+w-1 and y+h-1, matching fill's extent.
     */
    private static void rect(Sprite s, int x, int y, int w, int h, int colour) { hline(s,x,x+w-1,y,colour); hline(s,x,x+w-1,y+h-1,colour); vline(s,y,y+h-1,x,colour); vline(s,y,y+h-1,x+w-1,colour); }
    private static void hline(Sprite s, int x1, int x2, int y, int colour) { if (y >= 0 && y < s.myHeight) for (int x = Math.max(0, x1); x <= Math.min(s.myWidth - 1, x2); x++) s.myPixels[y * s.myWidth + x] = colour; }
    private static void vline(Sprite s, int y1, int y2, int x, int colour) { if (x >= 0 && x < s.myWidth) for (int y = Math.max(0, y1); y <= Math.min(s.myHeight - 1, y2); y++) s.myPixels[y * s.myWidth + x] = colour; }
    /**
     * Uses Bresenham's line algorithm with one combined error term, stepping x, y or both until it
     * reaches the end point. Only points inside the sprite are written.
     */
    private static void line(Sprite s, int x, int y, int x2, int y2, int colour) {
        int dx = Math.abs(x2-x), sx = x < x2 ? 1 : -1; int dy = -Math.abs(y2-y), sy = y < y2 ? 1 : -1; int err = dx + dy;
        while (true) { if (x >= 0 && x < s.myWidth && y >= 0 && y < s.myHeight) s.myPixels[y * s.myWidth + x] = colour; if (x == x2 && y == y2) break; int e2 = 2 * err; if (e2 >= dy) { err += dy; x += sx; } if (e2 <= dx) { err += dx; y += sy; } }
    }
}
