package com.bribevex;

import com.bribevex.cache.def.ObjectDefinition;
import com.bribevex.draw.Rasterizer2D;
import com.bribevex.draw.Rasterizer3D;
import com.bribevex.expansion.TitanMinimapScenery700;
import com.bribevex.graphics.sprite.Sprite;
import com.bribevex.graphics.sprite.SpriteCache;
import com.bribevex.scene.SceneGraph;

/**
 * The minimap: the loaded plane drawn 4 pixels a tile (ground colours, walls, mapscene sprites),
 * shown as a disc around the local player turned with the camera, and the compass beside it.
 * Both are drawn by drawRotated, which reads its pixels through SpriteRotation648.sample.
 */
public final class Minimap {
    /** Disc radius and, per screen mode, its centre: over the side panel (fixed) or the top-right corner. */
    static final int RADIUS = 75, CENTRE_Y = 84, FIXED_CENTRE_X = 642, CORNER_INSET = 90;
    static final int WALL = 0xeeeeee, DOOR = 0xee0000, PLAYER = 0xffffff, BACKGROUND = 0;
    /** Mapscene sprites by mapscene id, registered from the cache's sprite archive (none without a cache). */
    public static final SpriteCache mapScenes = new SpriteCache();

    static Sprite image;
    private static SceneGraph builtScene;
    private static int builtRevision = -1, builtPlane = -1;
    private static Sprite compass;

    private Minimap() {
    }

    /** Draws the minimap and compass into the current (frame) target; nothing before a scene is loaded. */
    public static void draw(Client client) {
        SceneGraph scene = client.scene;
        if (scene == null || Client.localPlayer == null || client.loadingStage != 2) {
            return;
        }
        if (scene != builtScene || scene.revision != builtRevision || client.plane != builtPlane) {
            build(client, scene, client.plane);
        }
        int centreX = Client.frameMode == Client.ScreenMode.FIXED ? FIXED_CENTRE_X : Client.frameWidth - CORNER_INSET;
        int angle = client.cameraHorizontal & 2047;
        drawRotated(image, Client.localPlayer.x / 32, 416 - Client.localPlayer.y / 32, angle, centreX, CENTRE_Y, RADIUS, BACKGROUND);
        Rasterizer2D.drawBox(centreX - 1, CENTRE_Y - 1, 3, 3, PLAYER);
        if (compass == null) {
            compass = compass();
        }
        drawRotated(compass, 16, 16, angle, centreX - RADIUS - 21, CENTRE_Y - 60, 16, -1);
    }

    /** Paints the plane of the scene into the 416x416 map image (tile x, y at column 4x, row 4 * (103 - y)). */
    static void build(Client client, SceneGraph scene, int plane) {
        Sprite map = new Sprite(416, 416);
        for (int x = 0; x < 104; x++) {
            for (int y = 0; y < 104; y++) {
                SceneGraph.Tile tile = scene.tileArray[plane][x][y];
                if (tile != null && tile.mySimpleTile != null) {
                    fill(map, x * 4, (103 - y) * 4, 4, tile.mySimpleTile.colorRGB);
                }
            }
        }
        for (int x = 0; x < 104; x++) {
            for (int y = 0; y < 104; y++) {
                SceneGraph.Tile tile = scene.tileArray[plane][x][y];
                if (tile == null) {
                    continue;
                }
                if (tile.wallObject != null) {
                    wall(map, client, tile.wallObject, x, y, plane);
                }
                for (SceneGraph.SceneObject object : tile.gameObjects) {
                    if (object != null && !object.temporary && object.id >= 0) {
                        mapScene(map, ObjectDefinition.lookup(object.id), x, y);
                    }
                }
                if (tile.groundDecoration != null && tile.groundDecoration.id >= 0) {
                    mapScene(map, ObjectDefinition.lookup(tile.groundDecoration.id), x, y);
                }
            }
        }
        image = map;
        builtScene = scene;
        builtRevision = scene.revision;
        builtPlane = plane;
    }

