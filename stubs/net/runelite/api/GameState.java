// Stand-in for the RuneLite API GameState enum (external, not available).
package net.runelite.api;

public enum GameState {
    UNKNOWN, LOGIN_SCREEN, LOADING, LOGGED_IN
}
