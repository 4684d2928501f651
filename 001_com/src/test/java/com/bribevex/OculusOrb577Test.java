/*
 * Starts the oculus orb through widget text, as a server packet would, then draws the scene and
 * checks that the game view covers the whole window while the orb is on and goes back to 512 wide
 * once it stops. The client gets a region and a local player before drawing.
 */
package com.bribevex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.bribevex.entity.Player;
import com.bribevex.net.PacketDecoder;

/** The orb as the server starts it and the game view draws it. Needs a display (Client is an Applet): HEADLESS=false. */
class OculusOrb577Test {
    @Test
    void serverStartsTheOrbAndTheGameViewDrawsThroughItUntilItStops() {
        Client client = new Client();
        client.loadRegion();
        Client.localPlayer = new Player();
        Client.loggedIn = true;
        try {
            // pporb:start arrives as text for widget 59993.
            PacketDecoder.widgetText(client, "pporb:start", 59993);
            assertTrue(OculusOrb577.active());
            client.drawScene();
            assertEquals(Client.frameWidth, Client.gameScreenImageProducer.canvasWidth, "the orb draws the whole window");
            OculusOrb577.stop(client, false);
            assertFalse(OculusOrb577.active());
            assertEquals(512, Client.gameScreenImageProducer.canvasWidth);
        } finally {
            // Stopping again in finally leaves the orb off even when an assertion fails, with the
            // statics cleared after it.
            OculusOrb577.stop(client, false);
            Client.loggedIn = false;
            Client.localPlayer = null;
        }
    }
}
