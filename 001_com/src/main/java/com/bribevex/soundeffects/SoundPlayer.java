package com.bribevex.soundeffects;

public class SoundPlayer {
    public static int getVolume() { return 0; }
}
