/*
 * Runs the client's model and animation start-up against an empty temporary cache and checks that
 * graphic 1995 is installed under its own id. Clearing the graphic model cache then forces
 * getModel to rebuild the model and store it again under key 1995.
 */
package com.bribevex.cache.anim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.bribevex.Client;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** Needs a display for the Applet: HEADLESS=false. */
class ZaryteVisualsTest {
    @Test
    void theStartUpInstallsTheProjectileAsGraphic1995AndItsModelIsKeptUnderThatId() throws Exception {
        // An empty temporary folder as cache keeps start-up to the assets the code installs
        // itself.
        System.setProperty("zenith.cacheDir", Files.createTempDirectory("nocache").toString());
        new Client().loadModelsAndAnimations();
        Graphic zaryte = Graphic.cache[1995];
        assertEquals(1995, zaryte.anInt404);
        Graphic.models.clear();
        assertNotNull(zaryte.getModel());
        assertNotNull(Graphic.models.get(1995), "not under graphic 0's key");
    }
}
