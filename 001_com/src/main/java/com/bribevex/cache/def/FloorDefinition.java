package com.bribevex.cache.def;

public class FloorDefinition {
    public static com.bribevex.cache.def.FloorDefinition[] overlays;
    public static com.bribevex.cache.def.FloorDefinition[] underlays;
    public int anotherRgb;
    public boolean occlude;
    public int rgb;
    public int texture;
}
