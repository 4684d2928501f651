package com.bribevex.graphics.sprite;

public class SpriteCache {
    public Sprite lookup(int a0) { return null; }
}
