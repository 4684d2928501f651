package com.bribevex.scene;

import com.bribevex.Client;
import com.bribevex.cache.anim.Animation;
import com.bribevex.cache.def.FloorDefinition;
import com.bribevex.cache.def.ObjectDefinition;
import com.bribevex.draw.Rasterizer3D;
import com.bribevex.entity.model.ClickAccuracy414;
import com.bribevex.entity.model.Model;
import com.bribevex.entity.model.SceneDepth326;
import com.bribevex.expansion.PlinkoMarquee712;
import com.bribevex.expansion.PlinkoMotion714;
import com.bribevex.expansion.PlinkoPyramid707;
import com.bribevex.gpu.SceneCapture;
import com.bribevex.raids.ContentLimits639;
import com.dravatra.hd.HdRuntime;

import java.util.ArrayList;
import java.util.List;

/**
 * The 104x104 tiles of the loaded region on 4 planes: corner heights, ground paint, objects, and the
 * entities added for one frame. Fine units: 128 a tile; heights grow downwards. render draws, plane
 * by plane, the ground back to front and then the objects and entities back to front.
 */
public class SceneGraph {
    public static int clickedTileX = -1;
    public static int clickedTileY = -1;
    /** A ground click waits to be resolved by the next render at (clickScreenX, clickScreenY). */
    public static boolean clicked;
    public static int clickScreenX;
    public static int clickScreenY;
    public static boolean lowMem;
    /** Tiles drawn around the camera (-drawdistance). */
    public static int renderRadius = 25;
    /** Projection scale shift: screen = centre + (x << viewDistance) / depth. */
    public static int viewDistance = 9;
    /** Ground colour (16-bit HSL, plain grey) of a tile that has no floor data. */
    static final int BLANK_GROUND = 64;

    public final int[][][] heightMap = new int[4][105][105];
    public final Tile[][][] tileArray = new Tile[4][104][104];
    /** Floor ids of the decoded region (HdRuntime.region reads them). */
    public final short[][][] underlays = new short[4][104][104];
    public final short[][][] overlays = new short[4][104][104];
    private final List<SceneObject> temporaries = new ArrayList<>();
    /** Counts the changes to the ground and the lasting objects (the minimap redraws when it moves). */
    public int revision;

    public static final class Tile {
        public final int anInt1308;
        public final int anInt1309;
        public final int anInt1310;
        public Tile firstFloorTile;
        public TilePaint mySimpleTile;
        public Object myShapedTile;
        public final SceneObject[] gameObjects = new SceneObject[5];
        public SceneObject wallObject;
        public SceneObject wallDecoration;
        public SceneObject groundDecoration;

        Tile(int x, int y, int plane) {
            anInt1308 = x;
            anInt1309 = y;
            anInt1310 = plane;
        }
    }

    /** Ground paint of a tile: corner colours (16-bit HSL) sw, se, ne, nw as the HD adapter names them. */
    public static final class TilePaint {
        public int texture = -1;
        public int northEastColor;
        public int northColor;
        public int centerColor;
        public int eastColor;
        public int colorRGB;
    }

    /** An object or a frame's entity placed in the scene (names as the HD adapter reads them). */
    public static final class SceneObject {
        public int uid;
        public int mask;
        public int xPos;
        public int yPos;
        public int zLoc;
        public int tileHeight;
        public int zPos;
        public int turnValue;
        public int orientation;
        public int orientation1;
        public int orientation2;
        public int xLocLow;
        public int xLocHigh;
        /** Swapped on purpose: yLocHigh holds the low y bound, yLocLow the high one. */
        public int yLocLow;
        public int yLocHigh;
        public Model renderable;
        public Model renderable1;
        public Model renderable2;
        public int id = -1;
        public int type;
        public boolean temporary;
        /** An animated object's definition and tile corner heights (sw, se, ne, nw); null when it is still. */
        ObjectDefinition animated;
        int[] corners;
    }

