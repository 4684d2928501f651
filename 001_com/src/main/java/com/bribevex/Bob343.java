/*
 * Renames NPC definition 5449 in place to "Bob Barter (Decant)" and returns the given object, null
 * included.
 */
package com.bribevex;

import com.bribevex.cache.def.NpcDefinition;

public final class Bob343 {

    private Bob343() {
    }

    public static NpcDefinition definition(NpcDefinition npc, int id) {
        if (npc != null && id == 5449) {
            npc.name = "Bob Barter (Decant)";
        }
        return npc;
    }
}
