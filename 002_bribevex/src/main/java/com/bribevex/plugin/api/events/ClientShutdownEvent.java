/*
 * An empty event type whose class alone identifies the event to handlers.
 */
package com.bribevex.plugin.api.events;

public final class ClientShutdownEvent {
}
