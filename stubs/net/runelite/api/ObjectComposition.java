package net.runelite.api;

public interface ObjectComposition {
}
