package com.bribevex.raids;

import com.bribevex.cards.CardShopMap613;

/** Routes map file lookups to the Chambers assets first, then to the card shop maps. */
public final class ChambersMapBridge639 {
    private ChambersMapBridge639() {}

    public static boolean mapFile(int fileId) {
        return ChambersAssets639.mapFile(fileId) || CardShopMap613.mapFile(fileId);
    }

    public static byte[] packed(int fileId) {
        // The Chambers range is checked first, so an id claimed by both goes to Chambers.
        return ChambersAssets639.mapFile(fileId)
                ? ChambersAssets639.packed(fileId)
                : CardShopMap613.packed(fileId);
    }

    public static int resolve(int kind, int low, int high) {
        int chambers = ChambersAssets639.resolve(kind, low, high);
        // Any non-negative Chambers id wins. Only -1 falls through to the card shop maps.
        return chambers >= 0 ? chambers : CardShopMap613.resolve(kind, low, high);
    }
}
