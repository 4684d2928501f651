/*
 * Logs a real client into GameServer over loopback, on a free port written into Configuration, and
 * walks one session. Each server command pushes packets, and pump reads them with processNetwork
 * until a condition holds. Lines the server prints arrive in printed and are read with next. After
 * logout and server stop, a second client fails to connect. The saved port and interface cache are
 * put back before those last asserts.
 */
package com.bribevex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

import com.bribevex.graphics.widget.Widget;
import com.bribevex.model.ChatCrown;

import standin.GameServer;

/** Client and the stand-in server on loopback. Needs a display (Applet): HEADLESS=false. */
class ClientNetworkTest {
    /**
     * Filled from the server's side through printed::add; it blocks so next can wait for a line.
     */
    private final BlockingQueue<String> printed = new LinkedBlockingQueue<>();

    /**
     * Calls processNetwork up to 200 times, 10 ms apart (about 2 seconds), then fails unless done
     * holds.
     */
    private static void pump(Client client, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            client.processNetwork();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private String next() throws InterruptedException {
        // Waits up to 5 seconds; a timeout gives "", which then fails the caller's match or
        // equality check.
        String line = printed.poll(5, TimeUnit.SECONDS);
        return line == null ? "" : line;
    }

    @Test
    void logsInGetsTheInitialStateSendsTypedCommandsAndAppliesServerPackets() throws Exception {
        GameServer server = new GameServer(printed::add);
        int defaultPort = Configuration.SERVER_PORT;
        Widget[] interfaces = Widget.interfaceCache;
        Configuration.SERVER_ADDRESS = "127.0.0.1";
        // start(0) takes any free port, and the port it returns is where the client connects.
        Configuration.SERVER_PORT = server.start(0);
        // A fresh 400-entry cache holds widget 373. Its atActionType of 1 dropping to 0 shows the
        // text packet arrived.
        Widget.interfaceCache = new Widget[400];
        Widget button = Widget.interfaceCache[373] = new Widget();
        button.atActionType = 1;
        try {
            Client client = new Client();
            server.command("rank 2");
            client.login("", "pw");
            assertEquals("Please enter your username.", client.loginMessage1);
            client.login("tester", "pw");
            assertTrue(Client.loggedIn);
            assertTrue(next().matches("login: tester version=\\d+ channel=\\d.*"));
            pump(client, () -> client.chatMessages[0] != null && Client.localPlayer != null);
            assertEquals("Welcome to Zenith.", client.chatMessages[0].getMessage());
            assertEquals("tester", Client.localPlayer.name);
            assertEquals(3213, Client.tabInterfaceIDs[3]);
            assertEquals(Widget.SPAWN_TAB, Client.tabInterfaceIDs[14]);
            // For y 3218, the 8-tile chunk is 3218 / 8 = 402, less 6 gives 396, times 8 gives
            // regionBaseY 3168.
            assertEquals((3218 / 8 - 6) * 8, client.regionBaseY);

            // The trailing Enter submits ::bank, and the server sees it without the colons.
            for (char c : "::bank\n".toCharArray())
                client.keyPressed(new KeyEvent(client, KeyEvent.KEY_PRESSED, 0, 0, c == '\n' ? KeyEvent.VK_ENTER : KeyEvent.VK_UNDEFINED, c));
            client.processChatInput();
            assertEquals("command: bank", next());

            server.command("text 373 @red@Continue in 3");
            pump(client, () -> button.atActionType == 0);
            assertEquals("@red@Continue in 3", button.defaultText);

            server.command("rank 5");
            server.command("chat Bob hi");
            // After rank 5 and a chat from another player, that message's first crown is
            // STAFF_SPRITE + 1 and the text also becomes players[2]'s spoken text.
            pump(client, () -> "Bob".equals(client.chatMessages[0].getName()));
            assertEquals(ChatCrown.STAFF_SPRITE + 1, client.chatMessages[0].getCrowns().get(0).getSpriteId());
            assertEquals("hi", client.players[2].spokenText);
            server.command("say [Staff: @red@x]");
            pump(client, () -> Client.localPlayer.spokenText != null);
            // The local player's spoken text is ChatWrap337.literal of what was said, and
            // chatMessages[0] is still the earlier chat.
            assertEquals(ChatWrap337.literal("[Staff: @red@x]"), Client.localPlayer.spokenText);
            assertEquals("Bob", client.chatMessages[0].getName());

            server.command("text 1900639 PP_CONTENT:1:NPC16");
            server.command("npc 20000 3224 3218");
            pump(client, () -> client.npcCount > 0);
            // npcIndices[0] points at an npc whose definition has id 20000.
            assertEquals(20000, client.npcs[client.npcIndices[0]].desc.id);

            // Effect timers run out after their seconds; 0 seconds removes one.
            server.command("timer 20002 30");
            server.command("timer 20000 2");
            server.command("timer 20002 0");
            // A 0-second timer removes 20002, so only 20000 remains.
            pump(client, () -> EffectTimers.timers.keySet().equals(java.util.Set.of(20000)));
            Client.frameImageProducer = new com.bribevex.draw.ProducingGraphicsBuffer(765, 503);
            // A frame buffer lets draw run, and moving Client.tick 100 ahead lets draw expire the
            // 2-second timer.
            Client.tick += 100;
            EffectTimers.draw(client);
            assertTrue(EffectTimers.timers.isEmpty());

            server.command("logout");
            pump(client, () -> !Client.loggedIn);
        } finally {
            server.stop();
            Client.loggedIn = false;
        }
        // With the server stopped, this login cannot connect and the client stays logged out.
        Client offline = new Client();
        offline.login("tester", "pw");
        Configuration.SERVER_PORT = defaultPort;
        Widget.interfaceCache = interfaces;
        assertFalse(Client.loggedIn);
        assertEquals("Cannot connect to the server.", offline.loginMessage1);
    }
}
