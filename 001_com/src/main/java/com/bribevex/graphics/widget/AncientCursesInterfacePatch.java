/*
 * Builds a tab of twenty curse buttons, five per row, and links each to a hover box that shows its
 * level and description. It also swaps five overhead icons into the client. Widget ids are fixed
 * bases plus the curse index, so NAMES, LEVELS and DESCRIPTIONS must stay aligned by index. Every
 * icon is cut from one bundled sheet, which is read once and cached in a static field. If the
 * client is not ready when build runs, a daemon thread keeps retrying the overhead install.
 */
package com.bribevex.graphics.widget;

import com.bribevex.Client;
import com.bribevex.graphics.sprite.Sprite;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;

public final class AncientCursesInterfacePatch {

    private static final int ROOT = 47_000;
    /**
     * Button ids run from 47010 to 47029, one per curse index.
     */
    private static final int FIRST_BUTTON = 47_010;
    /**
     * Hover widget ids are this base plus the curse index, so 47100 to 47119 are taken.
     */
    private static final int HOVER_BASE = 47_100;
    /**
     * The button's value lookup uses config CONFIG_BASE plus the index, so curse 3 reads config
     * 1503.
     */
    private static final int CONFIG_BASE = 1_500;
    /**
     * Side of one icon in pixels, used both as the button size and as the step between cells on
     * the sheet.
     */
    private static final int CELL = 34;
    /**
     * Stays null until the first successful read, so a failed read is tried again on the next
     * sprite request.
     */
    private static BufferedImage spriteSheet;

    private static final String[] NAMES = {
            "Protect Item", "Sap Warrior", "Sap Ranger", "Sap Mage", "Sap Spirit",
            "Berserker", "Deflect Summoning", "Deflect Magic", "Deflect Missiles",
            "Deflect Melee", "Leech Attack", "Leech Ranged", "Leech Magic",
            "Leech Defence", "Leech Strength", "Leech Energy", "Leech Special Attack",
            "Wrath", "Soul Split", "Turmoil"
    };

    private static final int[] LEVELS = {
            50, 50, 52, 54, 56, 59, 62, 65, 68, 71,
            74, 76, 78, 80, 82, 84, 86, 89, 92, 95
    };

    private static final String[] DESCRIPTIONS = {
            "Keep one extra item if you die.",
            "Sap your enemy's melee combat stats.",
            "Sap your enemy's Ranged and Defence.",
            "Sap your enemy's Magic and Defence.",
            "Drain your enemy's Prayer while fighting.",
            "Boosted combat stats remain boosted longer.",
            "Deflect attacks from summoned creatures.",
            "Reduce Magic damage and deflect part of it.",
            "Reduce Ranged damage and deflect part of it.",
            "Reduce Melee damage and deflect part of it.",
            "Drain enemy Attack and boost your Attack.",
            "Drain enemy Ranged and boost your Ranged.",
            "Drain enemy Magic and boost your Magic.",
            "Drain enemy Defence and boost your Defence.",
            "Drain enemy Strength and boost your Strength.",
            "Steal run energy from your opponent.",
            "Steal special attack energy from your opponent.",
            "Damage nearby enemies when you die.",
            "Heal from damage dealt and drain enemy Prayer.",
            "Boost melee stats while draining your target."
    };

    private AncientCursesInterfacePatch() {
    }

    public static void build() {
        Widget root = Widget.addTabInterface(ROOT);
        // Slot 0 holds the title, slots 1 to 20 the buttons and slot 21 the footer.
        root.totalChildren(22);

        Widget.addText(47001, "Ancient Curses", Widget.fonts, 2, 0xD5A96B, true);
        root.child(0, 47001, 95, 4);

        // Index 7 lands in column 2, row 1, which gives x = 8 + 2 * 36 = 80 and y = 27 + 42 = 69.
        for (int i = 0; i < 20; i++) {
            int column = i % 5;
            int row = i / 5;
            int x = 8 + column * (CELL + 2);
            int y = 27 + row * (CELL + 8);

            createCurseButton(i);
            // The hover box gets the cell position so it can choose which side to open on.
            createHover(i, x, y);
            // Only the button becomes a child; its hover box is reached through hoverType.
            root.child(1 + i, FIRST_BUTTON + i, x, y);
        }

        Widget.addText(47002, "Requires 30 Defence",
                Widget.fonts, 0, 0xBFB391, true);
        root.child(21, 47002, 95, 218);
        installOverheadSprites();
    }

    private static void createCurseButton(int index) {
        int id = FIRST_BUTTON + index;
        Widget button = Widget.addInterface(id);
        button.id = id;
        button.parent = ROOT;
        button.type = 5;
        button.atActionType = 1;
        button.width = CELL;
        button.height = CELL;
        button.opacity = 0;
        // Links the button to its hover widget created by createHover.
        button.hoverType = HOVER_BASE + index;
        button.tooltip = "Activate " + NAMES[index];
        button.defaultText = NAMES[index];
        // A sprite that cannot be loaded comes back as a 1x1 placeholder, so building the tab does
        // not throw.
        button.disabledSprite = loadCurseSprite(index, false);
        button.enabledSprite = loadCurseSprite(index, true);
        button.valueCompareType = new int[]{1};
        button.requiredValues = new int[]{1};
        button.valueIndexArray = new int[][]{{5, CONFIG_BASE + index, 0}};
    }

