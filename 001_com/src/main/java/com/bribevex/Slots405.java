/*
 * Client-side Planet Pots slot machine: it supplies a booth object definition, builds the slot
 * interface through Roulette401 helpers, and draws a 480x210 machine screen image into widget
 * 62350. Text messages handled by receive update shared static state (phase, bet, grid, cash,
 * pots, timing), and tick then repaints through screen. Screen picks the reel, hold-board, wheel,
 * pop and collect drawings from phase, mask and the time since started. The shared widgets only
 * exist after install runs; until then tick and autoStatus return early. booth adds a panel
 * coloured from the marquee image to the booth model and caches the result per base model.
 */
package com.bribevex;

import com.bribevex.cache.def.ObjectDefinition;
import com.bribevex.entity.model.Model;
import com.bribevex.graphics.sprite.Sprite;
import com.bribevex.graphics.widget.Widget;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.WeakHashMap;

/** Planet Pots slot machine: booth object, interface and the rendered machine screen. */
public final class Slots405 {
    /**
     * Root interface id; install reserves widget ids 62300 to 62499 and fails if any of them is
     * already taken.
     */
    public static final int ROOT = 62300;
    public static final int OBJECT = 32760;
    /**
     * Holds "off", "stopping", or a count string that autoStatus accepted in the range -1 to
     * 10000.
     */
    static String autoState = "off";
    /**
     * Id of the text widget reading SPIN, found by install in 62400 to 62419; stays 0 if none is
     * found, and autoStatus then skips relabelling.
     */
    static int spinLabel;
    /**
     * Server phase, 0 to 9 after receive's check: 0 and 1 draw reels and flying pot symbols, 2, 6,
     * 7 and 9 draw the hold board, 3 and 4 draw the wheel, 8 draws the pot pop, and 6 adds the
     * jackpot banner.
     */
    static int phase = 5;
    static int bet = 500;
    /**
     * Bit i marks pot i; bit 0 also raises the respin reset count shown from 3 to 4, and bit 2
     * makes spinning hold cells show HOT.
     */
    static int mask = -1;
    /**
     * In phase 0 this is the number of landed reels (clamped by stopped); in phase 9 columns at or
     * past this index animate their empty cells.
     */
    static int left = 3;
    /**
     * Wheel result used as an index into the five wheel names.
     */
    static int tier = -1;
    /**
     * Round identifier; receive keeps the previous cash as before only while the serial is
     * unchanged.
     */
    static String serial = "";
    /**
     * Fifteen cells in row-major order, three rows of five reels; receive accepts values -1 to 9,
     * and symbol draws -1 as item 4.
     */
    static int[] grid = new int[15];
    static int[] kinds = new int[15];
    static int[] markers = {0};
    static int[] remaining = {0};
    /**
     * Fifteen entries for one hold board or thirty for two; the length alone selects the two-board
     * layout.
     */
    static long[] cash = new long[15];
    static long[] before = new long[15];
    /**
     * Started is the local time the current animation began, last is the time of the last repaint,
     * used to throttle tick.
     */
    static long started, last, collected;
    static boolean superMode;
    /**
     * Per-pot fill count, compared against potCap; receive allows up to potCap + 15.
     */
    static int[] heat = new int[3];
    static int potCap = 24;
    static {
        Arrays.fill(grid, -1);
    }
    final static Color yellow = new Color(0xf3c767);
    final static Color[] color = {new Color(0x2fd68a), new Color(0xf95745), new Color(0xbd70ff)};
    /**
     * Caches combined booth models keyed weakly by the base model.
     */
    final static Map<Model, Model> booths = new WeakHashMap<>();
    static ObjectDefinition booth;
    /**
     * Returns null for any id except OBJECT and builds the definition once. Every non-static field
     * of definition 6943 is copied by reflection; int[], String[] and short[] arrays are cloned so
     * edits to the copy's arrays leave the source's arrays untouched, while other objects are
     * shared. Any reflection failure becomes an IllegalStateException.
     */
    public static ObjectDefinition definition(int id) {
        if (id != OBJECT) return null;
        if (booth != null) return booth;
        ObjectDefinition source = ObjectDefinition.lookup(6943), copy = new ObjectDefinition();
        try {
            for (Field field : ObjectDefinition.class.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) continue;
                field.setAccessible(true);
                Object value = field.get(source);
                if (value instanceof int[]) value = ((int[]) value).clone();
                else if (value instanceof String[]) value = ((String[]) value).clone();
                else if (value instanceof short[]) value = ((short[]) value).clone();
                field.set(copy, value);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Slot booth clone", e);
        }
        // These overrides run after the copy so they replace the values taken from the source
        // definition.
        copy.type = OBJECT;
        copy.name = "Planet Pots slot machine";
        copy.description = "A Blood Money slot machine with three bonus pots.";
        copy.interactions = new String[]{"Play", null, null, null, null};
        copy.isInteractive = true;
        copy.minimapFunction = -1;
        copy.mapscene = -1;
        copy.contouredGround = false;
        copy.delayShading = false;
        return booth = copy;
    }