    private Tile tile(int plane, int x, int y) {
        Tile t = tileArray[plane][x][y];
        if (t == null) {
            t = tileArray[plane][x][y] = new Tile(x, y, plane);
        }
        return t;
    }

    /** Empties the scene: no tiles, flat heights, no objects. */
    public void reset() {
        for (int p = 0; p < 4; p++) {
            for (int x = 0; x < 104; x++) {
                java.util.Arrays.fill(tileArray[p][x], null);
                java.util.Arrays.fill(underlays[p][x], (short) 0);
                java.util.Arrays.fill(overlays[p][x], (short) 0);
            }
            for (int[] row : heightMap[p]) {
                java.util.Arrays.fill(row, 0);
            }
        }
        temporaries.clear();
        ContentLimits639.resetScene();
        revision++;
        HdRuntime.sceneChanged(this);
    }

    /**
     * Decodes one 64x64 terrain file placed at (offsetX, offsetY): per plane, x, y a run of opcodes,
     * 0 ends the tile, 1 a height byte (1 reads as 0) that ends it, 2..49 an overlay id byte,
     * 50..81 flags, 82 and up the underlay id (opcode - 81). Heights are -800 * plane - height * 8.
     */
    public void decodeTerrain(byte[] data, int offsetX, int offsetY) {
        int index = 0;
        for (int plane = 0; plane < 4; plane++) {
            for (int x = 0; x < 64; x++) {
                for (int y = 0; y < 64; y++) {
                    int tx = x + offsetX, ty = y + offsetY;
                    boolean inside = tx >= 0 && ty >= 0 && tx < 104 && ty < 104;
                    while (true) {
                        int opcode = data[index++] & 255;
                        if (opcode == 0 || opcode == 1) {
                            int height = 0;
                            if (opcode == 1) {
                                height = data[index++] & 255;
                                height = height == 1 ? 0 : height;
                            }
                            if (inside) {
                                heightMap[plane][tx][ty] = -800 * plane - height * 8;
                            }
                            break;
                        } else if (opcode <= 49) {
                            int overlay = data[index++] & 255;
                            if (inside) {
                                overlays[plane][tx][ty] = (short) overlay;
                            }
                        } else if (opcode >= 82 && inside) {
                            underlays[plane][tx][ty] = (short) (opcode - 81);
                        }
                    }
                }
            }
        }
        for (int p = 0; p < 4; p++) {
            for (int i = 0; i < 105; i++) {
                heightMap[p][104][i] = heightMap[p][103][Math.min(i, 103)];
                heightMap[p][i][104] = heightMap[p][Math.min(i, 103)][103];
            }
        }
    }

    /** Receives each object of a locations file: id, plane, tile (0..63) in the file's square, type, face. */
    public interface ObjectSink {
        void accept(int id, int plane, int x, int y, int type, int face);
    }

    /** Decodes one locations file placed at (offsetX, offsetY) and adds its objects that land in the scene. */
    public void decodeObjects(byte[] data, int offsetX, int offsetY) {
        decodeObjects(data, (id, plane, x, y, type, face) -> {
            if (x + offsetX >= 0 && y + offsetY >= 0 && x + offsetX < 104 && y + offsetY < 104) {
                addObject(id, plane, x + offsetX, y + offsetY, type, face);
            }
        });
    }

    /**
     * Decodes a locations file: object id deltas (smart), each with position deltas (smart, minus 1;
     * position = plane << 12 | x << 6 | y) and an attribute byte (type << 2 | face).
     */
    public static void decodeObjects(byte[] data, ObjectSink sink) {
        int[] at = {0};
        int id = -1;
        for (int delta; (delta = smart(data, at)) != 0; ) {
            id += delta;
            int position = 0;
            for (int step; (step = smart(data, at)) != 0; ) {
                position += step - 1;
                int attributes = data[at[0]++] & 255;
                sink.accept(id, position >> 12 & 3, position >> 6 & 63, position & 63, attributes >> 2, attributes & 3);
            }
        }
    }

