package com.bribevex;

import com.bribevex.cache.def.ItemDefinition;
import com.bribevex.graphics.widget.Widget;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Locale;

public final class Blighted392 {

    /**
     * Holds the definition that definition(26705) builds on its first successful call; later calls
     * return this same object.
     */
    private static ItemDefinition surge;

    /**
     * Returns the sack item id for a widget or item id, or -1 when the id is not listed; for
     * example 12871 gives 24607 and 30306 gives 24621.
     */
    public static int sack(int id) {
        switch (id) {
            case 1183:
            case 1185:
            case 1188:
            case 1189:
            case 31731:
            case 31732:
            case 31733:
            case 31734:
            case 31741:
            case 31742:
            case 31743:
            case 31744:
                return 26705;
            case 1572:
            case 1582:
            case 1592:
                return 24613;
            case 12445:
                return 24615;
            case 12861:
            case 12871:
            case 12881:
            case 12891:
                return 24607;
            case 30298:
            case 30306:
                return 24621;
            default:
                return -1;
        }
    }

    /**
     * Tries the id table first, then falls back to the widget's spell name and tooltip joined and
     * lowercased. The text must contain "autocast". The ice spells are tested before
     * "wave"/"surge", so "autocast ice barrage" gives 24607 and "autocast fire surge" gives 26705.
     */
    private static int sack(Widget widget) {
        int id = sack(widget.id);
        if (id != -1) return id;
        String text = ((widget.spellName == null ? "" : widget.spellName) + " " + (widget.tooltip == null ? "" : widget.tooltip)).toLowerCase(Locale.ROOT);
        if (!text.contains("autocast")) return -1;
        if (text.contains("ice rush") || text.contains("ice burst") || text.contains("ice blitz") || text.contains("ice barrage")) return 24607;
        if (text.contains("wave") || text.contains("surge")) return 26705;
        return -1;
    }

