/*
 * Checks that expansion loaders report bad or missing bundled data with a message naming the
 * asset. Each loader runs in a freshly loaded copy of its classes, with one resource replaced.
 */
package com.bribevex.expansion;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.bribevex.entity.model.Model;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A loader failing on odd or missing bundled data says whose data it is. */
class AssetErrorTextsTest {
    @TempDir
    Path dir;

    /** Runs type.method(argument) in a fresh copy of the classes where resource reads as replacement (null: missing); returns the failure and its cause. */
    private static String failure(Class<?> type, String method, Class<?> parameter, Object argument, String resource, URL replacement) throws Exception {
        URL[] classes = {type.getProtectionDomain().getCodeSource().getLocation(), Model.class.getProtectionDomain().getCodeSource().getLocation()};
        try (URLClassLoader fresh = new URLClassLoader(classes, ClassLoader.getPlatformClassLoader()) {
            @Override
            public URL findResource(String name) {
                return name.equals(resource) ? replacement : super.findResource(name);
            }
        }) {
            Class<?> c = Class.forName(type.getName(), true, fresh);
            try {
                if (parameter == null) c.getMethod(method).invoke(null);
                else c.getMethod(method, parameter).invoke(null, argument);
                return "no failure";
            } catch (InvocationTargetException e) {
                return e.getCause().getMessage() + ": " + e.getCause().getCause().getMessage();
            }
        }
    }

    @Test
    void zurgMaterialsAndSkateWallDecks() throws Exception {
        // A four-byte materials.bin replaces the bundled one, and ensureModel's failure names the
        // Zurg material count.
        Path materials = Files.write(dir.resolve("materials.bin"), new byte[] {0, 0, 0, 0});
        assertEquals("Emperor Zurg pet assets: Zurg material count", failure(EmperorZurg518.class, "ensureModel", null, null,
                "zurg518/materials.bin", materials.toUri().toURL()));
        // With skatewalls546/299630.dat missing, object(32580) fails and names the missing deck.
        assertEquals("Skate wall deck: Missing wall deck 299630", failure(SkateWallDecks546.class, "object", int.class, 32580,
                "skatewalls546/299630.dat", null));
    }
}
