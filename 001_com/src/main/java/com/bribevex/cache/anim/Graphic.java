package com.bribevex.cache.anim;

public class Graphic {
    public static com.bribevex.cache.anim.Graphic[] cache;
    public static java.util.List<Object> models;
    public com.bribevex.cache.anim.Animation animationSequence;
    public int modelBrightness;
    public int modelShadow;
    public int resizeXY;
    public int resizeZ;
    public int rotation;
    public com.bribevex.entity.model.Model getModel() { return null; }
}
