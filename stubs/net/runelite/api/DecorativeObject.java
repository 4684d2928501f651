package net.runelite.api;

public interface DecorativeObject {
}
