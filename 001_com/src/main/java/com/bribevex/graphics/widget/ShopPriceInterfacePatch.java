/*
 * Runs three other patches and then adds 120 empty text widgets, 56200..56319, to interface 29995
 * in 9 columns. It does nothing unless the cache holds 56320 entries and 56200 is still unset,
 * which makes it one-time.
 */
package com.bribevex.graphics.widget;

public final class ShopPriceInterfacePatch {

    private ShopPriceInterfacePatch() {}

    public static void apply() {
        WildernessMapInterfacePatch.apply();
        GodKillerSpecBarPatch.apply();
        HighRiskInterfacePatch.apply();

        if (Widget.interfaceCache == null || Widget.fonts == null || 56200 >= Widget.interfaceCache.length || 56320 > Widget.interfaceCache.length || Widget.interfaceCache[56200] != null) return;

        Widget root = Widget.interfaceCache[29995];
        if (root == null || root.children == null) return;

        int start = root.children.length;
        Widget.extendChildren(root, 120);
        root.scrollMax = 1000;

        for (int i = 0; i < 120; i++) {
            int id = 56200 + i;
            Widget.addText(id, "", Widget.fonts, 0, 0xFF993F, true);
            Widget text = Widget.interfaceCache[id];
            text.parent = 29995;
            text.width = 32;
            text.height = 12;
            text.textShadow = true;
            // For example, i = 10 goes to column 1 and row 1, at (50, 89).
            root.child(start + i, id, (i % 9) * 50, (i / 9) * 57 + 32);
        }
    }
}
