package net.runelite.api;

public interface Player {
}
