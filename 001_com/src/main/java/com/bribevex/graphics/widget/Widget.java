/*
 * Keeps every interface component in the static interfaceCache array, indexed by id, and serves
 * the frame loop with building, hit testing, drawing and right-click menus over those trees.
 * load() must run first: it stores the fonts, replaces the cache, builds the engine's own
 * containers and then runs each content builder in a fixed order, so a later builder can overwrite
 * an earlier id. Each frame, hover() must run before draw() and menu(), because both read the
 * hoveredId and hoverTarget it writes. menu() fills the Client's parallel menu arrays through
 * row(), and scroll(), select() and itemAt() apply the input found here to the same cached
 * widgets.
 */
package com.bribevex.graphics.widget;

import com.bribevex.Blighted392;
import com.bribevex.Client;
import com.bribevex.RunePouchSpellbook;
import com.bribevex.cache.def.ItemDefinition;
import com.bribevex.draw.Rasterizer2D;
import com.bribevex.expansion.BankMenuGuard705;
import com.bribevex.expansion.BankRuneSprites698;
import com.bribevex.expansion.NativeWorldMap717;
import com.bribevex.graphics.GameFont;
import com.bribevex.graphics.sprite.Sprite;

import java.util.Arrays;

/**
 * An interface component. Type 0 container, 2 item grid, 3 rectangle, 4 text, 5 sprite, 6 model,
 * 8 hover box. Two content loops copy its public instance fields without setAccessible, so no
 * public instance field may be final.
 */
public class Widget {
    /**
     * Set by load(); drawHoverBox, the stack counts in drawItems and lineHeight(GameFont) all read
     * it, and the last of these compares against fonts[0].
     */
    public static GameFont[] fonts;
    /**
     * Empty until load(), so get() returns null for every id before then; load() gives it 66000
     * slots, and put() throws for any id outside that range.
     */
    public static Widget[] interfaceCache = new Widget[0];
    /** Id of the widget under the mouse and the hover target it names (hoverType), per frame. */
    public static int hoveredId = -1;
    /**
     * hover() writes these only when it finds a hit and never clears them itself.
     */
    public static int hoverTarget = -1;

    /**
     * Index of this widget in interfaceCache; it is also the id stored in a parent's children
     * array.
     */
    public int id;
    /**
     * put() sets it to the widget's own id; addItemOnInterface replaces it with the real
     * container.
     */
    public int parent;
    public int type;
    /**
     * menu() maps 1 to the tooltip or actions, 2 to a spell, 3 to Close, 4 to TOGGLE, 5 to SELECT
     * and 6 to CONTINUE.
     */
    public int atActionType;
    public int contentType;
    /**
     * For an item grid (type 2) this is the column count and height is the row count, not pixels.
     */
    public int width;
    public int height;
    /**
     * 0 means opaque; draw code turns it into alpha 256 - opacity, clamped to 0..256.
     */
    public int opacity;
    /**
     * Id of the type 8 hover box this widget shows while hovered; -1 means none.
     */
    public int hoverType = -1;
    public boolean invisible;
    /**
     * children, childX and childY are parallel arrays: entry i is a child's id and its offset from
     * this widget's top left.
     */
    public int[] children;
    public int[] childX;
    public int[] childY;
    /**
     * Height of the scrolled content; the container scrolls and gets a bar only when this exceeds
     * height.
     */
    public int scrollMax;
    /**
     * Subtracted from every child's y, so 100 draws content 100 px higher.
     */
    public int scrollPosition;
    public String defaultText;
    /**
     * Drawn in place of defaultText while isActive() holds and this is non-empty.
     */
    public String secondaryText;
    /**
     * Preferred over defaultText when a type 8 box is drawn.
     */
    public String hoverText;
    public String tooltip;
    /**
     * On a grid, entries 0..4 become menu rows with the WIDGET_ACTIONS codes; on other widgets
     * every non-null entry becomes a BUTTON row.
     */
    public String[] actions;
    /**
     * Also the colour of a type 3 rectangle.
     */
    public int textColor;
    /**
     * 0 means no hover colour, and textColor is kept.
     */
    public int defaultHoverColor;
    public boolean centerText;
    public boolean textShadow;
    /**
     * The font used to draw and measure text; a null font means drawText draws nothing.
     */
    public GameFont textDrawingAreas;
    public boolean filled;
    /**
     * The disabled pair is drawn while isActive() is false and the enabled pair while it is true;
     * each Alt sprite replaces its partner under the mouse.
     */
    public Sprite disabledSprite;
    public Sprite enabledSprite;
    public Sprite disabledAltSprite;
    public Sprite enabledAltSprite;
    /** Selected state of a config (radio) button, and the buttons cleared when it is selected. */
    public boolean active;
    public int[] buttonsToDisable;
    public int hoverXOffset;
    public int hoverYOffset;
    public boolean regularHoverBox;
    /**
     * Holds item id + 1 per slot, so 0 marks an empty slot; drawItems and itemRows subtract 1.
     */
    public int[] inventoryItemId;
    public int[] inventoryAmounts;
    /**
     * Added to the 32 px icon size, so the slot pitch is 32 + padding on each axis.
     */
    public int spritePaddingX;
    public int spritePaddingY;
    /**
     * sprites are drawn in empty slots, and spritesX/spritesY add per-slot offsets for slots below
     * their length.
     */
    public Sprite[] sprites;
    public int[] spritesX;
    public int[] spritesY;
    /**
     * Gives a grid the Examine row and the item definition's own actions.
     */
    public boolean hasActions;
    public boolean usableItems;
    public boolean allowSwapItems;
    public boolean replaceItems;
    /**
     * Lets drawItems lighten the slot under the mouse.
     */
    public boolean inventoryHover;
    /**
     * 1 takes defaultMedia as a model id and 4 as an item id whose inventory model is drawn.
     */
    public int defaultMediaType;
    public int defaultMedia;
    public int defaultAnimationId;
    public int secondaryAnimationId;
    /**
     * Scales the camera offsets in drawModel; the default is 1000.
     */
    public int modelZoom = 1000;
    /**
     * Yaw, masked to 0..2047, where 2048 units are a full turn; modelRotationY is the pitch on the
     * same scale.
     */
    public int modelRotationX;
    public int modelRotationY;
    /**
     * Parallel to requiredValues, and each entry i compares the result of script
     * valueIndexArray[i]; see isActive and evaluate.
     */
    public int[] valueCompareType;
    public int[] requiredValues;
    public int[][] valueIndexArray;
    public String spellName;
    public String selectedActionName;
    public int spellUsableOn;

    /**
     * Leaves every field at its default; the builders go through put() so that the widget is
     * registered and its texts are not null.
     */
    public Widget() {
    }

    // ---------------------------------------------------------------------------------------
    // Builders the interface files call
    // ---------------------------------------------------------------------------------------

