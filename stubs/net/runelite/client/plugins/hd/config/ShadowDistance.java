// Stand-in for the HD renderer plug-in's ShadowDistance enum (external, not available).
package net.runelite.client.plugins.hd.config;

public enum ShadowDistance {
    DISTANCE_20
}
