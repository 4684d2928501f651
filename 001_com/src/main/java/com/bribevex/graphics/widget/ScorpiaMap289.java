/*
 * Adds a red dot, an "SC" label and a legend line to existing interface 54000. First it respaces
 * its children 56145..56151 into rows 11 pixels apart from y 48. It returns early when the cache,
 * fonts or root are missing, or when 56502 is already a child, so repeated calls add nothing.
 */
package com.bribevex.graphics.widget;

import com.bribevex.graphics.sprite.Sprite;

import java.util.Arrays;

public final class ScorpiaMap289 {

    private ScorpiaMap289() {}

    public static void apply() {
        if (Widget.interfaceCache == null || Widget.interfaceCache.length <= 56502 || Widget.fonts == null) return;

        Widget root = Widget.interfaceCache[54000];
        if (root == null || root.children == null) return;
        for (int child : root.children) if (child == 56502) return;

        // For example, child 56147 moves to 48 + 2*11 = 70.
        for (int i = 0; i < root.children.length; i++) {
            if (root.children[i] >= 56145 && root.children[i] <= 56151) {
                root.childY[i] = 48 + (root.children[i] - 56145) * 11;
            }
        }

        Widget marker = Widget.addInterface(56500);
        marker.type = 5;
        marker.width = 7;
        marker.height = 7;
        marker.parent = 54000;
        Sprite sprite = new Sprite(7, 7);
        // A dot of radius 3 (squared distance 9 or less) in a 7x7 sprite, with the corners left 0.
        for (int y = 0; y < 7; y++) {
            for (int x = 0; x < 7; x++) {
                if ((x - 3) * (x - 3) + (y - 3) * (y - 3) <= 9) sprite.myPixels[y * 7 + x] = 0xFF5555;
            }
        }

        marker.disabledSprite = sprite;
        marker.enabledSprite = sprite;
        text(56501, "@red@SC", 22);
        text(56502, "@whi@SC=Scorpia", 125);

        // Grows the three parallel arrays by 3, and `child` fills the new slots.
        int old = root.children.length;
        root.children = Arrays.copyOf(root.children, old + 3);
        root.childX = Arrays.copyOf(root.childX, old + 3);
        root.childY = Arrays.copyOf(root.childY, old + 3);
        // This gives x = 8+232 = 240 and y = 310-265 = 45. The dot is offset by 3 to centre it, so
        // it sits at (237, 42) and the label at (215, 33).
        int x = 8 + (int) Math.round(232.06637168141592);
        int y = 310 - (int) Math.round(264.88);
        root.child(old, 56500, x - 3, y - 3);
        root.child(old + 1, 56501, x - 25, y - 12);
        root.child(old + 2, 56502, 378, 125);
    }

    /**
     * Width varies per label; all text is font 0 and white with a shadow.
     */
    private static void text(int id, String value, int width) {
        Widget widget = Widget.addInterface(id);
        widget.type = 4;
        widget.parent = 54000;
        widget.width = width;
        widget.height = 10;
        widget.textDrawingAreas = Widget.fonts[0];
        widget.defaultText = value;
        widget.textColor = 0xFFFFFF;
        widget.textShadow = true;
    }
}
