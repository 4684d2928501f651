package com.bribevex.graphics.sprite;

import java.util.HashMap;
import java.util.Map;

/** Sprites by id: those registered from the cache's sprite archive, else null. */
public class SpriteCache {
    private final Map<Integer, Sprite> sprites = new HashMap<>();

    public synchronized void put(int id, Sprite sprite) {
        sprites.put(id, sprite);
    }

    public synchronized Sprite lookup(int id) {
        return sprites.get(id);
    }
}