    /**
     * Grows the interface cache to 66000 slots if it is shorter, then throws if any id from 62300
     * to 62499 is already used, so a second call throws after the first has filled those slots.
     */
    public static void install() {
        if (Widget.interfaceCache.length < 66_000)
            Widget.interfaceCache = Arrays.copyOf(Widget.interfaceCache, 66_000);
        for (int i = ROOT; i < 62_500; i++)
            if (Widget.interfaceCache[i] != null) throw new IllegalStateException("Slot widget collision " + i);
        // Decoration widgets created by the helpers are numbered from 62400, which is the range
        // later searched for the SPIN label.
        Roulette401.decoration = 62_400;
        Roulette401.begin(ROOT);
        Roulette401.rect(62_420, 12, 12, 488, 310, 0x27131c);
        Roulette401.text(62_301, 256, 16, 480, "PLANET POTS", 2, 0xffdb87);
        Roulette401.text(62_302, 256, 36, 480, "243 ways | Three colored pots combine", 0, 0xffffff);
        Roulette401.image(62_350, 16, 52, 480, 210);
        Roulette401.text(62_303, 128, 265, 240, "Balance: 0 BM", 0, 0xffffff);
        Roulette401.text(62_304, 384, 265, 240, "Wager: 500 BM", 0, 0xffdb87);
        Roulette401.text(62_305, 256, 279, 480, "YUMMY: 4 respins   UPSIZED: 2 boards   SPICY: peppers", 0, 0xffffff);
        Roulette401.text(62_306, 128, 293, 240, "Free spins:0 at500 BM", 0, 0xcba2ff);
        Roulette401.text(62_307, 384, 293, 240, "Last payout:0 BM", 0, 0xffdb87);
        String[] labels = {"SPIN", "Bet -", "Bet +", "Set bet", "Rules", "Close"};
        // Six buttons 80 px apart starting at x 17, so button 2 (Bet +) sits at x 177; the first
        // gets a gold fill, the last a red fill, the rest share one colour.
        for (int i = 0; i < 6; i++) Roulette401.button(62_310 + i, 17 + i * 80, 309, 77, 18, labels[i], i == 0 ? 0x99752c : i == 5 ? 0x743348 : 0x4a303e);
        Widget spin = Widget.interfaceCache[62_310];
        spin.type = 5;
        spin.atActionType = 0;
        // Both sprite fields point at one sprite, so filling its pixels here and in autoStatus
        // recolours the button in either state.
        spin.disabledSprite = spin.enabledSprite = new Sprite(77, 18);
        Arrays.fill(spin.disabledSprite.myPixels, 0x99752c);
        spin.actions = new String[]{"Spin", "Autoplay", "Autoplay X", "Stop autoplay"};
        // Scans the decoration range for a text of exactly SPIN; if several match, the last one
        // found is kept.
        for (int i = 62_400; i < 62_420; i++) if (Widget.interfaceCache[i] != null && "SPIN".equals(Widget.interfaceCache[i].defaultText)) spinLabel = i;
        Roulette401.finish();
        // Sets the idle actions, label and colour, then tick(null) draws the first screen; a null
        // client skips the open-interface check.
        autoStatus("off");
        tick(null);
    }

    /**
     * Accepts "off", "stopping" or an integer from -1 to 10000; anything else returns before
     * autoState changes. While active, the spin button keeps only the stop action, its label reads
     * STOP or STOPPING..., and its fill turns red.
     */
    static void autoStatus(String value) {
        if (!"off".equals(value) && !"stopping".equals(value)) try {
            int count = Integer.parseInt(value);
            if (count < -1 || count > 10_000) return;
        } catch (NumberFormatException e) {
            return;
        }
        autoState = value;
        boolean active = !"off".equals(value);
        Widget spin = Widget.interfaceCache[62_310];
        if (spin == null) return;
        spin.actions = active ? new String[]{null, null, null, "Stop autoplay"} : new String[]{"Spin", "Autoplay", "Autoplay X", "Stop autoplay"};
        if (spinLabel > 0) Widget.interfaceCache[spinLabel].defaultText =
            "stopping".equals(value) ? "STOPPING..." : active ? "STOP" : "SPIN";
        Arrays.fill(spin.disabledSprite.myPixels, active ? 0x9c3d48 : 0x99752c);
    }

    /**
     * Returns true when the message belongs to this machine (widget 62348 with "slots-auto:", or
     * widget 62349 with "slots:"), including malformed ones, whose parse errors are swallowed;
     * false lets other handlers see the text.
     */
    public static boolean receive(Client client, String text, int widgetId) {
        if (widgetId == 62_348 && text.startsWith("slots-auto:")) {
            // Strips the 11-character "slots-auto:" prefix and passes the rest on as the autoplay
            // state.
            autoStatus(text.substring(11));
            return true;
        }
        if (widgetId != 62_349 || !text.startsWith("slots:")) return false;
        // slots:serial:phase:bet:mask:left:tier:elapsed:grid:cash:kinds:markers:remaining:super:collected[:heat:potCap]
        try {
            // The -1 limit keeps trailing empty fields, so the field count is exact: 15 fields, or
            // 17 when heat and potCap are appended.
            String[] p = text.split(":", -1);
            if (p.length != 15 && p.length != 17) return true;
            int phase = Integer.parseInt(p[2]), bet = Integer.parseInt(p[3]), mask = Integer.parseInt(p[4]),
                    tier = Integer.parseInt(p[6]);
            // The 15-field form leaves every pot at 0 with a cap of 24.
            int[] heat = p.length == 17 ? parseInts(p[15]) : new int[3];
            int potCap = p.length == 17 ? Integer.parseInt(p[16]) : 24;
            if (heat.length != 3 || potCap < 1 || potCap > 1_000) return true;
            for (int value : heat) if (value < 0 || value > potCap + 15) return true;
            int[] grid = parseInts(p[8]), kinds = parseInts(p[10]), markers = parseInts(p[11]), remaining = parseInts(p[12]);
            long[] cash = parseLongs(p[9]);
            long startedMillis = Long.parseLong(p[7]), collectedTotal = Long.parseLong(p[14]);
            // The range checks run before the shared fields are overwritten: bet 500 to 10000, a
            // 15-cell grid, cash of 15 or 30, kinds either one value or one per cash cell, and one
            // or two markers and remaining counts (one per board).
            if (phase < 0 || phase > 9 || bet < 500 || bet > 10_000 || grid.length != 15
                || (cash.length != 15 && cash.length != 30) || (kinds.length != 1 && kinds.length != cash.length)
                || (markers.length != 1 && markers.length != 2) || (remaining.length != 1 && remaining.length != 2))
                return true;
            for (int cell : grid) if (cell < -1 || cell > 9) return true;
            for (long value : cash) if (value < 0) return true;
            // Keeps the old cash only for the same serial and board size; otherwise an all-zero
            // array makes every positive cell count as new. For example, a cell going from 0 to
            // 2500 in the same round gets the white flash in hold.
            before = serial.equals(p[1]) && Slots405.cash.length == cash.length
                ? Slots405.cash.clone() : new long[cash.length];
            serial = p[1];
            Slots405.phase = phase;
            Slots405.bet = bet;
            Slots405.mask = mask;
            left = Integer.parseInt(p[5]);
            Slots405.tier = tier;
            // Converts the server's elapsed milliseconds into a local start time; a negative value
            // is treated as 0, so the animation starts now.
            started = System.currentTimeMillis() - Math.max(0, startedMillis);
            Slots405.grid = grid;
            Slots405.cash = cash;
            Slots405.kinds = kinds;
            Slots405.markers = markers;
            Slots405.remaining = remaining;
            superMode = "1".equals(p[13]);
            collected = collectedTotal;
            Slots405.heat = heat;
            Slots405.potCap = potCap;
            // Clearing last lets the following tick repaint at once instead of waiting out the 33
            // ms throttle.
            last = 0;
            tick(client);
            return true;
        } catch (RuntimeException ignored) {
            return true;
        }
    }

