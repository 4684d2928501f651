package com.bribevex.gpu;

public class GpuRenderer {
    public static com.bribevex.gpu.GpuRenderer get() { return null; }
    public boolean isActive() { return false; }
    public void markBroken() {}
}
