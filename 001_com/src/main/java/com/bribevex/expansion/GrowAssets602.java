/*
 * Supplies object definitions, item definitions and 3D models for a block of object ids (FIRST to
 * LAST, with kind = id - FIRST) and a sparse block of item ids starting at ITEM. object() and
 * item() build definitions lazily and keep them in static maps. model() builds one base Model per
 * object id through makeObject, then turns and relights a new Model made from it on every call.
 * inventory() builds a new item mesh on every call. All geometry is assembled on a
 * SkatePark554.Mesh from boxes, beams, quads and the helpers here, and finish() turns a mesh into
 * a lit Model.
 */
package com.bribevex.expansion;

import com.bribevex.cache.def.ItemDefinition;
import com.bribevex.cache.def.ObjectDefinition;
import com.bribevex.entity.model.Model;

import java.util.HashMap;
import java.util.Map;

public final class GrowAssets602 {

    /**
     * Inclusive object id range: 53 ids, so object kinds run from 0 to 52, matching the branches
     * of objectName and makeObject.
     */
    public static final int FIRST = 62159;
    public static final int LAST = 62211;
    /**
     * Item ids run from ITEM to ITEM + 47. The first 30 ids are five strain blocks of six slots,
     * and only slots 0 to 4 are used. The next 18 ids are supplies, jugs and shears.
     */
    public static final int ITEM = 31500;

    /**
     * Strain names indexed 0 to 4 by both item strain (offset / 6) and object strain, so the
     * colour tables below must keep the same length and order.
     */
    public static final String[] NAMES = {"Karamja Kush", "Varrock Haze",
        "Falador Frost", "Morytania Mist", "Lunar Dream"};
    /**
     * LEAF values are passed raw to ellipsoid and the plant helpers, while LABEL values are
     * converted with colour() at each use.
     */
    public static final int[] LEAF = {3967038, 7312956, 6721135, 6510712, 4620166};
    public static final int[] BUD = {7775051, 10790475, 11649954, 9003921, 7445938};
    public static final int[] LABEL = {15185741, 15698257, 13824479, 13143520, 7723245};

    /**
     * Definitions are cached by id once built, so later changes to a returned definition persist
     * for every caller.
     */
    private static final Map<Integer, ItemDefinition> ITEMS = new HashMap<>();
    private static final Map<Integer, ObjectDefinition> OBJECTS = new HashMap<>();
    /**
     * Base models per object id, read and written only inside the synchronized model() method.
     */
    private static final Map<Integer, Model> MODELS = new HashMap<>();
    /**
     * Shared colours are converted once here, so they can go straight to cylinder, box and beam,
     * which take converted values.
     */
    private static final int METAL = colour(12963538);
    private static final int DARK = colour(2502967);
    private static final int WOOD = colour(8936767);
    private static final int SOIL = colour(4994342);

    private GrowAssets602() {}

    /**
     * finish and purpleGlow match faces by comparing against colour() of the same RGB value, so
     * any change to this conversion changes which faces they pick.
     */
    private static int colour(int rgb) {
        return SkatePark554.colour(rgb);
    }

    public static boolean handles(int id) {
        return id >= FIRST && id <= LAST;
    }

    /**
     * For the strain blocks, the slot (offset % 6) must be below 5. For example, ITEM + 5 gives
     * slot 5 and is rejected, while ITEM + 4 gives slot 4 and is accepted. Every id from ITEM + 30
     * to ITEM + 47 is accepted, for 43 valid ids in all.
     */
    public static boolean itemId(int id) {
        return id >= ITEM && id < ITEM + 30 && (id - ITEM) % 6 < 5
                || id >= ITEM + 30 && id <= ITEM + 47;
    }

    /**
     * Width in tiles along X; the depth set in object() is always 1. finish() also uses width * 64
     * as the X origin, so a 2-wide object built across 0 to 256 is centred at 128.
     */
    public static int width(int kind) {
        return kind == 39 || kind == 40 || kind == 43 || kind == 44 || kind == 50
                ? 2 : kind == 45 || kind == 46 ? 3 : 1;
    }

    /**
     * Floor plates, light rigs, the sign, the mural and the tie-dye hanging are the only kinds
     * that can be walked through.
     */
    public static boolean solid(int kind) {
        return kind != 0 && kind != 42 && kind != 45 && kind != 46 && kind != 47
                && kind != 49 && kind != 51 && kind != 52;
    }

