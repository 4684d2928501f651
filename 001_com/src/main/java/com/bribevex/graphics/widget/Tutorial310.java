/*
 * Builds three interfaces for a guided tour. The first is a 474x114 panel (PANEL) with a title, a
 * section label and page label, four body lines, a progress strip and five buttons. The second is
 * a chapter browser (CHAPTERS) with seven cards, and the third is a command reference (COMMANDS).
 * After install, onText receives text updates by widget id. Ids 61898 and 64198 switch the tour on
 * or off and choose legacy mode, 61899 carries progress as "done/total", and other ids turn
 * buttons on or off. The static active and legacy flags are then read by tick and hide, and
 * cleared by logout.
 */
package com.bribevex.graphics.widget;

import com.bribevex.Client;
import com.bribevex.entity.Player;
import com.bribevex.graphics.sprite.Sprite;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Tutorial310 {
    public static final int PANEL = 61800;
    public static final int CHAPTERS = 61900;
    public static final int COMMANDS = 61960;
    /**
     * True while the tour is on; only onText sets it, from the exact value "tour:on".
     */
    public static boolean active;
    /**
     * Set when the on/off value arrives through id 64198; in this mode some ids map into the 641xx
     * range.
     */
    private static boolean legacy;

    private static final int INK = 0x17212E;
    private static final int CARD = 0x223144;
    private static final int EDGE = 0x4C647B;
    private static final int GOLD = 0xF4D38A;
    private static final int WHITE = 0xF0F4F8;
    private static final int MUTED = 0xB8C8D7;
    private static final int TEAL = 0x66D7BB;

    private Tutorial310() {
    }

    /**
     * Fills a w by h sprite with colour c and, when asked, draws a one-pixel EDGE border on all
     * four sides.
     */
    private static Sprite panel(int w, int h, int c, boolean border) {
        Sprite s = new Sprite(w, h);
        Arrays.fill(s.myPixels, c);
        if (border) {
            for (int x = 0; x < w; x++) {
                s.myPixels[x] = s.myPixels[(h - 1) * w + x] = EDGE;
            }
            for (int y = 0; y < h; y++) {
                s.myPixels[y * w] = s.myPixels[y * w + w - 1] = EDGE;
            }
        }
        return s;
    }

    /**
     * Uses a type 5 sprite widget holding a painted panel, sets its parent and records the {id, x,
     * y} triple for finish.
     */
    private static void rect(List<int[]> kids, int parent, int id, int x, int y, int w, int h, int c, boolean border) {
        Widget widget = Widget.addInterface(id);
        widget.parent = parent;
        widget.type = 5;
        widget.width = w;
        widget.height = h;
        widget.hoverType = -1;
        widget.disabledSprite = widget.enabledSprite = panel(w, h, c, border);
        kids.add(new int[]{id, x, y});
    }

    /**
     * Fixes the height at 15 and turns off the text shadow that addText may have set.
     */
    private static void text(List<int[]> kids, int parent, int id, String value, int x, int y, int w,
                             int font, int color) {
        Widget.addText(id, value, Widget.fonts, font, color, false);
        Widget widget = Widget.interfaceCache[id];
        widget.parent = parent;
        widget.width = w;
        widget.height = 15;
        widget.textShadow = false;
        kids.add(new int[]{id, x, y});
    }

    /**
     * A bordered panel made clickable with atActionType 1 and a tooltip; its label is a separate
     * text widget drawn over it.
     */
    private static void button(List<int[]> kids, int parent, int id, int x, int y, int w, int h,
                               String tip, int color) {
        rect(kids, parent, id, x, y, w, h, color, true);
        Widget widget = Widget.interfaceCache[id];
        widget.atActionType = 1;
        widget.tooltip = tip;
    }

    /**
     * Attaches the collected children in list order; the count is set first.
     */
    private static void finish(Widget widget, List<int[]> kids) {
        widget.totalChildren(kids.size());
        for (int i = 0; i < kids.size(); i++) {
            int[] e = kids.get(i);
            widget.child(i, e[0], e[1], e[2]);
        }
    }

    public static void install() {
        // Grows the cache to at least 64300 slots so that ids up to 64299, such as 64198 and
        // 64201, can be stored. Arrays.copyOf pads the new slots with null, and the cache is never
        // shrunk.
        Widget.interfaceCache = Arrays.copyOf(Widget.interfaceCache,
                Math.max(64300, Widget.interfaceCache.length));
        Widget panel = Widget.addInterface(PANEL);
        panel.width = 474;
        panel.height = 114;
        List<int[]> kids = new ArrayList<int[]>();
        rect(kids, PANEL, 61820, 0, 0, 474, 114, INK, true);
        // This 2 px strip under the top edge is the one progress replaces with a filled bar.
        rect(kids, PANEL, 61821, 1, 1, 472, 2, TEAL, false);
        text(kids, PANEL, 61810, "Welcome to Planet Progress", 10, 5, 454, 1, GOLD);
        text(kids, PANEL, 61818, "1. GET STARTED", 10, 22, 220, 0, TEAL);
        text(kids, PANEL, 61819, "1 / 24  |  GUIDED TOUR", 278, 22, 187, 0, MUTED);
        for (int i = 0; i < 4; i++) {
            text(kids, PANEL, 61811 + i, "", 10, 37 + i * 12, 454, 0, WHITE);
        }
        button(kids, PANEL, 61803, 8, 91, 48, 20, "Previous page", CARD);
        text(kids, PANEL, 61815, "Back", 12, 95, 44, 0, WHITE);
        button(kids, PANEL, 61806, 62, 91, 76, 20, "Browse tutorial chapters", CARD);
        text(kids, PANEL, 61807, "Chapters", 77, 95, 61, 0, GOLD);
        button(kids, PANEL, 61805, 144, 91, 142, 20, "Open preview or highlight location", CARD);
        text(kids, PANEL, 61816, "Highlight location", 153, 95, 130, 0, WHITE);
        button(kids, PANEL, 61801, 292, 91, 112, 20, "Next tutorial page", 0x254B46);
        text(kids, PANEL, 61802, "Next >", 310, 95, 94, 0, WHITE);
        button(kids, PANEL, 61804, 410, 91, 56, 20, "Save your place and return home", CARD);
        text(kids, PANEL, 61817, "Exit", 427, 95, 37, 0, MUTED);
        finish(panel, kids);
        // Empty text widgets that give ids 61898, 61899 and 64198 a cache entry; onText treats
        // text sent to these ids as control values.
        Widget.addText(61898, "", Widget.fonts, 0, 0, false);
        Widget.addText(61899, "", Widget.fonts, 0, 0, false);
        Widget.addText(64198, "", Widget.fonts, 0, 0, false);
        buildChapters();
        buildCommands();
    }

    private static void buildChapters() {
        Widget root = Widget.addInterface(CHAPTERS);
        root.width = 512;
        root.height = 334;
        List<int[]> kids = new ArrayList<int[]>();
        rect(kids, CHAPTERS, 61902, 0, 0, 512, 334, INK, true);
        rect(kids, CHAPTERS, 61903, 0, 0, 512, 4, TEAL, false);
        text(kids, CHAPTERS, 61904, "PLANET PROGRESS / FIELD GUIDE", 18, 16, 455, 0, TEAL);
        text(kids, CHAPTERS, 61905, "Your adventure starts here", 18, 34, 460, 2, GOLD);
        text(kids, CHAPTERS, 61906, "Revisit unlocked chapters. Next continues your guided route.",
                18, 59, 470, 0, MUTED);
        String[] names = {
                "GET STARTED", "GEAR & PROGRESS", "FIND YOUR FIGHT", "WILDERNESS",
                "BREACH EVENTS", "SKATE & SOCIAL", "READY TO PLAY"
        };
        for (int i = 0; i < names.length; i++) {
            // Cards form two columns 243 px apart and rows 55 px apart. Chapter 5 (i = 4) lands at
            // x 18, y 194, and chapter 7 at x 18, y 249.
            int x = 18 + i % 2 * 243, y = 84 + i / 2 * 55;
            // Each card's button id is 20 above its status text id (61920 + i); onText relies on
            // that offset.
            button(kids, CHAPTERS, 61940 + i, x, y, 233, 48, "Open chapter " + (i + 1), CARD);
            text(kids, CHAPTERS, 61910 + i, (i + 1) + ". " + names[i], x + 12, y + 8, 210, 1, WHITE);
            text(kids, CHAPTERS, 61920 + i, "Continue the tour to unlock", x + 12, y + 28, 210, 0, MUTED);
        }
        text(kids, CHAPTERS, 61907, "EXIT SAVES YOUR PLACE", 267, 258, 225, 0, TEAL);
        text(kids, CHAPTERS, 61908, "Type ::tutorial to resume later.", 267, 276, 225, 0, MUTED);
        text(kids, CHAPTERS, 61909, "Tour previews never spend items or currency.", 18, 312, 460, 0, MUTED);
        button(kids, CHAPTERS, 61901, 473, 14, 25, 22, "Close chapter guide", CARD);
        text(kids, CHAPTERS, 61949, "X", 481, 18, 18, 0, WHITE);
        finish(root, kids);
    }

    private static void buildCommands() {
        Widget root = Widget.addInterface(COMMANDS);
        root.width = 512;
        root.height = 334;
        List<int[]> kids = new ArrayList<int[]>();
        rect(kids, COMMANDS, 61962, 0, 0, 512, 334, INK, true);
        rect(kids, COMMANDS, 61963, 0, 0, 512, 4, TEAL, false);
        String[] rows = {
                "PLANET PROGRESS / QUICK REFERENCE", "Useful commands", "Gear, rewards and collections",
                "::drops   ::logs   ::commands   ::tutorial", "Travel and things to do",
                "::ge   ::ferox   ::duel   ::pvparena   ::afk   ::casino", "Wilderness events",
                "::breach   ::breachhelp", "Community and voting", "::discord   ::vote   ::yell",
                "Use the controls below to return to your guided tour."
        };
        // Rows sit 27 px apart from y 16. Row 1 is the large gold heading, the other even rows are
        // teal headings, and odd rows are white command lists.
        for (int i = 0; i < rows.length; i++) {
            text(kids, COMMANDS, 61970 + i, rows[i], 18, 16 + i * 27, 470,
                    i == 1 ? 2 : 0, i == 1 ? GOLD : i % 2 == 0 ? TEAL : WHITE);
        }
        button(kids, COMMANDS, 61961, 473, 14, 25, 22, "Close command guide", CARD);
        text(kids, COMMANDS, 61964, "X", 481, 18, 18, 0, WHITE);
        finish(root, kids);
    }

    /**
     * Parses "done/total" and fills the strip in proportion. Null, total below 1 or a negative
     * done leaves the strip unchanged. A missing "/" or a non-number throws a RuntimeException,
     * which is swallowed. For "6/24" the fill is 472 * 6 / 24 = 118 px.
     */
    private static void progress(String value) {
        if (value == null) {
            return;
        }
        try {
            String[] p = value.split("/");
            int done = Integer.parseInt(p[0]), total = Integer.parseInt(p[1]);
            if (total < 1 || done < 0) {
                return;
            }
            // A new sprite is built on each call, and the same object goes into both sprite slots.
            Sprite s = panel(472, 2, 0x314252, false);
            // The multiply is done in long to avoid int overflow, and the result is capped at 472
            // when done exceeds total.
            int fill = Math.min(472, (int) (472L * done / total));
            for (int y = 0; y < 2; y++) {
                Arrays.fill(s.myPixels, y * 472, y * 472 + fill, TEAL);
            }
            Widget.interfaceCache[61821].enabledSprite = s;
            Widget.interfaceCache[61821].disabledSprite = s;
        } catch (RuntimeException ignored) {
        }
    }

    public static void onText(String value, int id) {
        // Either control id sets the on/off state and the legacy flag before any of the remapping
        // below runs.
        if (id == 61898 || id == 64198) {
            active = "tour:on".equals(value);
            legacy = id == 64198;
            // Changes the id field of widgets 61801, 61803, 61804 and 61805 to 64101, 64103, 64104
            // and 64105 in legacy mode; their cache slots stay at 618xx.
            for (int tab : new int[]{1, 3, 4, 5}) {
                Widget.interfaceCache[61800 + tab].id = (legacy ? 64100 : 61800) + tab;
            }
            // In legacy mode the Chapters button is not clickable and its label reads "Guide".
            Widget.interfaceCache[61806].atActionType = legacy ? 0 : 1;
            Widget.interfaceCache[61807].defaultText = legacy ? "Guide" : "Chapters";
            // Switching off drops the tour panel from the back dialogue, whether it shows as PANEL
            // or as 64100.
            if (!active && Client.instance != null &&
                    (Client.instance.backDialogueId == PANEL || Client.instance.backDialogueId == 64100)) {
                Client.instance.backDialogueId = -1;
            }
            if (!active) {
                legacy = false;
            }
        }
        int target = id;
        // In legacy mode, text for 64102 and 64110 to 64117 is copied to the id 2300 lower. 64110
        // goes to the title 61810, and 64102 goes to the Next label 61802; other ids pass through
        // unchanged.
        if (legacy) {
            if (id == 64102 || id >= 64110 && id <= 64117) {
                target = id - 2300;
            }
            // Text for 64110 also rewrites the section label and blanks the page counter.
            if (id == 64110) {
                Widget.interfaceCache[61818].defaultText = "PLANET PROGRESS / GUIDED TOUR";
                Widget.interfaceCache[61819].defaultText = "";
            }
            if (target != id) {
                Widget.interfaceCache[target].defaultText = value;
            }
        }
        // A Next label that starts with "@red@" makes the Next button unclickable; any other value
        // makes it clickable again.
        if (target == 61802) {
            Widget.interfaceCache[61801].atActionType = value != null && value.startsWith("@red@") ? 0 : 1;
        }
        if (id == 61899) {
            progress(value);
        }
        // Chapter status text that starts with "Reach " disables the card button 20 ids higher;
        // for example, text for 61923 controls 61943.
        if (id >= 61920 && id < 61927) {
            Widget.interfaceCache[id + 20].atActionType = value != null && value.startsWith("Reach ") ? 0 : 1;
        }
    }

    /**
     * True only for the local player, and only while the tour is active.
     */
    public static boolean hide(Player player) {
        return active && player == Client.localPlayer;
    }

    public static void logout() {
        active = false;
        legacy = false;
    }

    /**
     * While active, sets backDialogueId to PANEL on every call. In legacy mode it also swaps an
     * open 64200 interface for COMMANDS and gives the close button the id 64201.
     */
    public static void tick() {
        if (active && Client.instance != null) {
            Client.instance.backDialogueId = PANEL;
            if (legacy && Client.openInterfaceId == 64200) {
                Client.openInterfaceId = COMMANDS;
            }
            Widget.interfaceCache[61961].id = legacy ? 64201 : 61961;
        }
    }
}
