package net.runelite.api;

public interface SceneTileModel {
}