    /**
     * Copies the 8x8 chunk at (sourceX, sourceY) of plane sourcePlane of a decoded square into this
     * scene at (targetX, targetY) of plane, turned by rotation quarter turns (heights and floor ids).
     */
    public void copyChunk(SceneGraph square, int sourcePlane, int sourceX, int sourceY, int plane, int targetX, int targetY, int rotation) {
        for (int dx = 0; dx < 8; dx++) {
            for (int dy = 0; dy < 8; dy++) {
                int tx, ty;
                switch (rotation & 3) {
                    case 0 -> { tx = dx; ty = dy; }
                    case 1 -> { tx = dy; ty = 7 - dx; }
                    case 2 -> { tx = 7 - dx; ty = 7 - dy; }
                    default -> { tx = 7 - dy; ty = dx; }
                }
                int x = targetX + tx, y = targetY + ty;
                if (x < 0 || y < 0 || x >= 104 || y >= 104) {
                    continue;
                }
                heightMap[plane][x][y] = square.heightMap[sourcePlane][sourceX + dx][sourceY + dy] + 800 * (sourcePlane - plane);
                underlays[plane][x][y] = square.underlays[sourcePlane][sourceX + dx][sourceY + dy];
                overlays[plane][x][y] = square.overlays[sourcePlane][sourceX + dx][sourceY + dy];
            }
        }
    }

    private static int smart(byte[] data, int[] at) {
        int first = data[at[0]] & 255;
        if (first < 128) {
            at[0]++;
            return first;
        }
        int value = ((data[at[0]] & 255) << 8 | data[at[0] + 1] & 255) - 32768;
        at[0] += 2;
        return value;
    }

    /**
     * Builds the ground paint from the floor ids: an overlay's colour over the underlay's; plane 0
     * tiles with neither get the blank ground (no floor data = flat and empty).
     */
    public void buildGround() {
        for (int p = 0; p < 4; p++) {
            for (int x = 0; x < 104; x++) {
                for (int y = 0; y < 104; y++) {
                    int colour = colour(overlays[p][x][y], FloorDefinition.overlays);
                    if (colour < 0) {
                        colour = colour(underlays[p][x][y], FloorDefinition.underlays);
                    }
                    if (colour < 0 && p == 0) {
                        colour = BLANK_GROUND;
                    }
                    if (colour < 0) {
                        continue;
                    }
                    TilePaint paint = new TilePaint();
                    FloorDefinition overlay = floor(overlays[p][x][y], FloorDefinition.overlays);
                    paint.texture = overlay == null ? -1 : overlay.texture;
                    paint.northEastColor = shade(colour, p, x, y);
                    paint.northColor = shade(colour, p, x + 1, y);
                    paint.centerColor = shade(colour, p, x + 1, y + 1);
                    paint.eastColor = shade(colour, p, x, y + 1);
                    paint.colorRGB = Rasterizer3D.hslToRgb[colour & 0xffff];
                    tile(p, x, y).mySimpleTile = paint;
                }
            }
        }
        revision++;
        HdRuntime.sceneChanged(this);
    }

    private static int colour(int id, FloorDefinition[] table) {
        FloorDefinition floor = floor(id, table);
        return floor == null ? -1 : floor.hsl16;
    }

    private static FloorDefinition floor(int id, FloorDefinition[] table) {
        return id <= 0 || table == null || id - 1 >= table.length ? null : table[id - 1];
    }

    /** Lightness of a corner from the ground's slope there (lit from the north-west). */
    private int shade(int hsl, int plane, int x, int y) {
        int[][] h = heightMap[plane];
        int west = h[Math.max(0, x - 1)][y], east = h[Math.min(104, x + 1)][y];
        int south = h[x][Math.max(0, y - 1)], north = h[x][Math.min(104, y + 1)];
        int light = (hsl & 127) + (east - west + north - south) / 16;
        return hsl & 0xff80 | Math.max(2, Math.min(126, light));
    }

