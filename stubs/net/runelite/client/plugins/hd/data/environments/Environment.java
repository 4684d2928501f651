// Stand-in for the 117 HD plug-in's Environment table (external, not available): lighting per area kind.
package net.runelite.client.plugins.hd.data.environments;

public enum Environment {
    OVERWORLD(true, 0xB8D6FF),
    DUNGEON(false, 0x101418);

    private final boolean allowSkyOverride;
    /** sRGB fog colour; water takes the same colour. */
    public final int fogColor;

    Environment(boolean allowSkyOverride, int fogColor) {
        this.allowSkyOverride = allowSkyOverride;
        this.fogColor = fogColor;
    }

    /** World y 6400 and above holds the underground copies of the map. */
    public static Environment at(int worldX, int worldY) {
        return worldY >= 6400 ? DUNGEON : OVERWORLD;
    }

    public boolean isAllowSkyOverride() { return allowSkyOverride; }

    public boolean isUnderwater() { return false; }

    /** No environment here sets its own fog or water colour, so a sky override tints both. */
    public boolean isCustomFogColor() { return false; }

    public boolean isCustomWaterColor() { return false; }
}
