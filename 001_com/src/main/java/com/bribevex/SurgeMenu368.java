package com.bribevex;

public final class SurgeMenu368 {

    /**
     * True when the action text ends with the given suffix or with "surge".
     */
    public static boolean waveOrSurge(String action, String suffix) {
        // Case-sensitive; a null action throws NullPointerException.
        return action.endsWith(suffix) || action.endsWith("surge");
    }
}
