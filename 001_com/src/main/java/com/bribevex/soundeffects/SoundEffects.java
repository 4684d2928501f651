package com.bribevex.soundeffects;

public class SoundEffects {
    public static com.bribevex.io.Buffer data(int a0, int a1) { return null; }
}
