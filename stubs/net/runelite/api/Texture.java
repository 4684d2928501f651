package net.runelite.api;

public interface Texture {
}
