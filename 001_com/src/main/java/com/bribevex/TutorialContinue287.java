/*
 * Every text update goes to `Tutorial310` first. For widget 373, a countdown text zeroes its
 * action type, and the value it replaces is kept in static state. The first non-countdown text for
 * that same widget puts the value back and clears the lock.
 */
package com.bribevex;

import com.bribevex.graphics.widget.Tutorial310;
import com.bribevex.graphics.widget.Widget;

/**
 * Disables the tutorial continue button (widget 373) while it shows the timed
 * "Continue in" text and restores its original action afterwards.
 */
public final class TutorialContinue287 {

    private static Widget locked;
    private static int originalAction;

    private TutorialContinue287() {
    }

    public static void onText(String text, int id) {
        Tutorial310.onText(text, id);
        if (id != 373 || Widget.interfaceCache == null || Widget.interfaceCache.length <= id) {
            return;
        }
        Widget button = Widget.interfaceCache[id];
        if (button == null) {
            return;
        }
        if (text != null && text.startsWith("@red@Continue in ")) {
            // The original is saved only when a new widget is locked, so repeated countdown ticks
            // do not overwrite it with the 0 already set.
            if (locked != button) {
                locked = button;
                originalAction = button.atActionType;
            }
            button.atActionType = 0;
        } else if (locked == button) {
            button.atActionType = originalAction;
            locked = null;
        }
    }
}
