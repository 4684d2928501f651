// Stand-in for the 117 HD plug-in's EnvironmentManager (external, not available): current lighting and fog.
package net.runelite.client.plugins.hd.scene;

import com.dravatra.hd.DayNightCycle;
import com.google.inject.Singleton;

import net.runelite.client.plugins.hd.data.environments.Environment;

@Singleton
public class EnvironmentManager {
    public float[] currentAmbientColor = {1, 1, 1};
    public float currentAmbientStrength = 1;
    public float[] currentDirectionalColor = {1, 1, 1};
    public float currentDirectionalStrength = 1;
    public float[] currentFogColor = new float[3];
    public float[] currentWaterColor = new float[3];
    public Environment currentEnvironment;

    /**
     * Once per frame: the day/night change of the last frame is undone, the colours move a quarter of the way
     * toward the environment at the given world tile, then the day/night change is applied again.
     */
    public void update(int worldX, int worldY) {
        DayNightCycle.restore(this);
        Environment target = Environment.at(worldX, worldY);
        float step = currentEnvironment == null ? 1f : 0.25f;
        currentEnvironment = target;
        for (int i = 0; i < 3; i++) {
            float c = linear(target.fogColor >> (16 - 8 * i) & 0xFF);
            currentFogColor[i] += (c - currentFogColor[i]) * step;
            currentWaterColor[i] += (c - currentWaterColor[i]) * step;
        }
        DayNightCycle.apply(this, target, worldX, worldY);
    }

    private static float linear(int channel) {
        double c = channel / 255.0;
        return (float) (c <= 0.04045 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4));
    }
}
