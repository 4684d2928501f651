package net.runelite.api;

public interface SceneTilePaint {
}
