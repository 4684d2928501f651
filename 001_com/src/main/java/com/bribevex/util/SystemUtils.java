/*
 * Reports whether the os.name property starts with "mac", ignoring case.
 */
package com.bribevex.util;

import java.util.Locale;

public class SystemUtils {
    public static boolean isMac() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("mac");
    }
}
