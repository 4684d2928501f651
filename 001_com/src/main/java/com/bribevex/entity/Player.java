package com.bribevex.entity;

public class Player extends com.bribevex.entity.Mob {
    public boolean aBoolean1699;
    public int currentAnimation;
    public int displayedMovementFrames;
    public int[] equipment;
    public int headIcon;
    public int idleAnimation;
    public int interactingEntity;
    public int loopCycleStatus;
    public int movementAnimation;
    public String name;
    public com.bribevex.cache.def.NpcDefinition npcDefinition;
    public Object playerModel;
    public boolean visible;
    public Player() {}
    public com.bribevex.entity.model.Model getRotatedModel() { return null; }
    public boolean isVisible() { return false; }
    /** Reads the appearance block the server sends (gender, equipment/kits, colours, anims, name, combat level). */
    public void updateAppearance(com.bribevex.io.Buffer buffer) {}
}
