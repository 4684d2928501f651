/*
 * Plugin lifecycle: onStart gets the context, and onShutdown does nothing by default.
 */
package com.bribevex.plugin.api;

public interface Plugin {
    void onStart(PluginContext context);

    default void onShutdown() {
    }
}
