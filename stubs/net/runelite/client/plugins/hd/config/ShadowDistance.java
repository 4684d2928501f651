// Stand-in for the 117 HD plug-in's ShadowDistance enum (external, not available).
package net.runelite.client.plugins.hd.config;

public enum ShadowDistance {
    DISTANCE_20
}
