/*
 * Tests that BowlLayout packs four fields into one animation id and reads each back, and that it
 * places parts in rows.
 */
package com.dravatra.skating;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class BowlLayoutTest {
    @Test
    void animationIdsRoundTrip() {
        int id = BowlLayout.id(16, 3, 1, 2);
        // The packed id must equal this fixed value, so any change to the packing breaks stored
        // ids.
        assertEquals(28195, id);
        assertEquals(16, BowlLayout.kind(id));
        assertEquals(3, BowlLayout.sector(id));
        assertEquals(1, BowlLayout.entry(id));
        assertEquals(2, BowlLayout.exit(id));
    }

    @Test
    void partsAreLaidOutRowByRow() {
        // Part OBJECT + 5 is expected at x -12 and y 21.
        assertEquals(-12, BowlLayout.partX(BowlLayout.OBJECT + 5));
        assertEquals(21, BowlLayout.partY(BowlLayout.OBJECT + 5));
    }
}
