/*
 * Flattens the pitch of projectiles that draw either of two particular cached graphics and leaves
 * every other projectile's pitch as given. The Graphic field of Projectile is found once, by type,
 * when the class loads.
 */
package com.bribevex.expansion;

import com.bribevex.cache.anim.Graphic;
import com.bribevex.scene.Projectile;

import java.lang.reflect.Field;

public final class RoyalTitansRain695
{
    private static final Field GRAPHIC = graphicField();

    private RoyalTitansRain695()
    {
    }

    /**
     * Requires exactly one field of type Graphic on Projectile; finding none or more than one
     * fails class initialisation.
     */
    private static Field graphicField()
    {
        Field result = null;
        for (Field field : Projectile.class.getDeclaredFields())
        {
            if (field.getType() != Graphic.class) continue;
            if (result != null) throw new IllegalStateException("Ambiguous projectile graphic");
            field.setAccessible(true);
            result = field;
        }
        if (result == null) throw new IllegalStateException("Projectile graphic missing");
        return result;
    }

    public static int renderPitch(int pitch, Projectile projectile)
    {
        if (projectile == null || Graphic.cache == null || Graphic.cache.length <= 3210)
            return pitch;
        try
        {
            Object graphic = GRAPHIC.get(projectile);
            // Compared by identity with cache entries 3209 and 3210; the length check above keeps
            // index 3210 in range.
            return graphic == null || graphic != Graphic.cache[3209]
                    && graphic != Graphic.cache[3210] ? pitch : 0;
        }
        catch (IllegalAccessException exception)
        {
            throw new IllegalStateException("Projectile graphic access", exception);
        }
    }
}
