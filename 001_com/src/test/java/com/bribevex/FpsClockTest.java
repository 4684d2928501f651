/*
 * Tests FpsClock with nanosecond times at 50 logic steps a second, a 20 ms grid: how many steps
 * each advance owes, when a frame is due under a limit, how long to wait, and the render position
 * between steps.
 */
package com.bribevex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FpsClockTest {
    /**
     * One millisecond in nanoseconds.
     */
    private static final long MS = 1_000_000L;

    @Test
    void logicStepsFollowTheTwentyMillisecondGridAndCapCatchUp() {
        FpsClock clock = new FpsClock();
        clock.start(0, 50);
        assertEquals(1, clock.advance(0));
        assertEquals(0, clock.advance(19 * MS));
        // From 0 the steps due by 41 ms are those at 20 and 40 ms, so 2.
        assertEquals(2, clock.advance(41 * MS));
        // Five seconds would owe 250 steps; only MAX_CATCH_UP run, and the grid moves up to now,
        // so 19 ms later nothing is due.
        assertEquals(FpsClock.MAX_CATCH_UP, clock.advance(5_000 * MS));
        assertEquals(0, clock.advance(5_000 * MS + 19 * MS));
    }

    @Test
    void framesArePacedByTheLimitAndUncappedLimitsAlwaysRender() {
        FpsClock clock = new FpsClock();
        clock.start(0, 50);
        clock.advance(0);
        clock.rendered(0, 30);
        // A limit of 30 spaces frames about 33.3 ms apart: 30 ms is early, 34 ms is due.
        assertFalse(clock.renderDue(30 * MS, 30));
        assertTrue(clock.renderDue(34 * MS, 30));
        // At 5 ms the next logic step at 20 ms is 15 ms away.
        assertEquals(20 * MS - 5 * MS, clock.waitNanos(5 * MS));
        // A limit of 0 and a limit of 1000 both render on every call.
        assertTrue(clock.renderDue(1 * MS, 0));
        assertTrue(clock.renderDue(1 * MS, 1000));
    }

    @Test
    void alphaIsTheRenderPositionBetweenLogicSteps() {
        FpsClock clock = new FpsClock();
        clock.start(0, 50);
        clock.advance(0);
        clock.rendered(10 * MS, 60);
        // A frame at 10 ms lies halfway between the steps at 0 and 20 ms.
        assertEquals(0.5, clock.alpha(), 1e-9);
    }
}
