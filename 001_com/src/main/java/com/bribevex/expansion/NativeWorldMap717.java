/*
 * Replaces the client's two map interfaces (OLD_MAP, OLD_CAVE) with a self-drawn world map. The
 * map is built from bundled atlas, image and label resources that are loaded once into a shared
 * Data instance. On each frame, draw sizes and positions a View, tracks player and mouse movement
 * and polls server widget text for event timers. It re-renders into an off-screen frame only when
 * the view is dirty, then copies that frame into the client's pixel buffer. render records
 * clickable Hit rectangles as it draws, and menu, wheel and key use those rectangles and the View
 * state to handle input; draw, menu, wheel, key and verify are synchronized on the class.
 */
package com.bribevex.expansion;

import com.bribevex.Client;
import com.bribevex.draw.Rasterizer2D;
import com.bribevex.graphics.widget.Widget;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.KeyEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

public final class NativeWorldMap717 {
    /**
     * SURFACE and WILD_DUNGEONS are area ids in the atlas; the Data constructor checks their
     * names, and locate tries these two before every other area.
     */
    static final int SURFACE = 0, WILD_DUNGEONS = 26;
    static final int OLD_MAP = 54000, OLD_CAVE = 54010, BG = 0x272219, GOLD = 0xff981f;
    /**
     * Screen pixels per map tile for each zoom index; View.zoom indexes this array, starts at 6
     * (scale 2) and is clamped to 0..10 by View.zoom(int, int, int).
     */
    static final double[] ZOOMS = {.25,.35,.5,.75,1,1.5,2,3,4,6,8};
    static Data data;

    /**
     * One atlas placement: a size×size square drawn at map position (x, y), taken from region id
     * at offset (sx, sy), and valid for planes plane through plane+planes−1. The constructor reads
     * the fields in exactly this byte order.
     */
    static final class Tile {
        int id, x, y, sx, sy, size, plane, planes;
        Tile(DataInputStream in) throws IOException {
            id = in.readUnsignedShort(); x = in.readUnsignedShort(); y = in.readUnsignedShort();
            sx = in.readUnsignedByte(); sy = in.readUnsignedByte(); size = in.readUnsignedByte();
            plane = in.readUnsignedByte(); planes = in.readUnsignedByte();
        }
    }

    /**
     * custom marks labels loaded from the server TSV rather than the atlas; it changes visibility
     * thresholds, collision handling, dot drawing and search ordering.
     */
    static final class Label {
        final String name; final int x, y, size, color; final boolean custom;
        Label(String n, int x, int y, int s, int c, boolean custom) {
            name=n; this.x=x; this.y=y; size=s; color=c; this.custom=custom;
        }
    }

    /**
     * An atlas point of interest: id keys Data.elements, and x, y are map coordinates already in
     * the area's own space.
     */
    static final class Point {
        int id, x, y;
        Point(DataInputStream in) throws IOException { id=in.readInt(); x=in.readUnsignedShort(); y=in.readUnsignedShort(); }
    }

    /**
     * sprite selects icons/<sprite>.png; map skips elements whose sprite is negative.
     */
    static final class Element { int sprite, size, color; String name; }

    /**
     * minX..maxX and minY..maxY bound where the view centre may go, originX/originY is the default
     * centre, and color fills the viewport behind the tiles.
     */
    static final class Area {
        int id, originX, originY, plane, minX, minY, maxX, maxY, color;
        String name;
        final ArrayList<Tile> tiles = new ArrayList<>();
        final ArrayList<Label> labels = new ArrayList<>();
        final ArrayList<Point> points = new ArrayList<>();
        boolean has(int x, int y) {
            for (Tile t : tiles) if (x >= t.x && x < t.x + t.size && y >= t.y && y < t.y + t.size) return true;
            return false;
        }
        /**
         * Converts a game-world tile to this area's map coordinates. The region id packs region X
         * in the high byte and region Y in the low byte, with 64 tiles per region. Example: id
         * 12850 (50·256+50), sx 8, sy 16, size 8 covers source x 3208–3215 and y 3216–3223, so
         * world (3210, 3220) lands at (t.x+2, t.y+4). The first matching tile wins. Null means the
         * point is off this area or negative, such as the −1 used when there is no player.
         */
        int[] project(int absoluteX, int absoluteY, int tilePlane) {
            if (absoluteX < 0 || absoluteY < 0 || tilePlane < 0) return null;
            for (Tile t : tiles) {
                int sourceX = (t.id >>> 8) * 64 + t.sx;
                int sourceY = (t.id & 255) * 64 + t.sy;
                if (tilePlane >= t.plane && tilePlane < t.plane + t.planes && absoluteX >= sourceX
                        && absoluteX < sourceX + t.size && absoluteY >= sourceY && absoluteY < sourceY + t.size)
                    return new int[] {t.x + absoluteX - sourceX, t.y + absoluteY - sourceY};
            }
            return null;
        }
    }

    /**
     * Holds the parsed atlas plus images; areas keeps atlas order, which locate's fallback search
     * and the area list follow.
     */
    static final class Data {
        final LinkedHashMap<Integer, Area> areas = new LinkedHashMap<>();
        final HashMap<Integer, Element> elements = new HashMap<>();
        final HashMap<Integer, BufferedImage> artwork = new HashMap<>();
        /**
         * Access-ordered map whose removeEldestEntry drops the least recently used image once more
         * than 112 are held, bounding memory for region tiles, overviews and icons.
         */
        final LinkedHashMap<String, BufferedImage> images = new LinkedHashMap<>(128, .75f, true) {
            @Override protected boolean removeEldestEntry(Map.Entry<String, BufferedImage> eldest) { return size() > 112; }
        };

        /**
         * Resources are looked up on the classpath under /worldmap717/; a missing one throws
         * instead of returning null, so callers need no null checks.
         */
        static InputStream resource(String name) throws IOException {
            InputStream data = NativeWorldMap717.class.getResourceAsStream("/worldmap717/"+name);
            if (data == null) throw new FileNotFoundException("Native world map "+name);
            return data;
        }

        /**
         * Strings are a 2-byte unsigned length followed by that many UTF-8 bytes, so a name holds
         * at most 65535 bytes.
         */
        static String str(DataInputStream in) throws IOException {
            byte[] b = new byte[in.readUnsignedShort()];
            in.readFully(b);
            return new String(b, StandardCharsets.UTF_8);
        }

