/*
 * Passes AWT mouse presses to the logic ticks. press runs on the event thread: it records a Press,
 * queues it through ClickQueue and updates the mouse fields at once. poll runs before each tick
 * and moves one queued press into current, setting the click fields the game reads. release marks
 * the held press as let go. pending, current and held are shared static state, guarded by the
 * class lock in every public method except afterMenu. Each Press pins a displayed frame, which is
 * handed back through ClickAccuracy414 when the press leaves current or is cleared.
 */
package com.bribevex;

import com.dravatra.performance.ClickQueue;
import com.bribevex.entity.model.ClickAccuracy414;
import com.bribevex.graphics.Slider;

import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Small async queue joining native AWT presses to the client game pulse. */
public final class Input437 {

    private static final class Press {
        final GameApplet owner;
        final int x;
        final int y;
        final int button;
        final long when;
        /** Displayed frame pinned until the press is released from the queue. */
        final Object frame;
        /**
         * This is the only field that changes: release sets it, and poll reads it to decide
         * whether clickMode2 still shows the button as down.
         */
        volatile boolean released;

        Press(GameApplet owner, int x, int y, int button, long when) {
            this.owner = owner;
            this.x = x;
            this.y = y;
            this.button = button;
            this.when = when;
            // The pin is taken when the press is created, and must be handed back with
            // releasePinned when the press is dropped.
            this.frame = ClickAccuracy414.pinDisplayed();
        }
    }

    private static Field field(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (Exception e) {
            // A missing member throws ExceptionInInitializerError, so class initialisation fails.
            throw new ExceptionInInitializerError(e);
        }
    }