    /**
     * Kinds 2 to 26 are five strains times five growth stages. For example, kind 13 gives (13 - 2)
     * / 5 = 2, so "Falador Frost", and (13 - 2) % 5 = 1, so " seedling". Kinds from 38 index a
     * fixed table at kind - 38, which ends at kind 52.
     */
    public static String objectName(int kind) {
        if (kind == 0) {
            return "Plant-pot space";
        }
        if (kind == 1) {
            return "Empty plant pot";
        }
        if (kind < 27) {
            return NAMES[(kind - 2) / 5] + new String[]{" seed", " seedling",
                " plant", " flowering plant", " mature plant"}[(kind - 2) % 5];
        }
        if (kind == 27) {
            return "Empty drying rack";
        }
        // Kinds 28 to 32 are drying racks and 33 to 37 are dried racks; the % 5 wraps both groups
        // to a strain. For example, kind 35 gives 7 % 5 = 2.
        if (kind < 38) {
            return NAMES[(kind - 28) % 5]
                    + (kind < 33 ? " drying rack" : " dried flower rack");
        }
        return new String[]{"Water sink", "Shared supply cabinet", "Bagging table",
            "Leave grow house", "Grow-house guide", "Glass display case",
            "Glassware shelves", "Tie-dye wall hanging", "DravaTra Headshop",
            "Headshop floor", "Brick wall", "Grow light", "Employees only",
            "Overhead grow light", "Planet Progress mural"}[kind - 38];
    }

    /**
     * Returns null for ids outside the range. Otherwise it builds the definition once, after
     * reset() clears defaults, and caches it.
     */
    public static ObjectDefinition object(int id) {
        if (!handles(id)) {
            return null;
        }
        ObjectDefinition cached = OBJECTS.get(id);
        if (cached != null) {
            return cached;
        }
        int kind = id - FIRST;
        ObjectDefinition def = new ObjectDefinition();
        def.reset();
        def.type = id;
        def.name = objectName(kind);
        def.description = "DravaTra Herblore and grow houses.";
        // No model ids are set here; the geometry for these ids comes from model() and modelAt()
        // in this class.
        def.modelIds = null;
        def.modelTypes = null;
        def.objectSizeX = width(kind);
        def.objectSizeY = 1;
        def.solid = solid(kind);
        def.impenetrable = def.solid;
        def.castsShadow = false;
        def.occludes = false;
        def.contouredGround = false;
        // Kinds 0 to 42 get one option in the first slot: "Leave" for kind 41, "Read" for kind 42,
        // and "Manage" for everything else.
        def.isInteractive = kind <= 42;
        def.interactions = def.isInteractive
                ? new String[]{kind == 41 ? "Leave" : kind == 42 ? "Read"
                    : "Manage", null, null, null, null} : null;
        OBJECTS.put(id, def);
        return def;
    }

    /**
     * Builds the definition through reflection with access checks overridden, so the constructor
     * and setDefaults are reached whatever their visibility. Any reflective failure is rethrown as
     * IllegalStateException with the id.
     */
    public static ItemDefinition item(int id) {
        if (!itemId(id)) {
            return null;
        }
        ItemDefinition cached = ITEMS.get(id);
        if (cached != null) {
            // Cached definitions still pass through jointMenu, so a joint's third option is
            // refreshed from Novelty469 on every lookup.
            return jointMenu(id, cached);
        }
        try {
            java.lang.reflect.Constructor<ItemDefinition> constructor = ItemDefinition.class
                    .getDeclaredConstructor();
            constructor.setAccessible(true);
            ItemDefinition def = constructor.newInstance();
            java.lang.reflect.Method setDefaults = ItemDefinition.class
                    .getDeclaredMethod("setDefaults");
            setDefaults.setAccessible(true);
            setDefaults.invoke(def);
            // The shears copy every instance field from item 5329. int and String arrays are
            // cloned so later edits here don't write into that item's arrays, and other object
            // fields are shared. Identity, name, price, noting and options are then overridden.
            if (id == ITEM + 47) {
                ItemDefinition scissors = ItemDefinition.lookup(5329);
                for (java.lang.reflect.Field field : ItemDefinition.class
                        .getDeclaredFields()) {
                    if (java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
                        continue;
                    }
                    field.setAccessible(true);
                    Object value = field.get(scissors);
                    if (value instanceof int[]) {
                        value = ((int[]) value).clone();
                    } else if (value instanceof String[]) {
                        value = ((String[]) value).clone();
                    }
                    field.set(def, value);
                }
                def.id = id;
                def.name = "Garden shears";
                def.stackable = false;
                def.value = 0;
                def.noted_item_id = -1;
                def.unnoted_item_id = -1;
                def.actions = new String[]{null, null, null, null, "Drop"};
                ITEMS.put(id, def);
                return def;
            }
            def.id = id;
            // Everything below ITEM + 34 stacks: seeds, plants, flowers, bags, joints, pot, soil,
            // baggy and paper. Jugs do not stack.
            def.stackable = id < ITEM + 34;
            def.value = 0;
            def.modelZoom = 1450;
            def.rotation_y = 200;
            def.rotation_x = 240;
            def.actions = new String[]{null, null, null, null, "Drop"};
            def.groundActions = new String[]{null, null, "Take", null, null};
            if (id < ITEM + 30) {
                // For example, ITEM + 16 gives strain 16 / 6 = 2 and slot 16 % 6 = 4, so "Falador
                // Frost joint", with a Smoke option and zoom 1050.
                int strain = (id - ITEM) / 6;
                int kind = (id - ITEM) % 6;
                def.name = kind == 0 ? NAMES[strain] + " seed"
                        : kind == 1 ? "Fresh " + NAMES[strain]
                        : kind == 2 ? NAMES[strain] + " flower"
                        : kind == 3 ? "Bagged " + NAMES[strain]
                        : NAMES[strain] + " joint";
                if (kind == 4) {
                    def.actions[0] = "Smoke";
                    def.modelZoom = 1050;
                }
                if (kind == 0) {
                    def.modelZoom = 450;
                }
                if (kind == 1) {
                    def.modelZoom = 1200;
                }
                if (kind == 2) {
                    def.modelZoom = 1000;
                }
                if (kind == 3) {
                    def.modelZoom = 1650;
                }
            } else {
                // Ids ITEM + 35 to ITEM + 46 get a fill count of id - ITEM - 34, so ITEM + 40
                // becomes "Grow-house water jug (6)".
                def.name = id == ITEM + 30 ? "Grow-house plant pot"
                        : id == ITEM + 31 ? "Bag of potting soil"
                        : id == ITEM + 32 ? "Empty flower baggy"
                        : id == ITEM + 33 ? "Rolling paper"
                        : id == ITEM + 34 ? "Empty grow-house water jug"
                        : "Grow-house water jug (" + (id - ITEM - 34) + ")";
            }
            ITEMS.put(id, def);
            return jointMenu(id, def);
        } catch (Exception ex) {
            throw new IllegalStateException("Grow item " + id, ex);
        }
    }

