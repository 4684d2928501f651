/*
 * Immutable event holding only a login flag, set once in the constructor.
 */
package com.bribevex.plugin.api.events;

public final class LoginStateEvent {
    private final boolean loggedIn;

    public LoginStateEvent(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }
}
