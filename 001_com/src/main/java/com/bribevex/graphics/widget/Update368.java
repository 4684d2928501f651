/*
 * Adds four surge spells to the spell list widget 1151 and the autocast panel 1829 by cloning
 * existing widgets. The same routine also removes child 62140 from the bank interface and then
 * calls Blighted392.install. cloneWidget copies every public instance field by reflection. install
 * writes into fixed cache slots and throws if any target slot is already taken, so it can run only
 * once per cache. cape changes the actions and value of item 9763.
 */
package com.bribevex.graphics.widget;

import com.bribevex.Blighted392;
import com.bribevex.cache.def.ItemDefinition;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;

public final class Update368 {
    /**
     * Parallel arrays, one entry per spell, indexed 0 (wind) to 3 (fire).
     */
    private static final String[] NAME = {"Wind surge", "Water surge", "Earth surge", "Fire surge"};
    private static final int[] LEVEL = {81, 85, 90, 95};
    private static final int[] ELEMENT = {556, 555, 557, 554};
    private static final int[] WAVE = {1183, 1185, 1188, 1189};

    /**
     * A shallow copy: reference fields such as arrays and sprites are shared with the source, so
     * the code below assigns fresh arrays rather than editing them in place. Any reflection
     * failure is rethrown unchecked.
     */
    private static Widget cloneWidget(int sourceId, int targetId) {
        Widget result = new Widget();
        try {
            for (Field field : Widget.class.getFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.set(result, field.get(Widget.interfaceCache[sourceId]));
                }
            }
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
        result.id = targetId;
        Widget.interfaceCache[targetId] = result;
        return result;
    }

    /**
     * Only item 9763 is changed, gaining a "Spellbook" option at action index 2; other definitions
     * are returned untouched.
     */
    public static ItemDefinition cape(ItemDefinition definition, int itemId) {
        if (itemId == 9763) {
            definition.actions = new String[]{null, "Wear", "Spellbook", null, "Drop"};
            definition.value = 200_000;
        }
        return definition;
    }

    /**
     * Grows the three parallel child arrays by one each and writes the new entry at the end; all
     * three must be non-null.
     */
    private static void append(Widget parent, int childId, int x, int y) {
        int index = parent.children.length;
        parent.children = Arrays.copyOf(parent.children, index + 1);
        parent.childX = Arrays.copyOf(parent.childX, index + 1);
        parent.childY = Arrays.copyOf(parent.childY, index + 1);
        parent.children[index] = childId;
        parent.childX[index] = x;
        parent.childY[index] = y;
    }

    public static void install() {
        Widget list = Widget.interfaceCache[1151];
        Widget panel = Widget.interfaceCache[1829];
        // Moves autocast slots 1830 to 1845 into rows of four, 32 px apart from y 12; for example,
        // 1834 goes to y 44.
        for (int slot = 0; slot < panel.children.length; slot++) {
            if (panel.children[slot] >= 1830 && panel.children[slot] <= 1845) {
                panel.childY[slot] = 12 + 32 * ((panel.children[slot] - 1830) / 4);
            }
        }

        for (int i = 0; i < 4; i++) {
            if (Widget.interfaceCache[31731 + i] != null || Widget.interfaceCache[31741 + i] != null
                    || Widget.interfaceCache[31751 + i] != null) {
                throw new IllegalStateException("Surge widget ID occupied");
            }

            Widget button = cloneWidget(WAVE[i], 31731 + i);
            button.parent = 1151;
            button.spellName = NAME[i];
            button.selectedActionName = "Cast";
            button.spellUsableOn = 10;
            button.atActionType = 2;
            button.hoverType = 31751 + i;
            // For each spell the three requirement arrays have the same length. Wind has one entry
            // fewer because it lacks the ELEMENT[i] rune check.
            button.valueCompareType = i == 0 ? new int[]{3, 3, 3} : new int[]{3, 3, 3, 3};
            button.requiredValues = i == 0 ? new int[]{6, 0, LEVEL[i] - 1}
                    : new int[]{6, 9, 0, LEVEL[i] - 1};
            button.valueIndexArray = i == 0
                    ? new int[][]{{4, 3214, 556, 0}, {4, 3214, 21880, 0}, {1, 6, 0}}
                    : new int[][]{{4, 3214, 556, 0}, {4, 3214, ELEMENT[i], 0},
                    {4, 3214, 21880, 0}, {1, 6, 0}};
            // Spell buttons sit 48 px apart along y 239.
            append(list, button.id, 15 + i * 48, 239);

            Widget description = new Widget();
            description.id = 31751 + i;
            description.parent = 1151;
            description.type = 8;
            description.width = 170;
            description.height = 60;
            // The text uses the two-character sequence backslash-n as a line break. For i = 1 it
            // reads "Level 85: Water surge", then "7 air + 10 water + 1 wrath rune", then "Base
            // hit: 22-24 (Magic level)". Fire (i = 3) shows a flat 24.
            description.defaultText = "Level " + LEVEL[i] + ": " + NAME[i] + "\\n"
                    + "7 air + " + (i == 0 ? "" : "10 " + (new String[]{"air", "water", "earth", "fire"})[i] + " + ")
                    + "1 wrath rune\\nBase hit: " + (i == 3 ? "24" : (21 + i) + "-24 (Magic level)");
            Widget.interfaceCache[description.id] = description;
            append(list, description.id, 8, 165);

            // The autocast slot is cloned from 1842 + i but takes the new spell's sprites and
            // shows the shared description on hover.
            Widget autocast = cloneWidget(1842 + i, 31741 + i);
            autocast.parent = 1829;
            autocast.tooltip = "Autocast " + NAME[i];
            autocast.hoverType = description.id;
            autocast.disabledSprite = button.disabledSprite;
            autocast.enabledSprite = button.enabledSprite;
            append(panel, autocast.id, 24 + 40 * i, 140);
            // The same description widget is a child of both the spell list and the autocast
            // panel.
            append(panel, description.id, 8, 184);
        }

        final Widget bank = Widget.interfaceCache[Bank.INTERFACE];
        // Walks backward so that removing a slot never shifts an index still to be visited; every
        // occurrence of 62140 is removed.
        for (int slot = bank.children.length - 1; slot >= 0; slot--) {
            if (bank.children[slot] == 62140) {
                Widget.removeChild(bank, slot);
            }
        }

        Blighted392.install();
    }
}
