/*
 * Immutable event holding a tick number and a login flag, both set once in the constructor.
 */
package com.bribevex.plugin.api.events;

public final class GameTickEvent {
    private final int tick;
    private final boolean loggedIn;

    public GameTickEvent(int tick, boolean loggedIn) {
        this.tick = tick;
        this.loggedIn = loggedIn;
    }

    public int getTick() {
        return tick;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }
}
