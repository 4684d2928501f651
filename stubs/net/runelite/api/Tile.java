package net.runelite.api;

public interface Tile {
}
