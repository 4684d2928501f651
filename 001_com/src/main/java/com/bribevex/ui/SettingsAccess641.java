/*
 * Adds a Settings menu and keyboard shortcuts to the frame that holds a given canvas, and both
 * open HdSettings. install runs on the event dispatch thread and keeps one Binding per canvas. The
 * Binding rebinds whenever the canvas's hierarchy changes, so it follows the canvas into a new
 * Frame. Each Binding owns a Dispatcher registered with the global keyboard focus manager, which
 * acts only on key events from the bound frame. Closing the frame unregisters the dispatcher and
 * drops the map entry, so a later install for that canvas builds a fresh Binding.
 */
package com.bribevex.ui;

import com.dravatra.hd.HdSettings;
import com.bribevex.ClientReleaseInfo;

import java.awt.Canvas;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Window;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Predicate;

public final class SettingsAccess641 {
   /**
    * Keyed by identity, not equals. It is read and written only from install and windowClosed,
    * both of which run on the event dispatch thread.
    */
   private static final Map<Canvas, SettingsAccess641.Binding> bindings = new IdentityHashMap<>();

   private SettingsAccess641() {
   }

   public static void install(Canvas canvas) {
      if (!EventQueue.isDispatchThread()) {
         // Re-posts the call so that map access and listener setup happen only on the event
         // dispatch thread. A repeated install for a canvas already in the map does nothing.
         EventQueue.invokeLater(() -> install(canvas));
      } else if (!bindings.containsKey(canvas)) {
         SettingsAccess641.Binding binding = new SettingsAccess641.Binding(canvas);
         bindings.put(canvas, binding);
         canvas.addHierarchyListener(binding);
         binding.bind();
      }
   }

   /**
    * Walks up the parent chain to the nearest Window. It returns null for a component not yet
    * inside a window, and bind then does nothing.
    */
   private static Window window(Component component) {
      for (Component current = component; current != null; current = current.getParent()) {
         if (current instanceof Window) {
            return (Window) current;
         }
      }

      return null;
   }

   private static final class Binding extends WindowAdapter implements HierarchyListener {
      final Canvas canvas;
      final SettingsAccess641.Dispatcher dispatcher;
      Frame frame;
      boolean registered;

      Binding(Canvas canvas) {
         this.canvas = canvas;
         // An event counts as in the client only when its component's window is the frame bound
         // right now, so keys from other windows pass through.
         this.dispatcher = new SettingsAccess641.Dispatcher(
            component -> this.frame != null && SettingsAccess641.window(component) == this.frame, HdSettings::show
         );
      }

      /**
       * Acts only when the canvas sits in a Frame other than the one already bound. It removes the
       * listeners from the old frame before moving, and the dispatcher is added to the focus
       * manager at most once while registered.
       */
      void bind() {
         Window window = SettingsAccess641.window(this.canvas);
         if (window instanceof Frame && window != this.frame) {
            if (this.frame != null) {
               this.frame.removeWindowFocusListener(this);
               this.frame.removeWindowListener(this);
            }

            this.frame = (Frame)window;
            this.frame.addWindowFocusListener(this);
            this.frame.addWindowListener(this);
            if (!this.registered) {
               KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(this.dispatcher);
               this.registered = true;
            }

            // An existing menu bar is kept and the Settings menu is appended to it; a new bar is
            // created only when the frame has none.
            MenuBar menuBar = this.frame.getMenuBar();
            if (menuBar == null) {
               menuBar = new MenuBar();
               this.frame.setMenuBar(menuBar);
            }

            Menu menu = new Menu("Settings");
            MenuItem settingsItem = new MenuItem("HD & Audio (F12 or Ctrl+Alt+P)");
            settingsItem.addActionListener(event -> HdSettings.show());
            menu.add(settingsItem);
            MenuItem versionItem = new MenuItem("Planet Progress client v" + Integer.toString(ClientReleaseInfo.version()));
            versionItem.setEnabled(false);
            menu.add(versionItem);
            menuBar.add(menu);
            this.frame
               .setTitle("Planet Progress — 117 HD · v" + Integer.toString(ClientReleaseInfo.version()));
            // Packing only a displayable frame avoids making the frame displayable early, since
            // pack creates its native peer. The menu bar changes the frame's layout, which is why
            // it is packed and validated.
            if (this.frame.isDisplayable()) {
               this.frame.pack();
               this.frame.validate();
            }
         }
      }

      /**
       * Fires on any hierarchy change. Rebinding is a no-op while the frame stays the same.
       */
      public void hierarchyChanged(HierarchyEvent event) {
         this.bind();
      }

      /**
       * Clears the modifier bits, because a key release that happens while another window has
       * focus never reaches this dispatcher.
       */
      public void windowLostFocus(WindowEvent event) {
         this.dispatcher.reset();
      }

