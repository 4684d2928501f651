package com.bribevex.entity;

public class Mob {
    public int animationDelay;
    public int anInt1503;
    public int anInt1542;
    public int currentAnimationLoops;
    public int currentHealth;
    public int destinationX;
    public int destinationY;
    public int displayedEmoteFrames;
    public int emoteAnimation;
    public int emoteTimeRemaining;
    public int endForceMovement;
    public int graphic;
    public int graphicHeight;
    public int height;
    public int maxHealth;
    public int orientation;
    public int[] pathX;
    public int[] pathY;
    public int remainingPath;
    public int size;
    public int startForceMovement;
    public int x;
    public int y;
    /** Places the mob on a local tile; teleport clears its path, else it walks there. */
    public void setPos(int x, int y, boolean teleport) {}
}
