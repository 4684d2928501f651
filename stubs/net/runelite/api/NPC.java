package net.runelite.api;

public interface NPC {
}