    /** Ground height (fine units) at a fine position of a plane, between the tile's corners. */
    public int heightAt(int plane, int x, int y) {
        int tx = Math.max(0, Math.min(103, x >> 7)), ty = Math.max(0, Math.min(103, y >> 7));
        int fx = x & 127, fy = y & 127;
        int[][] h = heightMap[Math.max(0, Math.min(3, plane))];
        int south = h[tx][ty] * (128 - fx) + h[tx + 1][ty] * fx >> 7;
        int north = h[tx][ty + 1] * (128 - fx) + h[tx + 1][ty + 1] * fx >> 7;
        return south * (128 - fy) + north * fy >> 7;
    }

    /** The uid of an object: tile, id (Plinko pieces as their tag id) as its sceneAlias, the form objectFromTag reads, and kind 2. */
    public static int objectUid(int id, int x, int y) {
        id = PlinkoMarquee712.tagId(PlinkoPyramid707.tagId(id));
        int key = ContentLimits639.sceneAlias(id);
        return 0x40000000 | key << 14 | y << 7 | x;
    }

    /** Places object id (type 0-22, face 0-3) on a tile, replacing what was in its slot. */
    public boolean addObject(int id, int plane, int x, int y, int type, int face) {
        if (plane < 0 || plane > 3 || x < 0 || y < 0 || x > 103 || y > 103) {
            return false;
        }
        ObjectDefinition def = ObjectDefinition.lookup(id);
        if (def == null) {
            return false;
        }
        int sizeX = (face & 1) == 0 ? Math.max(1, def.objectSizeX) : Math.max(1, def.objectSizeY);
        int sizeY = (face & 1) == 0 ? Math.max(1, def.objectSizeY) : Math.max(1, def.objectSizeX);
        int[][] h = heightMap[plane];
        int x1 = Math.min(104, x + sizeX), y1 = Math.min(104, y + sizeY);
        int sw = h[x][y], se = h[x1][y], ne = h[x1][y1], nw = h[x][y1];
        SceneObject object = new SceneObject();
        object.id = id;
        object.type = type;
        object.uid = objectUid(id, x, y);
        object.mask = type << 2 | face;
        object.zLoc = plane;
        object.xPos = x * 128 + sizeX * 64;
        object.yPos = y * 128 + sizeY * 64;
        object.tileHeight = object.zPos = (sw + se + ne + nw) / 4;
        object.turnValue = object.orientation = face;
        object.xLocLow = x;
        object.xLocHigh = x + sizeX - 1;
        object.yLocHigh = y;
        object.yLocLow = y + sizeY - 1;
        object.renderable = def.modelAt(type, face, sw, se, ne, nw, -1);
        if (def.animation != -1) {
            object.animated = def;
            object.corners = new int[] {sw, se, ne, nw};
        }
        place(object, plane, x, y);
        revision++;
        HdRuntime.sceneChanged(this);
        return true;
    }

    private void place(SceneObject object, int plane, int x, int y) {
        Tile t = tile(plane, x, y);
        int type = object.type;
        if (type <= 3) {
            t.wallObject = object;
        } else if (type <= 8) {
            t.wallDecoration = object;
        } else if (type == 22) {
            t.groundDecoration = object;
        } else {
            for (int i = 0; i < t.gameObjects.length; i++) {
                if (t.gameObjects[i] == null || i == t.gameObjects.length - 1) {
                    t.gameObjects[i] = object;
                    return;
                }
            }
        }
    }

    /** Removes the object of a placement class (type 0-3 walls, 4-8 wall decoration, 22 ground, else interactive) from a tile. */
    public void removeObject(int plane, int x, int y, int type) {
        Tile t = plane >= 0 && plane < 4 && x >= 0 && y >= 0 && x < 104 && y < 104 ? tileArray[plane][x][y] : null;
        if (t == null) {
            return;
        }
        if (type <= 3) {
            t.wallObject = null;
        } else if (type <= 8) {
            t.wallDecoration = null;
        } else if (type == 22) {
            t.groundDecoration = null;
        } else {
            java.util.Arrays.fill(t.gameObjects, null);
        }
        revision++;
        HdRuntime.sceneChanged(this);
    }