    /**
     * Splits on commas; trailing empty fields are dropped, and an empty string yields one empty
     * part whose parse throws NumberFormatException, which receive catches.
     */
    static int[] parseInts(String value) {
        String[] parts = value.split(",");
        int[] result = new int[parts.length];
        for (int i = 0; i < result.length; i++) result[i] = Integer.parseInt(parts[i]);
        return result;
    }

    static long[] parseLongs(String value) {
        String[] parts = value.split(",");
        long[] result = new long[parts.length];
        for (int i = 0; i < result.length; i++) result[i] = Long.parseLong(parts[i]);
        return result;
    }

    /**
     * Does nothing until install has created widget 62350, and, for a real client, unless ROOT is
     * the open interface. Repaints are limited to one per 33 ms, about 30 per second.
     */
    public static void tick(Client client) {
        if (Widget.interfaceCache == null || Widget.interfaceCache.length <= 62_350
            || Widget.interfaceCache[62_350] == null || client != null && Client.openInterfaceId != ROOT) return;
        long now = System.currentTimeMillis();
        if (now - last < 33) return;
        last = now;
        Roulette401.put(62_350, screen(now));
    }

    /**
     * Gives each image antialiased drawing and a bold 12-point sans-serif default font.
     */
    static Graphics2D gfx(BufferedImage image) {
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setFont(new Font("SansSerif", Font.BOLD, 12));
        return g;
    }

    /**
     * Treats x as the horizontal centre of the text and y as its baseline.
     */
    static void center(Graphics2D g, String text, int x, int y) {
        g.drawString(text, x - g.getFontMetrics().stringWidth(text) / 2, y);
    }

    /**
     * Formats to one decimal with the US locale: 1500 gives "1.5k", 2500000 gives "2.5m", 999
     * stays "999". The threshold tests the raw value, so 999999 rounds to "1000.0k".
     */
    static String money(long value) {
        return value >= 1_000_000 ? String.format(Locale.US, "%.1fm", value / 1_000_000.0)
            : value >= 1_000 ? String.format(Locale.US, "%.1fk", value / 1_000.0) : Long.toString(value);
    }