    private static final Field clickX = field(GameApplet.class, "clickX");
    private static final Field clickY = field(GameApplet.class, "clickY");
    private static final Field active = field(Client.class, "activeInterfaceType");
    private static final Field container = field(Client.class, "anInt1084");
    private static final Field delay = field(Client.class, "dragItemDelay");
    private static final Field rows = field(Client.class, "menuActionRow");
    private static final Field types = field(Client.class, "menuActionTypes");
    private static final Field oneButton = field(Client.class, "anInt1253");
    private static final Field loop = field(Client.class, "atInventoryLoopCycle");
    private static final Method action;
    static {
        try {
            action = Client.class.getDeclaredMethod("processMenuActions", int.class);
            action.setAccessible(true);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** Queued press, press exposed to the logic, and press whose button is still down. */
    private static Press pending;
    private static Press current;
    private static Press held;

    private Input437() {}

    public static synchronized boolean press(GameApplet applet, MouseEvent event) {
        int button = event.getButton();
        // Only left and right presses on a logged-in Client are queued; every other press returns
        // false.
        if (!(applet instanceof Client) || !Client.loggedIn || (button != MouseEvent.BUTTON1 && button != MouseEvent.BUTTON3)) {
            return false;
        }
        int x = event.getX();
        int y = event.getY();
        // Coordinates are made relative to the client area; for example, (100, 60) with insets of
        // left 8 and top 31 becomes (92, 29).
        if (applet.gameFrame != null) {
            Insets insets = applet.gameFrame.getInsets();
            x -= insets.left;
            y -= insets.top;
        }
        // The button is stored as 1 for left and 2 for right.
        int click = button == MouseEvent.BUTTON1 ? 1 : 2;
        Press press = new Press(applet, x, y, click, event.getWhen());
        Press head = pending;
        // The newest press becomes the held one even while earlier presses are still queued.
        held = press;
        pending = (Press) ClickQueue.enqueue(head, press);
        applet.idleTime = 0;
        applet.mouseX = x;
        applet.mouseY = y;
        // clickMode2 shows the button as down at once; clickMode3 is only set later, in poll.
        applet.clickMode2 = click;
        try {
            clickX.setInt(applet, x);
            clickY.setInt(applet, y);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        Slider.handleSlider(x, y);
        return true;
    }

    public static synchronized void release(GameApplet applet, MouseEvent event) {
        // A release clears held only when it belongs to the same applet and matches that press's
        // button.
        if (held != null && held.owner == applet && ((event.getButton() == MouseEvent.BUTTON1 && held.button == 1)
                || (event.getButton() == MouseEvent.BUTTON3 && held.button == 2))) {
            held.released = true;
            held = null;
        }
    }

    /** Drops the queued, active and held presses owned by the applet. */
    public static synchronized void clear(GameApplet applet) {
        // The shared ClickQueue is emptied whichever applet is being cleared.
        ClickQueue.clear();
        boolean affected = (pending != null && pending.owner == applet)
                || (current != null && current.owner == applet)
                || (held != null && held.owner == applet);
        if (affected) {
            applet.clickMode1 = applet.clickMode2 = applet.clickMode3 = 0;
            try {
                // The active interface type is reset only when the container value is 3214.
                if (applet instanceof Client && container.getInt(applet) == 3214) {
                    active.setInt(applet, 0);
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        if (pending != null && pending.owner == applet) {
            ClickAccuracy414.releasePinned(pending.frame);
            pending = null;
        }
        if (current != null && current.owner == applet) {
            ClickAccuracy414.releasePinned(current.frame);
            current = null;
        }
        if (held != null && held.owner == applet) held = null;
    }

    public static synchronized void poll(GameApplet applet) {
        // pending passes through ClickQueue.fresh before any decision is made.
        pending = (Press) ClickQueue.fresh(pending);
        try {
            if (!Client.loggedIn || FpsOptions.open) {
                /* Outside the game or with the options open, no press is kept. */
                clear(applet);
            }
            /* While an interface drag is active, keep the current press and expose no new click. */
            if (current != null && current.owner == applet
                    && applet instanceof Client
                    && active.getInt(applet) != 0) {
                applet.clickMode3 = 0;
                // clickMode2 stays at the button value only while the press has not been released.
                applet.clickMode2 = current.released ? 0 : current.button;
                return;
            }
            // One queued press is consumed per tick; the old current's pin is released before it
            // is replaced, and the next queued press becomes pending.
            if (pending != null && pending.owner == applet) {
                if (current != null) ClickAccuracy414.releasePinned(current.frame);
                current = pending;
                pending = (Press) ClickQueue.next();
                applet.saveClickX = current.x;
                applet.saveClickY = current.y;
                applet.clickTime = current.when;
                applet.clickMode3 = current.button;
                applet.clickMode2 = current.released ? 0 : current.button;
                applet.clickMode1 = 0;
            } else {
                // After clear has run, both pending and current are null, so control always
                // reaches this branch.
                if (current != null) ClickAccuracy414.releasePinned(current.frame);
                current = null;
                /* No queued press: fall back to the applet's own click state. */
                applet.clickMode3 = applet.clickMode1;
                applet.saveClickX = clickX.getInt(applet);
                applet.saveClickY = clickY.getInt(applet);
                applet.clickMode1 = 0;
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized Object frame(Client client) {
        // Returns the pinned frame only while this client's current press is still exposed; once
        // render resets clickMode3 to 0, it returns null.
        return current != null && current.owner == client && client.clickMode3 == current.button
            ? current.frame : null;
    }

    /**
     * Runs the last menu row's action right after a menu opens over inventory
     * container 3214, when that action is a fast inventory action.
     */
    public static void afterMenu(Client client) {
        try {
            // Every condition must hold: active type 2, container 3214, zero drag delay, button
            // already released, and the other field not equal to 1.
            if (active.getInt(client) != 2 || container.getInt(client) != 3214
                    || delay.getInt(client) != 0 || client.clickMode2 != 0
                    || oneButton.getInt(client) == 1) return;
            int count = rows.getInt(client);
            if (count - 1 < 0) return;
            int menu = ((int[]) types.get(client))[count - 1];
            // Menu types of 2000 or more are reduced by 2000 before the check; for example, 2447
            // becomes 447.
            int type = menu >= 2000 ? menu - 2000 : menu;
            if (!ClickQueue.fastInventoryAction(type)) return;
            // State is reset before the action is invoked, so processMenuActions does not see the
            // click.
            active.setInt(client, 0);
            loop.setInt(client, 10);
            client.clickMode3 = 0;
            action.invoke(client, count - 1);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

}
