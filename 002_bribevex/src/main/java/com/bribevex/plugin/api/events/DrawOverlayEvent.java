/*
 * Wraps one OverlayCanvas for handlers to draw on; the canvas is fixed at construction.
 */
package com.bribevex.plugin.api.events;

import com.bribevex.plugin.api.OverlayCanvas;

public final class DrawOverlayEvent {
    private final OverlayCanvas canvas;

    public DrawOverlayEvent(OverlayCanvas canvas) {
        this.canvas = canvas;
    }

    public OverlayCanvas getCanvas() {
        return canvas;
    }
}