    /**
     * Later drawings cover earlier ones: background, the three pots, then either the hold board or
     * the reels, then the collect, pop, wheel or jackpot overlays for the current phase.
     */
    static BufferedImage screen(long now) {
        BufferedImage image = new BufferedImage(480, 210, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = gfx(image);
        g.setPaint(new GradientPaint(0, 0, new Color(0x3e142d), 0, 210, new Color(0x120b19)));
        g.fillRect(0, 0, 480, 210);
        // These are the phases that show the hold board; in them a pot whose mask bit is set is
        // drawn with the BONUS animation.
        boolean hold = phase == 2 || phase == 6 || phase == 7 || phase == 9;
        for (int i = 0; i < 3; i++) pot(g, 80 + i * 160, 16, i, hold && (mask & 1 << i) != 0, now);
        if (hold) hold(g, now); else reels(g, now);
        if (phase == 0 || phase == 1) collect(g, now);
        if (phase == 8) pop(g, now);
        if (phase == 3 || phase == 4) wheel(g, now);
        if (phase == 6) {
            g.setColor(new Color(30, 4, 30, 205));
            g.fillRoundRect(50, 68, 380, 92, 18, 18);
            g.setColor(yellow);
            g.setFont(new Font("Serif", Font.BOLD, 29));
            center(g, "HUGE JACKPOT!", 240, 107);
            g.setFont(new Font("SansSerif", Font.BOLD, 17));
            // The jackpot amount is 500 times the bet, so a 500 BM bet shows "250.0k BM".
            center(g, money(500L * bet) + " BM  /  500x", 240, 137);
        }
        g.dispose();
        // Pure white pixels are replaced with near-white
        for (int y = 0; y < 210; y++) for (int x = 0; x < 480; x++)
            if (image.getRGB(x, y) == 0xffffffff) image.setRGB(x, y, 0xfffefefe);
        return image;
    }

    /**
     * Draws a 5x3 grid of 88x46 cells whose origins are x 8 + 94*reel and y 43 + 49*row, so reel
     * 2, row 1 starts at (196, 92). The border turns yellow for 350 ms after a reel lands during
     * phases 0 and 1.
     */
    static void reels(Graphics2D g, long now) {
        for (int row = 0; row < 3; row++) for (int reel = 0; reel < 5; reel++) {
            int x = 8 + reel * 94, y = 43 + row * 49;
            g.setColor(new Color(0x5d2444));
            g.fillRoundRect(x, y, 88, 46, 8, 8);
            g.setColor((phase == 0 || phase == 1)
                   && reel < stopped() && reelAge(now, reel) < 350
                   ? yellow : new Color(0xb1844a));
            g.drawRoundRect(x, y, 88, 46, 8, 8);
            Shape old = g.getClip();
            // Clipping keeps scrolling and shaking symbols inside the cell; the clip is restored
            // at the end of each cell.
            g.clipRect(x + 2, y + 2, 84, 42);
            int item = grid[row * 5 + reel];
            if (phase == 0 && reel >= stopped()) {
                // Unlanded reels scroll one 49 px step every 95 ms, each reel offset by 95 ms. At
                // 190 ms elapsed, reel 0 row 0 gives spin 190, offset 0 and symbol 2, with symbol
                // 1 drawn one step above it.
                long spin = Math.max(0, now - started) + reel * 95;
                int offset = (int) (spin % 95) * 49 / 95;
                int symbol = (int) ((spin / 95) + row * 3 + reel) % 10;
                symbol(g, symbol, x + 44, y + 24 + offset, 32);
                symbol(g, (symbol + 9) % 10, x + 44, y - 25 + offset, 32);
            } else {
                long age = reelAge(now, reel);
                // A landed reel shakes along a sine of period 180 ms whose 5 px amplitude fades
                // linearly to zero at 280 ms.
                int shake = age >= 0 && age < 280 ? (int) (Math.sin(age * Math.PI / 90) * 5 * (1 - age / 280.0)) : 0;
                symbol(g, item, x + 44, y + 22 + shake, 32);
                // Pot symbols 6 to 8 show their cash value under the symbol when the cell holds a
                // positive amount.
                if (item >= 6 && item <= 8 && cash.length > row * 5 + reel && cash[row * 5 + reel] > 0) {
                    g.setFont(new Font("SansSerif", Font.BOLD, 10));
                    g.setColor(Color.WHITE);
                    center(g, money(cash[row * 5 + reel]), x + 44, y + 43);
                }
            }
            g.setClip(old);
        }
        g.setFont(new Font("SansSerif", Font.BOLD, 10));
        g.setColor(yellow);
        center(g, "243 WAYS  /  MATCH 3+ REELS FROM THE LEFT  /  WILD EXPANDS", 240, 204);
    }

    /**
     * Draws one hold board, or two smaller ones when cash has 30 entries. A single board starts at
     * y 63 with 39 px rows; two boards start at y 49 and 126 with 21 px rows.
     */
    static void hold(Graphics2D g, long now) {
        boolean upsized = cash.length == 30;
        int boards = upsized ? 2 : 1, height = upsized ? 21 : 39;
        long animationAge = Math.max(0, now - started);
        for (int board = 0; board < boards; board++) {
            int y0 = upsized ? 49 + board * 77 : 63, markerY = y0 - 7;
            // Clamping the index lets a single markers or remaining value serve both boards.
            int lit = markers[Math.min(board, markers.length - 1)];
            int respins = remaining[Math.min(board, remaining.length - 1)];
            g.setFont(new Font("SansSerif", Font.BOLD, 9));
            for (int col = 0; col < 5; col++) {
                int cx = 52 + 94 * col;
                // Bit col of the board's marker value lights that column's HUGE tab.
                boolean marked = (lit & 1 << col) != 0;
                g.setColor(marked ? yellow : new Color(0x694855));
                g.fillRoundRect(cx - 21, markerY - 7, 42, 9, 4, 4);
                if (marked) {
                    g.setColor(new Color(0x40172d));
                    center(g, "HUGE", cx, markerY + 1);
                }
            }
            for (int cell = 0; cell < 15; cell++) {
                int index = board * 15 + cell;
                int x = 8 + cell % 5 * 94, y = y0 + cell / 5 * height;
                int kind = index < kinds.length ? kinds[index] : 0;
                // A cell whose cash rose since the previous message gets a white border for the
                // first 650 ms after started.
                boolean underCash = before.length == cash.length
                    && cash[index] > before[index] && animationAge < 650;
                g.setColor(cash[index] > 0 ? new Color(0x714027) : new Color(0x382030));
                g.fillRoundRect(x, y, 88, height - 2, 6, 6);
                g.setColor(underCash ? Color.WHITE : cash[index] > 0 ? yellow : new Color(0x715161));
                g.drawRoundRect(x, y, 88, height - 2, 6, 6);
                // In phase 9, empty cells in columns at or past left keep rolling while the board
                // still has respins; each cell's phase is offset by column, row and board so they
                // do not move in step.
                if (phase == 9 && cell % 5 >= left && cash[index] == 0 && respins > 0) {
                    Shape oldClip = g.getClip();
                    g.clipRect(x + 2, y + 2, 84, height - 5);
                    long span = animationAge + cell % 5 * 53 + cell / 5 * 71 + board * 97;
                    int roll = (int) (span % 100) * height / 100;
                    for (int copy = -1; copy <= 1; copy++) {
                        int py = y + height / 2 + roll + copy * height;
                        // Cycles through four placeholder symbols; the +100 keeps the value
                        // positive when copy is -1 on the first frames.
                        int symbol = (int) (span / 100 + cell + board + copy + 100) % 4;
                        g.setColor(symbol == 3 ? new Color(0xff7659) : yellow);
                        g.setFont(new Font("SansSerif", Font.BOLD, upsized ? 10 : 14));
                        center(g, symbol == 3 && (mask & 4) != 0 ? "HOT" : symbol == 2 ? "CASH" : "●",
                               x + 44, py + 4);
                    }
                    g.setClip(oldClip);
                } else if (cash[index] > 0) {
                    g.setFont(new Font("SansSerif", Font.BOLD, upsized ? 11 : 16));
                    g.setColor(kind == 3 ? new Color(0xff7670) : new Color(0xffe7a1));
                    // Kind 1 and 2 label the amount MINI or MAJOR; kind 3 gets a "+" prefix and a
                    // translucent red tint over the cell.
                    String label = (kind == 1 ? "MINI " : kind == 2 ? "MAJOR " : kind == 3 ? "+ " : "")
                        + money(cash[index]);
                    center(g, label, x + 44, y + (height + 9) / 2);
                    if (kind == 3) { g.setColor(new Color(255, 70, 40, 80)); g.fillRoundRect(x, y, 88, height - 2, 6, 6); }
                } else { g.setColor(new Color(0x775366)); g.fillOval(x + 41, y + height / 2 - 3, 5, 5); }
            }
            if (!upsized) {
                g.setFont(new Font("SansSerif", Font.BOLD, 11));
                g.setColor(Color.WHITE);
                center(g, respins + " RESPINS  /  NEW CASH RESETS TO " + ((mask & 1) != 0 ? 4 : 3), 240, 196);
            }
        }
        g.setFont(new Font("SansSerif", Font.BOLD, 10));
        g.setColor(yellow);
        // Phase 7 drops the super prefix; the two-board layout adds both boards' respin counts
        // and, like phase 7, moves the line into a dark bar at the bottom.
        String total = phase == 7 ? "COLLECTED " + money(collected) + " BM"
            : (superMode ? "SUPER: FULL COLUMNS PAY 2x  /  " : "") + "COLLECTED " + money(collected) + " BM";
        if (upsized) total += "  /  RESPINS " + remaining[0] + " | " + remaining[Math.min(1, remaining.length - 1)];
        if (upsized || phase == 7) { g.setColor(new Color(0x1c0a17)); g.fillRect(0, 198, 480, 12); g.setColor(yellow); center(g, total, 240, 208); }
        else center(g, total, 240, 49);
    }

    /**
     * In phase 3 the highlight moves to the next name every 95 ms while the five ovals turn around
     * (125, 123) at one radian per 250 ms; in phase 4 the ring stops and tier is highlighted.
     */
    static void wheel(Graphics2D g, long now) {
        g.setColor(new Color(20, 4, 24, 240));
        g.fillRoundRect(20, 39, 440, 168, 16, 16);
        String[] names = {"SUPER", "MINI", "MAJOR", "HUGE", "5 FREE"};
        int shown = phase == 4 ? tier : (int) (Math.max(0, now - started) / 95) % 5;
        double angleOffset = phase == 3 ? (now - started) / 250.0 : 0;
        for (int i = 0; i < 5; i++) {
            double angle = -Math.PI / 2 + i * 2 * Math.PI / 5 + angleOffset;
            int x = 125 + (int) (Math.cos(angle) * 52), y = 123 + (int) (Math.sin(angle) * 52);
            g.setColor(i == shown ? yellow : new Color(0x69425d));
            g.fillOval(x - 30, y - 15, 60, 30);
            g.setColor(i == shown ? new Color(0x35132b) : Color.WHITE);
            g.setFont(new Font("SansSerif", Font.BOLD, 10));
            center(g, names[i], x, y + 4);
        }
        g.setColor(yellow);
        g.fillOval(111, 109, 28, 28);
        g.setColor(new Color(0x3b1831));
        g.setFont(new Font("Serif", Font.BOLD, 19));
        center(g, "P", 125, 130);
        g.setColor(yellow);
        g.setFont(new Font("Serif", Font.BOLD, 21));
        center(g, "SUPER LANTERN", 328, 80);
        g.setFont(new Font("SansSerif", Font.BOLD, 16));
        // The name lookup clamps tier into 0 to 4; the highlight above compares tier directly, so
        // an out-of-range tier highlights no oval.
        center(g, phase == 3 ? "WHEEL SPINNING" : names[Math.max(0, Math.min(4, tier))], 328, 117);
        g.setFont(new Font("SansSerif", Font.BOLD, 11));
        g.setColor(Color.WHITE);
        // Jackpot tiers show the bet multiplied by 5, 50 or 500, so tier 2 with a 1000 BM bet
        // shows "50.0k BM".
        center(g, phase == 3 ? "Jackpots are a chance" : tier == 0 ? "Full-column collections pay 2x"
            : tier == 4 ? "Five spins at this wager" : money((long) bet * (tier == 1 ? 5 : tier == 2 ? 50 : 500)) + " BM", 328, 144);
        center(g, "MINI 5x  /  MAJOR 50x  /  HUGE 500x", 328, 171);
    }

    /**
     * In phase 0 the count of landed reels is left clamped to 0 to 5; every other phase treats all
     * five reels as landed.
     */
    static int stopped() {
        return phase == 0 ? Math.max(0, Math.min(5, left)) : 5;
    }

    /**
     * Time since a reel landed: reels land 720 ms apart, and the last landed reel's age equals the
     * elapsed time. With left 3 and 100 ms elapsed, reels 2, 1 and 0 are 100, 820 and 1540 ms old.
     * Outside phases 0 and 1 it returns 100000 so every landing effect has already finished.
     */
    static long reelAge(long now, int reel) {
        boolean stopping = phase == 0 || phase == 1;
        return stopping ? Math.max(0, now - started) + (stopped() - 1 - reel) * 720L : 100_000;
    }

    /**
     * Time after landing at which a pot symbol reaches its pot: the 100 ms delay plus 120 ms per
     * row used by collect, plus its 650 ms flight, so row 2 arrives at 990 ms.
     */
    static long arrival(int row) {
        return 100 + row * 120 + 650;
    }

    /**
     * Starts from heat and, during the reel phases, subtracts each matching symbol that has not
     * reached the pot yet, easing its unit in over 180 ms. With heat 10, cap 24 and one symbol 90
     * ms past arrival, the amount is 9.5 / 24, about 0.40.
     */
    static double fill(int pot, long now) {
        double amount = heat[pot];
        if (phase == 0 || phase == 1)
            for (int reel = 0; reel < stopped(); reel++)
                for (int row = 0; row < 3; row++)
                    if (grid[row * 5 + reel] == 6 + pot) {
                        long age = reelAge(now, reel) - arrival(row);
                        if (age < 0) amount -= 1;
                        else if (age < 180) amount -= 1 - age / 180.0;
                    }
        // The fraction is clamped to 0 to 1 before the phase overrides below.
        amount = Math.max(0, Math.min(1, amount / potCap));
        if (phase == 8 && !superMode && (mask & 1 << pot) != 0) {
            double progress = Math.min(1, Math.max(0, now - started) / 450.0);
            // An opening pot fills the rest of the way over 450 ms with a cubic ease-out.
            amount += (1 - amount) * (1 - Math.pow(1 - progress, 3));
        }
        if ((phase == 2 || phase == 6 || phase == 7 || phase == 9) && (mask & 1 << pot) != 0) amount = 1;
        return amount;
    }

    /**
     * Strength of the most recent arrival at this pot, 1 at arrival and falling linearly to 0 over
     * 300 ms; always 0 outside phases 0 and 1.
     */
    static double impact(int pot, long now) {
        double best = 0;
        if (phase != 0 && phase != 1) return 0;
        for (int reel = 0; reel < stopped(); reel++)
            for (int row = 0; row < 3; row++) {
                if (grid[row * 5 + reel] != 6 + pot) continue;
                long age = reelAge(now, reel) - arrival(row);
                if (age >= 0 && age < 300) best = Math.max(best, 1 - age / 300.0);
            }
        return best;
    }

    static void pot(Graphics2D g, int rawX, int y, int pot, boolean animate, long now) {
        Color shade = color[pot];
        double amount = fill(pot, now), hit = impact(pot, now);
        long active = Math.max(0, now - started);
        boolean opening = phase == 8 && !superMode && (mask & 1 << pot) != 0;
        // A fresh arrival shakes the pot up to 3 px; an opening pot also wobbles up to 4 px
        // between 400 and 1000 ms.
        int x = rawX + (int) (hit * Math.sin(active * 0.09) * 3)
            + (opening && active > 400 && active < 1_000 ? (int) (Math.sin(active * 0.08) * 4) : 0);
        g.setColor(new Color(0x120b12));
        g.fillOval(x - 55, y - 12, 110, 36);
        g.setColor(new Color(0xb4945b));
        g.drawArc(x - 52, y - 3, 22, 18, 70, 220);
        g.drawArc(x + 30, y - 3, 22, 18, -100, 220);
        g.setColor(new Color(0x86714c));
        g.fillRoundRect(x - 44, y - 11, 88, 30, 15, 15);
        g.setColor(new Color(0x211625));
        g.fillRoundRect(x - 40, y - 8, 80, 24, 12, 12);
        Shape clip = g.getClip();
        g.clip(new RoundRectangle2D.Double(x - 40, y - 8, 80, 24, 12, 12));
        // The liquid height is the fill fraction of the 24 px interior, drawn from the bottom up.
        int fillHeight = (int) (24 * amount);
        g.setPaint(new GradientPaint(x, y + 16 - fillHeight, shade.brighter(), x, y + 16, shade.darker()));
        g.fillRect(x - 40, y + 16 - fillHeight, 80, fillHeight + 1);
        if (fillHeight > 0) {
            g.setColor(new Color(shade.getRed(), shade.getGreen(), shade.getBlue(), 170));
            for (int i = 0; i < 6; i++)
                g.drawOval(x - 32 + i * 12, y + 15 - (int) ((now / 30.0 + i * 7) % Math.max(1, fillHeight)), 4, 3);
        }
        g.setClip(clip);
        g.setColor(shade);
        g.drawRoundRect(x - 40, y - 8, 80, 24, 12, 12);
        // An opening pot's lid starts rising at 850 ms and reaches its 25 px cap at 1225 ms.
        int lift = opening && active > 850 ? (int) Math.min(25, (active - 850) / 15.0) : 0;
        g.setColor(new Color(0x372537));
        g.fillOval(x - 46, y - 13 - lift, 92, 11);
        g.setColor(hit > 0 || animate || opening ? yellow : shade);
        g.drawOval(x - 46, y - 13 - lift, 92, 11);
        g.setColor(new Color(0xfff3dd));
        g.setFont(new Font("SansSerif", Font.BOLD, 10));
        center(g, new String[]{"YUMMY", "UPSIZED", "SPICY"}[pot], x, y + 2);
        g.setFont(new Font("SansSerif", Font.BOLD, 9));
        // The count is the fill fraction rounded back to units and capped at potCap, so it tracks
        // the easing arrivals rather than the raw heat.
        center(g, opening ? "POP!" : animate ? "BONUS" : Math.min(potCap, (int) Math.round(amount * potCap)) + " / " + potCap, x, y + 13);
        if (hit > 0) {
            g.setColor(new Color(255, 233, 139, (int) (hit * 220)));
            int size = 12 + (int) ((1 - hit) * 22);
            g.drawOval(x - size, y - 8 - size / 3, size * 2, size * 2 / 3);
        }
        if (animate || opening) {
            g.setColor(new Color(255, 220, 90, 180));
            for (int i = 0; i < 7; i++)
                g.fillOval(x - 35 + i * 11, y - 13 - (int) (Math.abs(Math.sin(now / 150.0 + i)) * 10) - lift, 3, 5);
        }
    }

    /**
     * Animates each landed pot symbol flying from its reel cell to its pot over 650 ms, starting
     * 100 ms plus 120 ms per row after landing. Position follows smoothstep easing from (52 +
     * 94*reel, 65 + 49*row) to (80 + 160*pot, 9), lifted by a 26 px sine arc, with four trailing
     * dots at earlier progress values.
     */
    static void collect(Graphics2D g, long now) {
        for (int reel = 0; reel < stopped(); reel++)
            for (int row = 0; row < 3; row++) {
                int symbol = grid[row * 5 + reel];
                if (symbol < 6 || symbol > 8) continue;
                long age = reelAge(now, reel) - 100 - row * 120;
                if (age < 0 || age > 650) continue;
                double progress = age / 650.0, curve = progress * progress * (3 - 2 * progress);
                int sx = 52 + 94 * reel, sy = 65 + 49 * row, tx = 80 + 160 * (symbol - 6);
                int x = (int) (sx + (tx - sx) * curve);
                int y = (int) (sy + (9 - sy) * curve - 26 * Math.sin(Math.PI * progress));
                for (int tail = 4; tail >= 1; tail--) {
                    double old = Math.max(0, progress - tail * 0.035), ease = old * old * (3 - 2 * old);
                    int ox = (int) (sx + (tx - sx) * ease);
                    int oy = (int) (sy + (9 - sy) * ease - 26 * Math.sin(Math.PI * old));
                    Color shade = color[symbol - 6];
                    g.setColor(new Color(shade.getRed(), shade.getGreen(), shade.getBlue(), 150 - tail * 25));
                    g.fillOval(ox - 3, oy - 3, 6, 6);
                }
                symbol(g, symbol, x, y, 18);
                g.setColor(yellow);
                g.drawLine(x - 12, y, x - 8, y);
                g.drawLine(x + 8, y, x + 12, y);
            }
    }

    /**
     * Dims the board and bursts 18 particles from each popped pot, or from the centre in super
     * mode; the burst grows from 600 ms to 1700 ms, and a gold wash fades in from 1400 ms to alpha
     * 100 at 1800 ms.
     */
    static void pop(Graphics2D g, long now) {
        long age = Math.max(0, now - started);
        g.setColor(new Color(18, 3, 24, 170));
        g.fillRoundRect(3, 43, 474, 154, 12, 12);
        for (int pot = 0; pot < 3; pot++) {
            if ((mask & 1 << pot) == 0) continue;
            int source = superMode ? 240 : 80 + pot * 160;
            double burst = Math.min(1, Math.max(0, age - 600) / 1_100.0);
            for (int particle = 0; particle < 18; particle++) {
                double angle = particle * Math.PI * 2 / 18;
                int radius = (int) (15 + burst * 100);
                int x = source + (int) (Math.cos(angle) * radius);
                int y = 22 + (int) (Math.sin(angle) * radius * 0.6 + burst * 80);
                g.setColor(new Color(color[pot].getRed(), color[pot].getGreen(), color[pot].getBlue(),
                        (int) (210 * (1 - burst * 0.7))));
                g.fillOval(x - 3, y - 3, 6, 6);
            }
        }
        StringJoiner names = new StringJoiner(" + ");
        for (int pot = 0; pot < 3; pot++) if ((mask & 1 << pot) != 0)
            names.add(new String[]{"YUMMY", "UPSIZED", "SPICY"}[pot]);
        g.setColor(yellow);
        g.setFont(new Font("Serif", Font.BOLD, 20));
        center(g, (superMode ? "SUPER " : "") + names.toString(), 240, 106);
        g.setFont(new Font("SansSerif", Font.BOLD, 13));
        g.setColor(new Color(0xfff3dd));
        center(g, superMode ? "SUPER BONUS OPENING" : age < 700 ? "THE POTS ARE POPPING!" : "BONUS OPENING", 240, 134);
        g.setFont(new Font("SansSerif", Font.BOLD, 10));
        center(g, "GET READY FOR HOLD & RESPIN", 240, 157);
        if (age > 1_400) {
            int fade = (int) (Math.min(1, (age - 1_400) / 400.0) * 100);
            g.setColor(new Color(255, 211, 112, fade));
            g.fillRoundRect(3, 43, 474, 154, 12, 12);
        }
    }

    /**
     * Items 0, 1, 2 and 5 are letters, 3 and 4 are shapes, 6 to 8 are pot coins and 9 is a framed
     * block; an item below 0 is drawn as item 4. The empty text entries are never reached because
     * items 3 and 4 are handled earlier.
     */
    static void symbol(Graphics2D g, int item, int x, int y, int size) {
        if (item < 0) item = 4;
        if (item == 9) {
            g.setColor(yellow);
            g.fillRoundRect(x - 12, y - 16, 24, 30, 8, 8);
            g.setColor(new Color(0xd14137));
            g.fillRoundRect(x - 9, y - 13, 18, 24, 6, 6);
            g.setColor(yellow);
            g.drawLine(x, y - 20, x, y - 17);
            g.drawLine(x, y + 14, x, y + 19);
        } else if (item >= 6 && item <= 8) {
            Color shade = color[item - 6];
            g.setColor(shade.darker());
            g.fillOval(x - size / 2 - 2, y - size / 2 - 2, size + 4, size + 4);
            g.setColor(shade);
            g.fillOval(x - size / 2, y - size / 2, size, size);
            g.setColor(Color.WHITE);
            g.setFont(new Font("SansSerif", Font.BOLD, 10));
            center(g, new String[]{"YUM", "UP", "HOT"}[item - 6], x, y + 4);
        } else if (item == 3) {
            g.setColor(new Color(0xf9e9bc));
            g.fillArc(x - 18, y - 13, 36, 29, 0, 180);
            g.setColor(new Color(0xb87d48));
            for (int line = -10; line <= 10; line += 5) g.drawLine(x + line, y - 8, x + line, y + 1);
            g.setColor(new Color(0x6bb16c));
            g.fillOval(x - 7, y + 4, 14, 5);
        } else if (item == 4) {
            g.setColor(new Color(0xff6c4c));
            Polygon star = new Polygon();
            for (int point = 0; point < 10; point++) {
                double angle = -Math.PI / 2 + point * Math.PI / 5;
                int radius = point % 2 == 0 ? 18 : 8;
                star.addPoint(x + (int) (Math.cos(angle) * radius), y + (int) (Math.sin(angle) * radius));
            }
            g.fillPolygon(star);
            g.setColor(yellow);
            g.drawPolygon(star);
        } else {
            g.setFont(new Font("Serif", Font.BOLD, item == 5 ? size - 5 : size));
            String[] text = {"A", "K", "Q", "", "", "W"};
            Color[] styles = {new Color(0xff7cab), new Color(0x8bd0ff), new Color(0xc297ff),
                yellow, yellow, new Color(0xffe9aa)};
            g.setColor(new Color(0x11080f));
            center(g, text[item], x + 1, y + size / 3 + 2);
            g.setColor(styles[item]);
            center(g, text[item], x, y + size / 3);
        }
    }

    /**
     * Builds the 96x72 image that booth samples for its panel colours.
     */
    static BufferedImage marquee() {
        BufferedImage image = new BufferedImage(96, 72, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = gfx(image);
        g.setColor(new Color(0x260b27));
        g.fillRect(0, 0, 96, 72);
        g.setColor(yellow);
        g.drawRect(0, 0, 95, 71);
        g.setFont(new Font("SansSerif", Font.BOLD, 13));
        center(g, "POTS", 48, 15);
        for (int pot = 0; pot < 3; pot++) {
            g.setColor(color[pot]);
            g.fillOval(16 + pot * 29, 19, 10, 7);
            g.setColor(new Color(0xf9e5ac));
            g.fillRoundRect(9 + pot * 28, 30, 24, 31, 4, 4);
            g.setColor(new Color(0xa22847));
            g.setFont(new Font("Serif", Font.BOLD, 27));
            center(g, "7", 21 + pot * 28, 55);
        }
        g.setColor(yellow);
        for (int i = 0; i < 10; i++) g.fillOval(4 + i * 10, 65, 3, 3);
        g.dispose();
        return image;
    }

    // Packs an RGB colour as 6-bit hue, 3-bit saturation and 7-bit lightness for model faces
    static int hsl(int rgb) {
        // The HSB saturation is turned into HSL saturation. White gives lightness 1, saturation 0
        // and a lightness field clamped from 128 to 126; black gets the floor of 2.
        float[] hsb = Color.RGBtoHSB(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, null);
        double brightness = hsb[2], minimum = brightness * (1.0F - hsb[1]);
        double lightness = (brightness + minimum) / 2;
        double saturation = brightness == minimum ? 0 : (brightness - minimum) / (1 - Math.abs(2 * lightness - 1));
        return Math.min(63, (int) (hsb[0] * 64)) << 10 | Math.min(7, (int) (saturation * 8)) << 7
            | Math.max(2, Math.min(126, (int) (lightness * 128)));
    }

    // Adds a two-sided panel coloured from the marquee image to the booth model
    public static Model booth(Model base, ObjectDefinition definition, int rotation) {
        // Returns the base unchanged for other object types. The cache lookup uses only the base
        // model as key.
        if (base == null || definition.type != OBJECT) return base;
        Model cached = booths.get(base);
        if (cached != null) return cached;
        BufferedImage image = marquee();
        // A 32x24 grid of cells per side, each cell a quad of two triangles, gives 768 cells, 6144
        // vertices and 3072 triangles over both sides.
        int cols = 32, rows = 24, start = 0, face = 0, cells = cols * rows;
        Model panel = new Model(0, new Model[0]);
        panel.face_priority = 3;
        panel.numVertices = cells * 4 * 2;
        panel.numTriangles = cells * 4;
        panel.vertexX = new int[panel.numVertices];
        panel.vertexY = new int[panel.numVertices];
        panel.vertexZ = new int[panel.numVertices];
        panel.facePointA = new int[panel.numTriangles];
        panel.facePointB = new int[panel.numTriangles];
        panel.facePointC = new int[panel.numTriangles];
        panel.triangleColours = new short[panel.numTriangles];
        for (int sideIndex = 0; sideIndex < 2; sideIndex++) for (int row = 0; row < rows; row++)
            for (int col = 0; col < cols; col++) {
                // The panel spans x -46 to 46 and y -204 to -132 at z ±10; integer division
                // spreads the rounding, so column 1 spans x -44 to -41.
                int x0 = -46 + col * 92 / cols, x1 = -46 + (col + 1) * 92 / cols;
                int y0 = -204 + row * 72 / rows, y1 = -204 + (row + 1) * 72 / rows;
                int z = sideIndex == 0 ? 10 : -10;
                int[] xs = {x0, x1, x1, x0}, ys = {y0, y0, y1, y1};
                for (int k = 0; k < 4; k++) {
                    panel.vertexX[start + k] = xs[k];
                    panel.vertexY[start + k] = ys[k];
                    panel.vertexZ[start + k] = z;
                }
                // Takes one image pixel per cell, every third pixel in each direction for the
                // 96x72 marquee.
                int source = image.getRGB(col * image.getWidth() / cols, row * image.getHeight() / rows);
                int colour = hsl(source);
                panel.facePointA[face] = start;
                // The back side swaps the second and third points so its triangles face the
                // opposite way.
                panel.facePointB[face] = sideIndex == 0 ? start + 1 : start + 2;
                panel.facePointC[face] = sideIndex == 0 ? start + 2 : start + 1;
                panel.triangleColours[face++] = (short) colour;
                panel.facePointA[face] = start;
                panel.facePointB[face] = sideIndex == 0 ? start + 2 : start + 3;
                panel.facePointC[face] = sideIndex == 0 ? start + 3 : start + 2;
                panel.triangleColours[face++] = (short) colour;
                start += 4;
            }
        // Only the low two bits of rotation count, giving zero to three quarter turns before
        // lighting.
        for (int step = 0; step < (rotation & 3); step++) panel.rotate90Degrees();
        panel.light(96, 768, -50, -10, -50, true);
        Model combined = new Model(new Model[]{base, panel});
        booths.put(base, combined);
        return combined;
    }
}
