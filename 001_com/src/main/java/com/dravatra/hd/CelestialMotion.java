package com.dravatra.hd;

// Computes sun and moon directions along their daily arcs.
final class CelestialMotion
{
	private static double smooth(double t)
	{
		// Clamps to 0..1 before the 3t² - 2t³ curve, e.g. 0.5 gives 0.5.
		t = Math.max(0, Math.min(1, t));
		return t * t * (3 - 2 * t);
	}

	// Places the sun or moon on its arc for the given cycle position (sun and moon are half a
	// cycle apart). Writes the unit direction into out[] and returns the fade alpha.
	static float place(double cycle, boolean moon, int viewportHeight, double distance, float[] out)
	{
		// The 0.5 offset difference puts sun and moon half a cycle apart.
		double shifted = cycle - (moon ? 0.7 : 0.2);
		double phase = shifted - Math.floor(shifted);
		double tilt = Math.PI / 8;
		// Stays 10 up to a viewport height of 334, then grows 14/366 per pixel, capped at 24.
		double me = Math.min(24.0, 10.0 + Math.max(0, viewportHeight - 334) * 14.0 / 366.0);
		double astro = Math.atan2(viewportHeight * 0.5 - me, distance) - tilt;
		double winter = -Math.atan2(viewportHeight * 0.5 + 48.0, distance) - tilt;
		double summer = Math.atan2(viewportHeight * 0.5 + 48.0, distance) - tilt;
		double elev;
		float fade;
		if (phase < 0.1)
		{
			elev = winter + (astro - winter) * smooth(phase / 0.1);
			// Fades in over the first 0.01 of the cycle, then out between 0.54 and 0.55.
			fade = (float) smooth(phase / 0.01);
		}
		else if (phase < 0.5)
		{
			elev = astro;
			fade = 1;
		}
		else if (phase < 0.55)
		{
			elev = astro + (summer - astro) * smooth((phase - 0.5) / 0.05);
			fade = (float) (1 - smooth((phase - 0.54) / 0.01));
		}
		else
		{
			elev = winter;
			fade = 0;
		}
		out[0] = 0;
		out[1] = (float) -Math.sin(elev);
		out[2] = (float) Math.cos(elev);
		return fade;
	}

	private CelestialMotion()
	{
	}
}
