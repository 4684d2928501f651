/*
 * Nulls the graphic cache and frame list so both Ancient Curses installers fail, and checks that
 * each IllegalStateException names what it was installing. The two static tables are put back in
 * finally, since other tests read them.
 */
package com.bribevex.cache.anim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class CurseInstallersTest {
    @Test
    void aFailedInstallNamesTheAncientCurses() {
        Graphic[] graphics = Graphic.cache;
        Frame[][] frames = Frame.animationlist;
        Graphic.cache = null;
        Frame.animationlist = null;
        try {
            assertEquals("Ancient Curses graphics", assertThrows(IllegalStateException.class, CurseGraphics310::install).getMessage());
            assertEquals("Ancient Curses frames", assertThrows(IllegalStateException.class, CurseAnimations310::installFrames).getMessage());
        } finally {
            Graphic.cache = graphics;
            Frame.animationlist = frames;
        }
    }
}