    private static Widget put(int id, int type, int width, int height) {
        // Registers the new widget under id and overwrites any widget already there; parent starts
        // as the widget's own id until a builder sets it.
        Widget w = new Widget();
        w.id = id;
        w.parent = id;
        w.type = type;
        w.width = width;
        w.height = height;
        // The texts start empty rather than null, so an unset secondaryText never replaces
        // defaultText.
        w.defaultText = "";
        w.secondaryText = "";
        interfaceCache[id] = w;
        return w;
    }

    /**
     * A 512 x 334 container; addTabInterface makes 190 x 261 ones.
     */
    public static Widget addInterface(int id) {
        return put(id, 0, 512, 334);
    }

    public static Widget addTabInterface(int id) {
        return put(id, 0, 190, 261);
    }

    public static void addText(int id, String text, GameFont[] tda, int font, int colour, boolean centred) {
        addText(id, text, tda, font, colour, centred, false);
    }

    public static void addText(int id, String text, GameFont[] tda, int font, int colour, boolean centred, boolean shadow) {
        // With no font set, or for centred text, the width is 0; hover() and menu() then treat x
        // as the text's centre and measure the text at that time.
        GameFont f = tda == null ? null : tda[font];
        // The height is the line height + 1, for example 11 + 1 = 12 for font 0.
        Widget w = put(id, 4, centred || f == null ? 0 : f.getTextWidth(text), lineHeight(font) + 1);
        w.defaultText = text;
        w.textDrawingAreas = f;
        w.textColor = colour;
        w.centerText = centred;
        w.textShadow = shadow;
    }

    public static void addHoverText(int id, String text, String tooltip, GameFont[] tda, int font, int colour,
                                    boolean centred, boolean shadow, int width, int hoverColour) {
        // Builds the plain text widget first, then fixes its width and sets the height to the line
        // height + 4 (font 1: 16).
        addText(id, text, tda, font, colour, centred, shadow);
        Widget w = interfaceCache[id];
        w.width = width;
        w.height = lineHeight(font) + 4;
        w.defaultHoverColor = hoverColour;
        // A tooltip makes the widget clickable: atActionType 1 gives it a BUTTON row in menu().
        if (tooltip != null) {
            w.atActionType = 1;
            w.tooltip = tooltip;
        }
    }

    /** A rectangle: colour, size, opacity (0 = opaque) and whether it is filled. */
    public static void addPixels(int id, int colour, int width, int height, int alpha, boolean filled) {
        Widget w = put(id, 3, width, height);
        // The rectangle's colour is kept in textColor, which drawChild case 3 reads.
        w.textColor = colour;
        w.opacity = alpha;
        w.filled = filled;
    }

    public static void addSpriteLoader(int id, int sprite) {
        // The widget takes its size from the sprite, or 0 x 0 when the sprite cache isn't ready.
        Widget w = put(id, 5, 0, 0);
        w.disabledSprite = w.enabledSprite = sprite(sprite);
        size(w, w.disabledSprite, 0);
    }

    /** A close button: its sprite and the sprite shown while hovered. */
    public static void closeButton(int id, int sprite, int hoverSprite) {
        Widget w = put(id, 5, 0, 0);
        // Type 3 gives it the CLOSE menu row, and the 16 px fallback size keeps it clickable when
        // the sprite is missing.
        w.atActionType = 3;
        w.tooltip = "Close";
        w.disabledSprite = w.enabledSprite = sprite(sprite);
        w.disabledAltSprite = w.enabledAltSprite = sprite(hoverSprite);
        size(w, w.disabledSprite, 16);
    }

    /**
     * A radio button: off, off hovered, on and on hovered sprites; selecting it clears the buttons
     * listed after it.
     */
    public static void configHoverButton(int id, String tooltip, int off, int offHover, int on, int onHover,
                                         boolean active, int... others) {
        // others may be an empty array; select() clears each id in it.
        Widget w = put(id, 5, 0, 0);
        w.atActionType = 5;
        w.tooltip = tooltip;
        w.disabledSprite = sprite(off);
        w.disabledAltSprite = sprite(offHover);
        w.enabledSprite = sprite(on);
        w.enabledAltSprite = sprite(onHover);
        w.active = active;
        w.buttonsToDisable = others;
        size(w, w.disabledSprite, 16);
    }

    /** A one-slot item container with the given widget actions. */
    public static void addItemOnInterface(int id, int parent, String[] actions) {
        // One column by one row with single-slot arrays; the 20 sprite and offset slots start at
        // zero, so the slot positions are unchanged.
        Widget w = put(id, 2, 1, 1);
        w.parent = parent;
        w.actions = actions;
        w.inventoryItemId = new int[1];
        w.inventoryAmounts = new int[1];
        w.spritesX = new int[20];
        w.spritesY = new int[20];
        w.sprites = new Sprite[20];
    }

    public static void setBounds(int id, int x, int y, int index, Widget parent) {
        // The parent's child arrays must already be long enough for index, for example after
        // totalChildren.
        parent.child(index, id, x, y);
    }

    public static void extendChildren(Widget w, int count) {
        // Grows all three arrays by count; the new entries hold child id 0 at offset 0 until
        // child() sets them. For example, 3 children + 2 gives 5.
        int n = w.children == null ? 0 : w.children.length;
        w.children = Arrays.copyOf(w.children == null ? new int[0] : w.children, n + count);
        w.childX = Arrays.copyOf(w.childX == null ? new int[0] : w.childX, n + count);
        w.childY = Arrays.copyOf(w.childY == null ? new int[0] : w.childY, n + count);
    }

    public static void removeChild(Widget w, int index) {
        // Shifts every entry after index left by one and then trims the arrays. For example, with
        // length 4 and index 1, entries 2..3 move to 1..2 and the length becomes 3.
        int n = w.children.length - 1;
        for (int[] a : new int[][] {w.children, w.childX, w.childY}) System.arraycopy(a, index + 1, a, index, n - index);
        w.children = Arrays.copyOf(w.children, n);
        w.childX = Arrays.copyOf(w.childX, n);
        w.childY = Arrays.copyOf(w.childY, n);
    }

    public void totalChildren(int count) {
        // Replaces the arrays and so drops any children set before.
        children = new int[count];
        childX = new int[count];
        childY = new int[count];
    }

    public void child(int index, int id, int x, int y) {
        children[index] = id;
        childX[index] = x;
        childY[index] = y;
    }

    private static Sprite sprite(int id) {
        // Null while Client.spriteCache has not been created; callers size the widget with a
        // fallback.
        return Client.spriteCache == null ? null : Client.spriteCache.lookup(id);
    }

    private static void size(Widget w, Sprite s, int fallback) {
        w.width = s == null ? fallback : s.myWidth;
        w.height = s == null ? fallback : s.myHeight;
    }

    static int lineHeight(int font) {
        // Font 0 gives 11, font 3 gives 16 and every other font 12; the builders use this for
        // sizes.
        return font == 0 ? 11 : font == 3 ? 16 : 12;
    }

