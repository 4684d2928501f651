package net.runelite.api;

public interface PlayerComposition {
}