        /**
         * Parses atlas.bin strictly: any header, count, duplicate-id or trailing-byte mismatch
         * throws IOException, which data() rethrows as IllegalStateException, so a partly read
         * atlas is not kept.
         */
        Data() throws IOException {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(resource("atlas.bin")))) {
                // Both the magic int and the version 717 must match before anything else is read.
                if (in.readInt() != 0x574d3731 || in.readUnsignedShort() != 717) throw new IOException("Native atlas version");
                int count = in.readUnsignedShort();
                // Exactly 52 areas are required; verify checks the same count.
                if (count != 52) throw new IOException("Native area count "+count);
                for (int a = 0; a < count; ++a) {
                    Area area = new Area();
                    area.id = in.readUnsignedShort();
                    area.name = str(in);
                    area.originX = in.readUnsignedShort(); area.originY = in.readUnsignedShort(); area.plane = in.readUnsignedShort();
                    area.minX = in.readUnsignedShort(); area.minY = in.readUnsignedShort();
                    area.maxX = in.readUnsignedShort(); area.maxY = in.readUnsignedShort();
                    area.color = in.readInt();
                    int tiles = in.readUnsignedShort();
                    for (int t = 0; t < tiles; ++t) area.tiles.add(new Tile(in));
                    int labels = in.readUnsignedShort();
                    // Atlas labels carry name, x, y and size; their colour and the false custom
                    // flag are fixed here.
                    for (int l = 0; l < labels; ++l)
                        area.labels.add(new Label(str(in), in.readUnsignedShort(), in.readUnsignedShort(), in.readUnsignedByte(), 0xe7e0c5, false));
                    // The point count is a signed int, so the range check rejects negative and
                    // oversized values before the loop reads points.
                    int points = in.readInt();
                    if (points < 0 || points > 200000) throw new IOException("Native map element count");
                    for (int p = 0; p < points; ++p) area.points.add(new Point(in));
                    // put returns the previous value, so a repeated area id is detected after that
                    // area has been read in full.
                    if (areas.put(area.id, area) != null) throw new IOException("Duplicate area "+area.id);
                }
                count = in.readInt();
                if (count < 1 || count > 20000) throw new IOException("Native elements");
                for (int e = 0; e < count; ++e) {
                    int id = in.readInt();
                    Element el = new Element();
                    el.sprite = in.readInt(); el.size = in.readUnsignedByte(); el.color = in.readInt(); el.name = str(in);
                    if (elements.put(id, el) != null) throw new IOException("Duplicate element");
                }
                // The stream must end exactly after the element table.
                if (in.read() != -1) throw new IOException("Atlas trailing bytes");
            }
            if (!"Gielinor Surface".equals(areas.get(SURFACE).name) || !"Wilderness Dungeons".equals(areas.get(WILD_DUNGEONS).name))
                throw new IOException("Native area names");

            // Extra labels come from a tab-separated file with the fields area id, world x, world
            // y and text. Blank lines and lines starting with # are skipped, and the split limit
            // of 4 lets the text itself contain tabs. Each position is projected on plane 0 into
            // the area's map space, and a point that no tile of that area covers aborts loading.
            try (BufferedReader in = new BufferedReader(new InputStreamReader(resource("planet-progress-labels.tsv"), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    if (line.trim().isEmpty() || line.startsWith("#")) continue;
                    String[] f = line.split("\t", 4);
                    if (f.length != 4) throw new IOException("Custom map label");
                    Area area = areas.get(Integer.parseInt(f[0]));
                    int x = Integer.parseInt(f[1]), y = Integer.parseInt(f[2]);
                    int[] p = area == null ? null : area.project(x, y, 0);
                    if (p == null) throw new IOException("Server label outside native map "+line);
                    area.labels.add(new Label(f[3], p[0], p[1], 1, 0xffc96b, true));
                }
            }
            // These interface sprites are read up front so render and button never do I/O for
            // them; 297 and 1040 are tiled backgrounds, 539 is the close icon and 1229–1231 are
            // the button caps and middle.
            for (int id : new int[] {297,1040,539,540,173,2523,425,426,653,1229,1230,1231})
                artwork.put(id, readImage("ui/"+id+".png"));
        }

        BufferedImage readImage(String path) throws IOException {
            try (InputStream data = resource(path)) {
                BufferedImage image = ImageIO.read(data);
                if (image == null) throw new IOException(path);
                return image;
            }
        }

        /**
         * Read-through cache: a hit returns the stored image, and a miss reads and stores it. Read
         * failures become IllegalStateException because the drawing code that calls this declares
         * no checked exceptions.
         */
        BufferedImage image(String path) {
            BufferedImage image = images.get(path);
            if (image != null) return image;
            try {
                image = readImage(path);
                images.put(path, image);
                return image;
            } catch (IOException ex) { throw new IllegalStateException("Native map image "+path, ex); }
        }

