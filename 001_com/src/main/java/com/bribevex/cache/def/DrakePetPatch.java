package com.bribevex.cache.def;

/** Last link of the expansion item patches (DravaTraExpansionPatch): the drake pet item; other ids pass untouched. */
public final class DrakePetPatch {
    private DrakePetPatch() {
    }

    public static void apply(ItemDefinition definition, int id) {
    }
}
