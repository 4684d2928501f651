package net.runelite.api;

public interface NPCComposition {
}
