/*
 * Turns a passed-in item definition into the bounty scroll and adjusts the bounty panel and quick
 * tab widgets; each step changes existing objects in place.
 */
package com.bribevex;

import com.bribevex.cache.def.ItemDefinition;
import com.bribevex.graphics.widget.Widget;

public final class BountyTokenClient {

    public static final int TOKEN_ID = 29992;

    private BountyTokenClient() {
    }

    /**
     * Overwrites the given definition's fields and returns that same object. It clears both stack
     * variant arrays and removes noted and unnoted links.
     */
    public static ItemDefinition define(ItemDefinition item) {
        item.id = TOKEN_ID;
        item.name = "Varrock bounty scroll";
        item.stackable = true;
        item.value = 0;
        item.actions = new String[]{"Convert to points", null, null, null, "Drop"};
        item.groundActions = new String[]{null, null, "Take", null, null};
        item.noted_item_id = -1;
        item.unnoted_item_id = -1;
        item.stack_variant_id = null;
        item.stack_variant_size = null;
        return item;
    }

    /**
     * Widgets missing from the cache are skipped one by one, so calling this before they load
     * changes nothing for them.
     */
    public static void panel() {
        Widget button = Widget.interfaceCache[57014];
        if (button != null) {
            button.atActionType = 1;
            button.tooltip = "Withdraw bounty points as scrolls";
            button.width = 169;
            button.height = 15;
            button.defaultHoverColor = 0xFFFFFF;
        }
        if (Widget.interfaceCache[57017] != null) {
            Widget.interfaceCache[57017].defaultText = "Click BM / bounty to withdraw";
        }
        Widget quickTab = Widget.interfaceCache[1688];
        if (quickTab != null) {
            // Copies up to five existing actions, drops any "Operate" entry (trimmed,
            // case-insensitive) and puts it at index 2. For example, {"Operate", "Use"} becomes
            // {null, "Use", "Operate", null, null}.
            String[] actions = new String[5];
            if (quickTab.actions != null) {
                System.arraycopy(quickTab.actions, 0, actions, 0, Math.min(quickTab.actions.length, actions.length));
            }
            for (int i = 0; i < actions.length; i++) {
                if (actions[i] != null && "Operate".equalsIgnoreCase(actions[i].trim())) {
                    actions[i] = null;
                }
            }
            actions[2] = "Operate";
            quickTab.actions = actions;
        }
    }
}
