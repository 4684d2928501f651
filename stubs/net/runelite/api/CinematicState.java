// Stand-in for the RuneLite API CinematicState enum (external, not available).
package net.runelite.api;

public enum CinematicState {
    UNKNOWN
}
