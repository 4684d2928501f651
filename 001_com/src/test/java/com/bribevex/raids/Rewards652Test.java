package com.bribevex.raids;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.bribevex.graphics.GameFont;
import com.bribevex.graphics.widget.Widget;

import org.junit.jupiter.api.Test;

class Rewards652Test {
    @Test
    void theLastRewardRowScrollsIntoView() {
        Widget.load(new GameFont[] {new GameFont("p11_full"), new GameFont("p12_full"), new GameFont("b12_full"), new GameFont("q8_full")});
        Widget dialogue = Widget.get(60_700), pane = Widget.get(60_705);
        // The pane sits at (76, 85); a press at the foot of its bar's track scrolls to the end.
        int[] barTop = new int[1];
        int pressY = 85 + pane.height - 17;
        assertSame(pane, Widget.scrollbarAt(dialogue, 0, 0, 76 + pane.width + 8, pressY, barTop));
        Widget.scroll(pane, barTop[0], pressY);
        // Slot 119 (row 20, column 6) of the 6x20 grid at (12, 4) with 56x44 steps: its bottom-right pixel.
        int x = 76 + 12 + 5 * 56 + 31, y = 85 - pane.scrollPosition + 4 + 19 * 44 + 31;
        assertArrayEquals(new int[] {60_706, 119}, Widget.itemAt(dialogue, 0, 0, x, y));
    }
}
