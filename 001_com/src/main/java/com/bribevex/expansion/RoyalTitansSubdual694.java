/*
 * Resets the animation, movement and path state of npcs whose definition id is 14148 or 14149 and
 * leaves all other npcs untouched. Besides the public fields it sets directly, it zeros a set of
 * int counters found by name on Npc or its superclasses when the class loads.
 */
package com.bribevex.expansion;

import com.bribevex.entity.Npc;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public final class RoyalTitansSubdual694
{
    private static final Field[] MOVEMENT_COUNTERS = movementCounters();

    private RoyalTitansSubdual694()
    {
    }

    /**
     * For each name, the nearest declaration walking up from Npc wins. A name declared with a type
     * other than int is skipped, and a name found nowhere is silently left out;
     * movementCounterCount lets callers see how many were found.
     */
    private static Field[] movementCounters()
    {
        List<Field> result = new ArrayList<>();
        for (String name : new String[]{"displayedMovementFrames", "movementTimeRemaining",
                "movementFrameTime", "movementFrame", "movementFrameCycle", "anInt1518", "anInt1519"})
        {
            for (Class<?> type = Npc.class; type != null; type = type.getSuperclass())
            {
                try
                {
                    Field field = type.getDeclaredField(name);
                    if (field.getType() == int.class)
                    {
                        field.setAccessible(true);
                        result.add(field);
                    }
                    break;
                }
                catch (NoSuchFieldException ignored)
                {
                    // not declared here, try the superclass
                }
            }
        }
        return result.toArray(new Field[0]);
    }

    public static int movementCounterCount()
    {
        return MOVEMENT_COUNTERS.length;
    }

    public static void onTransform(Npc npc)
    {
        if (npc == null || npc.desc == null
                || npc.desc.id != 14148 && npc.desc.id != 14149)
        {
            return;
        }

        npc.emoteAnimation = -1;
        npc.displayedEmoteFrames = 0;
        npc.emoteFrameCycles = 0;
        npc.animationDelay = 0;
        npc.currentAnimationLoops = 0;
        npc.stepCycles = 0;
        npc.remainingPath = 0;
        npc.interactingEntity = -1;
        npc.standTurnAnimIndex = -1;
        // Movement falls back to the idle animation so the npc is not left showing a walk cycle.
        npc.movementAnimation = npc.idleAnimation;

        for (Field field : MOVEMENT_COUNTERS)
        {
            try
            {
                field.setInt(npc, 0);
            }
            catch (IllegalAccessException exception)
            {
                throw new IllegalStateException("Subdued movement reset", exception);
            }
        }

        // The spot graphic is kept only when the npc is 14148 and already shows graphic 3224; a
        // 14149 npc always has it cleared.
        if (npc.desc.id != 14148 || npc.graphic != 3224)
        {
            npc.graphic = -1;
            npc.currentAnimation = 0;
            npc.graphicFrameCycles = 0;
            npc.graphicDelay = 0;
        }
    }
}
