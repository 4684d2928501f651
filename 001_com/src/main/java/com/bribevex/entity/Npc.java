package com.bribevex.entity;

public class Npc extends com.bribevex.entity.Mob {
    public int anInt1522;
    public int currentAnimation;
    public com.bribevex.cache.def.NpcDefinition desc;
    public int displayedMovementFrames;
    public int graphicDelay;
    public int idleAnimation;
    public int interactingEntity;
    public int movementAnimation;
    public int standTurnAnimIndex;
    public void updateHitData(int a0, int a1, int a2) {}
}
