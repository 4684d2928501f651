package com.bribevex.gpu;

public class GlTextureCache {
    public GlTextureCache() {}
    public float atlasSlotFor(com.jogamp.opengl.GL2 a0, int a1) { return 0; }
    public boolean bind(com.jogamp.opengl.GL2 a0, int a1) { return false; }
    public void bindAtlas(com.jogamp.opengl.GL2 a0) {}
    public void disposeAll(com.jogamp.opengl.GL2 a0) {}
}
