package net.runelite.api;

public enum GameState {
    LOADING, LOGGED_IN, LOGIN_SCREEN, UNKNOWN;
}
