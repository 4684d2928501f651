package com.bribevex.gpu;

public class GlBloom {
    public GlBloom() {}
    public int begin(com.jogamp.opengl.GL2 a0) { return 0; }
    public void dispose(com.jogamp.opengl.GL2 a0) {}
    public boolean ensure(com.jogamp.opengl.GL2 a0, int a1, int a2) { return false; }
    public void finish(com.jogamp.opengl.GL2 a0, int a1) {}
    public int getSsFactor() { return 0; }
}