    private static void createHover(int index, int x, int y) {
        Widget hover = Widget.addInterface(HOVER_BASE + index);
        hover.id = HOVER_BASE + index;
        hover.parent = ROOT;
        hover.type = 8;
        hover.width = 155;
        hover.height = 54;
        hover.regularHoverBox = true;
        // Only columns 3 and 4 (x 116 and 152) open the box 132 pixels to the left, and only row 3
        // (y 153) opens it upward, so the box stays inside the tab.
        hover.hoverXOffset = x > 92 ? -132 : 28;
        hover.hoverYOffset = y > 145 ? -62 : 30;

        // The tags colour the heading line yellow and the description line white.
        String curse = "@yel@Level " + LEVELS[index] + ": " + NAMES[index]
                + "\n@whi@" + DESCRIPTIONS[index];
        hover.defaultText = curse;
        hover.hoverText = curse;
    }

    private static BufferedImage getSpriteSheet() throws Exception {
        if (spriteSheet != null) {
            return spriteSheet;
        }

        InputStream input = AncientCursesInterfacePatch.class.getResourceAsStream(
                "/curses/curses.png");
        // getResourceAsStream returns null when the resource is absent, so this check stops
        // ImageIO from reading a null stream.
        if (input == null) {
            throw new IllegalStateException(
                    "Missing authentic Ancient Curses sprite sheet");
        }
        try {
            spriteSheet = ImageIO.read(input);
        } finally {
            input.close();
        }
        return spriteSheet;
    }

    // Inactive icons occupy the first four rows of the sheet, active icons the next four.
    private static Sprite loadCurseSprite(int index, boolean active) {
        // Active icon 12 sits in column 2 and row 2, so it is cut at x = 68 and y = (4 + 2) * 34 =
        // 204.
        int column = index % 5;
        int row = index / 5;
        return loadSheetSprite(column * CELL, (active ? 4 + row : row) * CELL,
                CELL, CELL);
    }

    private static Sprite loadOverheadSprite(int index) {
        // The 25-pixel overhead strip starts at y 272, which is 8 * 34, directly below the eight
        // icon rows.
        return loadSheetSprite(index * 25, 272, 25, 25);
    }

    private static Sprite loadSheetSprite(int x, int y, int maxWidth, int maxHeight) {
        try {
            BufferedImage sheet = getSpriteSheet();
            // Pixels are stored row by row, in the order the nested loops visit them.
            int[] pixels = new int[maxWidth * maxHeight];
            int cursor = 0;
            for (int py = 0; py < maxHeight; py++) {
                for (int px = 0; px < maxWidth; px++) {
                    int argb = sheet.getRGB(x + px, y + py);
                    // Mostly transparent pixels become 0, which the sprite renderer skips.
                    pixels[cursor++] = (argb >>> 24) < 128 ? 0 : argb & 0xFFFFFF;
                }
            }
            Sprite sprite = new Sprite(maxWidth, maxHeight, 0, 0, pixels);
            sprite.maxWidth = maxWidth;
            sprite.maxHeight = maxHeight;
            return sprite;
        } catch (Exception e) {
            return new Sprite(1, 1);
        }
    }

    private static void installOverheadSprites() {
        // The first attempt runs on the caller's thread. After that, up to 200 retries 50 ms apart
        // give the client about ten seconds to appear.
        if (!tryInstallOverheadSprites()) {
            Thread installer = new Thread(new Runnable() {
                @Override
                public void run() {
                    for (int attempt = 0; attempt < 200; attempt++) {
                        if (tryInstallOverheadSprites()) {
                            return;
                        }
                        try {
                            Thread.sleep(50L);
                        } catch (InterruptedException interruption) {
                            // An interrupt ends the retries without installing anything.
                            return;
                        }
                    }
                }
            }, "DravaTra-CurseOverheads");
            // As a daemon, the retry thread does not keep the JVM alive.
            installer.setDaemon(true);
            installer.start();
        }
    }

    private static boolean tryInstallOverheadSprites() {
        try {
            Client client = Client.instance;
            if (client == null) {
                return false;
            }

            // headIcons is not accessible directly, so it is read through reflection.
            Field field = Client.class.getDeclaredField("headIcons");
            field.setAccessible(true);
            Sprite[] icons = (Sprite[]) field.get(client);
            // At least 13 slots are required because slots 8 to 12 are overwritten below.
            if (icons == null || icons.length < 13) {
                return false;
            }

            // Overhead icons 0 to 4 fill head icon slots 8 to 12 in order.
            icons[8] = loadOverheadSprite(0);
            icons[9] = loadOverheadSprite(1);
            icons[10] = loadOverheadSprite(2);
            icons[11] = loadOverheadSprite(3);
            icons[12] = loadOverheadSprite(4);
            return true;
        } catch (Throwable failure) {
            return false;
        }
    }
}
