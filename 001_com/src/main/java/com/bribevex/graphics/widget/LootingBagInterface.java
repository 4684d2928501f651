/*
 * Builds two looting-bag panels in the shared static `Widget.interfaceCache` and attaches an extra
 * button to the bank interface. The first panel is rooted at 62100 and holds a title, a close
 * picture, a background picture, an item grid and a total-value line. The second is rooted at
 * 62130, and its grid carries deposit actions. `newWidget` stores each widget in the cache slot
 * equal to its id, `text` reads `Widget.fonts`, and `picture` loads classpath PNGs through
 * `sprite`. `install` therefore needs fonts loaded and grows the cache before any id is written.
 */
package com.bribevex.graphics.widget;

import com.bribevex.graphics.sprite.Sprite;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

public final class LootingBagInterface {
    /**
     * Creates a widget and stores it at `interfaceCache[id]`, replacing any earlier widget with
     * that id. This means `id` must be below the cache length. Hover and both animation ids start
     * at -1 for every widget built here.
     */
    private static Widget newWidget(int id, int type, int parent, int width, int height) {
        Widget widget = new Widget();
        widget.id = id;
        widget.parent = parent;
        widget.type = type;
        widget.width = width;
        widget.height = height;
        widget.hoverType = -1;
        widget.defaultAnimationId = -1;
        widget.secondaryAnimationId = -1;
        Widget.interfaceCache[id] = widget;
        return widget;
    }

    /**
     * Creates a type 4 text widget with a fixed 190x16 box, the same width as both panels. The
     * `font` argument indexes `Widget.fonts`, so fonts must already be loaded.
     */
    private static void text(int id, int parent, String value, int font) {
        Widget widget = newWidget(id, 4, parent, 190, 16);
        widget.defaultText = value;
        widget.secondaryText = "";
        widget.textColor = 0xFF981F;
        widget.centerText = true;
        widget.textShadow = true;
        widget.textDrawingAreas = Widget.fonts[font];
    }

    /**
     * Converts a PNG into the sprite's packed RGB pixels. Alpha 0 becomes 0, black becomes 1, and
     * every other pixel drops its alpha. For example, 0xFF000000 becomes 1, while 0x80FF0000 keeps
     * 0xFF0000 because its alpha is nonzero.
     */
    private static Sprite sprite(String name) {
        try (InputStream in = LootingBagInterface.class.getResourceAsStream("/lootingbag/ui/" + name)) {
            // `getResourceAsStream` returns null for a missing file, and throwing here sends that
            // case to the same wrapped error.
            if (in == null) throw new IOException(name);

            BufferedImage image = ImageIO.read(in);
            Sprite sprite = new Sprite(image.getWidth(), image.getHeight());

            for (int y = 0; y < sprite.myHeight; y++) {
                for (int x = 0; x < sprite.myWidth; x++) {
                    int color = image.getRGB(x, y);
                    // 0 is transparent, so pure black is stored as 1
                    sprite.myPixels[y * sprite.myWidth + x] =
                            color >>> 24 == 0 ? 0 : (color & 0xFFFFFF) == 0 ? 1 : color & 0xFFFFFF;
                }
            }

            return sprite;
        } catch (Exception cause) {
            // Because this catches any `Exception`, a null image from `ImageIO.read` (and the
            // `NullPointerException` on `getWidth`) is also wrapped. The exception aborts
            // `install` partway, with earlier widgets already cached.
            throw new IllegalStateException("OSRS looting bag sprite " + name, cause);
        }
    }

    /**
     * Sizes the widget to the loaded image and uses it for both states. A non-null tooltip sets
     * action type 1 plus the tooltip, while null leaves both at their defaults, as for the
     * backgrounds.
     */
    private static void picture(int id, int parent, String sprite, String tooltip) {
        Sprite image = sprite(sprite);
        Widget widget = newWidget(id, 5, parent, image.myWidth, image.myHeight);
        widget.disabledSprite = image;
        widget.enabledSprite = image;

        if (tooltip != null) {
            widget.atActionType = 1;
            widget.tooltip = tooltip;
        }
    }

