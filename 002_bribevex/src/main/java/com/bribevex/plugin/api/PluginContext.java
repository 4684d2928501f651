/*
 * Declares what a plugin can call: registering and unregistering listener objects for events,
 * sending chat, and reading login state, position, plane, skill levels, data directory and client
 * version.
 */
package com.bribevex.plugin.api;

import java.io.File;

/**
 * API exposed to plugins.
 */
public interface PluginContext {
    void registerEvents(Object listener);

    void unregisterEvents(Object listener);

    void sendChatMessage(String message);

    boolean isLoggedIn();

    String getLocalPlayerName();

    int getTileX();

    int getTileY();

    int getPlane();

    int getSkillLevel(int skillId);

    int getSkillBaseLevel(int skillId);

    File getDataDirectory();

    String getClientVersion();
}
