/*
 * Retints the HD environment manager's lighting, fog and water from a repeating day phase, and
 * decides whether the player's location counts as outdoors. Settings are read from user
 * preferences at class load, clamped, and written back by configure and configureCelestials. apply
 * captures the manager's current strengths and colour arrays, then installs shared arrays scaled
 * by day and dusk factors derived from the phase. restore reinstalls the captured values, but only
 * for the same manager and only once per apply. applyAt also sets outdoorSky, which CelestialSky
 * reads before drawing.
 */
package com.dravatra.hd;

import com.bribevex.Client;

import java.util.prefs.Preferences;

import net.runelite.client.plugins.hd.data.environments.Environment;
import net.runelite.client.plugins.hd.scene.EnvironmentManager;

/**
 * Changes HD lighting, fog, and water in real time.
 */
public final class DayNightCycle
{
	private static final Preferences PREFS = Preferences.userRoot().node("dravatra/sky");

	public static volatile boolean enabled = PREFS.getBoolean("cycle", true);
	public static volatile boolean skybox = PREFS.getBoolean("skybox", true);
	public static volatile boolean celestials = PREFS.getBoolean("celestials", true);
	static boolean outdoorSky;
	static boolean outdoorEnvironment;
	/**
	 * Clamped to 15–240 minutes at load, the same range configure enforces.
	 */
	public static volatile int minutes = Math.max(15, Math.min(240, PREFS.getInt("minutes", 60)));
	/**
	 * Modes 0 and 2 use the palette colour, mode 3 the custom colour and mode 1 the fixed DAY
	 * colour; only mode 0 follows the cycle.
	 */
	public static volatile int skyMode = Math.max(0, Math.min(3, PREFS.getInt("skyMode", 0)));
	public static volatile int customColor = PREFS.getInt("customColor", 0xB8D6FF) & 0xffffff;
	/**
	 * A non-negative dayPhase system property freezes phase at that value modulo 1; the default of
	 * -1 leaves the clock in charge.
	 */
	static double testPhase = Double.parseDouble(System.getProperty("dravatra.test.dayPhase", "-1"));

	/**
	 * The manager whose values were last replaced; restore ignores any other manager.
	 */
	private static EnvironmentManager owner;
	private static boolean applied;
	private static float ambientStrength;
	private static float directionalStrength;
	/**
	 * These hold references to the manager's own arrays, not copies, so restore reinstalls exactly
	 * what the manager held at the last apply.
	 */
	private static float[] originalAmbient;
	private static float[] originalDirectional;
	private static float[] originalFog;
	private static float[] originalWater;
	/**
	 * Shared arrays installed into the manager and rewritten in place on each apply.
	 */
	private static final float[] ambient = new float[3];
	private static final float[] directional = new float[3];
	private static final float[] fog = new float[3];
	private static final float[] water = new float[3];
	private static final float[] DAY = linear(0xB8D6FF);
	private static final float[] DUSK = linear(0xCF947F);
	private static final float[] NIGHT = linear(0x1D2C48);
	private static int lastPalette = -1;
	private static float[] runelite = DAY;
	/**
	 * Cache keys let linear run only when a colour changes; customColor is masked to 24 bits, so
	 * the initial -1 always forces the first conversion.
	 */
	private static int lastCustom = -1;
	private static float[] custom = DAY;

	public static void configure(boolean cycle, boolean sky, int cycleMinutes, int mode, int color)
	{
		enabled = cycle;
		skybox = sky;
		minutes = Math.max(15, Math.min(240, cycleMinutes));
		skyMode = Math.max(0, Math.min(3, mode));
		customColor = color & 0xffffff;
		PREFS.putBoolean("cycle", enabled);
		PREFS.putBoolean("skybox", skybox);
		PREFS.putInt("minutes", minutes);
		PREFS.putInt("skyMode", skyMode);
		PREFS.putInt("customColor", customColor);
	}

	public static void configureCelestials(boolean enabled)
	{
		celestials = enabled;
		PREFS.putBoolean("celestials", enabled);
	}

	public static double phase(long millis)
	{
		if (testPhase >= 0) return testPhase % 1.0;
		// For example, 60 minutes gives a 3,600,000 ms period, and a time of 5,400,000 ms leaves
		// 1,800,000 after floorMod, so the phase is 0.5; floorMod also keeps negative times within
		// 0–1.
		long period = minutes * 60000L;
		return Math.floorMod(millis, period) / (double) period;
	}

	public static String phaseName()
	{
		if (!enabled) return "Day/night cycle off";
		double value = phase(System.currentTimeMillis());
		// Night is below 0.2 or from 0.8 up, Dawn is 0.2–0.3, Day is 0.3–0.7 and Dusk is 0.7–0.8.
		return value < 0.2 || value >= 0.8 ? "Night" : value < 0.3 ? "Dawn" : value < 0.7 ? "Day" : "Dusk";
	}

	public static boolean outdoors(Environment environment, int x, int y)
	{
		// Checks run in order: a missing, underwater or non-overridable environment, then fixed
		// coordinate boxes and every y from 6400 up, then any name containing a listed substring.
		if (environment == null || environment.isUnderwater() || !environment.isAllowSkyOverride()) return false;
		if (x >= 2060 && x <= 2087 && y >= 5773 && y <= 5793) return false;
		if (x >= 2304 && x <= 2367 && y >= 5632 && y <= 5678) return false;
		if (y >= 6400) return false;
		String name = environment.name();
		return !name.contains("DUNGEON") && !name.contains("BASEMENT") && !name.contains("CAVE") && !name.contains("CRYPT")
			&& !name.contains("TUNNEL") && !name.contains("SEPU") && !name.contains("GAUNTLET") && !name.contains("TOMBS")
			&& !name.contains("PYRAMID") && !name.contains("INFERNO") && !name.contains("TZHAAR") && !name.contains("GAMES_ROOM")
			&& !name.contains("CHAMBERS") && !name.contains("THEATRE") && !name.startsWith("TOB_");
	}

