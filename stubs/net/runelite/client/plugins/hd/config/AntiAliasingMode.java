// Stand-in for the HD renderer plug-in's AntiAliasingMode enum (external, not available).
package net.runelite.client.plugins.hd.config;

public enum AntiAliasingMode {
    DISABLED, MSAA_4
}
