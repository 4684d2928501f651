/*
 * Skips a face when picking if its index is out of range, its draw type is -1, or its alpha is 240
 * or more; the alpha rule is lifted when the pick entry refers to one of five clickable NPC ids,
 * read from the client's NPC array.
 */
package com.bribevex.raids;

import com.bribevex.Client;
import com.bribevex.entity.Npc;
import com.bribevex.entity.model.Model;

import java.lang.reflect.Field;

/** Decides which model faces are skipped when picking, keeping a few nearly invisible NPCs clickable. */
public final class ChambersPicking646 {
    /**
     * Resolved once at class load; if the field is absent, loading the class fails.
     */
    private static final Field NPCS;
    static {
        try {
            NPCS = Client.class.getDeclaredField("npcs");
            NPCS.setAccessible(true);
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }
    private ChambersPicking646() {}

    public static boolean hidden(Model model, int face, int flags) {
        if (face < 0 || face >= model.numTriangles) return true;
        if (model.faceDrawType != null && model.faceDrawType[face] == -1) return true;
        return model.face_alpha != null && (model.face_alpha[face] & 255) >= 240 && !combatProxy(flags);
    }

    /**
     * Bits 29–30 must equal 1 for the entry to be treated as an NPC, and bits 14–28 give its
     * index; for example (1 << 29) | (12 << 14) gives index 12.
     */
    private static boolean combatProxy(int packed) {
        if ((packed >>> 29 & 3) != 1 || Client.instance == null) return false;
        try {
            Npc[] npcs = (Npc[]) NPCS.get(Client.instance);
            int index = packed >>> 14 & 32767;
            if (npcs == null || index >= npcs.length) return false;
            Npc npc = npcs[index];
            return npc != null && npc.desc != null && (npc.desc.id == 7568 || npc.desc.id == 7533 || npc.desc.id == 7553 || npc.desc.id == 7554 || npc.desc.id == 7555) && npc.desc.clickable;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
