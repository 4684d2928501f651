// Stand-in for the RuneLite API GameTick event (external, not available).
package net.runelite.api.events;

public final class GameTick {
}
