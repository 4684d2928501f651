package com.bribevex.raids;

/** Flags whether the current object update involves a transient raid object. */
public final class ChambersUpdates650 {
    /**
     * 1 from begin until end when a transient object is involved, else 0.
     */
    private static int updates;

    private ChambersUpdates650() {}

    private static boolean transientObject(int id) {
        return id == 11700 || id == 40078 || id == 40079 || id == 40082 || id == 40204
                || id == 40102 || id == 40263 || id == 40264 || id == 40265;
    }

    public static void begin(int tag, int id) {
        // Tag 0 carries no object; -1 matches no listed id.
        int objectId = tag == 0 ? -1 : ContentLimits639.objectFromTag(tag);
        // A match on either the tag's object or id sets the flag.
        updates = transientObject(objectId) || transientObject(id) ? 1 : 0;
    }

    public static void end() {
        updates = 0;
    }

    public static boolean transientUpdate() {
        return updates != 0;
    }
}
