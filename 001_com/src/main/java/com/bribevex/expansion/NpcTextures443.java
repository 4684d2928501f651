/*
 * Loads imported textures from per-id data files and keeps recently used ones in two
 * least-recently-used caches. It turns them into gamma-adjusted, possibly scrolling 64- or
 * 128-square pixel arrays with four shade levels. initialize() widens Rasterizer3D's transparency
 * flags to 8,192 entries through reflection, and pixels() calls it on first use. brightness()
 * changes the gamma exponent and empties both caches, so later calls rebuild pixels with the new
 * value.
 */
package com.bribevex.expansion;

import com.bribevex.Client;
import com.bribevex.draw.Rasterizer3D;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Resolves imported textures
 */
public final class NpcTextures443 {
    private static boolean[] transparent;

    /**
     * tick and low record which frame and low-memory mode the stored pixels were built for.
     */
    private static final class Texture {

        final int width, height, direction, speed;

        final int[] rgb;
        int tick = -1;
        int[] pixels;
        boolean low;

        /**
         * Expects a header int, unsigned 16-bit width and height, unsigned byte direction and
         * speed, then width*height ints stored row by row. Rejects either side above 256.
         */
        Texture(DataInputStream in) throws IOException {
            if (in.readInt() != 1_415_067_189) {
                throw new IOException("Texture version");
            }
            width = in.readUnsignedShort();
            height = in.readUnsignedShort();
            direction = in.readUnsignedByte();
            speed = in.readUnsignedByte();
            if (width > 256 || height > 256) {
                throw new IOException("Texture size");
            }
            rgb = new int[width * height];
            for (int index = 0; index < rgb.length; index++)
                rgb[index] = in.readInt();
        }
    }

    private static double brightness = 0.8;

    /**
     * Access order makes the first key the least recently used, which texture() evicts once a
     * store exceeds 256 entries (shirt ids) or 16 (others).
     */
    private static final LinkedHashMap<Integer, Texture> cache =
            new LinkedHashMap<>(16, 0.75F, true);
    private static final LinkedHashMap<Integer, Texture> shirtCache =
            new LinkedHashMap<>(16, 0.75F, true);

    private NpcTextures443() {
    }

    public static void initialize() {
        try {
            Field field = Rasterizer3D.class.getDeclaredField("textureIsTransparant");
            field.setAccessible(true);
            boolean[] current = (boolean[]) field.get(null);
            if (current.length < 8_192) field.set(null, Arrays.copyOf(current, 8_192));
            transparent = (boolean[]) field.get(null);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    public static void brightness(double value) {
        if (value != brightness) {
            brightness = value;
            cache.clear();
            shirtCache.clear();
        }
    }

    private static Texture texture(int id) {
        /* Shirt texture ranges use their own, larger cache. */
        boolean shirt = id >= 512 && id < 1_856 || id >= 3_200 && id < 4_352;
        Map<Integer, Texture> store = shirt
                ? shirtCache
                : cache;

        Texture texture = store.get(id);
        if (texture != null) return texture;
        try (DataInputStream in = NpcAssets443.openData("textures/" + id + ".bin.gz")) {
            texture = new Texture(in);
        } catch (IOException ex) {
            throw new IllegalStateException("Imported texture " + id, ex);
        }
        store.put(id, texture);
        if (store.size() > (shirt ? 256 : 16)) {
            store.remove(store.keySet().iterator().next());
        }
        return texture;
    }

    /**
     * Computes each channel as (c / 256) ^ brightness * 256, truncated. With 0.8, c = 128 gives
     * 147, 0 stays 0 and 255 stays 255, so channels stay within 0..255.
     */
    private static int colour(int rgb) {
        int r = (int) (Math.pow((rgb >> 16 & 0xFF) / 256D, brightness) * 256D),
                g = (int) (Math.pow((rgb >> 8 & 0xFF) / 256D, brightness) * 256D),
                b = (int) (Math.pow((rgb & 0xFF) / 256D, brightness) * 256D);
        return r << 16 | g << 8 | b;
    }

    /**
     * Returns the mean of the gamma-adjusted channels, packed as 0xRRGGBB.
     */
    public static int average(int id) {
        if (id < 256) return -1;
        Texture texture = texture(id);
        long r = 0, g = 0, b = 0;
        for (int rgb : texture.rgb) {
            rgb = colour(rgb);
            r += rgb >> 16 & 0xFF;
            g += rgb >> 8 & 0xFF;
            b += rgb & 0xFF;
        }
        int count = texture.rgb.length;
        return (int) (r / count << 16 | g / count << 8 | b / count);
    }

    public static int[] pixels(int id) {
        if (id < 256) return null;
        if (transparent == null) initialize();
        Texture texture = texture(id);
        boolean lowMem = Rasterizer3D.lowMem;
        int size = lowMem ? 64 : 128, area = size * size;
        // Direction 0 always uses tick 0, so those pixels are built once per mode; scrolling
        // textures rebuild whenever Client.tick changes.
        int tick = texture.direction == 0 ? 0 : Client.tick;
        if (texture.pixels != null && texture.tick == tick && texture.low == lowMem) return texture.pixels;
        if (texture.pixels == null || texture.pixels.length != area * 4)
            texture.pixels = new int[area * 4];
        texture.tick = tick;
        texture.low = lowMem;
        transparent[id] = false;

        int offset = texture.speed * tick;
        for (int y = 0; y < size; y++)
            for (int x = 0; x < size; x++) {
                int sx = x, sy = y;
                // Directions 1 and 3 scroll vertically and 2 and 4 horizontally, by speed * tick.
                // The double modulo wraps negatives, e.g. -5 with size 64 gives 59.
                if (texture.direction == 1) sy = y - offset;
                else if (texture.direction == 3) sy = y + offset;
                else if (texture.direction == 2) sx = x - offset;
                else if (texture.direction == 4) sx = x + offset;
                sx = (sx % size + size) % size;
                sy = (sy % size + size) % size;
                // Scales output coordinates onto the source, e.g. x = 100 of 128 on a 256-wide
                // texture reads column 200.
                int colour = colour(texture.rgb[sx * texture.width / size + sy * texture.height / size * texture.width])
                        & 0xF8F8FF;
                // The flag is cleared before each rebuild and set if any masked pixel is black.
                if (colour == 0) transparent[id] = true;
                int index = x + y * size;
                texture.pixels[index] = colour;
                // Shades are about 7/8, 3/4 and 5/8 of the colour, e.g. 0x808080 gives 0x707070,
                // 0x606060 and 0x505050. The mask clears the low bits of red and green so the
                // shifts carry no bits into the next channel.
                texture.pixels[area + index] = colour - (colour >>> 3) & 0xF8F8FF;
                texture.pixels[area * 2 + index] = colour - (colour >>> 2) & 0xF8F8FF;
                texture.pixels[area * 3 + index] = colour - (colour >>> 2) - (colour >>> 3) & 0xF8F8FF;
            }
        return texture.pixels;
    }
}
