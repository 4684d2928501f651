/*
 * Immutable event holding an fps value and a login flag, both set once in the constructor.
 */
package com.bribevex.plugin.api.events;

public final class FrameDrawnEvent {
    private final int fps;
    private final boolean loggedIn;

    public FrameDrawnEvent(int fps, boolean loggedIn) {
        this.fps = fps;
        this.loggedIn = loggedIn;
    }

    public int getFps() {
        return fps;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }
}
