/*
 * Decodes a raid map payload into a 4×64×64 grid of tile heights, but only when the payload's
 * SHA-256 hex digest is in a fixed set; any other payload decodes to null. source() hashes,
 * decodes and memoises the result per byte array. apply() calls source() and then copies one 8×8
 * region, rotated, into a 104×104 per-plane tile array. Tiles are left untouched where no height
 * was decoded or where the target falls outside the array.
 */
package com.bribevex.raids;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/** Decodes terrain heights only for raid map payloads whose SHA-256 hash is recognised. */
public final class ChambersTerrain645 {
    private ChambersTerrain645() {}

    /**
     * Lowercase 64-character hex digests; source() builds its lookup string in the same lowercase
     * form, and it must keep doing so for entries to match.
     */
    private static final Set<String> HASHES = new HashSet<>(Arrays.asList(
            "0fbafaa9add987aadd705b152f10a82c8f7d8e22b7da63435d1ce0170b8c560e",
            "2c90ba6057173a7c2382e69c39e9c39728e6022ca34bc4a08c4d95ff387889b6",
            "2e8175408572b4d589b2adbfdf9eee9a67a78f1dfa936d10f7908e5b738a67d3",
            "448346bc6623bbb324be96396dd85350751d79966c34c18bd246c72c7930d641",
            "54047740f1b2e1eaecf9041e09cefca80c485f5668e578aa043199ae3ce38d63",
            "5740b19a4ee0e53fe9e35e18b1a820614cba0b0d6480b8ba3f89b9b86bd8e296",
            "880e335aec19117945fdb9bb7edad9d7ba3e1d2d1b29ce4878769af5100797ea",
            "971ff5c34132ec592917d1451840162db125d362864180e46382f1150dac6943",
            "9b56faf9ecad74c57288cd412b078208970ba371666a46c8e75bf41674e34ab6",
            "a8e2d43f98cbcd43a591fc6c243537b10e6b7edb5f749d0f071539f5144dbd24",
            "bfc26aace7b757d60681fae96fdbfc4fa5abebd4f750f9b32585f76352f42f80",
            "dbce185f4da9c6f8116ebff5639666d09e2cd9668dd1a6d9b0a8bcb00fba50b9",
            "e03e3f0ed51c269db760d785c306a243877bfc2c9a02f0fa0b2b5a7dd358f83a",
            "ebd10eb60a659cd8e9607cdb0de7c03d0be51d0568918ccc185248aec9506af8",
            "f0afbfc17ac69dbbdda77931917da520f2b1b4ad939afe7c2d124bb37e4c5583"));
    /**
     * Keys are byte arrays, which compare by identity, so only the exact same array instance hits
     * the cache; entries disappear once the array is otherwise unreachable.
     */
    private static final Map<byte[], int[][][]> CACHE = new WeakHashMap<>();

    private static synchronized int[][][] source(byte[] data) {
        // Uses containsKey rather than a null check, because unrecognised payloads are cached as
        // null and must not be rehashed on every call.
        if (CACHE.containsKey(data)) {
            return CACHE.get(data);
        }
        int[][][] terrain = null;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
            StringBuilder hash = new StringBuilder(64);
            for (byte b : digest) {
                hash.append(Character.forDigit((b >>> 4) & 15, 16));
                hash.append(Character.forDigit(b & 15, 16));
            }

            if (HASHES.contains(hash.toString())) {
                terrain = new int[4][64][64];
                int index = 0;
                for (int level = 0; level < 4; level++) {
                    for (int x = 0; x < 64; x++) {
                        // y advances only on opcodes 0 and 1; any other opcode is a prefix that
                        // stays on the same tile. Example: the bytes 5, 9, 1, 1 skip the byte 9
                        // and then store height 0 for one tile.
                        for (int y = 0; y < 64; ) {
                            int opcode = data[index++] & 255;
                            if (opcode == 0) {
                                terrain[level][x][y++] = -1;
                            } else if (opcode == 1) {
                                int height = data[index++] & 255;
                                // A stored height of 1 is folded into 0, so both read as 0, and -1
                                // stays reserved for tiles with no height.
                                terrain[level][x][y++] = height == 1 ? 0 : height;
                            } else {
                                // Opcodes 2 to 49 carry one extra byte, which is skipped; opcodes
                                // of 50 and above carry none.
                                if (opcode <= 49) {
                                    index++;
                                }
                            }
                        }
                    }
                }
                // A recognised payload must be consumed exactly. A shorter one fails earlier with
                // an ArrayIndexOutOfBoundsException. Either failure escapes before the cache put,
                // so nothing is cached for it.
                if (index != data.length) {
                    throw new IllegalStateException("Unexpected recognised raid terrain length");
                }
            }
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        CACHE.put(data, terrain);
        return terrain;
    }

    /** Copies an 8x8 source region into a rotated 104x104 instance landscape. */
    public static void apply(int[][][] tiles, int sourceTargetLevel, int mapRotation, int worldX, int sourceX, byte[] data, int sourceZ, int plane, int worldZ) {
        // sourceTargetLevel must be 0 to 3, and sourceX and sourceZ must be 0 to 56, so the 8×8
        // read stays inside a 64×64 level; otherwise an ArrayIndexOutOfBoundsException is thrown.
        int[][][] terrain = source(data);
        if (terrain == null) {
            return;
        }
        for (int dx = 0; dx < 8; dx++) {
            for (int dz = 0; dz < 8; dz++) {
                int height = terrain[sourceTargetLevel][sourceX + dx][sourceZ + dz];
                // -1 marks tiles with no decoded height; those targets keep whatever value tiles
                // already holds.
                if (height >= 0) {
                    int targetX;
                    int targetZ;
                    // Turns the block by quarter turns. With rotation 1, source corner (0,0) lands
                    // at (0,7) and (7,0) lands at (0,0).
                    switch (mapRotation & 3) {
                        case 0:
                            targetX = dx;
                            targetZ = dz;
                            break;
                        case 1:
                            targetX = dz;
                            targetZ = 7 - dx;
                            break;
                        case 2:
                            targetX = 7 - dx;
                            targetZ = 7 - dz;
                            break;
                        default:
                            targetX = 7 - dz;
                            targetZ = dx;
                            break;
                    }
                    int x = worldX + targetX;
                    int z = worldZ + targetZ;
                    if (x >= 0 && z >= 0 && x < 104 && z < 104) {
                        // Height is scaled by 8 and negated, and each plane is offset by 800:
                        // plane 1 with height 10 gives -800 - 80 = -880.
                        tiles[plane][x][z] = -800 * plane - height * 8;
                    }
                }
            }
        }
    }
}
