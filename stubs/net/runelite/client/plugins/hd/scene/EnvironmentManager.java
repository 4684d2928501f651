package net.runelite.client.plugins.hd.scene;

public class EnvironmentManager {
    public float[] currentAmbientColor;
    public float currentAmbientStrength;
    public float[] currentDirectionalColor;
    public float currentDirectionalStrength;
    public float[] currentFogColor;
    public float[] currentWaterColor;
}
