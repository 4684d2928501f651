// Stand-in for the HD renderer plug-in's config interface (external, not available); ConfigManager.getConfig answers it.
package net.runelite.client.plugins.hd;

import net.runelite.client.config.ConfigGroup;
import net.runelite.client.config.ConfigItem;
import net.runelite.client.plugins.hd.config.AntiAliasingMode;
import net.runelite.client.plugins.hd.config.ShadowResolution;

@ConfigGroup("hd")
public interface HdPluginConfig {
    default boolean shadowsEnabled() { return true; }

    default boolean groundTextures() { return true; }

    default boolean groundBlending() { return true; }

    default AntiAliasingMode antiAliasingMode() { return AntiAliasingMode.DISABLED; }

    default ShadowResolution shadowResolution() { return ShadowResolution.RES_2048; }

    /** In tiles. */
    default int drawDistance() { return 50; }

    /** Stored under "brightness2", the key HdSettings writes. */
    @ConfigItem(keyName = "brightness2")
    default int brightness() { return 20; }
}