    private static int lineHeight(GameFont f) {
        // The drawing code uses this overload: 11 for fonts[0] and 12 for any other font, font 3
        // included.
        return fonts != null && fonts.length > 0 && f == fonts[0] ? 11 : 12;
    }

    public static Widget get(int id) {
        // Returns null for an id outside the cache or an empty slot, so every lookup in the tree
        // walks skips missing children.
        return id >= 0 && id < interfaceCache.length ? interfaceCache[id] : null;
    }

    // ---------------------------------------------------------------------------------------
    // Unpack: the engine's own containers, then every content builder in the safe order
    // ---------------------------------------------------------------------------------------

    /** Ids of the engine's side-tab roots that load() creates: inventory 3213, equipment 1644. */
    public static final int INVENTORY_TAB = 3213, EQUIPMENT_TAB = 1644;
    /** The settings tab's screen-mode switch; the staff spawn tab, its Search button, result list and first of SPAWN_ROWS rows. */
    public static final int SCREEN_MODE = 64915, SPAWN_TAB = 65800, SPAWN_SEARCH = 65801, SPAWN_LIST = 65802, SPAWN_ROW = 65803, SPAWN_ROWS = 100;

    public static void load(GameFont[] fontSet) {
        // The fonts are stored before engineContainers, because addText measures text with them;
        // the new array throws away every earlier widget.
        fonts = fontSet;
        interfaceCache = new Widget[66000];
        // Runs outside run(), so an exception here leaves load().
        engineContainers();
        run("Arena416", com.bribevex.graphics.widget.Arena416::install);
        run("Arena417", Arena417::install);
        run("Arena418", Arena418::install);
        run("Roulette401", com.bribevex.Roulette401::install);
        run("DropsInterface279", DropsInterface279::build);
        run("CollectionLogClient", CollectionLogClient::install);
        run("ShopPriceInterfacePatch", ShopPriceInterfacePatch::apply);
        run("LootingBagInterface", LootingBagInterface::install);
        run("Update368", Update368::install);
        run("PointsPanel", com.bribevex.PointsPanel::build);
        run("Rewards652", com.bribevex.raids.Rewards652::build);
        run("AncientCursesInterfacePatch", AncientCursesInterfacePatch::build);
        run("BattlePassUi364", BattlePassUi364::install);
        run("BenefitsUi370", BenefitsUi370::install);
        run("Casino400", Casino400::install);
        run("CrystalChestInterfacePatch", CrystalChestInterfacePatch::build);
        run("DeathPreviewInterfacePatch", DeathPreviewInterfacePatch::apply);
        run("DizanaInterface", DizanaInterface::install);
        run("DonorUi321", DonorUi321::install);
        run("TeleportHubUi370", TeleportHubUi370::install);
        run("BludgeonWidget494", com.bribevex.expansion.BludgeonWidget494::install);
        run("MonsterCards613", com.bribevex.cards.MonsterCards613::install);
        run("AccountWidget", AccountWidget::container);
        // Runs only if the settings root 42500 is in the cache at this point.
        if (get(42500) != null) run("StackedSelf438", () -> com.bribevex.StackedSelf438.install(interfaceCache[42500]));
    }

    private static void run(String name, Runnable builder) {
        // Catches Throwable, Errors included, prints the builder's name and carries on, so one
        // failing builder does not stop the ones after it.
        try {
            builder.run();
        } catch (Throwable t) {
            System.out.println("Interface builder " + name + " failed: " + t);
        }
    }

    /** Minimal containers the engine itself fills: inventory, equipment, music and settings tabs, bank, shop. */
    private static void engineContainers() {
        // The inventory grid has 4 x 7 = 28 slots at a pitch of 42 x 36 px (32 + 10 by 32 + 4).
        Widget inventoryTab = addTabInterface(INVENTORY_TAB);
        grid(3214, INVENTORY_TAB, 4, 7, 10, 4, null);
        // A chained assignment that sets all three flags to true.
        interfaceCache[3214].hasActions = interfaceCache[3214].usableItems = interfaceCache[3214].allowSwapItems = true;
        inventoryTab.totalChildren(1);
        inventoryTab.child(0, 3214, 16, 4);

        Widget equipmentTab = addTabInterface(EQUIPMENT_TAB);
        // A 3 x 5 grid whose arrays are then cut to 14, so drawItems and slotAt use min(15, 14) =
        // 14 slots.
        grid(1688, EQUIPMENT_TAB, 3, 5, 22, 12, new String[] {"Remove", null, null, null, null});
        interfaceCache[1688].inventoryItemId = new int[14];
        interfaceCache[1688].inventoryAmounts = new int[14];
        equipmentTab.totalChildren(1);
        equipmentTab.child(0, 1688, 24, 8);

        // The Music and settings tabs' own roots (no cache rows); MusicLibrary swaps its track list in, StackedSelf438 adds its button.
        addTabInterface(962);
        Widget settings = addTabInterface(42500);
        // The label is built once, at load, from the current Client.frameMode.
        addHoverText(SCREEN_MODE, "Screen mode: " + (Client.frameMode == Client.ScreenMode.FIXED ? "Fixed" : "Resizable"),
                "Switch fixed / resizable", fonts, 0, 0xFF981F, false, true, 172, 0xFFFFFF);
        settings.totalChildren(1);
        settings.child(0, SCREEN_MODE, 8, 219);

        // The staff spawn tab (Client side tab 14, ranks 2-4): Search raises the chat-box search, the rows list its results.
        Widget spawn = addTabInterface(SPAWN_TAB);
        addHoverText(SPAWN_SEARCH, "Search", "Search", fonts, 1, 0xFF981F, false, true, 60, 0xFFFFFF);
        Widget list = addTabInterface(SPAWN_LIST);
        // The list is sized by hand; each row below sits 14 px under the one before, so row 99 is
        // at y 1386.
        list.width = 174;
        list.height = 236;
        list.totalChildren(SPAWN_ROWS);
        for (int row = 0; row < SPAWN_ROWS; row++) {
            addText(SPAWN_ROW + row, "", fonts, 0, 0xFF981F, false, true);
            interfaceCache[SPAWN_ROW + row].width = 170;
            interfaceCache[SPAWN_ROW + row].defaultHoverColor = 0xFFFFFF;
            list.child(row, SPAWN_ROW + row, 4, row * 14);
        }
        spawn.totalChildren(2);
        spawn.child(0, SPAWN_SEARCH, 4, 2);
        spawn.child(1, SPAWN_LIST, 0, 22);

        Widget bank = addInterface(Bank.INTERFACE);
        addPixels(5293, 0x3E3529, 500, 318, 0, true);
        addText(5383, "Bank", fonts, 2, 0xFF981F, true, true);
        Widget scroll = addInterface(5385);
        scroll.width = 460;
        scroll.height = 260;
        // 10 x 40 = 400 slots at a 46 x 36 px pitch; scrollMax = 40 rows x 36 px = 1440 covers
        // every row.
        grid(Bank.GRID, 5385, 10, 40, 14, 4, new String[] {"Withdraw-1", "Withdraw-5", "Withdraw-10", "Withdraw-All", "Withdraw-X"});
        interfaceCache[Bank.GRID].allowSwapItems = true;
        scroll.scrollMax = 40 * 36;
        scroll.totalChildren(1);
        scroll.child(0, Bank.GRID, 0, 0);
        closeButton(5384, 24, 25);
        bank.totalChildren(4);
        bank.child(0, 5293, 6, 8);
        // The title is centred with width 0, so x 256 is its centre point.
        bank.child(1, 5383, 256, 14);
        bank.child(2, 5385, 20, 40);
        bank.child(3, 5384, 478, 12);
        Widget bankSide = addTabInterface(5063);
        grid(Bank.SIDE_INVENTORY, 5063, 4, 7, 10, 4, new String[] {"Deposit-1", "Deposit-5", "Deposit-10", "Deposit-All", "Deposit-X"});
        bankSide.totalChildren(1);
        bankSide.child(0, Bank.SIDE_INVENTORY, 16, 4);

        Widget shop = addInterface(3824);
        addPixels(3825, 0x3E3529, 500, 318, 0, true);
        // The stock grid scrolls in 29995, 9 slots a row 50 x 57 px apart (ShopPriceInterfacePatch puts prices under them).
        Widget stock = addInterface(29995);
        stock.width = 460;
        stock.height = 260;
        // 9 x 14 = 126 slots at a pitch of 50 x 57 px (32 + 18 by 32 + 25), so scrollMax = 14 x 57
        // = 798.
        grid(3900, 29995, 9, 14, 18, 25, new String[] {"Value", "Buy 1", "Buy 5", "Buy 10", null});
        stock.scrollMax = 14 * 57;
        stock.totalChildren(1);
        stock.child(0, 3900, 0, 0);
        closeButton(3826, 24, 25);
        shop.totalChildren(3);
        shop.child(0, 3825, 6, 8);
        shop.child(1, 29995, 20, 40);
        shop.child(2, 3826, 478, 12);
        Widget shopSide = addTabInterface(3822);
        grid(3823, 3822, 4, 7, 10, 4, new String[] {"Value", "Sell 1", "Sell 5", "Sell 10", null});
        shopSide.totalChildren(1);
        shopSide.child(0, 3823, 16, 4);
    }