    /**
     * Only joint slots (offset % 6 == 4 in the strain blocks) are changed. This writes into the
     * shared cached actions array, so every holder of the definition sees the new option.
     */
    private static ItemDefinition jointMenu(int id, ItemDefinition def) {
        if (id >= ITEM && id < ITEM + 30 && (id - ITEM) % 6 == 4) {
            def.actions[2] = Novelty469.waveAction();
        }
        return def;
    }

    /**
     * Unlike cylinder, this converts rgb itself, so callers pass raw RGB. It makes 5 latitude
     * bands of pi/5 from -pi/2 to pi/2 and 10 longitude steps of pi/5 around the full circle,
     * giving 50 quads.
     */
    private static void ellipsoid(SkatePark554.Mesh mesh, double x, double y,
            double z, double sx, double sy, double sz, int rgb) {
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 10; j++) {
                double a0 = -Math.PI / 2 + i * Math.PI / 5;
                double a1 = a0 + Math.PI / 5;
                double b0 = j * Math.PI / 5;
                double b1 = b0 + Math.PI / 5;
                mesh.quad(x + sx * Math.cos(a0) * Math.cos(b0), y + sy * Math.sin(a0),
                        z + sz * Math.cos(a0) * Math.sin(b0),
                        x + sx * Math.cos(a1) * Math.cos(b0), y + sy * Math.sin(a1),
                        z + sz * Math.cos(a1) * Math.sin(b0),
                        x + sx * Math.cos(a1) * Math.cos(b1), y + sy * Math.sin(a1),
                        z + sz * Math.cos(a1) * Math.sin(b1),
                        x + sx * Math.cos(a0) * Math.cos(b1), y + sy * Math.sin(a0),
                        z + sz * Math.cos(a0) * Math.sin(b1), colour(rgb));
            }
        }
    }

    /**
     * Expects an already converted colour. It makes 12 segments of pi/6, each a side quad from
     * radius r0 at y to r1 at y + h (a tapered tube when they differ). The top cap quad repeats
     * the centre point, so it draws as a wedge. There is no bottom cap.
     */
    private static void cylinder(SkatePark554.Mesh mesh, double x, double y, double z,
            double r0, double r1, double h, int rgb) {
        for (int i = 0; i < 12; i++) {
            double a0 = i * Math.PI / 6;
            double a1 = (i + 1) * Math.PI / 6;
            mesh.quad(x + r0 * Math.cos(a0), y, z + r0 * Math.sin(a0),
                    x + r1 * Math.cos(a0), y + h, z + r1 * Math.sin(a0),
                    x + r1 * Math.cos(a1), y + h, z + r1 * Math.sin(a1),
                    x + r0 * Math.cos(a1), y, z + r0 * Math.sin(a1), rgb);
            mesh.quad(x, y + h, z, x + r1 * Math.cos(a0), y + h, z + r1 * Math.sin(a0),
                    x + r1 * Math.cos(a1), y + h, z + r1 * Math.sin(a1), x, y + h, z,
                    rgb);
        }
    }

    /**
     * Stacks three tubes: a flared body, a rim that overlaps the body top, and a soil disc at the
     * rim's height. The disc thickness stays 1 at any scale.
     */
    private static void pot(SkatePark554.Mesh mesh, double x, double z, double scale) {
        cylinder(mesh, x, 0, z, 20 * scale, 30 * scale, 37 * scale,
                colour(10379326));
        cylinder(mesh, x, 31 * scale, z, 31 * scale, 31 * scale, 7 * scale,
                colour(12286802));
        cylinder(mesh, x, 38 * scale, z, 26 * scale, 26 * scale, 1, SOIL);
    }

    private static void leaf(SkatePark554.Mesh mesh, double x, double y, double z,
            double sx, double sz, int rgb) {
        GrowPlants604.smallLeaf(mesh, x, y, z, sx, sz, rgb);
    }

    private static void flower(SkatePark554.Mesh mesh, double x, double y, double z,
            int strain, double scale, boolean harvest) {
        GrowPlants604.flower(mesh, x, y, z, strain, scale, harvest);
    }

    /**
     * The pot is centred on the tile at (64, 64), and GrowPlants604 adds the plant for the given
     * strain and stage.
     */
    private static void plant(SkatePark554.Mesh mesh, int strain, int stage) {
        pot(mesh, 64, 64, 1);
        GrowPlants604.plant(mesh, strain, stage);
    }

    /**
     * filled > 0 selects the water colour for the top disc. Four horizontal rungs at heights 12,
     * 20, 28 and 36 plus one upright at x + 35 form the handle, and the last beam is the spout.
     */
    private static void jug(SkatePark554.Mesh mesh, int filled, double x, double z) {
        cylinder(mesh, x, 0, z, 20, 23, 43, colour(2979730));
        cylinder(mesh, x, 43, z, 23, 20, 6, colour(7915993));
        cylinder(mesh, x, 50, z, 18, 18, 1,
                colour(filled > 0 ? 9888232 : 2502967));
        for (int i = 0; i < 4; i++) {
            mesh.beam(x + 21, 12 + i * 8, z, x + 35, 12 + i * 8, z, 3, METAL);
        }
        mesh.beam(x + 35, 12, z, x + 35, 38, z, 3, METAL);
        mesh.beam(x - 17, 40, z, x - 29, 49, z, 6, colour(7915993));
    }

    /**
     * Base, bulb, stem, cap and side arm. The bulb gets the raw LEAF colour because ellipsoid
     * converts it itself.
     */
    private static void glassware(SkatePark554.Mesh mesh, double x, double y,
            double z, int strain) {
        cylinder(mesh, x, y, z, 9, 11, 5, colour(LABEL[strain]));
        ellipsoid(mesh, x, y + 16, z, 10, 13, 10, LEAF[strain]);
        cylinder(mesh, x, y + 22, z, 4, 4, 30, colour(LABEL[strain]));
        cylinder(mesh, x, y + 52, z, 6, 6, 3, METAL);
        mesh.beam(x + 7, y + 17, z, x + 17, y + 29, z, 3, colour(LABEL[strain]));
    }

    /**
     * Slot kind 0 is glassware, 1 is a small potted flower, and anything else is a labelled box
     * with a lid.
     */
    private static void displayStock(SkatePark554.Mesh mesh, double x, double y,
            double z, int strain, int kind) {
        if (kind == 0) {
            glassware(mesh, x, y, z, strain);
            return;
        }
        if (kind == 1) {
            // The pot and flower helpers take no y, so they are built at floor height and their
            // vertices, from start onward, are shifted afterwards. Stored heights are offset by
            // -y, the same sign as the scaling centre in smallGlassware.
            int start = mesh.v.size();
            pot(mesh, x, z, 0.4);
            flower(mesh, x, 17, z, strain, 0.8, false);
            leaf(mesh, x, 23, z, 0.4, 18, LEAF[strain]);
            for (int i = start; i < mesh.v.size(); i++) {
                mesh.v.get(i)[1] -= (int) y;
            }
            return;
        }
        mesh.box(x - 14, y, z - 8, x + 14, y + 31, z + 10, colour(5271129));
        mesh.box(x - 15, y + 28, z - 9, x + 15, y + 33, z + 11, colour(LABEL[strain]));
        mesh.box(x - 12, y + 10, z - 9, x + 12, y + 22, z - 8, colour(LABEL[strain]));
        mesh.box(x - 17, y + 35, z - 10, x + 17, y + 40, z + 10, colour(15130569));
    }

    /**
     * Builds full-size glassware, then scales only its new vertices by 0.65 about the anchor
     * point. For example, a vertex 20 units right of x ends 13 units right. Stored heights are
     * negated, so the height centre is -y.
     */
    private static void smallGlassware(SkatePark554.Mesh mesh, double x, double y,
            double z, int strain) {
        int start = mesh.v.size();
        glassware(mesh, x, y, z, strain);
        for (int i = start; i < mesh.v.size(); i++) {
            int[] point = mesh.v.get(i);
            point[0] = (int) Math.round(x + (point[0] - x) * 0.65);
            point[1] = (int) Math.round(-y + (point[1] + y) * 0.65);
            point[2] = (int) Math.round(z + (point[2] - z) * 0.65);
        }
    }

    private static void lettering(SkatePark554.Mesh mesh, String text, int x, int y,
            int z, int w, int h, int rgb) {
        lettering(mesh, text, x, y, z, w, h, rgb, false);
    }

    /**
     * Draws the text in white on a 240 by 28 bitmap, squeezed horizontally to fit 234 pixels, or
     * always stretched to 234 when stretchToFit is set. Each horizontal run of lit pixels in a row
     * becomes one flat quad in the plane z. The 240 columns map to w and the 28 rows to h, with
     * row 0 at the top (y + h). For example, with w = 118, pixel column 120 lands at x + 59.
     */
    private static void lettering(SkatePark554.Mesh mesh, String text, int x, int y,
            int z, int w, int h, int rgb, boolean stretchToFit) {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(240,
                28, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D graphics = image.createGraphics();
        graphics.setColor(java.awt.Color.WHITE);
        graphics.setFont(new java.awt.Font("SansSerif", java.awt.Font.BOLD, 22));
        int textWidth = graphics.getFontMetrics().stringWidth(text);
        double scale = stretchToFit ? 234.0 / textWidth
                : Math.min(1, 234.0 / textWidth);
        graphics.scale(scale, 1);
        graphics.drawString(text, 2, 23);
        graphics.dispose();
        for (int row = 0; row < 28; row++) {
            int column = 0;
            while (column < 240) {
                // Colour bits are masked because the bitmap is black except where text was drawn;
                // a whole lit run is merged into one quad to keep the face count low.
                if ((image.getRGB(column, row) & 0xffffff) != 0) {
                    int end = column + 1;
                    while (end < 240
                            && (image.getRGB(end, row) & 0xffffff) != 0) {
                        end++;
                    }
                    mesh.quad(x + column * w / 240.0, y + (28 - row) * h / 28.0,
                            z, x + end * w / 240.0, y + (28 - row) * h / 28.0, z,
                            x + end * w / 240.0, y + (27 - row) * h / 28.0, z,
                            x + column * w / 240.0, y + (27 - row) * h / 28.0, z,
                            colour(rgb));
                    column = end;
                } else {
                    column++;
                }
            }
        }
    }

    /**
     * Builds the geometry for one object kind in local units, with 128 to a tile and y increasing
     * upward in the arguments. The shared fix-ups at the end must run after the per-kind branch.
     */
    private static Model makeObject(int kind) {
        SkatePark554.Mesh mesh = new SkatePark554.Mesh();
        if (kind == 0) {
            mesh.box(22, 0, 22, 106, 3, 106, colour(7241821));
            for (int x : new int[]{22, 100}) {
                mesh.box(x, 3, 22, x + 6, 4, 106, colour(12964261));
            }
        } else if (kind == 1) {
            pot(mesh, 64, 64, 1);
        } else if (kind < 27) {
            plant(mesh, (kind - 2) / 5, (kind - 2) % 5);
        } else if (kind < 38) {
            // Rack frame: two uprights and a crossbar at height 210 with feet. Kinds 28 and up
            // hang three branches at x = 30, 64 and 98, and kinds 33 and up draw them dried.
            mesh.beam(12, 0, 64, 12, 210, 64, 5, METAL);
            mesh.beam(116, 0, 64, 116, 210, 64, 5, METAL);
            mesh.beam(12, 210, 64, 116, 210, 64, 5, METAL);
            for (int x : new int[]{12, 116}) {
                mesh.box(x - 9, 0, 28, x + 9, 6, 100, DARK);
            }
            if (kind > 27) {
                int strain = (kind - 28) % 5;
                for (int index = 0; index < 3; index++) {
                    GrowPlants604.hangingBranch(mesh, 30 + index * 34, 202, 64,
                            strain, kind >= 33, index);
                }
            }
        } else if (kind == 38) {
            mesh.box(6, 0, 12, 122, 74, 116, colour(14804956));
            mesh.box(15, 80, 22, 25, 89, 105, METAL);
            mesh.box(103, 80, 22, 113, 89, 105, METAL);
            mesh.box(25, 80, 22, 103, 89, 32, METAL);
            mesh.box(25, 80, 95, 103, 89, 105, METAL);
            mesh.box(25, 78, 32, 103, 79, 95, colour(6197666));
            mesh.beam(88, 86, 102, 88, 122, 102, 4, METAL);
            mesh.beam(88, 122, 102, 64, 122, 85, 4, METAL);
            mesh.beam(64, 122, 85, 64, 112, 85, 4, METAL);
        } else if (kind == 39 || kind == 44) {
            mesh.box(0, 0, 64, 256, 230, 120, WOOD);
            for (int y : new int[]{30, 100, 170}) {
                mesh.box(5, y, 8, 251, y + 8, 121, DARK);
                for (int x = 25; x < 240; x += 42) {
                    if (kind == 44) {
                        // Each display slot gets a strain of (x / 42 + y / 70) % 5 and a stock
                        // kind of x / 42 % 3. For example, x = 67 and y = 100 give strain (1 + 1)
                        // % 5 = 2 and stock kind 1, a potted flower.
                        displayStock(mesh, x, y + 8, 45,
                                (x / 42 + y / 70) % 5, x / 42 % 3);
                    } else {
                        mesh.box(x - 12, y + 8, 30, x + 12, y + 44, 65,
                                colour(LABEL[x / 42 % 5]));
                    }
                }
            }
        } else if (kind == 40) {
            for (int x : new int[]{12, 230}) {
                mesh.box(x, 0, 15, x + 14, 83, 110, WOOD);
            }
            mesh.box(0, 83, 4, 256, 96, 124, WOOD);
            for (int i = 0; i < 5; i++) {
                // Five harvested flowers, one per strain, are spaced 46 units apart along the
                // table top.
                flower(mesh, 25 + i * 46, 97, 62, i, 0.55, true);
            }
            mesh.box(180, 96, 18, 232, 99, 44, colour(15262414));
        } else if (kind == 41) {
            mesh.box(22, 0, 40, 106, 8, 110, colour(5485978));
            mesh.box(8, 0, 100, 20, 215, 120, WOOD);
            mesh.box(108, 0, 100, 120, 215, 120, WOOD);
            mesh.box(8, 201, 100, 120, 220, 120, WOOD);
        } else if (kind == 42) {
            mesh.box(58, 0, 56, 70, 120, 72, WOOD);
            mesh.box(0, 120, 52, 128, 200, 65, DARK);
            lettering(mesh, "GROW", 5, 154, 51, 118, 28, 10412952);
        } else if (kind == 43) {
            mesh.box(0, 0, 0, 256, 12, 128, DARK);
            for (int x : new int[]{3, 249}) {
                for (int z : new int[]{3, 121}) {
                    mesh.box(x, 0, z, x + 4, 99, z + 4, METAL);
                }
            }
            // Three shelves use colour 6329499, which finish() turns translucent. The y < 98 test
            // keeps glassware off the top shelf.
            for (int y : new int[]{15, 57, 98}) {
                mesh.box(0, y, 0, 256, y + 3, 128, colour(6329499));
                for (int column = 0; column < 5 && y < 98; column++) {
                    smallGlassware(mesh, 28 + column * 49, y + 3, 65, column);
                }
            }
        } else if (kind == 45) {
            // A 32 by 16 grid of 12-unit quads. The hue comes from the angle around the grid
            // centre plus the distance from it, divided by 2*pi, so the colours swirl outward.
            // HSBtoRGB wraps hue values outside 0 to 1.
            for (int row = 0; row < 16; row++) {
                for (int column = 0; column < 32; column++) {
                    double x = column - 16;
                    double y = row - 8;
                    mesh.quad(column * 12, 70 + row * 12, 114,
                            (column + 1) * 12, 70 + row * 12, 114,
                            (column + 1) * 12, 82 + row * 12, 114,
                            column * 12, 82 + row * 12, 114,
                            colour(java.awt.Color.HSBtoRGB((float) ((Math
                                    .atan2(y, x) * 0.5 + Math.sqrt(x * x + y * y)
                                    * 0.18) / (Math.PI * 2)), 0.75f, 0.95f)));
                }
            }
            lettering(mesh, "PLANET PROGRESS", 14, 145, 113, 350, 36, 1580073);
        } else if (kind == 46) {
            HeadshopSign608.build(mesh);
        } else if (kind == 52) {
            GrowMural610.build(mesh);
        } else if (kind == 47) {
            mesh.box(0, 0, 0, 128, 2, 128, colour(10914924));
            for (int x = 0; x < 128; x += 32) {
                mesh.box(x, 2, 0, x + 2, 3, 128, colour(6839113));
            }
        } else if (kind == 48) {
            mesh.box(0, 0, 0, 128, 240, 24, colour(9803143));
            for (int y = 0; y < 240; y += 24) {
                mesh.box(0, y, 24, 128, y + 2, 25, colour(5660506));
            }
        } else if (kind == 49 || kind == 51) {
            // Kinds 49 and 51 hang a light housing high above the floor. They add a ring of four
            // coloured bands on the floor (each 55 units wide, 20 steps of pi/10 round a full
            // circle) and a 16-sided cone from radius 45 at the housing to 205 at the floor.
            // purpleGlow later finds these colours.
            for (int x : new int[]{18, 110}) {
                mesh.beam(x, 368, 64, x, 434, 64, 1.5, METAL);
            }
            mesh.box(0, 354, 8, 128, 368, 120, DARK);
            for (int z : new int[]{12, 110}) {
                mesh.box(4, 367, z, 124, 371, z + 6, colour(12802047));
            }
            for (int z = 24; z <= 100; z += 19) {
                mesh.box(10, 350, z, 118, 355, z + 5, colour(14985215));
            }
            int[] arch = {11616255, 10961390, 9913564, 8931275};
            for (int band = 0; band < 4; band++) {
                for (int step = 0; step < 20; step++) {
                    double a0 = step * Math.PI / 10;
                    double a1 = (step + 1) * Math.PI / 10;
                    double r0 = band * 55;
                    double r1 = (band + 1) * 55;
                    mesh.quad(64 + r0 * Math.cos(a0), 3, 64 + r0 * Math.sin(a0),
                            64 + r1 * Math.cos(a0), 3, 64 + r1 * Math.sin(a0),
                            64 + r1 * Math.cos(a1), 3, 64 + r1 * Math.sin(a1),
                            64 + r0 * Math.cos(a1), 3, 64 + r0 * Math.sin(a1),
                            colour(arch[band]));
                }
            }
            for (int step = 0; step < 16; step++) {
                double a0 = step * Math.PI / 8;
                double a1 = (step + 1) * Math.PI / 8;
                mesh.quad(64 + 45 * Math.cos(a0), 349, 64 + 45 * Math.sin(a0),
                        64 + 205 * Math.cos(a0), 8, 64 + 205 * Math.sin(a0),
                        64 + 205 * Math.cos(a1), 8, 64 + 205 * Math.sin(a1),
                        64 + 45 * Math.cos(a1), 349, 64 + 45 * Math.sin(a1),
                        colour(7883452));
            }
        } else {
            // Remaining kind 50: a two-post frame with a framed board, and both words stretched to
            // fill their set widths.
            for (int x : new int[]{6, 238}) {
                mesh.box(x, 0, 44, x + 12, 148, 76, WOOD);
                mesh.box(x - 5, 0, 26, x + 17, 8, 94, DARK);
            }
            mesh.box(2, 55, 44, 254, 139, 76, colour(14201963));
            mesh.box(8, 61, 42, 248, 133, 78, DARK);
            lettering(mesh, "EMPLOYEES", 15, 97, 35, 226, 31, 15918789, true);
            lettering(mesh, "ONLY", 67, 64, 35, 122, 31, 10412952, true);
        }
        // Kind 51 is the same light rig as kind 49, moved one tile (128 units) along -Z.
        if (kind == 51) {
            for (int[] point : mesh.v) {
                point[2] -= 128;
            }
        }
        // Plant and rack kinds are passed through GrowPlants604.compact after all their geometry
        // is added.
        if (kind >= 2 && kind < 38) {
            GrowPlants604.compact(mesh);
        }
        return finish(mesh, width(kind) * 64, 64);
    }

    /**
     * Every face gets draw type 1. Faces whose colour equals colour(6329499), the glass-shelf
     * panes, get alpha 170, and all others stay 0.
     */
    private static Model finish(SkatePark554.Mesh mesh, int originX, int originZ) {
        Model model = mesh.build(originX, originZ);
        model.faceDrawType = new int[model.numTriangles];
        java.util.Arrays.fill(model.faceDrawType, 1);
        model.face_alpha = new int[model.numTriangles];
        for (int face = 0; face < model.numTriangles; face++) {
            if ((model.triangleColours[face] & 0xFFFF) == colour(6329499)) {
                model.face_alpha[face] = 170;
            }
        }
        model.light(80, 900, -30, -60, -40, true);
        return model;
    }

    /**
     * Faces matching a shell colour get that shell's alpha, and all three vertex colours are set
     * to the flat colour, so lighting doesn't shade them. The first match wins, and the first two
     * colours (the housing trims and slats) stay at alpha 0.
     */
    private static void purpleGlow(Model model) {
        int[] shellColours = {12802047, 14985215, 11616255, 10961390, 9913564,
            8931275, 7883452};
        int[] shellAlpha = {0, 0, 180, 206, 225, 242, 246};
        for (int face = 0; face < model.numTriangles; face++) {
            for (int shell = 0; shell < shellColours.length; shell++) {
                if ((model.triangleColours[face] & 65535)
                        == colour(shellColours[shell])) {
                    model.face_alpha[face] = shellAlpha[shell];
                    model.faceHslA[face] = model.faceHslB[face] =
                        model.faceHslC[face] = colour(shellColours[shell]);
                    break;
                }
            }
        }
    }

    /**
     * Synchronized so a base model is built and stored only once per id. Each call makes a new
     * Model from the cached base and then rotates and relights it. Only orientation & 3 is used,
     * so orientation 5 gives one quarter-turn.
     */
    public static synchronized Model model(int id, int orientation) {
        if (!handles(id)) {
            return null;
        }
        Model base = MODELS.get(id);
        if (base == null) {
            base = makeObject(id - FIRST);
            MODELS.put(id, base);
        }
        Model def = new Model(false, true, false, base);
        for (int turns = 0; turns < (orientation & 3); turns++) {
            def.rotate90Degrees();
        }
        // Plant and rack objects (kinds 2 to 37) get brighter, stronger lighting (95, 1600) than
        // everything else (80, 900).
        def.light(id >= FIRST + 2 && id <= FIRST + 37 ? 95 : 80,
                id >= FIRST + 2 && id <= FIRST + 37 ? 1600 : 900, -30, -60, -40, true);
        if (id == FIRST + 49 || id == FIRST + 51) {
            purpleGlow(def);
        }
        // Distances are recalculated last, after rotation and any alpha changes, so they reflect
        // the final geometry.
        def.calculateDistances();
        return def;
    }

    /**
     * Only object type 10 gets a model here; every other type returns null whatever the other
     * arguments are.
     */
    public static Model modelAt(int id, int objectType, int orientation, int heightSet,
            int x, int y, int z) {
        return objectType == 10 ? model(id, orientation) : null;
    }

    /**
     * Shears reuse item 5329's model. Every other valid id builds a new mesh on each call with
     * origin (0, 0), and nothing here is cached.
     */
    public static Model inventory(int id) {
        if (id == ITEM + 47) {
            return ItemDefinition.lookup(5329).getModel(1);
        }
        if (!itemId(id)) {
            return null;
        }
        SkatePark554.Mesh mesh = new SkatePark554.Mesh();
        if (id < ITEM + 30) {
            int strain = (id - ITEM) / 6;
            int kind = (id - ITEM) % 6;
            // Slot 0 is a seed with a label stripe, 1 and 2 are three flowers (fresh ones get a
            // leaf), 3 is a labelled bag with the strain's two-letter mark, and 4 is a joint made
            // of a paper beam and a tip beam.
            if (kind == 0) {
                ellipsoid(mesh, 0, 6, 0, 7, 6, 10, 10587221);
                mesh.beam(-3, 3, -7, 4, 9, 7, 0.7, colour(LABEL[strain]));
            } else if (kind == 1 || kind == 2) {
                for (int index = 0; index < 3; index++) {
                    flower(mesh, (index - 1) * 12, 0, index % 2 * 9, strain, 0.7,
                            kind == 2);
                }
                if (kind == 1) {
                    leaf(mesh, 0, 7, 0, 2, 32, LEAF[strain]);
                }
            } else if (kind == 3) {
                mesh.box(-27, 0, -10, 27, 68, 9, colour(6785926));
                for (int index = 0; index < 3; index++) {
                    flower(mesh, (index - 1) * 13, 10, -13, strain, 0.65, true);
                }
                mesh.box(-30, 62, -14, 30, 67, 11, colour(12939100));
                mesh.box(-24, 35, -16, 24, 49, -14, colour(LABEL[strain]));
                lettering(mesh, new String[]{"KK", "VH", "FF", "MM", "LD"}[strain],
                        -18, 36, -17, 40, 12, 1649702);
            } else {
                mesh.beam(-20, 3, 0, 21, 3, 0, 2.8, colour(15130828));
                mesh.beam(20, 3, 0, 24, 3, 0, 2.4, colour(12159842));
            }
        } else if (id == ITEM + 30) {
            pot(mesh, 0, 0, 1);
        } else if (id == ITEM + 31) {
            mesh.box(-26, 0, -18, 26, 60, 18, colour(8414279));
            mesh.box(-22, 24, -19, 22, 48, -18, colour(8430693));
        } else if (id == ITEM + 32) {
            mesh.box(-28, 0, -5, 28, 62, 5, colour(9813430));
            mesh.box(-29, 56, -6, 29, 61, 6, colour(13925989));
        } else if (id == ITEM + 33) {
            mesh.box(-30, 0, -19, 30, 4, 19, colour(14538436));
            mesh.box(-29, 4, -18, 29, 5, 18, colour(15986143));
        } else {
            // Any remaining valid id is a jug. ITEM + 34 passes 0 and draws empty, and higher ids
            // pass their fill count.
            jug(mesh, id - ITEM - 34, 0, 0);
        }
        return finish(mesh, 0, 0);
    }
}
