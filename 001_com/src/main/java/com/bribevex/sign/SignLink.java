package com.bribevex.sign;

import java.io.File;

public class SignLink {
    /** Cache folder (ends with a separator), created when missing: ~/.zenith_cache/, or -Dzenith.cacheDir. */
    public static String findcachedir() {
        String override = System.getProperty("zenith.cacheDir");
        File dir = override != null && !override.isEmpty() ? new File(override)
                : new File(System.getProperty("user.home"), ".zenith_cache");
        if (!dir.isDirectory() && !dir.mkdirs()) System.err.println("Cannot create cache folder " + dir);
        return dir.getAbsolutePath() + File.separator;
    }
}
