package com.dravatra.audio.osrs;

public class OsrsMusicEngine {
    public OsrsMusicEngine(Object a0) {}
    public void load(int a0, boolean a1) {}
    public void renderInto(int a0, int[] a1, byte[] a2) {}
    public void volume(int a0) {}
}
