package com.bribevex.gpu;

public class GlSceneShader {
    public GlSceneShader() {}
    public void applyConfig(com.jogamp.opengl.GL2 a0) {}
    public void dispose(com.jogamp.opengl.GL2 a0) {}
    public void init(com.jogamp.opengl.GL2 a0) {}
    public boolean isReady() { return false; }
    public void unuse(com.jogamp.opengl.GL2 a0) {}
    public void use(com.jogamp.opengl.GL2 a0) {}
}
