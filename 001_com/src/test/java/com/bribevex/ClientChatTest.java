/*
 * Drives a real Client through its key, click and draw code to check the chat rules. These are the
 * input length limit and the wrapping of long messages once the server allows more, the escaping
 * of tags a player types, the yell tab and the public filter modes, and the delivery of yell lines
 * to plugin listeners. Each test builds a fresh Client with fonts and a username. type sends one
 * key event per character, each followed by a processChatInput call.
 */
package com.bribevex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.bribevex.draw.ProducingGraphicsBuffer;
import com.bribevex.graphics.GameFont;
import com.bribevex.graphics.RSFont;
import com.bribevex.io.Buffer;
import com.bribevex.plugin.PluginManager;
import com.bribevex.plugin.api.Subscribe;
import com.bribevex.plugin.api.events.ChatMessageEvent;

/** The chat box rules. Needs a display (Applet): HEADLESS=false. */
class ClientChatTest {

    private static Client client() {
        Client c = new Client();
        c.newRegularFont = new RSFont("p12_full");
        c.regularText = new GameFont("p12_full");
        c.myUsername = "tester";
        return c;
    }

    private static void type(Client c, String text) {
        for (char ch : text.toCharArray()) {
            // A newline is sent as VK_ENTER so the line is submitted; every other character goes
            // as VK_UNDEFINED carrying the character.
            c.keyPressed(new KeyEvent(c, KeyEvent.KEY_PRESSED, 0, 0, ch == '\n' ? KeyEvent.VK_ENTER : KeyEvent.VK_UNDEFINED, ch));
            c.processChatInput();
        }
    }

    /**
     * true if any pixel in columns x0 to x1-1 of the 11 rows from baseline-10 to baseline differs
     * in its low 24 bits from 0xd8c9a7.
     */
    private static boolean inked(ProducingGraphicsBuffer frame, int x0, int x1, int baseline) {
        for (int y = baseline - 10; y <= baseline; y++)
            for (int x = x0; x < x1; x++)
                if ((frame.canvasRaster[y * frame.canvasWidth + x] & 0xffffff) != 0xd8c9a7) return true;
        return false;
    }

    @Test
    void aLongMessageAfterTheServerLimitOf160WrapsIntoRowsWithTheContinuationsIndented() {
        Client c = client();
        // 15 repeats of 10 characters give 150 characters.
        String message = "abcd efgh ".repeat(15);
        type(c, message);
        // Before the server packet, input stops at 80 of the 150 characters.
        assertEquals(80, c.inputString.length());
        c.inputString = "";
        // After this packet the whole 150-character message is accepted and sent as several chat
        // rows.
        LongChat338.receive(c, new Buffer(new byte[]{(byte) 255, 0, (byte) 160}));
        type(c, message + "\n");
        int rows = 0;
        StringBuilder joined = new StringBuilder();
        while (c.chatMessages[rows] != null) joined.insert(0, c.chatMessages[rows++].getMessage() + " ");
        assertTrue(rows >= 2);
        assertEquals(message.trim(), joined.toString().trim().replace("  ", " "));
        ProducingGraphicsBuffer frame = new ProducingGraphicsBuffer(765, 503);
        frame.initDrawingArea();
        c.drawChatArea();
        // The newest row's baseline is 50 px above the chat area's bottom, and each older row is
        // 14 px higher. With two rows, the first part sits at newest-14.
        int newest = Client.chatAreaY + Client.chatAreaHeight - 50;
        assertTrue(inked(frame, 4, 18, newest - 14 * (rows - 1)));
        // The first part is inked in columns 4 to 17. Every continuation row is blank there but
        // inked in columns 19 to 23, which shows the indent.
        for (int row = 0; row < rows - 1; row++) {
            assertFalse(inked(frame, 4, 18, newest - 14 * row));
            assertTrue(inked(frame, 19, 24, newest - 14 * row));
        }
    }

