/*
 * Checks that NeitiznotFit450.fit returns the model it was given. It clears the face priorities
 * for item 18357 in slot 3 and leaves them in place for item 18356.
 */
package com.bribevex.expansion;

import com.bribevex.entity.model.Model;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

class ChaoticCrossbow480Test {
    @Test
    void theWornCrossbowDropsFacePrioritiesOtherItemsKeepThem() {
        Model crossbow = new Model(false), other = new Model(false);
        crossbow.face_render_priorities = new byte[1];
        other.face_render_priorities = new byte[1];
        assertSame(crossbow, NeitiznotFit450.fit(crossbow, 18357, 3));
        assertNull(crossbow.face_render_priorities);
        assertSame(other, NeitiznotFit450.fit(other, 18356, 3));
        assertNotNull(other.face_render_priorities);
    }
}
