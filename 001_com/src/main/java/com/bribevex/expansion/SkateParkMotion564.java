/*
 * Keeps a per-player snapshot of a skate park forced movement, and ends that movement by snapping
 * the player to its destination tile. track records the destination, end tick and animation when
 * such a movement starts, first finishing a halfpipe or bowl move it replaces. beforeWalk,
 * released and placement each end the movement from their own trigger, and every route clears the
 * forced movement and any park animation. Entries are held in a WeakHashMap, so the map alone does
 * not keep a mob reachable.
 */
package com.bribevex.expansion;

import com.dravatra.skating.BowlLayout;
import com.bribevex.Client;
import com.bribevex.entity.Mob;
import com.bribevex.entity.Player;

import java.util.Map;
import java.util.WeakHashMap;

/** Exact non-tile skateboard movement lifecycle. */
public final class SkateParkMotion564 {
    private static final Map<Mob, Flight> flights = new WeakHashMap<>();

    /**
     * Holds the destination tile, end tick and animation copied at track time, so later changes to
     * the mob do not alter them.
     */
    private static final class Flight {
        final int x, y, end, animation;
        Flight(Mob mob) {
            x = mob.destinationX;
            y = mob.destinationY;
            end = mob.endForceMovement;
            animation = mob.emoteAnimation;
        }
    }

    private SkateParkMotion564() {}

    /**
     * Only players in a park animation, with a forced movement whose end is after its start, are
     * recorded; this is what lets the later casts to Player hold.
     */
    public static void track(Mob mob) {
        if (!(mob instanceof Player) || !SkatePark554.animation(mob.emoteAnimation)
                || mob.endForceMovement <= mob.startForceMovement) return;
        Flight previous = flights.get(mob);
        // A new or changed movement that replaces a halfpipe or bowl move finishes the old one
        // first. A repeat call with the same end and animation just refreshes the snapshot.
        if (previous != null && (MiniHalfpipe567.animation(previous.animation)
                || BowlLayout.animation(previous.animation))
                && (previous.end != mob.endForceMovement
                || previous.animation != mob.emoteAnimation)) {
            Skateboard529.finishPark((Player) mob, previous.animation);
        }
        flights.put(mob, new Flight(mob));
    }

    public static void beforeWalk(Mob mob) {
        Flight flight = flights.get(mob);
        if (flight != null) finish(mob, flight);
    }

    /**
     * Returns true only when this call ends the flight. It does not end while a bowl pose is held,
     * nor before the end tick while a park animation still plays.
     */
    public static boolean released(Mob mob) {
        Flight flight = flights.get(mob);
        if (flight == null) return false;
        if (holdingBowl(mob)) {
            return false;
        }
        if (Client.tick < flight.end && SkatePark554.animation(mob.emoteAnimation)) {
            return false;
        }
        finish(mob, flight);
        return true;
    }

    /**
     * True for a bowl animation that is not an exit, whose forced movement has already reached its
     * end tick, so the pose stays in place.
     */
    public static boolean holdingBowl(Mob mob) {
        return BowlLayout.animation(mob.emoteAnimation)
            && !BowlLayout.exiting(BowlLayout.kind(mob.emoteAnimation))
            && mob.endForceMovement > mob.startForceMovement
            && Client.tick >= mob.endForceMovement;
    }

    public static void placement(Mob mob, int x, int y) {
        Flight flight = flights.remove(mob);
        if (flight == null) {
            return;
        }
        // Park finishing runs only when the placement lands on the recorded destination; either
        // way, the movement is cleared.
        if (x == flight.x && y == flight.y) Skateboard529.finishPark((Player) mob, flight.animation);
        mob.endForceMovement = 0;
        mob.startForceMovement = 0;
        if (SkatePark554.animation(mob.emoteAnimation)) mob.emoteAnimation = -1;
    }

    private static void finish(Mob mob, Flight flight) {
        flights.remove(mob);
        mob.pathX[0] = flight.x;
        mob.pathY[0] = flight.y;
        mob.idleCycles = 0;
        mob.stepCycles = 0;
        mob.remainingPath = 0;
        // Converts tile units to fine units at 128 per tile plus half the footprint; for example,
        // tile 10 with size 1 gives 1344.
        mob.x = flight.x * 128 + mob.size * 64;
        mob.y = flight.y * 128 + mob.size * 64;
        Skateboard529.finishPark((Player) mob, flight.animation);
        mob.endForceMovement = 0;
        mob.startForceMovement = 0;
        if (SkatePark554.animation(mob.emoteAnimation)) mob.emoteAnimation = -1;
    }
}
