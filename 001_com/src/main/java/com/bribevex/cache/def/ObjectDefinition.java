package com.bribevex.cache.def;

public class ObjectDefinition {
    public int ambientLighting;
    public int animation;
    public boolean castsShadow;
    public int[] childrenIDs;
    public boolean contouredGround;
    public int decorDisplacement;
    public boolean delayShading;
    public String description;
    public boolean impenetrable;
    public String[] interactions;
    public boolean inverted;
    public boolean isInteractive;
    public int lightDiffusion;
    public int mapscene;
    public int minimapFunction;
    public int[] modelIds;
    public int[] modelTypes;
    public int[] modifiedModelColors;
    public String name;
    public int objectSizeX;
    public int objectSizeY;
    public boolean obstructsGround;
    public boolean occludes;
    public int[] originalModelColors;
    public boolean removeClipping;
    public int scaleX;
    public int scaleY;
    public int scaleZ;
    public boolean solid;
    public int supportItems;
    public int surroundings;
    public int translateX;
    public int translateY;
    public int translateZ;
    public int type;
    public int varbit;
    public int varp;
    public ObjectDefinition() {}
    public static com.bribevex.cache.def.ObjectDefinition lookup(int a0) { return null; }
    public com.bribevex.entity.model.Model model(int a0, int a1, int a2) { return null; }
    public com.bribevex.entity.model.Model modelAt(int a0, int a1, int a2, int a3, int a4, int a5, int a6) { return null; }
    public void reset() {}
}