    public int getGameObjectUid(int plane, int x, int y) {
        Tile t = plane >= 0 && plane < 4 && x >= 0 && y >= 0 && x < 104 && y < 104 ? tileArray[plane][x][y] : null;
        if (t != null) {
            for (SceneObject o : t.gameObjects) {
                if (o != null) {
                    return o.uid;
                }
            }
        }
        return 0;
    }

    public int getGroundDecorationUid(int plane, int x, int y) {
        Tile t = plane >= 0 && plane < 4 && x >= 0 && y >= 0 && x < 104 && y < 104 ? tileArray[plane][x][y] : null;
        return t == null || t.groundDecoration == null ? 0 : t.groundDecoration.uid;
    }

    /** Drops the entities added for the last frame. */
    public void clearTemporary() {
        temporaries.clear();
    }

    /**
     * Adds a model at a fine position for the next frame (temporary) or as a lasting object on its tile.
     * The only 13-argument method of this class (PlinkoMotion714 finds it by signature).
     */
    boolean addEntity(int plane, int tileX, int tileY, int sizeX, int sizeY, int worldX, int worldY, int height,
            Model model, int angle, boolean temporary, int uid, byte config) {
        if (model == null || plane < 0 || plane > 3 || tileX < 0 || tileY < 0 || tileX + sizeX > 104 || tileY + sizeY > 104) {
            return false;
        }
        SceneObject entity = new SceneObject();
        entity.uid = uid;
        entity.mask = config & 0xff;
        entity.zLoc = plane;
        entity.xPos = worldX;
        entity.yPos = worldY;
        entity.tileHeight = entity.zPos = height;
        entity.turnValue = entity.orientation = angle;
        entity.xLocLow = tileX;
        entity.xLocHigh = tileX + sizeX - 1;
        entity.yLocHigh = tileY;
        entity.yLocLow = tileY + sizeY - 1;
        entity.renderable = model;
        entity.type = 10;
        entity.temporary = temporary;
        if (temporary) {
            temporaries.add(entity);
        } else {
            place(entity, plane, tileX, tileY);
            revision++;
            HdRuntime.sceneChanged(this);
        }
        return true;
    }

    /** A frame's entity (player, NPC, ground item, projectile, graphic) at a fine position. */
    public boolean addTemporary(int plane, int worldX, int worldY, int height, Model model, int orientation, int uid, int size) {
        int tileX = (worldX >> 7) - (size - 1) / 2, tileY = (worldY >> 7) - (size - 1) / 2;
        tileX = Math.max(0, Math.min(104 - size, tileX));
        tileY = Math.max(0, Math.min(104 - size, tileY));
        return addEntity(plane, tileX, tileY, size, size, worldX, worldY, height, model, orientation, true, uid, (byte) 0);
    }

    /** Marks a ground click at a mouse point of the game view; the next render finds its tile. */
    public static void clickTile(int viewX, int viewY) {
        clicked = true;
        clickScreenX = viewX;
        clickScreenY = viewY;
        clickedTileX = -1;
        clickedTileY = -1;
    }

    private int camX, camY, camZ, yawSin, yawCos, pitchSin, pitchCos;

