/*
 * Sets the Java version and data model system properties to drive
 * ProductionRuntime.relaunchIfNeeded. A false result means the process goes on starting in this
 * JVM, and true means the call has dealt with the start itself. A probe property makes the call
 * print a marker with the real Java version and return true. restore puts back the original
 * properties and clears the probe after each test.
 */
package com.bribevex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ProductionRuntimeTest {
    /**
     * Read when JUnit creates the instance for each test, so these hold the JVM's own values
     * before any run changes them.
     */
    private final String spec = System.getProperty("java.specification.version");
    private final String model = System.getProperty("sun.arch.data.model");

    @AfterEach
    void restore() {
        System.setProperty("java.specification.version", spec);
        System.setProperty("sun.arch.data.model", model);
        System.clearProperty("dravatra.runtime.probe");
    }

    private boolean run(String version, String bits) {
        System.setProperty("java.specification.version", version);
        System.setProperty("sun.arch.data.model", bits);
        return ProductionRuntime.relaunchIfNeeded(new String[0]);
    }

    @Test
    void sixtyFourBitJava17And21GoOnStarting() {
        assertFalse(run("17", "64"));
        // A full version string such as 21.0.2 is accepted like a bare 21.
        assertFalse(run("21.0.2", "64"));
    }

    @Test
    void probeAnswersAndStops() {
        System.setProperty("dravatra.runtime.probe", "true");
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Output is captured so the probe line can be compared; the old stream comes back before
        // any assertion.
        System.setOut(new PrintStream(out));
        try {
            assertTrue(run("21", "64"));
        } finally {
            System.setOut(old);
        }
        assertEquals("PP_RUNTIME_OK " + System.getProperty("java.version"), out.toString().trim());
    }
}
