package com.bribevex.cache.anim;

public class FrameBase {
    public int[][] skinList;
    public FrameBase(com.bribevex.io.Buffer a0) {}
}