    /**
     * Draws the scene from the camera at (cameraX, cameraY) height cameraZ, turned by yaw and pitch
     * (2048 a turn), showing planes 0 to plane.
     */
    public void render(int cameraX, int cameraY, int yaw, int cameraZ, int plane, int pitch) {
        HdRuntime.beginScene(this, cameraX, cameraY, yaw, cameraZ, plane, pitch);
        SceneCapture.beginScene();
        try {
            camX = cameraX;
            camY = cameraY;
            camZ = cameraZ;
            yawSin = Rasterizer3D.SINE[yaw & 2047];
            yawCos = Rasterizer3D.COSINE[yaw & 2047];
            pitchSin = Rasterizer3D.SINE[pitch & 2047];
            pitchCos = Rasterizer3D.COSINE[pitch & 2047];
            PlinkoMotion714.camera(this, cameraX, cameraY, cameraZ);
            SceneDepth326.begin();
            int cx = cameraX >> 7, cy = cameraY >> 7, r = Math.max(1, renderRadius);
            int x0 = Math.max(0, cx - r), x1 = Math.min(103, cx + r), y0 = Math.max(0, cy - r), y1 = Math.min(103, cy + r);
            for (int p = 0; p <= Math.min(3, plane); p++) {
                drawGround(p, x0, x1, y0, y1);
                drawObjects(p, x0, x1, y0, y1);
            }
            clicked = false;
        } finally {
            SceneCapture.endScene();
            HdRuntime.endScene();
        }
    }

    /** Camera-space depth (forward distance) of a fine ground position. */
    private int forward(int x, int y) {
        return (y - camY) * yawCos - (x - camX) * yawSin >> 16;
    }

