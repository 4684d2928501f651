/*
 * Draws a 512x334 cave map panel under root 54010. It has a background rendered from a 128x192
 * tile mask resource, a round marker, a 13-line legend, N and S labels, a title, and a reference
 * to existing widget 54003. `mapX` and `mapY` convert world tiles into panel pixels, and both the
 * background drawing and the label placement use them so the two line up. `build` silently does
 * nothing unless the cache is longer than 56417 and fonts exist. Its child count must come out to
 * exactly the 19 slots it reserves.
 */
package com.bribevex.graphics.widget;

import com.bribevex.graphics.sprite.Sprite;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public final class RevenantMap284 {

    public static final int ROOT = 54010;

    /**
     * Added at (0, 0) by `build`; `mapX` and `mapY` are public for converting positions outside
     * it.
     */
    public static final int MARKER = 56401;

    /**
     * `LEFT`, `TOP`, `WIDTH` and `HEIGHT` bound the map area inclusively: columns 55..239 and rows
     * 30..306.
     */
    private static final int LEFT = 55;

    private static final int TOP = 30;

    private static final int WIDTH = 184;

    private static final int HEIGHT = 276;

    private RevenantMap284() {}

    /**
     * Clamps `worldX` to 3136..3263 and scales the 127-tile span onto 184 pixels. For example,
     * 3240 gives 104*184/127 = 150.68, which rounds to 151, plus 55 = 206.
     */
    public static int mapX(int worldX) {
        return LEFT + (int) Math.round((Math.max(3136, Math.min(3263, worldX)) - 3136) * WIDTH / 127.0);
    }

    /**
     * Clamps to 10048..10239 and flips the axis so larger `worldY` is higher. For example, 10235
     * gives 187*276/191 = 270.22, which rounds to 270, so 30+276-270 = 36.
     */
    public static int mapY(int worldY) {
        return TOP + HEIGHT - (int) Math.round((Math.max(10048, Math.min(10239, worldY)) - 10048) * HEIGHT / 191.0);
    }

    /**
     * Type 5 picture sized to the sprite, with the same sprite in both states.
     */
    private static void sprite(int id, Sprite source) {
        Widget widget = Widget.addInterface(id);
        widget.type = 5;
        widget.parent = ROOT;
        widget.width = source.myWidth;
        widget.height = source.myHeight;
        widget.enabledSprite = source;
        widget.disabledSprite = source;
    }

    /**
     * Type 4 text in font 0, 188 wide and 14 tall.
     */
    private static void text(int id, String value, int color) {
        Widget widget = Widget.addInterface(id);
        widget.type = 4;
        widget.parent = ROOT;
        widget.width = 188;
        widget.height = 14;
        widget.defaultText = value;
        widget.textColor = color;
        widget.textDrawingAreas = Widget.fonts[0];
        widget.textShadow = true;
    }

    public static void build() {
        // 56417 is the highest id written here.
        if (Widget.interfaceCache == null || Widget.interfaceCache.length <= 56417 || Widget.fonts == null) return;

        Widget root = Widget.addInterface(ROOT);
        root.width = 512;
        root.height = 334;
        // 19 = background + marker + 13 legend rows + N + S + title + 54003, which is checked at
        // the end.
        root.totalChildren(19);
        int index = 0;

        sprite(56400, background());
        root.child(index++, 56400, 0, 0);

        // Fills pixels with squared distance 25 or less from the centre (5, 5). Those within 9 are
        // red, and the rest are 1, a black ring kept nonzero so it is drawn. The corners stay 0.
        Sprite marker = new Sprite(11, 11);
        for (int y = 0; y < 11; y++) {
            for (int x = 0; x < 11; x++) {
                int distance = (x - 5) * (x - 5) + (y - 5) * (y - 5);
                if (distance <= 25) marker.myPixels[y * 11 + x] = distance <= 9 ? 0xFF4848 : 1;
            }
        }
        sprite(MARKER, marker);
        root.child(index++, MARKER, 0, 0);

        String[] rows = {
            "@yel@REVENANT CAVES",
            "@red@Red dot: your position",
            "@gre@N: North exit",
            "@whi@To level 39 Wilderness",
            "@gre@S: South exit",
            "@whi@To level 17 Wilderness",
            "@yel@Yellow: agility crossings",
            "@whi@Use the pillars to cross.",
            "@yel@Both exits are green.",
            "@whi@You are still in Wilderness.",
            "@cya@Location: updating...",
            "@whi@Hotspot: updating...",
            "@whi@North is up. No map teleport."
        };
        // One y per legend row, so the 13 rows use ids 56402..56414.
        int[] y = {35, 57, 84, 100, 129, 145, 175, 191, 219, 235, 260, 277, 296};
        for (int i = 0; i < rows.length; i++) {
            text(56402 + i, rows[i], 0xDED3B9);
            root.child(index++, 56402 + i, 312, y[i]);
        }

        text(56415, "@gre@N", 0x35EF70);
        // Placed 7 pixels right of and 5 above the exit square that `background` draws at the same
        // point.
        root.child(index++, 56415, mapX(3240) + 7, mapY(10235) - 5);
        text(56416, "@gre@S", 0x35EF70);
        root.child(index++, 56416, mapX(3194) + 7, mapY(10055) - 5);

        text(56417, "@yel@PLANET PROGRESS - REVENANT CAVES", 14992973);
        Widget.interfaceCache[56417].width = 475 - 5;
        root.child(index++, 56417, 7 + 5, 5);
        // 54003 is not built here; only its existing widget is referenced.
        root.child(index++, 54003, 486, 4);

        // Catches any mismatch between the children added and the 19 reserved.
        if (index != 19) throw new IllegalStateException("Cave map children");
    }

    /**
     * Layers the picture in order: a base colour, two panel fills, mask tiles in grey, borders,
     * yellow crossings, and then exits on top.
     */
    private static Sprite background() {
        // 128 x 192 tile mask, one byte per tile
        byte[] mask = new byte[128 * 192];
        try (InputStream input = RevenantMap284.class.getResourceAsStream("/planet-progress-revenant-map.bin")) {
            if (input == null) throw new IOException("Missing cache-derived cave map");

            int read = 0;
            // A single `read` may return fewer bytes than asked, so this loops until the mask is
            // full or the stream ends.
            while (read < mask.length) {
                int count = input.read(mask, read, mask.length - read);
                if (count <= 0) break;
                read += count;
            }

            if (read != mask.length) throw new IOException("Truncated cave map");
        } catch (IOException cause) {
            // Unchecked, and `build` does not catch it.
            throw new IllegalStateException(cause);
        }

        Sprite map = new Sprite(512, 334);
        Arrays.fill(map.myPixels, 0x14120F);
        fill(map, 8, 27, 293, 284, 0x22221F);
        fill(map, 307, 27, 200, 284, 0x252119);

        // Maps each pixel back to a tile. The mask is column-major, with 192 tiles per x. For
        // example, (`LEFT`, `TOP`) gives `maskX` 0 and `maskY` 191, which is index 191, the
        // highest y of column 0.
        for (int y = TOP; y <= TOP + HEIGHT; y++) {
            for (int x = LEFT; x <= LEFT + WIDTH; x++) {
                int maskX = (int) Math.round((x - LEFT) * 127.0 / 184.0);
                int maskY = 191 - (int) Math.round((y - TOP) * 191.0 / 276.0);
                if (mask[maskX * 192 + maskY] != 0) map.myPixels[y * 512 + x] = 0x777B75;
            }
        }

        border(map, 8, 27, 293, 284, 0x948253);
        border(map, 307, 27, 200, 284, 0x948253);

        // Each entry is {x1, y1, x2, y2} in world tiles. Every pixel on the box between the
        // converted ends gets a 3x3 yellow square, which thickens the line.
        int[][] paths = {
            {3198, 10136, 3202, 10136}, {3239, 10145, 3243, 10145},
            {3200, 10196, 3204, 10196}, {3180, 10207, 3180, 10211},
            {3220, 10084, 3220, 10088}
        };
        for (int[] path : paths) {
            int x1 = mapX(path[0]), y1 = mapY(path[1]), x2 = mapX(path[2]), y2 = mapY(path[3]);
            for (int px = Math.min(x1, x2); px <= Math.max(x1, x2); px++) {
                for (int py = Math.min(y1, y2); py <= Math.max(y1, y2); py++) {
                    fill(map, px - 1, py - 1, 3, 3, 0xF2C946);
                }
            }
        }

        exit(map, 3240, 10235);
        exit(map, 3194, 10055);
        return map;
    }

    /**
     * A 9x9 square of colour 1 surrounds a 7x7 green square centred on the exit.
     */
    private static void exit(Sprite map, int worldX, int worldY) {
        int x = mapX(worldX), y = mapY(worldY);
        fill(map, x - 4, y - 4, 9, 9, 1);
        fill(map, x - 3, y - 3, 7, 7, 0x35EF70);
    }

    /**
     * Clips the rectangle to the sprite, so parts outside are skipped and a fully outside
     * rectangle writes nothing.
     */
    private static void fill(Sprite map, int x, int y, int width, int height, int color) {
        for (int py = Math.max(0, y); py < Math.min(map.myHeight, y + height); py++) {
            for (int px = Math.max(0, x); px < Math.min(map.myWidth, x + width); px++) {
                map.myPixels[py * map.myWidth + px] = color;
            }
        }
    }

    /**
     * Four 1-pixel edges lying inside the rectangle.
     */
    private static void border(Sprite map, int x, int y, int width, int height, int color) {
        fill(map, x, y, width, 1, color);
        fill(map, x, y + height - 1, width, 1, color);
        fill(map, x, y, 1, height, color);
        fill(map, x + width - 1, y, 1, height, color);
    }
}
