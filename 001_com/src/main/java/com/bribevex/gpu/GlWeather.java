package com.bribevex.gpu;

public class GlWeather {
    public GlWeather() {}
    public void render(com.jogamp.opengl.GL2 a0, int a1, int a2, int a3, int a4, int a5, int a6) {}
}