    @Test
    void tagsTypedByAPlayerStayLiteral() {
        Client c = client();
        type(c, "<col=ff0000>hi\n");
        String stored = c.chatMessages[0].getMessage();
        // Typed angle brackets are stored as <lt> and <gt>, and the width check shows each one
        // draws as a single literal character.
        assertEquals("<lt>col=ff0000<gt>hi", stored);
        RSFont f = c.newRegularFont;
        assertEquals(f.getTextWidth("<") + f.getTextWidth("col=ff0000") + f.getTextWidth(">") + f.getTextWidth("hi"), f.getTextWidth(stored));
    }

    private static void clickChatButton(Client c, int button) {
        c.clickMode3 = 1;
        // 5 px into the button's equal-width slot and 10 px above the chat area's bottom.
        c.saveClickX = Client.chatAreaX + button * Client.chatAreaWidth / Client.CHAT_TABS.length + 5;
        c.saveClickY = Client.chatAreaY + Client.chatAreaHeight - 10;
        c.processChatInput();
    }

    @Test
    void theYellButtonPicksTheYellViewAndThePublicFilterHidesYellRowsElsewhere() {
        Client c = client();
        // Button 5 gives view 12, which shows type 21 rows and hides type 2 rows.
        clickChatButton(c, 5);
        assertEquals(12, c.chatTypeView);
        assertTrue(c.chatTabShows(21, ""));
        assertFalse(c.chatTabShows(2, "Bob"));
        clickChatButton(c, 2);
        assertTrue(c.chatTabShows(21, ""));
        // The first click on button 2 only changes the view; the second moves publicChatMode to 1,
        // which hides yell rows even in the all tab. Button 5 shows them again.
        clickChatButton(c, 2);
        assertEquals(1, c.publicChatMode);
        assertFalse(c.chatTabShows(21, ""));
        clickChatButton(c, 0);
        assertFalse(c.chatTabShows(21, ""));
        clickChatButton(c, 5);
        assertTrue(c.chatTabShows(21, ""));
    }

    @Test
    void thePublicFilterHidesPlayersPublicRowsWhenOffAndAllButOwnUnderFriends() {
        Client c = client();
        // Bob's row goes in first and the typed line second, so chatMessages[0] is the player's
        // own row.
        c.sendMessage("hi", 2, "Bob");
        type(c, "hello\n");
        String own = c.chatMessages[0].getName(), bob = c.chatMessages[1].getName();
        clickChatButton(c, 2);
        assertTrue(c.chatTabShows(2, bob) && c.chatTabShows(2, own));
        clickChatButton(c, 2);
        assertFalse(c.chatTabShows(2, bob));
        assertTrue(c.chatTabShows(2, own));
        clickChatButton(c, 0);
        assertFalse(c.chatTabShows(1, bob));
        assertTrue(c.chatTabShows(2, own));
        // Two more clicks take the filter to mode 2, which also hides the player's own public
        // rows.
        clickChatButton(c, 2);
        clickChatButton(c, 2);
        assertEquals(2, c.publicChatMode);
        assertFalse(c.chatTabShows(2, own));
        clickChatButton(c, 0);
        assertFalse(c.chatTabShows(2, own));
    }

    public static final class Listener {
        final List<ChatMessageEvent> events = new ArrayList<>();

        @Subscribe
        public void on(ChatMessageEvent event) {
            events.add(event);
        }
    }

    @Test
    void aYellLineLandsInTheYellTabAndReachesPluginsBeforeLogin() {
        Client c = client();
        Listener listener = new Listener();
        PluginManager.get().startAll();
        // The listener is removed right after the send so it records only this message.
        PluginManager.get().getEventBus().register(listener);
        // A type 0 line with a "[yell]" prefix is stored and posted as type 21, even though nobody
        // is logged in.
        c.sendMessage("[yell] Bob: hi", 0, "");
        PluginManager.get().getEventBus().unregister(listener);
        assertEquals(21, c.chatMessages[0].getType());
        assertEquals(21, listener.events.get(0).getType());
        c.chatTypeView = 12;
        assertTrue(c.chatTabShows(21, ""));
        c.chatTypeView = 1;
        assertFalse(c.chatTabShows(21, ""));
    }
}
