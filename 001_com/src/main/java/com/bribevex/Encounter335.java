package com.bribevex;

import com.bribevex.cache.def.ObjectDefinition;

/** Encounter changes to the Venenatis sticky web object; the web is used as built. */
public final class Encounter335 {
    private Encounter335() {
    }

    public static ObjectDefinition web(ObjectDefinition web) {
        return web;
    }
}
