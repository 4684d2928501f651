// Stand-in for the RuneLite API KitType enum (external, not available): the 12 appearance slots.
package net.runelite.api.kit;

public enum KitType {
    HEAD, CAPE, AMULET, WEAPON, TORSO, SHIELD, ARMS, LEGS, HAIR, HANDS, BOOTS, JAW;

    public int getIndex() { return ordinal(); }
}
