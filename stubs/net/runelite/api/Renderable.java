package net.runelite.api;

public interface Renderable {
}