    private static void grid(int id, int parent, int columns, int rows, int padX, int padY, String[] actions) {
        // Starts from a one-slot container, then turns width and height into columns and rows and
        // resizes both item arrays to columns x rows; the sprite arrays stay 20 long.
        addItemOnInterface(id, parent, actions);
        Widget w = interfaceCache[id];
        w.width = columns;
        w.height = rows;
        w.spritePaddingX = padX;
        w.spritePaddingY = padY;
        w.inventoryItemId = new int[columns * rows];
        w.inventoryAmounts = new int[columns * rows];
    }

    // ---------------------------------------------------------------------------------------
    // Conditions (valueIndexArray scripts compared with requiredValues by valueCompareType)
    // ---------------------------------------------------------------------------------------

    /** Selected look: a config button's own flag, or every condition holding. */
    public static boolean isActive(Widget w, Client client) {
        // The active flag wins outright; otherwise every condition must hold, and an empty
        // valueCompareType passes. requiredValues must be at least as long as valueCompareType.
        if (w.active) return true;
        if (w.valueCompareType == null || client == null) return false;
        for (int i = 0; i < w.valueCompareType.length; i++) {
            int value = evaluate(w, i, client);
            int required = w.requiredValues[i];
            // The condition holds for type 1 when value >= required, type 2 when value <=
            // required, type 3 when value > required and type 4 when value != required; any other
            // type needs equality. For example, with type 1, required 50 and a level of 45, the
            // check returns false.
            switch (w.valueCompareType[i]) {
                case 1: if (value < required) return false; break;
                case 2: if (value > required) return false; break;
                case 3: if (value <= required) return false; break;
                case 4: if (value == required) return false; break;
                default: if (value != required) return false;
            }
        }
        return true;
    }

    /** Runs condition script field: 1 level, 2 max level, 4 item count in a container, 5 setting; 0 ends. */
    public static int evaluate(Widget w, int field, Client client) {
        // Blighted392.script is asked first; Integer.MIN_VALUE means it had no answer and the
        // widget's own script runs.
        int scripted = Blighted392.script(w, field, client);
        if (scripted != Integer.MIN_VALUE) return scripted;
        int[] script = w.valueIndexArray == null || field >= w.valueIndexArray.length ? null : w.valueIndexArray[field];
        // A missing script gives -2, and an unknown opcode gives -1 below.
        if (script == null) return -2;
        int value = 0, index = 0;
        // Opcodes read their arguments inline and their results add up. For example, {1, 3, 2, 3,
        // 0} gives currentLevels[3] + maximumLevels[3].
        while (index < script.length) {
            int op = script[index++];
            if (op == 0) break;
            if (op == 1) value += at(client.currentLevels, script[index++]);
            else if (op == 2) value += at(client.maximumLevels, script[index++]);
            else if (op == 5) value += at(client.settings, script[index++]);
            else if (op == 4) {
                Widget container = get(script[index++]);
                // The slots store id + 1, so the item argument is raised by one before the
                // comparison; the amounts of all matching slots are summed.
                int item = script[index++] + 1, count = 0;
                if (container != null && container.inventoryItemId != null)
                    for (int slot = 0; slot < container.inventoryItemId.length; slot++)
                        if (container.inventoryItemId[slot] == item) count += container.inventoryAmounts[slot];
                // The summed count goes through RunePouchSpellbook.count along with the script
                // position and settings, and its result is what gets added.
                value += RunePouchSpellbook.count(script, index, count, client.settings);
            } else return -1;
        }
        return value;
    }

    private static int at(int[] array, int index) {
        // Reads 0 for a null array or an index out of range, so a bad script argument adds
        // nothing.
        return array != null && index >= 0 && index < array.length ? array[index] : 0;
    }

    // ---------------------------------------------------------------------------------------
    // Hover: which widget is under the mouse and which hover target it names
    // ---------------------------------------------------------------------------------------