    /**
     * Width 4 and height 7 give 4x7 = 28 slots, matching the id and amount arrays. Only the bank
     * variant gets the five deposit actions.
     */
    private static void grid(int id, int parent, boolean bank) {
        Widget widget = newWidget(id, 2, parent, 4, 7);
        widget.inventoryItemId = new int[28];
        widget.inventoryAmounts = new int[28];
        widget.spritesX = new int[20];
        widget.spritesY = new int[20];
        widget.sprites = new Sprite[20];
        widget.spritePaddingX = 10;
        widget.spritePaddingY = 0;
        widget.inventoryHover = false;
        widget.usableItems = false;
        widget.allowSwapItems = false;
        widget.hasActions = false;
        widget.actions = bank
                ? new String[] {"Deposit-1", "Deposit-5", "Deposit-10", "Deposit-All", "Deposit-X"}
                : null;
    }

    /**
     * Assigns the arrays by reference as parallel lists, so entry i of `x` and `y` positions child
     * `identifiers[i]`.
     */
    private static void children(Widget widget, int[] identifiers, int[] x, int[] y) {
        widget.children = identifiers;
        widget.childX = x;
        widget.childY = y;
    }

    public static void install() {
        // `copyOf` keeps existing entries and pads with null so ids up to 62159 fit; the cache is
        // never shrunk.
        if (Widget.interfaceCache.length < 62160) {
            Widget.interfaceCache = Arrays.copyOf(Widget.interfaceCache, 62160);
        }

        // Each root names itself as parent.
        Widget inventory = newWidget(62100, 0, 62100, 190, 261);
        text(62101, 62100, "Looting bag", 2);
        picture(62104, 62100, "close.png", "Close");
        picture(62107, 62100, "check-background.png", null);
        grid(62110, 62100, false);
        text(62102, 62100, "Total value: 0", 0);
        // Overrides the 16-pixel height `text` set, so the total line is 12 tall.
        Widget.interfaceCache[62102].height = 12;
        // For example, close picture 62104 sits at (171, 3) and the grid 62110 at (15, 24).
        children(inventory, new int[] {62107, 62101, 62104, 62110, 62102},
                new int[] {9, 0, 171, 15, 0}, new int[] {22, 5, 3, 24, 249});

        Widget bank = newWidget(62130, 0, 62130, 190, 261);
        picture(62136, 62130, "bank-background.png", null);
        text(62137, 62130, "Looting bag", 2);
        picture(62134, 62130, "deposit-loot.png", "Deposit loot");
        picture(62135, 62130, "close.png", "Dismiss");
        grid(62131, 62130, true);
        children(bank, new int[] {62136, 62137, 62134, 62135, 62131},
                new int[] {9, 36, 9, 171, 15}, new int[] {22, 5, 0, 3, 27});

        // Built with the bank interface as parent, then linked into its child list below.
        picture(62140, Bank.INTERFACE, "deposit-loot.png", "Deposit looting bag");

        Widget source = Widget.interfaceCache[Bank.INTERFACE];
        if (source != null && source.children != null) {
            for (int child : source.children) {
                // Already linked by an earlier call, so returning here avoids a duplicate child,
                // although the widgets above were rebuilt.
                if (child == 62140) return;
            }

            // Grows all three parallel arrays by one slot. For example, 40 children give index 40
            // and a new length of 41.
            int index = source.children.length;
            source.children = Arrays.copyOf(source.children, index + 1);
            source.childX = Arrays.copyOf(source.childX, index + 1);
            source.childY = Arrays.copyOf(source.childY, index + 1);
            source.children[index] = 62140;
            source.childX[index] = 407;
            source.childY[index] = 43;
        }
    }
}
