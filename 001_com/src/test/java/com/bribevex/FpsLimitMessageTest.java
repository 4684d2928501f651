/*
 * Checks that FpsOptions.setLimit refuses 45, a limit not offered, with a message listing every
 * offered value.
 */
package com.bribevex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class FpsLimitMessageTest {
    @Test
    void anUnofferedLimitIsRefusedWithTheChoices() {
        assertEquals("FPS must be 30/50/60/90/144", assertThrows(IllegalArgumentException.class, () -> FpsOptions.setLimit(45)).getMessage());
    }
}