        /**
         * Region tile images are stored per area and per 64×64 block id, matching the id that map
         * computes from a tile's position.
         */
        BufferedImage tile(int a, int id) { return image("regions/"+a+"/"+id+".png"); }
        BufferedImage overview(int id) { return image("overview/"+id+".png"); }
        BufferedImage icon(int id) { return image("icons/"+id+".png"); }
    }

    /**
     * Loads the atlas on first use; a failed load is rethrown as IllegalStateException and leaves
     * the field null, so the next call tries again.
     */
    static Data data() {
        if (data == null) try { data = new Data(); } catch (IOException ex) {
            throw new IllegalStateException("Unable to load b242 world map", ex);
        }
        return data;
    }

    /**
     * Client fields are resolved by name through reflection when this class initialises; a missing
     * name makes field throw, which fails class initialisation.
     */
    static final Field BX = field(Client.class, "regionBaseX"),
            BY = field(Client.class, "regionBaseY"), PLANE = field(Client.class, "plane"),
            HELD = field(Client.class, "clickMode2");

    /**
     * Walks from c up through its superclasses so an inherited field is found too; setAccessible
     * allows reading non-public fields.
     */
    static Field field(Class<?> c, String name) {
        for (; c != null; c = c.getSuperclass()) try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException ignored) {}
        throw new IllegalStateException("Native map client field "+name);
    }

    static int val(Field f, Client c) {
        try { return f.getInt(c); } catch (IllegalAccessException ex) { throw new IllegalStateException(ex); }
    }

    /**
     * Player positions are in sub-tile units of 128 per tile, so >> 7 gives the tile within the
     * loaded region (x 1600 → tile 12), which is added to regionBaseX. −1 stands for no local
     * player and is rejected by project.
     */
    static int playerX(Client c) {
        return Client.localPlayer == null ? -1 : val(BX, c) + (Client.localPlayer.x >> 7);
    }

    static int playerY(Client c) {
        return Client.localPlayer == null ? -1 : val(BY, c) + (Client.localPlayer.y >> 7);
    }

    static int playerPlane(Client c) {
        return Client.localPlayer == null ? -1 : val(PLANE, c);
    }

    /**
     * A fixed world rectangle that, together with the second box in locate, makes WILD_DUNGEONS
     * the first area tried.
     */
    static boolean cave(int x, int y) {
        return x >= 3136 && x <= 3263 && y >= 10048 && y <= 10239;
    }

    static final class MapPosition {
        final Area area; final int x, y;
        MapPosition(Area area, int[] point) { this.area = area; x = point[0]; y = point[1]; }
    }

    /**
     * Finds the area and map position for a world tile. The preferred pair of areas is tried
     * first, then every other area in atlas order. The first area whose tiles project the point
     * wins, so overlapping areas resolve by this order; null means no area covers the point.
     */
    static MapPosition locate(int x, int y, int plane) {
        Data d = data();
        // Dungeon coordinates try the dungeon area before the surface.
        for (int id : (cave(x, y) || ((x >= 3200 && x <= 3263 && y >= 10304 && y <= 10367))
                ? new int[] {WILD_DUNGEONS, SURFACE} : new int[] {SURFACE, WILD_DUNGEONS})) {
            Area area = d.areas.get(id);
            int[] p = area.project(x, y, plane);
            if (p != null) return new MapPosition(area, p);
        }
        for (Area area : d.areas.values()) {
            if (area.id == SURFACE || area.id == WILD_DUNGEONS) continue;
            int[] p = area.project(x, y, plane);
            if (p != null) return new MapPosition(area, p);
        }
        return null;
    }

    /**
     * Returns a widget's default text, or "" when the cache is absent, the id is past its end, or
     * the widget or its text is null, so callers can use string methods directly.
     */
    static String widgetText(int id) {
        return Widget.interfaceCache != null && id < Widget.interfaceCache.length
                && Widget.interfaceCache[id] != null && Widget.interfaceCache[id].defaultText != null
                ? Widget.interfaceCache[id].defaultText : "";
    }

    static String clean(String s) {
        return s.replaceAll("@[A-Za-z0-9]{3}@", "").replaceAll("<[^>]*>", "").trim();
    }

    /**
     * A snapshot of six server widget texts shown by drawEvents; read returns null unless all six
     * look complete, so a half-filled set is never displayed.
     */
    static final class EventStatus {
        final String h1, h2, hotspot, west, east, next;
        EventStatus(String h1, String h2, String hotspot, String west, String east, String next) {
            this.h1 = h1; this.h2 = h2; this.hotspot = hotspot; this.west = west;
            this.east = east; this.next = next;
        }
        static EventStatus read() {
            String h1 = clean(widgetText(56103)), h2 = clean(widgetText(56171));
            String hotspot = clean(widgetText(56105)), west = clean(widgetText(56185));
            String east = clean(widgetText(56188)), next = clean(widgetText(56192));
            // hotspot must start with "Ends: " or "Next: ", next must start with "Next: ", and the
            // other four texts must be non-empty.
            if ((!hotspot.startsWith("Ends: ") && !hotspot.startsWith("Next: ")) || !next.startsWith("Next: ")
                    || west.isEmpty() || east.isEmpty() || h1.isEmpty() || h2.isEmpty()) return null;
            return new EventStatus(h1, h2, hotspot, west, east, next);
        }
    }

    /**
     * A new heartbeat text in widget 56106 matching the PPWM1 prefix and 1–19 digits triggers a
     * re-read of the status widgets. If no new heartbeat arrives for over 5 seconds (5e9 ns), the
     * cached status is dropped so drawEvents shows its waiting text. Either change marks the view
     * dirty so the next draw re-renders.
     */
    static void refreshEvents(View v, long now) {
        String heartbeat = widgetText(56106);
        if (heartbeat.matches("PPWM1:[0-9]{1,19}") && !heartbeat.equals(v.eventHeartbeat)) {
            v.eventHeartbeat = heartbeat;
            v.eventReceived = now;
            v.eventStatus = EventStatus.read();
            v.dirty = true;
        } else if (v.eventStatus != null && now - v.eventReceived > 5_000_000_000L) {
            v.eventStatus = null;
            v.dirty = true;
        }
    }

    /**
     * True while either replaced interface is the open one; the input hooks use it to decide
     * whether to act.
     */
    static boolean active() { return Client.openInterfaceId == OLD_MAP || Client.openInterfaceId == OLD_CAVE; }

    /**
     * State of the single map view: shown area, world centre (cx, cy), zoom index, frame layout,
     * open panels, drag anchors, cached player and mouse positions and the rendered frame. Any
     * change sets dirty and render clears it, so unchanged frames are reused.
     */
    static final class View {
        Area area; double cx, cy; int zoom = 6;
        int root = -1, screenX, screenY, width = 512, height = 334, left, top, right, bottom, footer;
        boolean drag, search, areas, key, overview, followArea = true, events = true;
        String eventHeartbeat = ""; long eventReceived; EventStatus eventStatus;
        int dragX, dragY, areaScroll; double dragCX, dragCY; String query = "";
        BufferedImage frame; boolean dirty = true;
        int lastPlayerX = -1, lastPlayerY = -1, lastPlayerPlane = 0, lastMouseX = -1, lastMouseY = -1;
        final ArrayList<Hit> hits = new ArrayList<>();

        double scale() { return ZOOMS[zoom]; }
        int vw() { return right - left; } int vh() { return bottom - top; }
        /**
         * World to screen. World y grows upward while screen y grows downward, hence the minus in
         * sy. Example: at scale 2 with cx 3200 and a 450-wide viewport starting at left 31, world
         * x 3210 maps to 31 + 225 + 20 = 276.
         */
        int sx(double x) { return left + (int) Math.round(vw() / 2.0 + (x - cx) * scale()); }
        int sy(double y) { return top + (int) Math.round(vh() / 2.0 - (y - cy) * scale()); }
        /**
         * Inverses of sx and sy, returning fractional world coordinates.
         */
        double wx(int x) { return cx + (x - left - vw() / 2.0) / scale(); }
        double wy(int y) { return cy - (y - top - vh() / 2.0) / scale(); }
        /**
         * Keeps the centre within [min, max−1] on both axes; area must already be set.
         */
        void clamp() {
            cx = Math.max(area.minX, Math.min(area.maxX - 1, cx));
            cy = Math.max(area.minY, Math.min(area.maxY - 1, cy));
        }
        void setArea(Area a, double x, double y) { area = a; cx = x; cy = y; clamp(); areas = false; dirty = true; }
        void center(Area a) { setArea(a, a.originX, a.originY); }
        /**
         * Turns following back on and jumps to the player's area; if the player cannot be located
         * it shows area SURFACE at its origin.
         */
        void here(Client c) {
            followArea = true;
            MapPosition p = locate(playerX(c), playerY(c), playerPlane(c));
            if (p != null) setArea(p.area, p.x, p.y); else center(data().areas.get(SURFACE));
        }
        /**
         * Runs when a replaced interface is opened or changes. It closes all panels, resets zoom
         * to 6 and stores the current heartbeat text, so a status already sitting in the widgets
         * is not treated as new. It then centres on the player.
         */
        void init(Client c, int root) { this.root = root; drag = search = areas = key = overview = false; query = ""; zoom = 6; eventHeartbeat = widgetText(56106); eventStatus = null; eventReceived = 0; here(c); dirty = true; }
        /**
         * The frame is reallocated only when the size changes, and the insets are fixed. For
         * 512×334, footer is 274 and bottom is 216 with the event strip, or 270 without it.
         */
        void layout(int w, int h) {
            if (width != w || height != h || frame == null) {
                width = w; height = h; frame = new BufferedImage(w,h,BufferedImage.TYPE_INT_RGB); dirty = true;
            }
            left = 31; top = 52; right = w - 31; footer = h - 60;
            int mapBottom = footer - 4 - (events ? 54 : 0);
            if (bottom != mapBottom) { bottom = mapBottom; dirty = true; }
        }
        /**
         * Zooms while keeping the world point under (mx, my) fixed. The point is captured before
         * the scale changes, and the centre is then solved so that wx(mx) and wy(my) return it
         * again. Example: a mouse 100 px right of centre is 50 tiles away at scale 2; after moving
         * to scale 3 the centre sits 33.3 tiles left of that point.
         */
        void zoom(int delta, int mx, int my) {
            double ax = wx(mx), ay = wy(my); int old = zoom;
            zoom = Math.max(0, Math.min(ZOOMS.length - 1, zoom + delta));
            if (old != zoom) { cx = ax - (mx - left - vw() / 2.0) / scale(); cy = ay + (my - top - vh() / 2.0) / scale(); clamp(); dirty = true; }
        }
        /**
         * Half-open test against the map viewport only, excluding the border, footer and event
         * strip.
         */
        boolean inside(int mx, int my) { return mx >= left && mx < right && my >= top && my < bottom; }
    }

    static final View view = new View();

    /**
     * A clickable rectangle recorded during render. action selects the branch in click, and value
     * is its argument: zoom step, page step, area id or result index.
     */
    static final class Hit {
        final Rectangle r; final String action; final int value;
        Hit(int x,int y,int w,int h,String a,int v) { r = new Rectangle(x,y,w,h); action=a; value=v; }
    }

    /**
     * Repeats t across the rectangle at its natural size, cropping the last column and row instead
     * of scaling them.
     */
    static void tileArt(Graphics2D g, BufferedImage t, int x, int y, int w, int h) {
        for (int yy = 0; yy < h; yy += t.getHeight())
            for (int xx = 0; xx < w; xx += t.getWidth()) {
                int ww = Math.min(t.getWidth(), w - xx), hh = Math.min(t.getHeight(), h - yy);
                g.drawImage(t, x+xx, y+yy, x+xx+ww, y+yy+hh, 0,0,ww,hh,null);
            }
    }

    /**
     * Draws bold sans-serif text with a one-pixel black drop shadow; when center is set, x is the
     * midpoint rather than the left edge.
     */
    static void text(Graphics2D g, String s, int x, int y, int c, int size, boolean center) {
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, size));
        int w = g.getFontMetrics().stringWidth(s);
        if (center) x -= w / 2;
        g.setColor(Color.BLACK); g.drawString(s, x+1, y+1);
        g.setColor(new Color(c & 0xffffff)); g.drawString(s, x, y);
    }

    /**
     * Shortens s one character at a time until s plus an ellipsis fits in w pixels, keeping at
     * least one character.
     */
    static String trim(Graphics2D g, String s, int w, int size) {
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, size));
        if (g.getFontMetrics().stringWidth(s) <= w) return s;
        while (s.length() > 1 && g.getFontMetrics().stringWidth(s+"…") > w) s = s.substring(0,s.length()-1);
        return s+"…";
    }

    /**
     * Builds a button from three artwork pieces: 6-pixel end caps and a middle stretched to w−12,
     * tinted when active. Its hit is appended in draw order, which click relies on.
     */
    static void button(Graphics2D g, View v, int x, int y, int w, int h, String label, String action, int value, boolean active) {
        Data d = data();
        BufferedImage left = d.artwork.get(1229), middle = d.artwork.get(1230), right = d.artwork.get(1231);
        g.drawImage(left,x,y,6,h,null); g.drawImage(middle,x+6,y,w-12,h,null); g.drawImage(right,x+w-6,y,6,h,null);
        if (active) { g.setColor(new Color(0x70cc8833,true)); g.fillRect(x+2,y+2,w-4,h-4); }
        text(g, trim(g,label,w-8,11), x+w/2, y+h/2+4, GOLD, 11, true);
        v.hits.add(new Hit(x,y,w,h,action,value));
    }

    /**
     * Matches a name against a fixed list of fragments, ignoring case and treating a curly
     * apostrophe as a straight one. Matching atlas labels and icons are hidden on area SURFACE,
     * and matching atlas labels are left out of search.
     */
    static boolean replaced(String name) {
        String n = name.toLowerCase(Locale.ROOT).replace("’","'");
        return n.contains("callisto") || n.contains("vet'ion") || n.contains("vetion")
            || n.contains("venenatis") || n.contains("artio") || n.contains("calvar'ion")
            || n.contains("spindel") || n.contains("revenant cave") || n.contains("revenant maledictus")
            || n.contains("scorpia") || n.contains("chaos elemental") || n.contains("chaos fanatic")
            || n.contains("crazy archaeologist") || n.contains("king black dragon");
    }

    /**
     * Places one label or skips it. Custom labels need scale ≥ .5, size-0 atlas labels need 1.5
     * and size-1 atlas labels need .5. Font size is 10 + 2·size capped at 17, or 11 for custom
     * labels, and the box must lie fully inside the viewport. An atlas label that overlaps an
     * earlier box is dropped, while an overlapping custom label is moved below its dot. The box is
     * then added to occupied.
     */
    static void label(Graphics2D g, View v, Label label, ArrayList<Rectangle> occupied) {
        if (!label.custom && v.area.id == SURFACE && replaced(label.name)) return;
        if ((label.custom && v.scale() < .5)
            || (!label.custom && (v.scale() < .5 && label.size < 2 || v.scale() < 1.5 && label.size == 0))) return;
        int x = v.sx(label.x), y = v.sy(label.y);
        if (!v.inside(x,y)) return;
        int font = label.custom ? 11 : Math.min(17, 10 + label.size * 2);
        g.setFont(new Font(Font.SERIF, Font.BOLD, font));
        String[] lines = label.name.split("\n");
        int tw = 0;
        for (String line : lines) tw = Math.max(tw, g.getFontMetrics().stringWidth(line));
        // The first baseline sits 7 pixels above the anchor so the dot at the anchor stays visible
        // under the text.
        int lx = x - tw / 2, ly = y - 7;
        Rectangle box = new Rectangle(lx - 3, ly - font, tw + 6, lines.length * (font + 1) + 4);
        if (box.x < v.left || box.x + box.width >= v.right || box.y < v.top || box.y + box.height >= v.bottom) return;
        if (label.custom) {
            boolean collision = false;
            for (Rectangle used : occupied) if (used.intersects(box)) { collision = true; break; }
            // Only the box's top edge follows the new baseline; its height and the occupied check
            // are not repeated.
            if (collision) { ly = y + font + 4; box.y = ly - font; }
            g.setColor(Color.BLACK); g.fillOval(x-4,y-4,8,8);
            g.setColor(new Color(0xffc96b)); g.fillOval(x-2,y-2,4,4);
        } else {
            for (Rectangle used : occupied) if (used.intersects(box)) return;
        }
        for (int i = 0; i < lines.length; ++i) {
            int dx = x - g.getFontMetrics().stringWidth(lines[i]) / 2, dy = ly + i * (font + 1);
            // Three offset black copies form an outline before the coloured text is drawn on top.
            g.setColor(Color.BLACK); g.drawString(lines[i], dx-1, dy); g.drawString(lines[i], dx+1, dy); g.drawString(lines[i], dx, dy+1);
            g.setColor(new Color(label.color & 0xffffff)); g.drawString(lines[i], dx, dy);
        }
        occupied.add(box);
    }

    /**
     * Draws the current area into the viewport under a clip that is restored at the end. Below
     * scale .5 the whole-area overview image is stretched over the area bounds, rounded outward to
     * 64-tile blocks. Otherwise each tile that intersects the visible world range is drawn from
     * its region image. Icons, labels, the player marker and the tooltip follow in that order.
     */
    static void map(Graphics2D g, View v, int playerX, int playerY) {
        Data d = data(); Area a = v.area;
        Shape clip = g.getClip(); g.clipRect(v.left, v.top, v.vw(), v.vh());
        g.setColor(new Color(a.color & 0xffffff)); g.fillRect(v.left, v.top, v.vw(), v.vh());
        double s = v.scale();
        double minX = v.wx(v.left), maxX = v.wx(v.right), minY = v.wy(v.bottom), maxY = v.wy(v.top);
        if (s < .5) {
            // Example: minX 1000 rounds down to 960, and maxX 1000 rounds up to 1024.
            int x0 = a.minX & ~63, y0 = a.minY & ~63, x1 = (a.maxX + 63) & ~63, y1 = (a.maxY + 63) & ~63;
            g.drawImage(d.overview(a.id), v.sx(x0), v.sy(y1), v.sx(x1), v.sy(y0), 0,0,d.overview(a.id).getWidth(),d.overview(a.id).getHeight(),null);
        } else {
            for (Tile t : a.tiles) {
                if (t.x+t.size <= minX || t.x >= maxX || t.y+t.size <= minY || t.y >= maxY) continue;
                // Region images hold 4 pixels per tile with north at the top, so the source
                // rectangle is flipped in y; a 16-tile square at sy 0 reads image rows 192–256.
                int sx = t.x & 63, sy = t.y & 63;
                g.drawImage(d.tile(a.id, (t.x >>> 6) * 256 + (t.y >>> 6)),
                    v.sx(t.x), v.sy(t.y+t.size), v.sx(t.x+t.size), v.sy(t.y),
                    sx*4,(64-sy-t.size)*4,(sx+t.size)*4,(64-sy)*4,null);
            }
        }
        String tooltip = null;
        // Icons appear from scale 1 upward, are hidden while the key panel is open and are capped
        // at 24×24. The last icon within its half-size plus 2 pixels of the mouse supplies the
        // tooltip.
        if (s >= 1 && !v.key) for (Point p : a.points) {
            int x = v.sx(p.x), y = v.sy(p.y);
            if (!v.inside(x,y)) continue;
            Element e = d.elements.get(p.id);
            if (e == null || e.sprite < 0 || a.id == SURFACE && replaced(e.name)) continue;
            BufferedImage img = d.icon(e.sprite); int w = Math.min(24,img.getWidth()), h = Math.min(24,img.getHeight());
            g.drawImage(img,x-w/2,y-h/2,w,h,null);
            if (Math.abs(x-v.lastMouseX) <= w/2+2 && Math.abs(y-v.lastMouseY) <= h/2+2 && !e.name.isEmpty()) tooltip = e.name;
        }
        // Custom labels are placed first, then atlas labels from size 4 down to 0, so earlier
        // labels claim space and smaller ones yield on overlap.
        ArrayList<Rectangle> labels = new ArrayList<>();
        for (Label l : a.labels) if (l.custom) label(g,v,l,labels);
        for (int i = 4; i >= 0; --i) for (Label l : a.labels) if (!l.custom && l.size == i) label(g,v,l,labels);
        // The marker uses the cached plane and appears only when the player resolves to the area
        // being shown.
        MapPosition p = locate(playerX,playerY,v.lastPlayerPlane);
        if (p != null && p.area.id == a.id) {
            int x = v.sx(p.x+.5), y = v.sy(p.y+.5);
            if (v.inside(x,y)) {
                g.setColor(Color.BLACK); g.fillOval(x-7,y-7,15,15);
                g.setColor(Color.WHITE); g.fillOval(x-5,y-5,11,11);
                g.setColor(new Color(0xffe000)); g.fillOval(x-3,y-3,7,7);
                if (v.scale() >= .75) text(g,"You are here",x,y+18,0xffff80,10,true);
            }
        }
        if (tooltip != null) {
            g.setFont(new Font(Font.SANS_SERIF,Font.BOLD,11)); int w=Math.min(v.vw()-6,g.getFontMetrics().stringWidth(tooltip)+12);
            // The tooltip sits below and right of the mouse, pushed back inside the viewport when
            // it would overflow.
            int x=Math.max(v.left+2,Math.min(v.right-w-2,v.lastMouseX+8)), y=Math.max(v.top+2,Math.min(v.bottom-20,v.lastMouseY+10));
            g.setColor(new Color(0xee17130d,true)); g.fillRect(x,y,w,18); g.setColor(new Color(GOLD)); g.drawRect(x,y,w,18);
            text(g,trim(g,tooltip,w-8,11),x+4,y+13,0xffdfaa,11,false);
        }
        g.setClip(clip);
    }

    /**
     * Repaints the whole frame and rebuilds the hit list from empty. Drawing order sets click
     * priority because click scans hits from last to first, so popups drawn later take clicks over
     * the map and footer beneath them.
     */
    static void render(View v, int playerX, int playerY) {
        Data d = data(); Graphics2D g = v.frame.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setColor(new Color(BG)); g.fillRect(0,0,v.width,v.height); v.hits.clear();
            tileArt(g,d.artwork.get(297),25,25,v.width-50,v.height-50);
            g.setColor(new Color(0x80705a)); g.drawRect(25,25,v.width-51,v.height-51);
            g.setColor(new Color(0x11100d)); g.drawRect(27,27,v.width-55,v.height-55);
            text(g,"World Map",v.width/2,43,GOLD,14,true);
            g.drawImage(d.artwork.get(539),v.width-60,30,26,18,null); v.hits.add(new Hit(v.width-60,30,26,18,"close",0));
            button(g,v,34,29,72,20,v.events ? "Events -" : "Events +","events",0,v.events);

            map(g,v,playerX,playerY);
            g.setColor(new Color(0x15130f)); g.drawRect(v.left-1,v.top-1,v.vw()+1,v.vh()+1);
            if (v.events) drawEvents(g,v);

            tileArt(g,d.artwork.get(1040),v.left,v.footer,v.vw(),32);
            int x=v.left+2,y=v.footer+5;
            button(g,v,x,y,35,22,"Key","key",0,v.key); x+=39;
            // The area button width follows the viewport: vw − 325, clamped to 103..155.
            int aw=Math.min(155,Math.max(103,v.vw()-325));
            button(g,v,x,y,aw,22,trim(g,v.area.name,aw-14,11)+" ▾","areas",0,v.areas); x+=aw+4;
            button(g,v,x,y,34,22,"Here","here",0,false); x+=38;
            button(g,v,x,y,23,22,"−","zoom",-1,false); x+=26;
            button(g,v,x,y,23,22,"+","zoom",1,false); x+=26;
            button(g,v,x,y,61,22,"Overview","overview",0,v.overview); x+=65;
            button(g,v,x,y,Math.max(53,v.right-x-2),22,v.search ? (v.query.isEmpty() ? "Type..." : v.query) : "Search","search",0,v.search);
            // The status line appends the player's area name when it differs from the shown area,
            // or notes that no area covers the player's position.
            MapPosition here = locate(playerX,playerY,v.lastPlayerPlane);
            String status = playerX < 0 ? "Player location unavailable"
                    : "Location: " + playerX + ", " + playerY + ", " + v.lastPlayerPlane;
            if (playerX >= 0 && here == null) status += " | Outside native map";
            else if (here != null && here.area.id != v.area.id) status += " | " + here.area.name + " (Here)";
            text(g,trim(g,status,v.vw()-10,10),v.width/2,v.footer+43,0xe2d6b9,10,true);

            if (v.overview) {
                // The inset is the smaller of 132 and a third of the viewport wide, with a 4:3
                // shape. The red rectangle shows the visible world range as fractions of the
                // area's extent, clipped to the inset.
                int w=Math.min(132,v.vw()/3),h=w*3/4,ox=v.right-w-4,oy=v.bottom-h-4;
                g.setColor(Color.BLACK); g.fillRect(ox-2,oy-2,w+4,h+4); g.drawImage(d.overview(v.area.id),ox,oy,w,h,null);
                double sx=(v.wx(v.left)-v.area.minX)/(v.area.maxX-v.area.minX), sy=(v.area.maxY-v.wy(v.top))/(v.area.maxY-v.area.minY);
                int cxp=ox+(int)(sx*w),cyp=oy+(int)(sy*h),cwp=(int)(v.vw()/v.scale()/(v.area.maxX-v.area.minX)*w),chp=(int)(v.vh()/v.scale()/(v.area.maxY-v.area.minY)*h);
                Shape clip=g.getClip(); g.clipRect(ox,oy,w,h); g.setColor(Color.RED); g.drawRect(cxp,cyp,Math.max(1,cwp),Math.max(1,chp)); g.setClip(clip);
                v.hits.add(new Hit(ox,oy,w,h,"overviewJump",0));
            }
            if (v.key) {
                int kx=v.left+4,ky=v.top+4,kw=Math.min(145,v.vw()/2),kh=73;
                g.setColor(new Color(0xe5221b11,true)); g.fillRect(kx,ky,kw,kh);
                g.setColor(new Color(0xa28a60)); g.drawRect(kx,ky,kw,kh);
                text(g,"Map key",kx+kw/2,ky+15,GOLD,12,true);
                text(g,"Gold dot: Planet Progress",kx+5,ky+32,0xffc96b,10,false);
                text(g,"Yellow dot: You",kx+5,ky+47,0xffff80,10,false);
                text(g,"Native points of interest",kx+5,ky+62,0xe6dfc9,10,false);
            }
            if (v.areas) {
                ArrayList<Area> all=new ArrayList<>(d.areas.values());
                // Moves WILD_DUNGEONS to the second row of the list, keeping atlas order for the
                // rest.
                Area wild=d.areas.get(WILD_DUNGEONS); all.remove(wild); all.add(1,wild);
                // Shows up to 8 rows; the offset is clamped to the list and written back, so
                // overshooting with Prev, Next or the wheel is corrected here.
                int rows=Math.min(8,all.size()),start=Math.max(0,Math.min(all.size()-rows,v.areaScroll));
                v.areaScroll=start; int dx=v.left+41,dy=v.footer-18*rows-22,dw=Math.min(215,v.vw()-42);
                g.setColor(new Color(0xf01b1710,true)); g.fillRect(dx,dy,dw,18*rows+22); g.setColor(new Color(0xa28a60)); g.drawRect(dx,dy,dw,18*rows+22);
                for(int i=0;i<rows;++i){Area a=all.get(start+i);int ry=dy+2+18*i;text(g,trim(g,a.name,dw-10,11),dx+5,ry+12,a.id==v.area.id?GOLD:0xe8dfc9,11,false);v.hits.add(new Hit(dx,ry,dw,18,"area",a.id));}
                button(g,v,dx+2,dy+18*rows,45,20,"Prev","areaPage",-8,false); button(g,v,dx+dw-47,dy+18*rows,45,20,"Next","areaPage",8,false);
            }
            if (v.search && !v.query.isEmpty()) {
                // Shows up to 5 results; each hit stores its row index, which click resolves by
                // re-running the same query.
                ArrayList<Label> r=matches(v.query);int rows=Math.min(5,r.size()),sw=Math.min(220,v.vw()),sx=v.right-sw,sy=v.footer-18*Math.max(1,rows)-4;
                g.setColor(new Color(0xf01b1710,true));g.fillRect(sx,sy,sw,18*Math.max(1,rows)+4);g.setColor(new Color(0xa28a60));g.drawRect(sx,sy,sw,18*Math.max(1,rows)+4);
                if(rows==0)text(g,"No matching location",sx+5,sy+14,0xe8dfc9,11,false);
                for(int i=0;i<rows;++i){Label l=r.get(i);int ry=sy+2+18*i;text(g,trim(g,l.name.replace('\n',' '),sw-8,11),sx+4,ry+12,l.custom?GOLD:0xe8dfc9,11,false);v.hits.add(new Hit(sx,ry,sw,18,"searchResult",i));}
            }
        } finally { g.dispose(); }
        // Cleared only after drawing completes, so an exception during rendering leaves the view
        // dirty and the next draw renders again.
        v.dirty = false;
    }

    /**
     * Splits the strip under the map into halves: hotspot texts on the left, and west and east
     * timers on the right, with entries starting "Wave" in green. Without a status it shows the
     * headers and a waiting line.
     */
    static void drawEvents(Graphics2D g, View v) {
        int x=v.left,y=v.bottom+4,w=v.vw(),h=49,half=w/2;
        g.setColor(new Color(0x251f16)); g.fillRect(x,y,w,h);
        g.setColor(new Color(0x776145)); g.drawRect(x,y,w-1,h-1);
        g.drawLine(x+half,y+3,x+half,y+h-4);
        EventStatus e=v.eventStatus;
        if(e==null){
            text(g,"Wilderness hotspots",x+half/2,y+15,GOLD,11,true);
            text(g,"Breach timer",x+half+half/2,y+15,GOLD,11,true);
            text(g,"Waiting for server timers (v1061)",x+w/2,y+34,0xbfb6a2,10,true);
            return;
        }
        text(g,trim(g,"Hotspots | "+e.hotspot,half-12,11),x+6,y+12,GOLD,11,false);
        text(g,trim(g,e.h1,half-12,10),x+6,y+26,0xd8edb0,10,false);
        text(g,trim(g,e.h2.equals("No active hotspot")?"":e.h2,half-12,10),x+6,y+39,0xd8edb0,10,false);
        int rx=x+half+6;
        text(g,trim(g,"Breach | "+e.next,half-12,11),rx,y+12,GOLD,11,false);
        text(g,trim(g,"West: "+e.west,half-12,10),rx,y+26,e.west.startsWith("Wave")?0x84ef80:0xc7c0af,10,false);
        text(g,trim(g,"East: "+e.east,half-12,10),rx,y+39,e.east.startsWith("Wave")?0x84ef80:0xc7c0af,10,false);
    }

    /**
     * Case-insensitive substring search over every area's labels. Atlas labels matching replaced
     * are excluded in all areas, while custom labels are kept. Custom labels sort first and the
     * rest sort by name ignoring case; List.sort is stable, so equal names keep atlas order.
     */
    static ArrayList<Label> matches(String q) {
        String needle=q.toLowerCase(Locale.ROOT); ArrayList<Label> r=new ArrayList<>();
        for(Area a:data().areas.values()) for(Label l:a.labels) if(l.name.toLowerCase(Locale.ROOT).contains(needle) && (!replaced(l.name) || l.custom)) r.add(l);
        r.sort((a,b)->a.custom!=b.custom?(a.custom?-1:1):a.name.compareToIgnoreCase(b.name));
        return r;
    }

    /**
     * Label defines no equals, so contains finds the area holding this exact instance. Jumping
     * turns off area following, zooms to at least index 6 and closes search.
     */
    static void jump(View v, Label l) {
        for(Area a:data().areas.values()) if(a.labels.contains(l)){ v.setArea(a,l.x,l.y); v.followArea=false; v.zoom=Math.max(v.zoom,6); v.search=false; v.query=""; v.dirty=true; return; }
    }

    /**
     * Per-frame entry point. It returns false when the root is not a replaced interface or the
     * game area is smaller than 512×334. The frame is up to 1200×840, centred on where the 512×334
     * interface would sit and clamped into the game area. It is re-rendered only when dirty, then
     * copied row by row into Rasterizer2D.pixels within the rasterizer's clip bounds.
     */
    public static synchronized boolean draw(Client c, int rawX, int rawY, Widget root, int parentY) {
        if (root == null || root.id != OLD_MAP && root.id != OLD_CAVE) return false;
        View v = view; int gameW=Rasterizer2D.width,gameH=Rasterizer2D.height;
        if(gameW<512||gameH<334) return false;
        // Opening a different root, or the first draw, resets the view.
        if(v.root!=root.id||v.area==null) v.init(c,root.id);
        int w=Math.min(1200,gameW),h=Math.min(840,gameH),x=Math.max(0,Math.min(gameW-w,rawX+(512-w)/2)),y=Math.max(0,Math.min(gameH-h,parentY+(334-h)/2));
        // In fixed mode the frame's screen origin is offset by 4 pixels; mouse positions below are
        // made relative to that origin.
        v.layout(w,h); v.screenX=x+(Client.frameMode==Client.ScreenMode.FIXED?4:0); v.screenY=y+(Client.frameMode==Client.ScreenMode.FIXED?4:0);
        int mx=c.mouseX-v.screenX,my=c.mouseY-v.screenY;
        // While dragging, the HELD client field is polled. Once it reads 0 the drag ends;
        // otherwise the centre follows the mouse from the anchor recorded in click, with y
        // reversed because world y grows upward.
        if(v.drag){int held=val(HELD,c); if(held==0)v.drag=false; else{v.cx=v.dragCX-(mx-v.dragX)/v.scale();v.cy=v.dragCY+(my-v.dragY)/v.scale();v.clamp();v.dirty=true;}}
        int px=playerX(c),py=playerY(c),pp=playerPlane(c);
        if(px!=v.lastPlayerX||py!=v.lastPlayerY||pp!=v.lastPlayerPlane){
            // If the player moves into another area while following is on, the view switches to
            // that area.
            MapPosition tracked=locate(px,py,pp); if(v.followArea&&tracked!=null&&tracked.area.id!=v.area.id)v.setArea(tracked.area,tracked.x,tracked.y);
            v.lastPlayerX=px;v.lastPlayerY=py;v.lastPlayerPlane=pp;v.dirty=true;
        }
        if(mx!=v.lastMouseX||my!=v.lastMouseY){v.lastMouseX=mx;v.lastMouseY=my;v.dirty=true;}
        refreshEvents(v,System.nanoTime());
        if(v.dirty)render(v,px,py); int[] pix=((DataBufferInt)v.frame.getRaster().getDataBuffer()).getData(),screen=Rasterizer2D.pixels;
        int minX=Math.max(x,Rasterizer2D.leftX),maxX=Math.min(x+w,Rasterizer2D.bottomX),minY=Math.max(y,Rasterizer2D.topY),maxY=Math.min(y+h,Rasterizer2D.bottomY);
        // Each row copies only the clipped span; the source offset is the row within the frame
        // times w, plus the left clip's offset inside the frame.
        if(maxX>minX)for(int yy=minY;yy<maxY;++yy) System.arraycopy(pix,(yy-y)*w+minX-x,screen,yy*gameW+minX,maxX-minX);
        return true;
    }

    /**
     * Dispatches a frame-relative click to the topmost hit by scanning from the end of the list. A
     * click on no hit closes the search and area popups and, inside the viewport, starts a drag
     * anchored at the current centre.
     */
    static void click(Client c, int mx, int my) {
        View v=view;
        for(int i=v.hits.size()-1;i>=0;--i){Hit h=v.hits.get(i);if(!h.r.contains(mx,my))continue;
            switch(h.action){case"close":c.clearTopInterfaces();v.root=-1;v.drag=false;break;
                case"here":v.here(c);break;case"zoom":v.zoom(h.value,(v.left+v.right)/2,(v.top+v.bottom)/2);break;case"key":v.key=!v.key;break;
                case"events":v.events=!v.events;v.layout(v.width,v.height);break;
                case"overview":v.overview=!v.overview;break;case"areas":v.areas=!v.areas;v.search=false;break;
                case"areaPage":v.areaScroll+=h.value;break;case"area":v.center(data().areas.get(h.value));v.followArea=false;break;
                case"search":v.search=!v.search;v.areas=false;break;case"searchResult":ArrayList<Label> r=matches(v.query);if(h.value<r.size())jump(v,r.get(h.value));break;
                // Maps the click's fraction across the inset onto the area extent, with y measured
                // down from maxY. Example: a click halfway across a 132-wide inset for an area
                // spanning 1000–3000 sets cx to 2000.
                case"overviewJump":v.cx=v.area.minX+(double)((mx-h.r.x)*(v.area.maxX-v.area.minX))/h.r.width;v.cy=v.area.maxY-(double)((my-h.r.y)*(v.area.maxY-v.area.minY))/h.r.height;v.clamp();break;}
            v.dirty=true;return;
        }
        v.search=false;v.areas=false;if(v.inside(mx,my)){v.drag=true;v.dragX=mx;v.dragY=my;v.dragCX=v.cx;v.dragCY=v.cy;}v.dirty=true;
    }

    /**
     * When the map is closed it resets the root and returns false. Otherwise it handles a pending
     * click (clickMode3 == 1) once, converting the saved coordinates to frame space, and returns
     * true.
     */
    public static synchronized boolean menu(Client c) {
        if(!active()){view.root=-1;view.drag=false;return false;}
        if(view.area==null)return true; if(c.clickMode3==1){click(c,c.saveClickX-view.screenX,c.saveClickY-view.screenY);c.clickMode3=0;}
        return true;
    }

    /**
     * Reports whether a replaced map interface is open.
     */
    public static boolean suppressMenu(Client c) { return active(); }

    /**
     * With the area list open the wheel scrolls it. Otherwise a negative rotation zooms in and a
     * positive one zooms out, anchored at the mouse inside the viewport or else at the viewport
     * centre.
     */
    public static synchronized boolean wheel(MouseWheelEvent e) {
        if(!active()||view.area==null)return false; Client c=Client.instance;int mx=c.mouseX-view.screenX,my=c.mouseY-view.screenY;
        if(view.areas){view.areaScroll+=e.getWheelRotation();view.dirty=true;}else view.zoom(e.getWheelRotation()<0?1:-1,view.inside(mx,my)?mx:(view.left+view.right)/2,view.inside(mx,my)?my:(view.top+view.bottom)/2);
        e.consume();return true;
    }

    /**
     * Escape closes the popups first, and the interface only if no popup was open. While
     * searching, keys edit the query: backspace deletes, Enter jumps to the first match, and
     * printable characters are added up to 64; all are consumed. Otherwise the arrow keys pan by
     * 32 screen pixels (16 tiles at scale 2), and any other key returns false.
     */
    public static synchronized boolean key(KeyEvent e) {
        if(!active()||view.area==null)return false; View v=view;int code=e.getKeyCode();
        if(code==KeyEvent.VK_ESCAPE){if(v.search||v.areas){v.search=false;v.areas=false;v.dirty=true;}else{Client.instance.clearTopInterfaces();v.root=-1;}e.consume();return true;}
        if(v.search){if(code==KeyEvent.VK_BACK_SPACE&&!v.query.isEmpty())v.query=v.query.substring(0,v.query.length()-1);else if(code==KeyEvent.VK_ENTER){ArrayList<Label>r=matches(v.query);if(!r.isEmpty())jump(v,r.get(0));}else if(!Character.isISOControl(e.getKeyChar())&&e.getKeyChar()!=KeyEvent.CHAR_UNDEFINED&&v.query.length()<64)v.query+=e.getKeyChar();v.dirty=true;e.consume();return true;}
        if(code==KeyEvent.VK_LEFT)v.cx-=32/v.scale();else if(code==KeyEvent.VK_RIGHT)v.cx+=32/v.scale();else if(code==KeyEvent.VK_UP)v.cy+=32/v.scale();else if(code==KeyEvent.VK_DOWN)v.cy-=32/v.scale();else return false;
        v.clamp();v.dirty=true;e.consume();return true;
    }

    /**
     * Self-check that loads the atlas and checks area count, surface label count and three fixed
     * projections. It renders three frames into dir and asserts the player marker colour at the
     * player's tile. It also requires that some relocated tile projects its source corner back to
     * its own destination, that hiding the event strip grows the viewport by 54 pixels, that
     * zooming keeps its anchor point, and that server labels are searchable.
     */
    public static synchronized void verify(String dir) throws Exception {
        Data d=data(); if(d.areas.size()!=52 || d.areas.get(SURFACE).labels.size()<548 || d.areas.get(WILD_DUNGEONS).tiles.isEmpty()) throw new AssertionError("Native atlas coverage");
        MapPosition australia=locate(3314,3840,0), callisto=locate(3240,10197,0), dungeon=locate(3230,10340,0);
        if(australia==null||australia.area.id!=SURFACE||australia.x!=3314||australia.y!=3840) throw new AssertionError("Surface exact tile projection");
        if(callisto==null||callisto.area.id!=WILD_DUNGEONS||dungeon==null||dungeon.area.id!=WILD_DUNGEONS) throw new AssertionError("Wilderness dungeon projection");
        int relocatedTiles=0;
        // Every tile's source corner must project somewhere; a relocated tile counts only when
        // that corner lands on its own destination rather than an earlier overlapping tile's.
        for(Area area:d.areas.values())for(Tile tile:area.tiles){int sourceX=(tile.id>>>8)*64+tile.sx,sourceY=(tile.id&255)*64+tile.sy;int[] p=area.project(sourceX,sourceY,tile.plane);if(p==null)throw new AssertionError("Missing source projection "+area.id);if(sourceX!=tile.x||sourceY!=tile.y){if(p[0]==tile.x&&p[1]==tile.y)++relocatedTiles;}}
        if(relocatedTiles==0)throw new AssertionError("Relocated native region projection not tested");
        int custom=0; for(Area a:d.areas.values())for(Label l:a.labels)if(l.custom)++custom; if(custom<15)throw new AssertionError("Custom labels "+custom);
        Path out=Paths.get(dir);Files.createDirectories(out); View v=new View(); v.layout(900,650); v.setArea(d.areas.get(SURFACE),3150,3760); v.zoom=4;
        v.eventStatus=new EventStatus("Callisto","Revenant Caves","Ends: 4:59","Wave 2/3 12:34","Inactive","Next: 15:00");
        // The marker's centre pixel is its innermost 0xffe000 dot, so any other colour there means
        // the marker did not land on that tile.
        render(v,3314,3840); int px=v.sx(australia.x+.5), py=v.sy(australia.y+.5); int marker=v.frame.getRGB(px,py)&0xffffff;
        if(marker!=0xffe000) throw new AssertionError("Player marker pixel is not visible on the actual tile "+Integer.toHexString(marker));
        ImageIO.write(v.frame,"png",out.resolve("native-wilderness.png").toFile());
        int fullHeight=v.vh();v.events=false;v.layout(v.width,v.height);if(v.vh()!=fullHeight+54)throw new AssertionError("Collapsible event strip");v.events=true;v.layout(v.width,v.height);
        v.zoom=0;v.cx=(v.area.minX+v.area.maxX)/2.0;v.cy=(v.area.minY+v.area.maxY)/2.0;render(v,3087,3500);ImageIO.write(v.frame,"png",out.resolve("native-gielinor.png").toFile());
        v.layout(512,334); v.setArea(d.areas.get(WILD_DUNGEONS),callisto.x,callisto.y); v.zoom=6; render(v,3240,10197);
        if((v.frame.getRGB(v.sx(callisto.x+.5),v.sy(callisto.y+.5))&0xffffff)!=0xffe000) throw new AssertionError("Revenant exact player marker");
        ImageIO.write(v.frame,"png",out.resolve("native-revenants.png").toFile());
        System.out.println("V717_EXACT_PLAYER_PROJECTION_PASS relocated="+relocatedTiles);
        double ax=v.wx(v.left+83), ay=v.wy(v.top+72); v.zoom(1,v.left+83,v.top+72);
        if(Math.abs(v.wx(v.left+83)-ax)>1e-6||Math.abs(v.wy(v.top+72)-ay)>1e-6) throw new AssertionError("Map zoom anchor");
        if(matches("Maledictus").isEmpty()||matches("Callisto").isEmpty()) throw new AssertionError("Search server labels");
        System.out.println("V717_NATIVE_WORLD_MAP_RENDER_AND_SEARCH_PASS areas="+d.areas.size()+" customLabels="+custom);
    }

    private NativeWorldMap717() {}
}
