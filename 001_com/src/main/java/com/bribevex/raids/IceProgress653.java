/*
 * Special-cases NPC type 7584. hit() drops its zero-damage hits and forwards every other hit.
 * draw() paints its health as a 56×5 bar and returns true, or returns false for any other mob.
 */
package com.bribevex.raids;

import com.bribevex.draw.Rasterizer2D;
import com.bribevex.entity.Mob;
import com.bribevex.entity.Npc;

/** Hides zero-damage hits on the warming NPC and draws its health as a progress bar. */
public final class IceProgress653 {
    private static boolean warming(Mob entity) {
        return entity instanceof Npc
                && ((Npc) entity).desc != null
                && ((Npc) entity).desc.id == 7584;
    }

    public static void hit(Npc entity, int kind, int damage, int cycle) {
        if (!warming(entity) || damage != 0) {
            entity.updateHitData(kind, damage, cycle);
        }
    }

    public static boolean draw(Mob entity, int x, int y) {
        if (!warming(entity)) {
            return false;
        }
        // The maximum is at least 1, so the division is never by zero. With 30 of 120 health, the
        // green part is 56×30/120 = 14 pixels.
        int maximum = Math.max(1, entity.maxHealth);
        int current = Math.max(0, Math.min(maximum, entity.currentHealth));
        Rasterizer2D.drawBox(x - 28, y - 3, 56, 5, 0x8BDB);
        Rasterizer2D.drawBox(x - 28, y - 3,
                (int) ((long) 56 * current / maximum), 5, 0xFF00);
        return true;
    }
}
