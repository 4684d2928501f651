package net.runelite.api;

public interface GameObject {
}
