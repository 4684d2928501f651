package com.bribevex.soundeffects;

public class MidiPlayer {
    public void stop() {}
}
