package net.runelite.api;

public interface Scene {
}
