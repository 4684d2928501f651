/*
 * Adjusts the wilderness map legend at widget 54000. It moves certain legend text lines to fixed y
 * positions, matching them by their text with colour tags removed. It then moves the Scorpia
 * marker and its label to Scorpia's map position. The method returns without changes if the cache,
 * the panel or its children are missing.
 */
package com.bribevex.graphics.widget;

public final class WildernessLegend364 {
    public static void apply() {
        if (Widget.interfaceCache == null || Widget.interfaceCache.length <= 54000) {
            return;
        }
        Widget panel = Widget.interfaceCache[54000];
        if (panel == null || panel.children == null) {
            return;
        }

        for (int i = 0; i < panel.children.length; i++) {
            Widget text = Widget.interfaceCache[panel.children[i]];
            if (text == null || text.type != 4 || text.defaultText == null) {
                continue;
            }
            // Removes tags made of three characters between at-signs, so "@abc@AC=..." compares as
            // "AC=...".
            String clean = text.defaultText.replaceAll("@[^@]{3}@", "");
            int y = -1;
            if (clean.equals("RC=Revenant Caves")) {
                y = 136;
            } else if (clean.equals("SKILLING HOTSPOTS")) {
                y = 148;
            } else if (clean.startsWith("AC=")) {
                y = 164;
            } else if (clean.startsWith("RB=")) {
                y = 176;
            } else if (clean.startsWith("MG=")) {
                y = 188;
            } else if (clean.startsWith("FC=")) {
                y = 200;
            } else if (clean.startsWith("FE=")) {
                y = 212;
            }
            // Only matched lines move, and each gets a fixed 125x10 box; other children keep their
            // positions.
            if (y >= 0) {
                panel.childY[i] = y;
                text.width = 125;
                text.height = 10;
            }
        }
        scorpia(panel);
    }


    /**
     * Maps world x to panel x, with 452 tiles from 2940 scaled to 358 px plus an 8 px margin.
     * mapX(3231) = 8 + round(291 * 358 / 452) = 8 + 230 = 238.
     */
    private static int mapX(int world) {
        return 8 + (int) Math.round((world - 2940) * 358.0 / 452.0);
    }

    /**
     * Inverted because panel y grows downward while world y grows upward. mapY(3936) = 310 -
     * round(466 * 280 / 500) = 310 - 261 = 49.
     */
    private static int mapY(int world) {
        return 310 - (int) Math.round((world - 3470) * 280.0 / 500.0);
    }

    /**
     * Copies the marker sprite found at the graveyard position onto the Scorpia marker and moves the
     * Scorpia marker and its label to Scorpia's map position.
     */
    private static void scorpia(Widget panel) {
        // The graveyard maps to (40, 179), so its marker is expected exactly at (36, 175); Scorpia
        // maps to (238, 49).
        int graveyardX = mapX(2980);
        int graveyardY = mapY(3704);
        int scorpiaX = mapX(3231);
        int scorpiaY = mapY(3936);
        Widget graveyard = null;
        // The first sprite child at exactly that position is taken as the graveyard marker; if
        // none is found, nothing is moved.
        for (int i = 0; i < panel.children.length; i++) {
            Widget candidate = Widget.interfaceCache[panel.children[i]];
            if (candidate != null && candidate.type == 5
                    && panel.childX[i] == graveyardX - 4 && panel.childY[i] == graveyardY - 4) {
                graveyard = candidate;
                break;
            }
        }
        if (graveyard == null) {
            return;
        }

        for (int i = 0; i < panel.children.length; i++) {
            int id = panel.children[i];
            Widget widget = Widget.interfaceCache[id];
            if (id == 56500) {
                widget.disabledSprite = graveyard.disabledSprite;
                widget.enabledSprite = graveyard.enabledSprite;
                widget.width = graveyard.width;
                widget.height = graveyard.height;
                panel.childX[i] = scorpiaX - 4;
                panel.childY[i] = scorpiaY - 4;
            } else if (id == 56501) {
                // The label sits 11 px to the right of the marker's left edge and 1 px higher.
                panel.childX[i] = scorpiaX + 7;
                panel.childY[i] = scorpiaY - 5;
            }
        }
    }
}
