package com.bribevex.graphics.widget;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.bribevex.graphics.GameFont;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The benefits and teleport hub lists, as Widget.load builds them, scroll far enough to show their last row. */
class ScrollPaneReachTest {
    @BeforeAll
    static void load() {
        Widget.load(new GameFont[] {new GameFont("p11_full"), new GameFont("p12_full"), new GameFont("b12_full"), new GameFont("q8_full")});
    }

    /** Presses the pane's bar at the foot of its track, as a click does; returns the screen y of the pane's content y 0. */
    static int scrolledToBottom(int root, int pane) {
        Widget r = Widget.get(root), p = Widget.get(pane);
        int i = 0;
        while (r.children[i] != pane) i++;
        int[] barTop = new int[1];
        int pressY = r.childY[i] + p.height - 17;
        assertSame(p, Widget.scrollbarAt(r, 0, 0, r.childX[i] + p.width + 8, pressY, barTop));
        Widget.scroll(p, barTop[0], pressY);
        return r.childY[i] - p.scrollPosition;
    }

    @Test
    void lastBenefitRowShowsAtTheBottom() {
        int top = scrolledToBottom(65300, 65330);
        Widget.hover(Widget.get(65300), 0, 0, 172 + 1, top + 2 + 14 * 79 + 11);
        assertEquals(65479, Widget.hoveredId);
    }

    @Test
    void lastTeleportRowShowsAtTheBottom() {
        int top = scrolledToBottom(60000, 60020);
        Widget.hover(Widget.get(60000), 0, 0, 27 + 1, top + 9 * 64 + 60);
        assertEquals(60139, Widget.hoveredId);
    }
}
