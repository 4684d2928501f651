/*
 * Reads a bundled binary atlas of three sprites per item id once, when the class loads, and serves
 * those sprites in place of ItemDefinition sprites. The format is an int header and an
 * unsigned-short count from 20 to 200, then for each entry an unsigned-short item id and three
 * sprites. Each sprite has a byte width, a byte height, a short maxWidth, a short maxHeight and
 * then its pixel ints. Any format error logs the failure and empties the map, so every lookup
 * falls back to ItemDefinition.getSprite. gridIcon limits the replacement to children of widget
 * 5382 or bank containers.
 */
package com.bribevex.expansion;

import com.bribevex.cache.def.ItemDefinition;
import com.bribevex.graphics.sprite.Sprite;
import com.bribevex.graphics.widget.Bank;
import com.bribevex.graphics.widget.Widget;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/** Rune item sprites for the bank, loaded from a bundled atlas. */
public final class BankRuneSprites698 {
    /**
     * Filled once during static initialisation; it is empty if the atlas could not be read.
     */
    private static final Map<Integer,Sprite[]> ICONS =
            load();
    private static Map<Integer,Sprite[]> load() {
        Map<Integer,Sprite[]> result =
                new HashMap<Integer,Sprite[]>();
        // try-with-resources closes the stream on both success and failure.
        try (InputStream stream =
                 BankRuneSprites698.class
                         .getResourceAsStream(
                                 "/bankrunes698/icons.bin")) {
            if (stream == null)
                throw new IOException(
                        "Missing verified rune atlas");
            DataInputStream input =
                    new DataInputStream(
                            new BufferedInputStream(
                                    stream));
            if (input.readInt() != 0x50505238)
                throw new IOException(
                        "Invalid rune atlas");
            int count = input.readUnsignedShort();
            // Counts outside 20 to 200 reject the whole atlas.
            if (count < 20 || count > 200)
                throw new IOException(
                        "Invalid rune count "
                                + count);
            for (int rune = 0; rune < count;
                    rune++) {
                int itemId =
                        input.readUnsignedShort();
                Sprite[] stages = new Sprite[3];
                for (int stage = 0; stage < 3;
                        stage++) {
                    int width =
                            input.readUnsignedByte();
                    int height =
                            input.readUnsignedByte();
                    short maxWidth =
                            input.readShort();
                    short maxHeight =
                            input.readShort();
                    // Because && binds tighter than ||, this rejects a width or height other than
                    // 32, a maxWidth that is neither 32 nor 33, or a maxHeight other than -1.
                    if (width != 32 || height != 32
                            || maxWidth != 32
                                    && maxWidth != 33
                            || maxHeight != -1)
                        throw new IOException(
                                "Invalid rune icon"
                                        + " metadata "
                                        + itemId);
                    Sprite sprite =
                            new Sprite(width,
                                    height);
                    sprite.maxWidth = maxWidth;
                    sprite.maxHeight = maxHeight;
                    // Reads one int per pixel, myPixels.length of them, so the stream position
                    // depends on the Sprite's own pixel buffer size.
                    for (int i = 0; i
                            < sprite.myPixels.length;
                            i++)
                        sprite.myPixels[i] =
                                input.readInt();
                    stages[stage] = sprite;
                }
                // put returns the previous value, so an item id that appears twice rejects the
                // atlas.
                if (result.put(itemId, stages) != null)
                    throw new IOException(
                            "Duplicate rune "
                                    + itemId);
            }
            // Any byte left after the last entry rejects the atlas.
            if (input.read() != -1)
                throw new IOException(
                        "Trailing rune atlas data");
        } catch (IOException e) {
            System.err.println(
                    "[Bank runes] Authentic atlas "
                            + "unavailable: " + e);
            // Clearing discards entries already read, so a partly read atlas is never used.
            result.clear();
        }
        return result;
    }
    public static int iconCount() {
        return ICONS.size();
    }
    public static boolean isRune(int itemId) {
        return ICONS.containsKey(itemId);
    }
    /**
     * The stage is chosen by the sign of size: negative gives stage 2, positive gives stage 1 and
     * zero gives stage 0. For example, size -1 returns stages[2]; stack matters only on the
     * fallback path.
     */
    public static Sprite icon(int itemId, int stack,
            int size) {
        Sprite[] stages = ICONS.get(itemId);
        if (stages == null)
            return ItemDefinition.getSprite(
                    itemId, stack, size);
        return stages[size < 0 ? 2
                : size > 0 ? 1 : 0];
    }
    public static Sprite gridIcon(int itemId,
            int stack, int size, Widget child) {
        // Replacement applies only to a non-null child whose parent is 5382 or whose id is a bank
        // container.
        if (child == null || child.parent != 5382
                && !Bank.isBankContainer(child.id))
            return ItemDefinition.getSprite(itemId,
                    stack, size);
        return icon(itemId, stack, size);
    }
    private BankRuneSprites698() {}
}