    /** Finds the top widget under (mx, my) inside root drawn at (x, y); sets hoveredId/hoverTarget. */
    public static void hover(Widget root, int x, int y, int mx, int my) {
        // Walks the children in draw order, so a later overlapping child overwrites hoveredId; the
        // child drawn on top wins.
        if (root == null || root.children == null) return;
        for (int i = 0; i < root.children.length; i++) {
            Widget child = get(root.children[i]);
            if (child == null || child.invisible || child.type == 8) continue;
            int cx = x + root.childX[i], cy = y + root.childY[i] - root.scrollPosition;
            // A container never becomes hoveredId itself; it passes on its hoverType and is
            // searched only when the mouse is inside it.
            if (child.type == 0) {
                if (inside(mx, my, cx, cy, child.width, child.height)) {
                    if (child.hoverType >= 0) hoverTarget = child.hoverType;
                    hover(child, cx, cy, mx, my);
                }
                continue;
            }
            // For a grid, columns and rows are turned into pixels; the inventory grid gives 4 x 42
            // = 168 by 7 x 36 = 252.
            int w = child.type == 2 ? child.width * (32 + child.spritePaddingX) : child.width;
            int h = child.type == 2 ? child.height * (32 + child.spritePaddingY) : child.height;
            // Centred text with width 0 is hit-tested around its x. For example, 40 px of text at
            // cx 256 spans 236..276.
            if (child.type == 4 && child.centerText && child.width == 0) {
                int tw = child.textDrawingAreas == null ? 0 : child.textDrawingAreas.getTextWidth(child.defaultText);
                cx -= tw / 2;
                w = tw;
            }
            if (inside(mx, my, cx, cy, w, h)) {
                hoveredId = child.id;
                if (child.hoverType >= 0) hoverTarget = child.hoverType;
            }
        }
    }

    static boolean inside(int mx, int my, int x, int y, int w, int h) {
        // The right and bottom edges are excluded, so a 32 px slot at x 0 covers 0..31.
        return mx >= x && my >= y && mx < x + w && my < y + h;
    }

    // ---------------------------------------------------------------------------------------
    // Drawing
    // ---------------------------------------------------------------------------------------

    /** Draws root's children with root's top left at (x, y), clipped to root's bounds. */
    public static void draw(Client client, Widget root, int x, int y) {
        if (root == null || root.children == null) return;
        // The roots 54000 and 54010 go to NativeWorldMap717 first; if it returns true, it has
        // drawn them and the normal pass is skipped.
        if ((root.id == 54000 || root.id == 54010) && client != null
                && NativeWorldMap717.draw(client, x, y, root, y)) return;
        int left = Rasterizer2D.leftX, top = Rasterizer2D.topY, right = Rasterizer2D.bottomX, bottom = Rasterizer2D.bottomY;
        // Intersects the current clip with root's rectangle; setDrawingArea takes bottom, left,
        // right and top in that order, as the restore below does.
        Rasterizer2D.setDrawingArea(Math.min(bottom, y + root.height), Math.max(left, x),
                Math.min(right, x + root.width), Math.max(top, y));
        Widget floating = null;
        int floatX = 0, floatY = 0;
        for (int i = 0; i < root.children.length; i++) {
            Widget child = get(root.children[i]);
            // BankMenuGuard705.allowWidget can drop a child from both drawing and menus.
            if (child == null || !BankMenuGuard705.allowWidget(child)) continue;
            boolean target = hoverTarget == child.id;
            // An invisible child or a hover box is drawn only while hoverTarget names it.
            if ((child.invisible || child.type == 8) && !target) continue;
            int cx = x + root.childX[i], cy = y + root.childY[i] - root.scrollPosition;
            // A box is floated only when this child names it, hoverTarget points at it and this
            // child is the hovered one; if several match, the last one wins.
            if (child.hoverType >= 0 && hoverTarget == child.hoverType && hoveredId == child.id) {
                Widget box = get(child.hoverType);
                // A box that is a child of root is already drawn in the loop, so only an outside
                // box is floated.
                if (box != null && box.type == 8 && !contains(root, box.id)) {
                    floating = box;
                    floatX = cx + box.hoverXOffset;
                    floatY = cy + box.hoverYOffset;
                }
            }
            drawChild(client, child, cx, cy);
        }
        // The box is drawn after the clip is restored, so its own clamp into root's rectangle
        // decides where it goes.
        Rasterizer2D.setDrawingArea(bottom, left, right, top);
        if (floating != null) drawHoverBox(floating, floatX, floatY, x, y, root.width, root.height);
    }

    private static boolean contains(Widget root, int id) {
        for (int child : root.children) if (child == id) return true;
        return false;
    }

    private static void drawChild(Client client, Widget child, int x, int y) {
        boolean hovered = hoveredId == child.id;
        switch (child.type) {
            case 0:
                draw(client, child, x, y);
                // The bar is drawn 16 px to the right of the container's width, outside its clip.
                if (child.scrollMax > child.height) drawScrollbar(x + child.width, y, child.height, child.scrollPosition, child.scrollMax);
                break;
            case 2:
                drawItems(client, child, x, y);
                break;
            case 3: {
                int colour = hovered && child.defaultHoverColor != 0 ? child.defaultHoverColor : child.textColor;
                // Opacity 0 gives alpha 256 (opaque) and 100 gives 156; values outside 0..256 are
                // clamped.
                int alpha = 256 - Math.max(0, Math.min(256, child.opacity));
                if (child.filled) Rasterizer2D.fillRectangle(x, y, child.width, child.height, colour, alpha);
                else Rasterizer2D.drawTransparentBoxOutline(x, y, child.width, child.height, colour, alpha);
                break;
            }
            case 4: {
                boolean active = isActive(child, client);
                // The secondary text replaces the default only when the conditions hold and the
                // secondary text is non-empty.
                String text = active && child.secondaryText != null && !child.secondaryText.isEmpty()
                        ? child.secondaryText : child.defaultText;
                int colour = hovered && child.defaultHoverColor != 0 ? child.defaultHoverColor : child.textColor;
                drawText(child.textDrawingAreas, text, x, y, child.width, colour, child.textShadow, child.centerText);
                break;
            }
            case 5: {
                boolean active = isActive(child, client);
                Sprite sprite = active ? child.enabledSprite : child.disabledSprite;
                Sprite alt = active ? child.enabledAltSprite : child.disabledAltSprite;
                if (hovered && alt != null) sprite = alt;
                // CollectionLogClient.icon may swap the sprite or return null, and a null result
                // draws nothing.
                sprite = CollectionLogClient.icon(sprite, child);
                if (sprite == null) break;
                if (child.opacity > 0) sprite.drawSprite(x, y, 256 - Math.min(256, child.opacity));
                else sprite.drawSprite(x, y);
                break;
            }
            case 6:
                drawModel(child, x, y);
                break;
            case 8:
                // A hover box reached here draws at its own place; the height limit of
                // Integer.MAX_VALUE / 2 makes the downward clamp have no effect.
                drawHoverBox(child, x, y, x, y, child.width, Integer.MAX_VALUE / 2);
                break;
            default:
                break;
        }
    }

