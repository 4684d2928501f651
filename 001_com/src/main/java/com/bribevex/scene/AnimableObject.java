package com.bribevex.scene;

public class AnimableObject {
    public int anInt1560;
    public int anInt1561;
    public int anInt1562;
    public void unlink() {}
}