    /**
     * A wall (types 0-3) by its face (0 west, 1 north, 2 east, 3 south): a straight wall on that side, a
     * corner wall on that side and the next, a corner piece as the pixel at that corner; red when the
     * object can be used. Types 0, 2 and 3 resolve through TitanMinimapScenery700 (Royal Titans ids).
     */
    private static void wall(Sprite map, Client client, SceneGraph.SceneObject wall, int x, int y, int plane) {
        int type = wall.type, face = wall.orientation & 3;
        ObjectDefinition def = type == 1 ? ObjectDefinition.lookup(wall.id)
                : TitanMinimapScenery700.lookup(wall.id, client, x, y, plane, type);
        if (def == null || mapScene(map, def, x, y)) {
            return;
        }
        int colour = def.isInteractive ? DOOR : WALL, px = x * 4, py = (103 - y) * 4;
        if (type == 0 || type == 2) {
            side(map, px, py, face, colour);
            if (type == 2) {
                side(map, px, py, face + 1 & 3, colour);
            }
        } else {
            map.myPixels[(py + (face == 2 || face == 3 ? 3 : 0)) * 416 + px + (face == 1 || face == 2 ? 3 : 0)] = colour;
        }
    }

    private static void side(Sprite map, int px, int py, int face, int colour) {
        for (int i = 0; i < 4; i++) {
            int column = face == 0 ? px : face == 2 ? px + 3 : px + i;
            int row = face == 1 ? py : face == 3 ? py + 3 : py + i;
            map.myPixels[row * 416 + column] = colour;
        }
    }

    /** The definition's mapscene sprite centred on the tile; false when it has none. */
    private static boolean mapScene(Sprite map, ObjectDefinition def, int x, int y) {
        Sprite scene = def == null || def.mapscene < 0 ? null : mapScenes.lookup(def.mapscene);
        if (scene == null) {
            return false;
        }
        int left = x * 4 + 2 - scene.myWidth / 2, top = (103 - y) * 4 + 2 - scene.myHeight / 2;
        for (int row = 0; row < scene.myHeight; row++) {
            for (int column = 0; column < scene.myWidth; column++) {
                int pixel = scene.myPixels[row * scene.myWidth + column];
                if (pixel != 0 && left + column >= 0 && top + row >= 0 && left + column < 416 && top + row < 416) {
                    map.myPixels[(top + row) * 416 + left + column] = pixel;
                }
            }
        }
        return true;
    }

    private static void fill(Sprite map, int px, int py, int size, int colour) {
        for (int row = py; row < py + size; row++) {
            java.util.Arrays.fill(map.myPixels, row * 416 + px, row * 416 + px + size, colour);
        }
    }

    /** A 33x33 compass: a dark disc with the north needle red (up) and the south needle white. */
    private static Sprite compass() {
        Sprite sprite = new Sprite(33, 33);
        for (int y = 0; y < 33; y++) {
            for (int x = 0; x < 33; x++) {
                int d = (x - 16) * (x - 16) + (y - 16) * (y - 16);
                if (d <= 256) {
                    sprite.myPixels[y * 33 + x] = d >= 225 ? 0x1f1a14 : 0x3e3529;
                }
            }
        }
        for (int y = 3; y <= 29; y++) {
            int half = y <= 16 ? (y - 3) / 5 : (29 - y) / 5;
            for (int x = 16 - half; x <= 16 + half; x++) {
                sprite.myPixels[y * 33 + x] = y <= 16 ? 0xcc0000 : 0xeeeeee;
            }
        }
        return sprite;
    }

    /**
     * Draws the disc of the given radius around (centreX, centreY) of the current target from the sprite
     * turned by angle (2048 a turn, the camera's yaw): the target point (dx, dy) from the centre shows the
     * sprite pixel (sourceX + dx cos + dy sin, sourceY + dy cos - dx sin). Transparent (0) pixels show the
     * background colour, or leave the target as it is when background is -1.
     */
    public static void drawRotated(Sprite sprite, int sourceX, int sourceY, int angle, int centreX, int centreY,
            int radius, int background) {
        int[] target = Rasterizer2D.pixels;
        if (target == null) {
            return;
        }
        int sin = Rasterizer3D.SINE[angle & 2047], cos = Rasterizer3D.COSINE[angle & 2047];
        for (int dy = -radius; dy <= radius; dy++) {
            int y = centreY + dy;
            if (y < Rasterizer2D.topY || y >= Rasterizer2D.bottomY) {
                continue;
            }
            for (int dx = -radius; dx <= radius; dx++) {
                int x = centreX + dx;
                if (x < Rasterizer2D.leftX || x >= Rasterizer2D.bottomX || dx * dx + dy * dy >= radius * radius) {
                    continue;
                }
                int pixel = SpriteRotation648.sample(sprite, sourceX + (dx * cos + dy * sin >> 16),
                        sourceY + (dy * cos - dx * sin >> 16));
                if (pixel != 0) {
                    target[y * Rasterizer2D.width + x] = pixel;
                } else if (background >= 0) {
                    target[y * Rasterizer2D.width + x] = background;
                }
            }
        }
    }
}