    /** Model widget: an item's inventory model (media type 4) or a model id (media type 1). */
    private static void drawModel(Widget child, int x, int y) {
        com.bribevex.entity.model.Model model = null;
        // Media type 1 loads a model by id, and type 4 loads an item's model through getModel(1).
        if (child.defaultMediaType == 1) model = com.bribevex.entity.model.Model.getModel(child.defaultMedia);
        if (child.defaultMediaType == 4) {
            ItemDefinition def = ItemDefinition.lookup(child.defaultMedia);
            model = def == null ? null : def.getModel(1);
        }
        if (model == null || child.width <= 0 || child.height <= 0) return;
        // Renders into a new offscreen sprite of the widget's size, which is then drawn like any
        // other sprite.
        Sprite canvas = new Sprite(child.width, child.height);
        // The state object is made before the try and restored in finally, along with
        // pickingEnabled, so an exception in rendering still puts the rasterizer and picking back.
        com.bribevex.expansion.ItemSpriteGuard507.State state = new com.bribevex.expansion.ItemSpriteGuard507.State();
        boolean picking = com.bribevex.entity.model.Model.pickingEnabled;
        try {
            com.bribevex.entity.model.Model.pickingEnabled = false;
            Rasterizer2D.initDrawingArea(child.height, child.width, canvas.myPixels);
            com.bribevex.draw.Rasterizer3D.useViewport();
            // 2048 units make a full turn, so 512 is a pitch of π/2; sin and cos are fixed point
            // with 65536 standing for 1.0.
            double pitch = child.modelRotationY * Math.PI / 1024D;
            int sin = (int) (Math.sin(pitch) * 65536D), cos = (int) (Math.cos(pitch) * 65536D);
            // At pitch 0 and zoom 1000, sin is 0 and cos is 65536, so the y offset is modelBaseY /
            // 2 and the z offset is 1000.
            model.renderAtPoint(child.modelRotationX & 2047, sin, cos, 0, 65536, 0,
                    (sin * child.modelZoom >> 16) + model.modelBaseY / 2, cos * child.modelZoom >> 16, -1);
        } finally {
            state.restore();
            com.bribevex.entity.model.Model.pickingEnabled = picking;
        }
        canvas.drawSprite(x, y);
    }

    static void drawText(GameFont font, String text, int x, int y, int width, int colour, boolean shadow, boolean centre) {
        if (font == null || text == null || text.isEmpty()) return;
        // A literal backslash-n in the text also breaks the line.
        String[] lines = text.replace("\\n", "\n").split("\n");
        // Lines are the line height + 2 apart, for example 13 px for fonts[0]; each baseline sits
        // one line height below the line's top.
        int step = lineHeight(font) + 2;
        for (int line = 0; line < lines.length; line++) {
            int baseline = y + lineHeight(font) + line * step;
            // Centred lines use x + width / 2 as their centre, so with width 0 the x itself is the
            // centre.
            if (centre) font.drawCenteredText(lines[line], x + width / 2, baseline, colour, shadow);
            else font.drawText(colour, lines[line], x, baseline, shadow);
        }
    }

    /** A hover box: its text wrapped to its width, kept inside the area (ax, ay, aw, ah). */
    private static void drawHoverBox(Widget box, int x, int y, int ax, int ay, int aw, int ah) {
        // hoverText is preferred; the box falls back to fonts[0] when it has no font of its own.
        String text = box.hoverText != null ? box.hoverText : box.defaultText;
        if (text == null || fonts == null) return;
        GameFont font = box.textDrawingAreas != null ? box.textDrawingAreas : fonts[0];
        // Wraps to the box width - 8, and never to less than 40 px.
        java.util.List<String> lines = wrap(font, text, Math.max(40, box.width - 8));
        // The box is at least its set width and as wide as its longest line + 8; its height is 13
        // px per line + 6, so 3 lines give 45.
        int w = Math.max(box.width, 8), h = lines.size() * 13 + 6;
        for (String line : lines) w = Math.max(w, font.getTextWidth(line) + 8);
        // Clamps the box into the area. For example, in 0..512 a 120 px box asked for at x 450
        // moves to 392; a box wider than the area starts at ax.
        x = Math.max(ax, Math.min(x, ax + aw - w));
        y = Math.max(ay, Math.min(y, ay + ah - h));
        Rasterizer2D.fillRectangle(x, y, w, h, 0x1E1B16, 230);
        Rasterizer2D.drawBoxOutline(x, y, w, h, 0x5A4F3A);
        for (int i = 0; i < lines.size(); i++) font.drawText(0xFFFFFF, lines.get(i), x + 4, y + 14 + i * 13, true);
    }

