package com.bribevex.graphics;

import com.bribevex.Client;

import java.util.ArrayList;
import java.util.List;

/** A horizontal slider over a screen rectangle that writes its value into Client.settings. */
public class Slider {
    private static final List<Slider> sliders = new ArrayList<>();
    private final int x, y, width, height, setting, min, max;

    public Slider(int x, int y, int width, int height, int setting, int min, int max) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.setting = setting;
        this.min = min;
        this.max = max;
        sliders.add(this);
    }

    /** A press at (x, y) on a slider sets its setting from where along the slider it landed. */
    public static void handleSlider(int x, int y) {
        Client client = Client.instance;
        if (client == null) return;
        for (Slider s : sliders)
            if (x >= s.x && y >= s.y && x < s.x + s.width && y < s.y + s.height && s.setting < client.settings.length)
                client.settings[s.setting] = s.min + (x - s.x) * (s.max - s.min) / Math.max(1, s.width - 1);
    }
}