    /**
     * Returns 100000 when the bank container holds the mapped sack, and Integer.MIN_VALUE for
     * every other case. These cases are null arguments, settings[1720] other than 1, a field index
     * outside valueIndexArray, an unmapped widget, a mismatched condition, or no matching bank
     * slot.
     */
    public static int script(Widget widget, int field, Client client) {
        if (widget == null || client == null || client.settings.length <= 1720 || client.settings[1720] != 1 || field < 0 ||
                widget.valueIndexArray == null || field >= widget.valueIndexArray.length) return Integer.MIN_VALUE;
        int sack = sack(widget);
        if (sack == -1) return Integer.MIN_VALUE;
        int[] condition = widget.valueIndexArray[field];
        // The condition row must have at least four entries and begin with 4 then 3214, the
        // container widget read just below; any other row is left for normal handling.
        if (condition == null || condition.length < 4 || condition[0] != 4 || condition[1] != 3214) return Integer.MIN_VALUE;
        Widget bank = Widget.interfaceCache[3214];
        if (bank == null || bank.inventoryItemId == null || bank.inventoryAmounts == null) return Integer.MIN_VALUE;
        for (int slot = 0; slot < bank.inventoryItemId.length; slot++) {
            // Matches the item id one above the sack id, so for sack 24607 a slot holding 24608
            // with a positive amount counts; a zero amount does not.
            if (bank.inventoryItemId[slot] == sack + 1 && bank.inventoryAmounts[slot] > 0) return 100000;
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Returns null for every id except 26705. The item is built as a new instance through the
     * private no-arg constructor. Every instance field is then copied from lookup(24607), and only
     * int[] and String[] values are cloned, so the recolouring below leaves the source's arrays
     * untouched. Other reference fields stay shared.
     */
    public static ItemDefinition definition(int id) {
        if (id != 26705) return null;
        if (surge != null) return surge;
        try {
            ItemDefinition source = ItemDefinition.lookup(24607);
            Constructor<ItemDefinition> constructor = ItemDefinition.class.getDeclaredConstructor();
            constructor.setAccessible(true);
            ItemDefinition item = constructor.newInstance();
            for (Field field : ItemDefinition.class.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) continue;
                field.setAccessible(true);
                Object value = field.get(source);
                if (value instanceof int[]) value = ((int[]) value).clone();
                else if (value instanceof String[]) value = ((String[]) value).clone();
                field.set(item, value);
            }
            item.id = id;
            item.name = "Blighted surge sack";
            item.stackable = true;
            item.noted_item_id = -1;
            item.unnoted_item_id = -1;
            item.value = 100;
            item.actions = new String[]{null, null, null, null, "Drop"};
            if (item.modified_model_colors != null) {
                for (int i = 0; i < item.modified_model_colors.length; i++) {
                    // Keeps the low 10 bits and sets bit 12; for example 0x2345 becomes 0x0345 |
                    // 0x1000 = 0x1345.
                    item.modified_model_colors[i] = (item.modified_model_colors[i] & 1023) | 0x1000;
                }
            }
            surge = item;
            return item;
        } catch (Exception e) {
            throw new IllegalStateException("Surge sack definition", e);
        }
    }

    /**
     * Handles four spells by matching index across the arrays: index 0 is level 81 Wind with panel
     * button 31741, tooltip 31751 and child ids from 56800.
     */
    public static void install() {
        int[] toolkit = new int[]{31731, 31732, 31733, 31734};
        int[] panel = new int[]{31741, 31742, 31743, 31744};
        int[] intervals = new int[]{81, 85, 90, 95};
        String[] names = new String[]{"Wind", "Water", "Earth", "Fire"};
        String[] runes = new String[]{"Air", "Water", "Earth", "Fire"};
        for (int i = 0; i < toolkit.length; i++) {
            Widget spell = Widget.interfaceCache[toolkit[i]];
            Widget button = Widget.interfaceCache[panel[i]];
            // All these widgets must already exist in the cache, or this throws. The clones are
            // shallow, so valueIndexArray rows stay shared with the source widget.
            button.valueCompareType = spell.valueCompareType.clone();
            button.requiredValues = spell.requiredValues.clone();
            button.valueIndexArray = spell.valueIndexArray.clone();
            Widget tooltip = Widget.interfaceCache[31751 + i];
            tooltip.type = 0;
            tooltip.invisible = true;
            tooltip.hoverType = -1;
            tooltip.width = 180;
            tooltip.height = 94;
            tooltip.scrollMax = 0;
            // Five text lines fill children 1–5. The first spell needs only one extra rune type,
            // so its third line is the Wrath rune and its fourth is empty.
            String[] lines = new String[]{"Level " + intervals[i] + ": " + names[i] + " surge", "7 x Air runes",
                    i == 0 ? "1 x Wrath rune" : "10 x " + runes[i] + " runes",
                    i == 0 ? "" : "1 x Wrath rune", "Or 1 blighted surge sack"};
            tooltip.children = new int[6];
            tooltip.childX = new int[6];
            tooltip.childY = new int[6];
            for (int line = 0; line < 6; line++) {
                int id = 56800 + i * 8 + line;
                Widget part = widget(id, line == 0 ? 3 : 4);
                part.width = line == 0 ? 180 : 172;
                part.height = line == 0 ? 94 : 15;
                if (line == 0) {
                    part.filled = true;
                    part.textColor = 3156768;
                } else {
                    part.textDrawingAreas = Widget.fonts[0];
                    part.defaultText = lines[line - 1];
                    part.textColor = line == 1 ? 16764776 : 15261629;
                    part.textShadow = true;
                }
                tooltip.children[line] = id;
                tooltip.childX[line] = line == 0 ? 0 : 5;
                tooltip.childY[line] = line == 0 ? 0 : 5 + (line - 1) * 17;
            }
            // Moves the tooltip to (5, 140) in each of the two parent groups wherever it is listed
            // as a child; groups that do not list it are unchanged.
            for (int groupId : new int[]{1151, 1829}) {
                Widget group = Widget.interfaceCache[groupId];
                for (int child = 0; child < group.children.length; child++) {
                    if (group.children[child] == tooltip.id) {
                        group.childX[child] = 5;
                        group.childY[child] = 140;
                    }
                }
            }
        }
    }

    /**
     * Registers a new widget under the given id with parent 1151. It refuses an id already in the
     * cache, so a second install throws at id 56800.
     */
    private static Widget widget(int id, int type) {
        if (Widget.interfaceCache[id] != null) {
            throw new IllegalStateException("Hover ID occupied " + id);
        }
        Widget widget = new Widget();
        widget.id = id;
        widget.parent = 1151;
        widget.type = type;
        widget.hoverType = -1;
        Widget.interfaceCache[id] = widget;
        return widget;
    }
}
