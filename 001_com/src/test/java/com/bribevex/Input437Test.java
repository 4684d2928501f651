/*
 * Feeds mouse presses and Ctrl+B key events to a Client's listeners and checks what Input437.poll
 * and the bank hotkey pass on. Presses queue up and each poll exposes one through clickMode3 and
 * saveClickX, and a press two seconds old is dropped. Ctrl+B sends a bank command once per
 * physical press and does not reach typed input. Each test clears the shared input and hotkey
 * state in finally.
 */
package com.bribevex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Clicks and hotkeys as GameApplet's listeners hand them on (Input437, BankHotkey344). Needs a display: HEADLESS=false. */
class Input437Test {
    /**
     * A left-button press at x, y stamped with the given time, so staleness can be set per press.
     */
    private static MouseEvent press(Client c, int x, int y, long when) {
        return new MouseEvent(c, MouseEvent.MOUSE_PRESSED, when, InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1);
    }

    @Test
    void fastPressesAreEachExposedOnceAndStalePressesAreDropped() {
        Client c = new Client();
        Client.loggedIn = true;
        try {
            long now = System.currentTimeMillis();
            // Stamped two seconds in the past, this press is dropped, so the first poll exposes x
            // = 30 rather than 10.
            c.mousePressed(press(c, 10, 20, now - 2000));
            c.mousePressed(press(c, 30, 40, now));
            c.mousePressed(press(c, 50, 60, now));
            Input437.poll(c);
            assertEquals(1, c.clickMode3);
            assertEquals(30, c.saveClickX);
            Input437.poll(c);
            assertEquals(50, c.saveClickX);
            Input437.poll(c);
            // With the queue empty, the poll leaves no click mode set.
            assertEquals(0, c.clickMode3);
        } finally {
            Client.loggedIn = false;
            Input437.clear(c);
        }
    }

    @Test
    void ctrlBSendsTheBankCommandOncePerPress() {
        Client c = new Client();
        // Records each packet the client sends as a string.
        ClientMenuTest.Sent sent = new ClientMenuTest.Sent();
        c.packetSender = sent;
        Client.loggedIn = true;
        try {
            KeyEvent ctrlB = new KeyEvent(c, KeyEvent.KEY_PRESSED, 0, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_B, 'b');
            c.keyPressed(ctrlB);
            // A repeat press without a release sends nothing more; the release lets the next press
            // send again, two commands in all.
            c.keyPressed(ctrlB);
            c.keyReleased(new KeyEvent(c, KeyEvent.KEY_RELEASED, 0, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_B, 'b'));
            c.keyPressed(ctrlB);
            assertEquals(List.of("command bank", "command bank"), sent.packets);
            // The hotkey's 'b' is not queued as a typed character.
            assertEquals(-1, c.readChar());
        } finally {
            Client.loggedIn = false;
            BankHotkey344.reset();
        }
    }
}
