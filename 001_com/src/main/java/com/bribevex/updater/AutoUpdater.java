package com.bribevex.updater;

public class AutoUpdater {
    public static void applyPendingUpdateAndMaybeRestart() {}
    public static void checkInBackground() {}
}
