package net.runelite.api;

public enum CinematicState {
    UNKNOWN;
}
