package net.runelite.api;

public interface GroundObject {
}
