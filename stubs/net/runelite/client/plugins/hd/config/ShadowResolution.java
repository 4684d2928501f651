// Stand-in for the HD renderer plug-in's ShadowResolution enum (external, not available).
package net.runelite.client.plugins.hd.config;

public enum ShadowResolution {
    RES_1024, RES_2048, RES_4096
}
