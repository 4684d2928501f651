package com.bribevex.updater;

import com.bribevex.CacheUpdater;
import com.bribevex.ClientAutoUpdater;
import com.bribevex.ClientReleaseInfo;
import com.bribevex.Configuration;

/**
 * GameWindow's updater calls, joined to the client's updaters. -updateurl
 * (Configuration.UPDATE_MANIFEST_URL) replaces the client manifest; the cache manifest is fixed.
 * The test start (PRODUCTION_MODE false) skips both.
 */
public class AutoUpdater {
    /** The game cache, before it is opened: CacheUpdater downloads/repairs it, or exits when no valid cache can be had. */
    public static void applyPendingUpdateAndMaybeRestart() {
        if (!Configuration.PRODUCTION_MODE) return;
        CacheUpdater.updateIfNeeded();
    }

    /**
     * The client jar, checked while the client starts: a failed check is logged (updater.log) and
     * the installed client goes on; when a newer verified client was started, or the user chose
     * Exit, this one ends.
     */
    public static void checkInBackground() {
        if (!Configuration.PRODUCTION_MODE) return;
        String manifest = Configuration.UPDATE_MANIFEST_URL;
        Thread check = new Thread(() -> {
            if (ClientAutoUpdater.launchNewerClient(ClientReleaseInfo.version(), ClientReleaseInfo.channel() == 1, manifest)) System.exit(0);
        }, "client-update-check");
        check.setDaemon(true);
        check.start();
    }
}
