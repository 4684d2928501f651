package com.bribevex.model.content;

import com.bribevex.Client;

import java.awt.event.KeyEvent;

/**
 * Function-key bindings for the side tabs: KEYBINDINGS[tab] is the key code that opens that tab, or -1.
 * PersistentPreferences saves and restores them.
 */
public class Keybinding {
    /** Keys a tab may be bound to; -1 = none. */
    public static final int[] KEYS = {-1, KeyEvent.VK_F1, KeyEvent.VK_F2, KeyEvent.VK_F3, KeyEvent.VK_F4,
            KeyEvent.VK_F5, KeyEvent.VK_F6, KeyEvent.VK_F7, KeyEvent.VK_F8, KeyEvent.VK_F9, KeyEvent.VK_F10,
            KeyEvent.VK_F11, KeyEvent.VK_F12, KeyEvent.VK_ESCAPE};

    /** One entry a side tab (0 combat ... 13); F12 is left free for the settings window. */
    public static int[] KEYBINDINGS = {KeyEvent.VK_F1, KeyEvent.VK_F2, KeyEvent.VK_F3, KeyEvent.VK_ESCAPE,
            KeyEvent.VK_F4, KeyEvent.VK_F5, KeyEvent.VK_F6, KeyEvent.VK_F7, KeyEvent.VK_F8, KeyEvent.VK_F9,
            KeyEvent.VK_F10, KeyEvent.VK_F11, -1, -1};

    /** The tab bound to the key, or -1. */
    public static int tabFor(int keyCode) {
        for (int tab = 0; tab < KEYBINDINGS.length; tab++) {
            if (KEYBINDINGS[tab] == keyCode && keyCode != -1) {
                return tab;
            }
        }
        return -1;
    }

    /** Redraws the side tabs so changed bindings show. */
    public static void updateInterface() {
        Client.tabAreaAltered = true;
    }
}