    /** Splits at line breaks and between words so each line fits width; a leading @col@ code carries on. */
    static java.util.List<String> wrap(GameFont font, String text, int width) {
        java.util.List<String> out = new java.util.ArrayList<>();
        for (String paragraph : text.replace("\\n", "\n").split("\n")) {
            // A leading five-character @…@ colour code is kept and put back at the start of each
            // wrapped line.
            String code = paragraph.length() >= 5 && paragraph.charAt(0) == '@' && paragraph.charAt(4) == '@' ? paragraph.substring(0, 5) : "";
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                String next = line.length() == 0 ? word : line + " " + word;
                // A word is moved to a new line only when the current line has text, so a single
                // word wider than width stays whole on its own line.
                if (line.length() > 0 && font.getTextWidth(next) > width) {
                    out.add(line.toString());
                    line = new StringBuilder(code).append(word);
                } else line = new StringBuilder(next);
            }
            // Each paragraph adds at least one line, even an empty one.
            out.add(line.toString());
        }
        return out;
    }

    /** A 16 px bar with arrows; the thumb shows position within scrollMax. */
    public static void drawScrollbar(int x, int y, int height, int position, int max) {
        Rasterizer2D.fillRectangle(x, y, 16, height, 0x23201B, 256);
        Rasterizer2D.fillRectangle(x, y, 16, 16, 0x4D4233, 256);
        Rasterizer2D.fillRectangle(x, y + height - 16, 16, 16, 0x4D4233, 256);
        Rasterizer2D.drawBoxOutline(x, y, 16, 16, 0x7A6A4F);
        Rasterizer2D.drawBoxOutline(x, y + height - 16, 16, 16, 0x7A6A4F);
        // The thumb size is track x height / max, with a minimum of 8. For the bank, height 260
        // and max 1440 give a track of 228 and a thumb of 41.
        int track = height - 32, thumb = Math.max(8, track * height / Math.max(1, max));
        // At the bank's end position 1180, thumbY is y + 16 + 187 = y + 203, and the thumb ends at
        // y + 244, just above the lower arrow.
        int thumbY = y + 16 + (track - thumb) * position / Math.max(1, max - height);
        Rasterizer2D.fillRectangle(x + 1, thumbY, 14, thumb, 0x6B5B42, 256);
        Rasterizer2D.drawBoxOutline(x + 1, thumbY, 14, thumb, 0x8C7A5A);
    }

    /** Item grid: 32 px icons spaced by the padding, the stack size, a hovered/dragged slot. */
    private static void drawItems(Client client, Widget child, int x, int y) {
        if (child.inventoryItemId == null) return;
        // Never reads beyond the item array, even when columns x rows is larger.
        int slots = Math.min(child.width * child.height, child.inventoryItemId.length);
        for (int slot = 0; slot < slots; slot++) {
            int sx = slotX(child, slot, x), sy = slotY(child, slot, y);
            int item = child.inventoryItemId[slot] - 1;
            // An empty slot draws its placeholder sprite, if there is one.
            if (item < 0) {
                if (child.sprites != null && slot < child.sprites.length && child.sprites[slot] != null)
                    child.sprites[slot].drawSprite(sx, sy);
                continue;
            }
            int amount = child.inventoryAmounts == null || slot >= child.inventoryAmounts.length ? 1 : child.inventoryAmounts[slot];
            // The slot matches the selected item only when the client's selected slot and
            // interface equal this slot and this grid.
            boolean selected = client != null && client.itemSelected == 1 && client.selectedItemSlot == slot
                    && client.selectedItemInterface == child.id;
            // The selected slot passes 0xFFFFFF to BankRuneSprites698.gridIcon, and an unselected
            // one passes 0.
            Sprite icon = CollectionLogClient.icon(BankRuneSprites698.gridIcon(item, amount, selected ? 0xFFFFFF : 0, child), child);
            // The dragged icon follows the mouse's movement since the drag started, at half alpha,
            // once dragItemDelay passes 5.
            boolean dragged = client != null && client.activeInterfaceType == 2 && client.anInt1084 == child.id
                    && client.anInt1085 == slot && client.dragItemDelay > 5;
            if (icon != null) {
                if (dragged) icon.drawSprite(sx + client.mouseX - client.dragStartX, sy + client.mouseY - client.dragStartY, 128);
                else icon.drawSprite(sx, sy);
            }
            if (child.inventoryHover && hoveredId == child.id && client != null && client.mouseInvInterfaceIndex == slot)
                Rasterizer2D.fillRectangle(sx, sy, 32, 32, 0xFFFFFF, 40);
            ItemDefinition def = ItemDefinition.lookup(item);
            // The count is drawn when the amount isn't 1 or the item is stackable.
            if (fonts != null && (amount != 1 || def != null && def.stackable)) {
                int colour = amount >= 10_000_000 ? 0x00FF80 : amount >= 100_000 ? 0xFFFFFF : 0xFFFF00;
                fonts[0].drawText(colour, amountText(amount), sx + 1, sy + 10, true);
            }
        }
    }

    static String amountText(int amount) {
        // Integer division truncates: 15,500,000 gives "15M", 250,000 gives "250K" and 99,999
        // stays "99999".
        if (amount >= 10_000_000) return amount / 1_000_000 + "M";
        if (amount >= 100_000) return amount / 1000 + "K";
        return String.valueOf(amount);
    }

    static int slotX(Widget grid, int slot, int x) {
        // The column is slot % width. For example, inventory slot 5 is column 1, at x + 42, plus
        // its spritesX offset.
        int sx = x + slot % grid.width * (32 + grid.spritePaddingX);
        return grid.spritesX != null && slot < grid.spritesX.length ? sx + grid.spritesX[slot] : sx;
    }

    static int slotY(Widget grid, int slot, int y) {
        // The row is slot / width, so inventory slot 5 is row 1, at y + 36.
        int sy = y + slot / grid.width * (32 + grid.spritePaddingY);
        return grid.spritesY != null && slot < grid.spritesY.length ? sy + grid.spritesY[slot] : sy;
    }

    /** Slot of grid (drawn at x, y) under (mx, my), or -1. */
    public static int slotAt(Widget grid, int x, int y, int mx, int my) {
        // The width guard keeps slotX and slotY from dividing by zero.
        if (grid.inventoryItemId == null || grid.width <= 0) return -1;
        int slots = Math.min(grid.width * grid.height, grid.inventoryItemId.length);
        // Only the 32 x 32 icon counts, so the padding gaps between slots return -1.
        for (int slot = 0; slot < slots; slot++)
            if (inside(mx, my, slotX(grid, slot, x), slotY(grid, slot, y), 32, 32)) return slot;
        return -1;
    }
    // ---------------------------------------------------------------------------------------
    // Menu rows for the widgets under the mouse (action codes: see the Client interface section)
    // ---------------------------------------------------------------------------------------

    public static final int BUTTON = 315, SPELL = 626, CLOSE = 200, TOGGLE = 169, SELECT = 646, CONTINUE = 679,
            USE = 447, USE_WITH = 870, EXAMINE = 1125;
    /** Codes of an item definition's actions 0..4 and of a container's own actions 0..4. */
    public static final int[] ITEM_ACTIONS = {74, 454, 539, 493, 847}, WIDGET_ACTIONS = {632, 78, 867, 431, 53};

    /** Adds rows for root (drawn at x, y) under (mx, my); the last added row is the top one. */
    public static void menu(Client client, Widget root, int x, int y, int mx, int my) {
        // Returns at once when the mouse is outside root, so no child of an unseen part of root
        // adds rows.
        if (root == null || root.children == null || !inside(mx, my, x, y, root.width, root.height)) return;
        for (int i = 0; i < root.children.length; i++) {
            Widget child = get(root.children[i]);
            if (child == null || child.type == 8 || !BankMenuGuard705.allowWidget(child)) continue;
            if (child.invisible && hoverTarget != child.id) continue;
            int cx = x + root.childX[i], cy = y + root.childY[i] - root.scrollPosition;
            if (child.type == 0) {
                menu(client, child, cx, cy, mx, my);
                continue;
            }
            if (child.type == 2) {
                int slot = slotAt(child, cx, cy, mx, my);
                if (slot >= 0) itemRows(client, child, slot);
                continue;
            }
            int w = child.width, h = child.height;
            if (child.type == 4 && child.centerText && w == 0) {
                int tw = child.textDrawingAreas == null ? 0 : child.textDrawingAreas.getTextWidth(child.defaultText);
                cx -= tw / 2;
                w = tw;
            }
            if (!inside(mx, my, cx, cy, w, h)) continue;
            if (child.actions != null && child.atActionType <= 1) {
                // Actions are added from last to first, so actions[0] becomes the top row; an
                // actions array takes priority over a tooltip.
                for (int a = child.actions.length - 1; a >= 0; a--)
                    if (child.actions[a] != null) row(client, child.actions[a], BUTTON, 0, 0, child.id);
            } else if (child.atActionType == 1 && child.tooltip != null && !child.tooltip.isEmpty()) {
                row(client, child.tooltip, BUTTON, 0, 0, child.id);
            } else if (child.atActionType == 2) {
                // Builds "Cast @gre@" plus the spell name, or uses selectedActionName in place of
                // "Cast".
                row(client, (child.selectedActionName == null ? "Cast" : child.selectedActionName) + " @gre@"
                        + (child.spellName == null ? "" : child.spellName), SPELL, 0, 0, child.id);
            } else if (child.atActionType == 3) {
                row(client, "Close", CLOSE, 0, 0, child.id);
            } else if (child.atActionType >= 4 && child.atActionType <= 6) {
                // Types 4 to 6 use the tooltip, or else "Continue" for type 6 and "Select" for the
                // others.
                String text = child.tooltip == null || child.tooltip.isEmpty() ? child.atActionType == 6 ? "Continue" : "Select" : child.tooltip;
                row(client, text, child.atActionType == 4 ? TOGGLE : child.atActionType == 5 ? SELECT : CONTINUE, 0, 0, child.id);
            }
        }
    }

    private static void itemRows(Client client, Widget grid, int slot) {
        // The slot and grid are stored on the client even when the slot turns out to be empty.
        client.mouseInvInterfaceIndex = slot;
        client.lastActiveInvInterface = grid.id;
        int item = grid.inventoryItemId[slot] - 1;
        if (item < 0) return;
        ItemDefinition def = ItemDefinition.lookup(item);
        String name = " @lre@" + (def == null || def.name == null ? "" : def.name);
        // While an item is selected, only a "Use … ->" row is added, and none on the selected
        // item's own slot.
        if (client.itemSelected == 1) {
            if (client.selectedItemInterface != grid.id || client.selectedItemSlot != slot)
                row(client, "Use " + client.selectedItemName + " ->" + name, USE_WITH, item, slot, grid.id);
            return;
        }
        // LootingBagClient.bankActions can replace the grid's own actions.
        String[] special = com.bribevex.cache.def.LootingBagClient.bankActions(grid, def);
        String[] widgetActions = special != null ? special : grid.actions;
        // Examine is added first, so it ends up as the bottom row.
        if (grid.hasActions || widgetActions == null) row(client, "Examine" + name, EXAMINE, item, slot, grid.id);
        if (widgetActions != null) {
            // Takes at most entries 0..4, since WIDGET_ACTIONS has 5 codes.
            for (int a = Math.min(4, widgetActions.length - 1); a >= 0; a--)
                if (widgetActions[a] != null) row(client, widgetActions[a] + name, WIDGET_ACTIONS[a], item, slot, grid.id);
            return;
        }
        String[] own = def == null ? null : def.actions;
        // From the top, the rows are the item's actions 0..3, then Use, then action 4, then
        // Examine.
        if (grid.hasActions && own != null && own.length > 4 && own[4] != null) row(client, own[4] + name, ITEM_ACTIONS[4], item, slot, grid.id);
        if (grid.usableItems) row(client, "Use" + name, USE, item, slot, grid.id);
        if (grid.hasActions && own != null)
            for (int a = Math.min(3, own.length - 1); a >= 0; a--)
                if (own[a] != null) row(client, own[a] + name, ITEM_ACTIONS[a], item, slot, grid.id);
    }

    private static void row(Client client, String text, int type, int item, int slot, int widget) {
        // Writes five parallel Client arrays at menuActionRow; once they are full, further rows
        // are dropped silently.
        int n = client.menuActionRow;
        if (n >= client.menuActionText.length) return;
        client.menuActionText[n] = text;
        client.menuActionTypes[n] = type;
        client.selectedMenuActions[n] = item;
        client.firstMenuAction[n] = slot;
        client.secondMenuAction[n] = widget;
        client.menuActionRow = n + 1;
    }

    /** A config button selected: it turns on and the buttons of its group turn off. */
    public static void select(Widget button) {
        // Only sets the flags; isActive() reads them when the widget is next drawn.
        button.active = true;
        if (button.buttonsToDisable != null)
            for (int other : button.buttonsToDisable) {
                Widget w = get(other);
                if (w != null) w.active = false;
            }
    }

    /** The scrollable container (type 0, scrollMax above its height) whose bar is under (mx, my). */
    public static Widget scrollbarAt(Widget root, int x, int y, int mx, int my, int[] barTop) {
        // The bar is a 16 px strip right of the container; barTop[0] gets its top for scroll(). A
        // container's own bar is checked before its children, and the first match in child order
        // is returned.
        if (root == null || root.children == null) return null;
        for (int i = 0; i < root.children.length; i++) {
            Widget child = get(root.children[i]);
            if (child == null || child.type != 0 || child.invisible) continue;
            int cx = x + root.childX[i], cy = y + root.childY[i] - root.scrollPosition;
            if (child.scrollMax > child.height && inside(mx, my, cx + child.width, cy, 16, child.height)) {
                barTop[0] = cy;
                return child;
            }
            Widget inner = scrollbarAt(child, cx, cy, mx, my, barTop);
            if (inner != null) return inner;
        }
        return null;
    }

    /** The innermost scrollable container (type 0, scrollMax above its height) under (mx, my), or null. */
    public static Widget scrollableAt(Widget root, int x, int y, int mx, int my) {
        if (root == null || root.children == null) return null;
        // Walks the children from last to first, so the one drawn on top is tried first; a nested
        // scrollable wins over its parent, and the hit area includes the bar.
        for (int i = root.children.length - 1; i >= 0; i--) {
            Widget child = get(root.children[i]);
            if (child == null || child.type != 0 || child.invisible) continue;
            int cx = x + root.childX[i], cy = y + root.childY[i] - root.scrollPosition;
            if (!inside(mx, my, cx, cy, child.width + (child.scrollMax > child.height ? 16 : 0), child.height)) continue;
            Widget inner = scrollableAt(child, cx, cy, mx, my);
            if (inner != null) return inner;
            if (child.scrollMax > child.height) return child;
        }
        return null;
    }

    /** Moves the container for a press at my on its bar (arrows step 10 px, the track jumps). */
    public static void scroll(Widget w, int barTop, int my) {
        // Presses on the top or bottom 16 px arrow step by 10 px; a press on the track maps to a
        // position. For example, with height 260 and max 1180, a press at barTop + 130 gives 114 x
        // 1180 / 227 = 592.
        int max = Math.max(0, w.scrollMax - w.height);
        if (my < barTop + 16) w.scrollPosition -= 10;
        else if (my >= barTop + w.height - 16) w.scrollPosition += 10;
        else w.scrollPosition = (my - barTop - 16) * max / Math.max(1, w.height - 33);
        // Clamps the result to 0..max, so stepping above the top or below the end stops there.
        w.scrollPosition = Math.max(0, Math.min(max, w.scrollPosition));
    }

    /** Grid (drawn inside root at x, y) and slot under (mx, my): {widget id, slot} or null. */
    public static int[] itemAt(Widget root, int x, int y, int mx, int my) {
        // Returns the first match in child order; grids are hit-tested without their container's
        // bounds, but a container is searched only when the mouse is inside it.
        if (root == null || root.children == null) return null;
        for (int i = 0; i < root.children.length; i++) {
            Widget child = get(root.children[i]);
            if (child == null || child.invisible) continue;
            int cx = x + root.childX[i], cy = y + root.childY[i] - root.scrollPosition;
            if (child.type == 0 && inside(mx, my, cx, cy, child.width, child.height)) {
                int[] inner = itemAt(child, cx, cy, mx, my);
                if (inner != null) return inner;
            } else if (child.type == 2) {
                int slot = slotAt(child, cx, cy, mx, my);
                if (slot >= 0) return new int[] {child.id, slot};
            }
        }
        return null;
    }
}
