package net.runelite.client.plugins.hd.data.environments;

public class Environment {
    public boolean isAllowSkyOverride() { return false; }
    public boolean isCustomFogColor() { return false; }
    public boolean isCustomWaterColor() { return false; }
    public boolean isUnderwater() { return false; }
    public String name() { return null; }
}
