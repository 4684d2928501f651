/*
 * Installs the card-shop floors and checks the overlay they add at index 175, the last of 176,
 * against HSL values and blend values worked out by hand.
 */
package com.bribevex.cache.def;

import com.bribevex.cards.CardShopAssets613;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class FloorDefinitionTest {
    @Test
    void cardShopFloorsGetTheirHsl() {
        CardShopAssets613.floors();
        FloorDefinition purple = FloorDefinition.overlays[175];
        assertEquals(176, FloorDefinition.overlays.length);
        // 0x6c2b9d: hue 274 deg -> 194, saturation 0.57 -> 145, lightness 0.39 -> 100
        assertEquals(194, purple.hue);
        assertEquals(145, purple.saturation);
        assertEquals(100, purple.luminance);
        // Packs hue, saturation and lightness into 16 bits: (194 >> 2) << 10 is 49152, (145 >> 5)
        // << 7 is 512, and 100 >> 1 is 50, giving 49714.
        assertEquals((194 >> 2) << 10 | (145 >> 5) << 7 | 100 >> 1, purple.hsl16);
        assertEquals(113, purple.blendHueMultiplier);
        assertEquals(85, purple.blendHue);
    }
}