      public void windowClosed(WindowEvent event) {
         this.dispatcher.reset();
         if (this.registered) {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(this.dispatcher);
         }

         this.canvas.removeHierarchyListener(this);
         SettingsAccess641.bindings.remove(this.canvas);
         this.registered = false;
      }
   }

   /**
    * Sees key events before the focused component does. It tracks Ctrl, Alt and AltGr itself as
    * well as reading the event flags. heldMenu makes one press open settings once and swallow the
    * typed character and the release that follow.
    */
   public static final class Dispatcher implements KeyEventDispatcher {
      private final Predicate<Component> inClient;
      private final Runnable open;
      // Bitmasks of held modifier keys: 1 = left/standard, 2 = right
      private int control;
      private int alt;
      private int altGraph;
      private boolean heldMenu;

      public Dispatcher(Predicate<Component> inClient, Runnable open) {
         this.inClient = inClient;
         this.open = open;
      }

      public void reset() {
         this.altGraph = 0;
         this.alt = 0;
         this.control = 0;
         this.heldMenu = false;
      }

      /**
       * Right-located keys give 2 and all others give 1. Pressing both Ctrl keys makes control 3;
       * releasing the right one leaves 1, so Ctrl still counts as held.
       */
      private static int side(KeyEvent event) {
         return event.getKeyLocation() == KeyEvent.KEY_LOCATION_RIGHT ? 2 : 1;
      }

      // Also matches the control character (16) produced by Ctrl+P
      private static boolean isPKey(KeyEvent event) {
         // Accepts VK_P by key code or extended key code. For an undefined key code, as in
         // KEY_TYPED events, it checks the character instead.
         return event.getKeyCode() == KeyEvent.VK_P
            || event.getExtendedKeyCode() == KeyEvent.VK_P
            || event.getKeyCode() == KeyEvent.VK_UNDEFINED && (event.getKeyChar() == 'p' || event.getKeyChar() == 'P' || event.getKeyChar() == 16);
      }

      public boolean dispatchKeyEvent(KeyEvent event) {
         // An event from outside the bound frame clears state and is passed on untouched.
         if (!this.inClient.test(event.getComponent())) {
            this.reset();
            return false;
         } else if (event.isConsumed()) {
            return false;
         } else {
            int keyCode = event.getKeyCode();
            int id = event.getID();
            int side = side(event);
            if (id == KeyEvent.KEY_PRESSED || id == KeyEvent.KEY_RELEASED) {
               boolean pressed = id == KeyEvent.KEY_PRESSED;
               if (keyCode == KeyEvent.VK_CONTROL) {
                  this.control = pressed ? this.control | side : this.control & ~side;
               }

               if (keyCode == KeyEvent.VK_ALT) {
                  this.alt = pressed ? this.alt | side : this.alt & ~side;
               }

               if (keyCode == KeyEvent.VK_ALT_GRAPH) {
                  this.altGraph = pressed ? this.altGraph | side : this.altGraph & ~side;
               }
            }

            // A P or F12 release is consumed only if a press opened the menu. A release without
            // that press returns false.
            if (id == KeyEvent.KEY_RELEASED && (isPKey(event) || keyCode == KeyEvent.VK_F12)) {
               boolean wasHeld = this.heldMenu;
               this.heldMenu = false;
               if (wasHeld) {
                  event.consume();
               }

               return wasHeld;
            } else if (id == KeyEvent.KEY_TYPED
               && this.heldMenu
               && (event.getKeyChar() == 'p' || event.getKeyChar() == 'P' || event.getKeyChar() == 16)) {
               event.consume();
               return true;
            } else {
               // A modifier counts as down if either the tracked bits or the event flags say so.
               boolean controlDown = this.control != 0 || event.isControlDown();
               boolean altDown = this.alt != 0 || event.isAltDown();
               boolean altGraphDown = this.altGraph != 0 || event.isAltGraphDown();
               // Triggers are F12 unless both Ctrl and Shift are held, Ctrl+Alt+P, or AltGr+P. For
               // example, Ctrl+Shift+F12 passes through, while Shift+F12 opens settings.
               if (id == KeyEvent.KEY_PRESSED && (keyCode == KeyEvent.VK_F12 && !(event.isControlDown() && event.isShiftDown()) || isPKey(event) && controlDown && altDown || isPKey(event) && altGraphDown)) {
                  event.consume();
                  // Key auto-repeat sends more KEY_PRESSED events. These are still consumed, but
                  // open runs only once until the key is released.
                  if (!this.heldMenu) {
                     this.heldMenu = true;
                     this.open.run();
                  }

                  return true;
               } else {
                  return false;
               }
            }
         }
      }
   }
}
