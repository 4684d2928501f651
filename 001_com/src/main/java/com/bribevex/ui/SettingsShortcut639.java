/*
 * Stateless checks that classify a key press as the settings shortcut, using only the event's own
 * flags and key code: F12 unless Ctrl and Shift are both held, Ctrl+Alt+P, or AltGr+P.
 * consumeAlternate also consumes the event and opens HdSettings.
 */
package com.bribevex.ui;

import com.dravatra.hd.HdSettings;

import java.awt.event.KeyEvent;

public final class SettingsShortcut639 {
   private SettingsShortcut639() {
   }

   public static boolean isAlternate(KeyEvent event) {
      return event.getID() == KeyEvent.KEY_PRESSED
         && event.getKeyCode() == KeyEvent.VK_P
         && ((event.isControlDown() && event.isAltDown()) || event.isAltGraphDown());
   }

   private static boolean trigger(KeyEvent event) {
      return event.getID() == KeyEvent.KEY_PRESSED && (event.getKeyCode() == KeyEvent.VK_F12 && !(event.isControlDown() && event.isShiftDown()) || isAlternate(event));
   }

   public static boolean isMenuKey(KeyEvent event) {
      return !event.isConsumed() && trigger(event);
   }

   public static boolean consumeAlternate(KeyEvent event) {
      if (!trigger(event)) {
         return false;
      } else {
         // An already consumed trigger still returns true but does not open settings again.
         if (!event.isConsumed()) {
            event.consume();
            HdSettings.show();
         }

         return true;
      }
   }
}