	public static void restore(EnvironmentManager manager)
	{
		// Nothing happens unless an apply captured values from this same manager; clearing applied
		// makes a second call a no-op.
		if (!applied || manager != owner) return;
		manager.currentAmbientStrength = ambientStrength;
		manager.currentDirectionalStrength = directionalStrength;
		manager.currentAmbientColor = originalAmbient;
		manager.currentDirectionalColor = originalDirectional;
		manager.currentFogColor = originalFog;
		manager.currentWaterColor = originalWater;
		applied = false;
	}

	public static void apply(EnvironmentManager manager, Environment environment, int x, int y)
	{
		applyAt(manager, environment, x, y, phase(System.currentTimeMillis()));
	}

	static void applyAt(EnvironmentManager manager, Environment environment, int x, int y, double value)
	{
		// outdoorSky is set before the early return, so CelestialSky sees the current location
		// even when nothing is retinted.
		outdoorEnvironment = outdoors(environment, x, y);
		outdoorSky = skybox && outdoorEnvironment;
		// With both features off, or at a location that is not outdoors, the manager is left
		// untouched and applied keeps its previous value.
		if ((!enabled && !skybox) || !outdoors(environment, x, y)) return;
		owner = manager;
		applied = true;
		ambientStrength = manager.currentAmbientStrength;
		directionalStrength = manager.currentDirectionalStrength;
		originalAmbient = manager.currentAmbientColor;
		originalDirectional = manager.currentDirectionalColor;
		originalFog = manager.currentFogColor;
		originalWater = manager.currentWaterColor;
		// angle is -1 at phase 0, 0 at 0.25 and 0.75, and +1 at 0.5. dayFactor rises from 0 at
		// angle -0.22 to 1 at angle 0.4; at phase 0.25 it is smooth(0.355), about 0.29. duskFactor
		// is 1 at angle 0 and reaches 0 once |angle| is 0.32.
		double angle = -Math.cos(value * Math.PI * 2);
		float dayFactor = smooth((float) ((angle + 0.22) / 0.62));
		float duskFactor = Math.max(0, 1 - (float) Math.abs(angle) / 0.32f);

		if (enabled)
		{
			// Strengths are scaled from the captured values: ambient between 55% and 100% of the
			// original, and directional between 20% and 100%.
			manager.currentAmbientStrength *= 0.55f + 0.45f * dayFactor;
			manager.currentDirectionalStrength *= 0.20f + 0.80f * dayFactor;
			for (int i = 0; i < 3; ++i)
			{
				// Multipliers are in red, green, blue order: the night tint keeps blue and cuts
				// red the most, while the dusk tint raises red and lowers blue.
				float night = i == 0 ? 0.65f : i == 1 ? 0.78f : 1.00f;
				float dusk = i == 0 ? 1.10f : i == 1 ? 0.80f : 0.57f;
				ambient[i] = originalAmbient[i] * mix(night, 1, dayFactor);
				directional[i] = originalDirectional[i] * mix(mix(night, 1, dayFactor), dusk, duskFactor * 0.7f);
			}
			manager.currentAmbientColor = ambient;
			manager.currentDirectionalColor = directional;
		}

		if (skybox)
		{
			// The palette is sampled at plane 0 when there is no client instance.
			int paletteColor = RuneLiteSkyPalette.sample(x, y,
				Client.instance == null ? 0 : HdRuntime.plane());
			if (paletteColor != lastPalette)
			{
				lastPalette = paletteColor;
				runelite = linear(paletteColor);
			}
			if (lastCustom != customColor)
			{
				lastCustom = customColor;
				custom = linear(customColor);
			}
			for (int i = 0; i < 3; ++i)
			{
				float color = skyMode == 0 || skyMode == 2 ? runelite[i] : skyMode == 3 ? custom[i] : DAY[i];
				if (skyMode == 0 && enabled)
				{
					// In mode 0 with the cycle on, the colour blends from NIGHT to the palette
					// colour by dayFactor, then up to 65% of the way toward DUSK.
					color = mix(NIGHT[i], runelite[i], dayFactor);
					color = mix(color, DUSK[i], duskFactor * 0.65f);
				}
				// Custom fog is blended toward the sky colour; otherwise the sky colour is used.
				fog[i] = environment.isCustomFogColor() ? mix(originalFog[i], color, 0.65f) : color;
				// Custom water colours are kept; other water is tinted toward the sky colour.
				water[i] = environment.isCustomWaterColor() ? originalWater[i] : mix(originalWater[i], color, 0.35f);
			}
			manager.currentFogColor = fog;
			manager.currentWaterColor = water;
		}
	}

	private static float smooth(float value)
	{
		value = Math.max(0, Math.min(1, value));
		// Clamped smoothstep: 0, 0.5 and 1 stay the same, and 0.25 becomes about 0.156.
		return value * value * (3 - 2 * value);
	}

	private static float mix(float a, float b, float t)
	{
		// Linear interpolation: t of 0 gives a and t of 1 gives b.
		return a + (b - a) * t;
	}

	/**
	 * Decodes 0xRRGGBB into linear-light floats with standard sRGB decoding; for example, a
	 * channel of 0x80 becomes about 0.216.
	 */
	private static float[] linear(int rgb)
	{
		float[] values = new float[3];
		for (int i = 0; i < 3; ++i)
		{
			double c = ((rgb >> (16 - 8 * i)) & 0xff) / 255.0;
			values[i] = (float) (c <= 0.04045 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4));
		}
		return values;
	}

	private DayNightCycle()
	{
	}
}
