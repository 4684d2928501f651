package net.runelite.api;

public interface WallObject {
}