    private void drawGround(int plane, int x0, int x1, int y0, int y1) {
        List<Tile> tiles = new ArrayList<>();
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                Tile t = tileArray[plane][x][y];
                if (t != null && t.mySimpleTile != null) {
                    tiles.add(t);
                }
            }
        }
        tiles.sort((a, b) -> Integer.compare(forward(b.anInt1308 * 128 + 64, b.anInt1309 * 128 + 64),
                forward(a.anInt1308 * 128 + 64, a.anInt1309 * 128 + 64)));
        int[] cam = new int[12];
        int[] screen = new int[8];
        for (Tile t : tiles) {
            int x = t.anInt1308, y = t.anInt1309;
            TilePaint paint = t.mySimpleTile;
            HdRuntime.paint(paint, plane, pitchSin, pitchCos, yawSin, yawCos, x, y);
            int[][] h = heightMap[plane];
            // Corners 0 sw, 1 se, 2 ne, 3 nw.
            if (!project(0, x << 7, y << 7, h[x][y], cam, screen)
                    || !project(1, x + 1 << 7, y << 7, h[x + 1][y], cam, screen)
                    || !project(2, x + 1 << 7, y + 1 << 7, h[x + 1][y + 1], cam, screen)
                    || !project(3, x << 7, y + 1 << 7, h[x][y + 1], cam, screen)) {
                continue;
            }
            int[] colours = {paint.northEastColor, paint.northColor, paint.centerColor, paint.eastColor};
            triangle(x, y, 2, 3, 1, cam, screen, colours, paint.texture);
            triangle(x, y, 0, 1, 3, cam, screen, colours, paint.texture);
        }
    }

    /** One ground triangle of corners a, b, c; a textured floor maps its texture from the sw, se and nw corners. */
    private void triangle(int tileX, int tileY, int a, int b, int c, int[] cam, int[] screen, int[] colours, int texture) {
        int xa = screen[a * 2], ya = screen[a * 2 + 1], xb = screen[b * 2], yb = screen[b * 2 + 1];
        int xc = screen[c * 2], yc = screen[c * 2 + 1];
        ClickAccuracy414.ground(tileX, tileY, ya, yb, yc, xa, xb, xc);
        if (clicked && ClickAccuracy414.tile(clickScreenX, clickScreenY, ya, yb, yc, xa, xb, xc)) {
            clickedTileX = tileX;
            clickedTileY = tileY;
        }
        if (HdRuntime.skipRaster()) {
            return;
        }
        SceneDepth326.terrain(cam[a * 3], cam[a * 3 + 1], cam[a * 3 + 2], cam[b * 3], cam[b * 3 + 1], cam[b * 3 + 2],
                cam[c * 3], cam[c * 3 + 1], cam[c * 3 + 2]);
        if (texture >= 0) {
            SceneDepth326.floorTextured(ya, yb, yc, xa, xb, xc, colours[a] & 127, colours[b] & 127, colours[c] & 127,
                    cam[0], cam[3], cam[9], cam[1], cam[4], cam[10], cam[2], cam[5], cam[11], texture);
        } else {
            SceneDepth326.floorGouraud(ya, yb, yc, xa, xb, xc, colours[a], colours[b], colours[c]);
        }
    }

    /** Camera space and screen position of a world point; false when it is behind the near plane. */
    private boolean project(int corner, int x, int y, int height, int[] cam, int[] screen) {
        int dx = x - camX, dz = y - camY, dy = height - camZ;
        int rx = dz * yawSin + dx * yawCos >> 16;
        int rz = dz * yawCos - dx * yawSin >> 16;
        int ry = dy * pitchCos - rz * pitchSin >> 16;
        int depth = dy * pitchSin + rz * pitchCos >> 16;
        if (depth < 50) {
            return false;
        }
        cam[corner * 3] = rx;
        cam[corner * 3 + 1] = ry;
        cam[corner * 3 + 2] = depth;
        screen[corner * 2] = Rasterizer3D.originViewX + (int) (((long) rx << viewDistance) / depth);
        screen[corner * 2 + 1] = Rasterizer3D.originViewY + (int) (((long) ry << viewDistance) / depth);
        return true;
    }

    private void drawObjects(int plane, int x0, int x1, int y0, int y1) {
        List<SceneObject> drawn = new ArrayList<>();
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                Tile t = tileArray[plane][x][y];
                if (t == null) {
                    continue;
                }
                add(drawn, t.groundDecoration);
                add(drawn, t.wallObject);
                add(drawn, t.wallDecoration);
                for (SceneObject o : t.gameObjects) {
                    add(drawn, o);
                }
            }
        }
        for (SceneObject o : temporaries) {
            if (o.zLoc == plane && o.xLocHigh >= x0 && o.xLocLow <= x1 && o.yLocLow >= y0 && o.yLocHigh <= y1) {
                drawn.add(o);
            }
        }
        // Ground decoration lies under everything on its tile, so it sorts as if 64 units farther.
        drawn.sort((a, b) -> Integer.compare(forward(b.xPos, b.yPos) + (b.type == 22 ? 64 : 0),
                forward(a.xPos, a.yPos) + (a.type == 22 ? 64 : 0)));
        for (SceneObject o : drawn) {
            if (o.animated != null) {
                o.renderable = animatedModel(o);
            }
            SceneDepth326.enter(1);
            try {
                o.renderable.renderAtPoint(o.temporary ? o.orientation : 0, pitchSin, pitchCos, yawSin, yawCos,
                        o.xPos - camX, o.zPos - camZ, o.yPos - camY, o.uid);
            } finally {
                SceneDepth326.leave();
            }
        }
    }

    /** An animated object's model in the frame its sequence shows at this client cycle (looping). */
    private static Model animatedModel(SceneObject o) {
        Animation[] table = Animation.animations;
        int id = o.animated.animation;
        Animation seq = table == null || id < 0 || id >= table.length ? null : table[id];
        int frames = seq == null || seq.primaryFrames == null ? 0 : Math.min(seq.frameCount, seq.primaryFrames.length);
        if (frames <= 0) {
            return o.renderable;
        }
        int total = 0;
        for (int i = 0; i < frames; i++) {
            total += seq.duration(i);
        }
        int t = Client.tick % total, frame = 0;
        while (frame < frames - 1 && (t -= seq.duration(frame)) >= 0) {
            frame++;
        }
        int[] c = o.corners;
        Model model = o.animated.modelAt(o.type, o.orientation, c[0], c[1], c[2], c[3], seq.primaryFrames[frame]);
        return model == null ? o.renderable : model;
    }

    private static void add(List<SceneObject> list, SceneObject o) {
        if (o != null && o.renderable != null) {
            list.add(o);
        }
    }
}
