/*
 * Checks that GlWeather's rain intensity, taken from a millisecond clock, runs 0 → 1 → 0 over the
 * first four minutes of each 20-minute cycle.
 */
package com.bribevex.gpu;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class GlWeatherTest {
    @Test
    void rainsFourMinutesInTwentyEasingInAndOut() {
        long cycle = 20 * 60_000L;
        assertEquals(0f, GlWeather.intensity(3 * cycle));
        // Half strength 15 000 ms after the rain starts, and mirrored 15 000 ms before its 240 000
        // ms end.
        assertEquals(0.5f, GlWeather.intensity(3 * cycle + 15_000), 1e-6f);
        assertEquals(1f, GlWeather.intensity(3 * cycle + 120_000));
        assertEquals(0.5f, GlWeather.intensity(3 * cycle + 240_000 - 15_000), 1e-6f);
        assertEquals(0f, GlWeather.intensity(3 * cycle + 240_000));
    }
}
