package com.bribevex;

public final class TorsoDepth381 {

    /**
     * The gear checks run before fallback, so matching gear returns true either way. Null or
     * short arrays simply fail the gear checks.
     */
    public static boolean wearing(boolean fallback, int[] gear) {
        if (samurai(gear)) {
            return true;
        }
        if (gear != null && ((gear.length > 0 && gear[0] == 12338) || (gear.length > 4 && gear[4] == 12340)
                || (gear.length > 7 && gear[7] == 12342))) {
            return true;
        }
        if (fallback) {
            return true;
        }
        return gear != null && gear.length > 4 && (gear[4] == 11063 || gear[4] == 24687);
    }

    private static boolean samurai(int[] gear) {
        return gear != null && ((gear.length > 0 && gear[0] == 20547) || (gear.length > 4 && gear[4] == 20550)
                || (gear.length > 9 && gear[9] == 20553) || (gear.length > 7 && gear[7] == 20556)
                || (gear.length > 10 && gear[10] == 20559));
    }
}
