package com.dravatra.hd;

/**
 * The sky colour of a world tile. The open sky is a clear day blue; in the wilderness (y 3520 to 3967, one level per 8
 * tiles) it turns toward ash grey, reaching it at level 56. The floor does not change the sky.
 */
public final class RuneLiteSkyPalette
{
	static final int CLEAR = 0xB8D6FF;
	static final int ASH = 0x8C7A74;

	public static int sample(int worldX, int worldY, int plane)
	{
		if (worldY < 3520 || worldY >= 3968)
			return CLEAR;
		int level = (worldY - 3520) / 8 + 1;
		return mix(CLEAR, ASH, level / 56f);
	}

	private static int mix(int from, int to, float t)
	{
		int rgb = 0;
		for (int shift = 16; shift >= 0; shift -= 8)
		{
			int a = from >> shift & 0xFF, b = to >> shift & 0xFF;
			rgb |= Math.round(a + (b - a) * t) << shift;
		}
		return rgb;
	}

	private RuneLiteSkyPalette()
	{
	}
}
