// Stand-in for the RuneLite OSType enum (external, not available).
package net.runelite.client.util;

import java.util.Locale;

public enum OSType {
    Windows, MacOS, Linux, Other;

    private static final OSType CURRENT = detect(System.getProperty("os.name", ""));

    public static OSType getOSType() {
        return CURRENT;
    }

    static OSType detect(String name) {
        String os = name.toLowerCase(Locale.ROOT);
        return os.contains("mac") || os.contains("darwin") ? MacOS : os.contains("win") ? Windows
            : os.contains("linux") ? Linux : Other;
    }
}
