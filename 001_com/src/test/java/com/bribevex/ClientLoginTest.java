/*
 * Drives the login screen with simulated key presses and mouse state. Each step is followed by
 * processGameLoop before the test reads the resulting message, field text or cursor position.
 * editField is also called directly to check its length limit and which characters it keeps.
 */
package com.bribevex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.KeyEvent;

import org.junit.jupiter.api.Test;

/** Needs a display (Applet): HEADLESS=false. */
class ClientLoginTest {
    /**
     * Builds a KEY_PRESSED event with the given key code and character and passes it to the
     * client's keyPressed, as AWT would.
     */
    private static void type(Client client, int code, char c) {
        client.keyPressed(new KeyEvent(client, KeyEvent.KEY_PRESSED, 0, 0, code, c));
    }

    @Test
    void typedKeysFillTheFieldsTabSwitchesAndAnEmptyUsernameIsRefused() {
        Client client = new Client();
        type(client, KeyEvent.VK_ENTER, '\n');
        client.processGameLoop();
        assertEquals("Please enter your username.", client.loginMessage2);
        type(client, KeyEvent.VK_B, 'b');
        type(client, KeyEvent.VK_O, 'o');
        // Backspace removes the 'o', so the username ends as "b", and Tab moves the following 'x'
        // into the password.
        type(client, KeyEvent.VK_BACK_SPACE, '\b');
        type(client, KeyEvent.VK_TAB, '\t');
        type(client, KeyEvent.VK_X, 'x');
        client.processGameLoop();
        assertEquals("b", client.myUsername);
        assertEquals("x", client.myPassword);
    }

    @Test
    void onALargeCanvasClicksHitTheFieldsOfTheCentredBox() {
        Client client = new Client();
        client.setSize(1000, 800);
        client.loginScreenCursorPos = 1;
        client.clickMode3 = 1;
        client.mouseX = 400;
        client.mouseY = 377;
        client.processGameLoop();
        assertEquals(0, client.loginScreenCursorPos);
        client.mouseY = 300;
        client.processGameLoop();
        assertEquals(0, client.loginScreenCursorPos);
        client.mouseY = 402;
        client.processGameLoop();
        assertEquals(1, client.loginScreenCursorPos);
    }

    @Test
    void fieldsKeepPrintableCharactersUpToTheirLength() {
        // With editField(text, key, max), key 1 on "ab" leaves it unchanged and 'c' is dropped
        // once "ab" has reached max 2. Key 8 on an empty field gives "", and a space stays between
        // characters.
        assertEquals("ab", Client.editField("ab", 1, 12));
        assertEquals("ab", Client.editField("ab", 'c', 2));
        assertEquals("", Client.editField("", 8, 12));
        assertEquals("a b", Client.editField("a ", 'b', 12));
    }
}
