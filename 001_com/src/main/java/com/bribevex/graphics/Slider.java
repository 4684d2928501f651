package com.bribevex.graphics;

public class Slider {
    public static void handleSlider(int a0, int a1) {}
}
