/*
 * Loads the flower PNG from the classpath and blends it into the mural's paint image inside a
 * fixed block of the mural. Each of that image's pixels holds a packed 16-bit colour. A missing or
 * unreadable resource fails with IllegalStateException. Otherwise every non-transparent flower
 * pixel is alpha-blended over the decoded base colour and written back in the same packed form
 * that GrowMural610.build reads.
 */
package com.bribevex.expansion;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/** Blends the flower artwork into the mural's paint image. */
final class GrowMuralFlower611 {

	private GrowMuralFlower611() {
	}

	static void paint(final BufferedImage paint) {
		final BufferedImage flower;

		try (final InputStream input = GrowMuralFlower611.class
				.getResourceAsStream("/grow611/frosted-flower.png")) {
			if (input == null) {
				throw new IOException("Missing grow-house mural flower");
			}

			flower = ImageIO.read(input);

			if (flower == null) {
				throw new IOException("Invalid grow-house mural flower");
			}
		} catch (final IOException cause) {
			throw new IllegalStateException("Cannot load grow-house mural artwork", cause);
		}

		final double logicalHeight = 520.0;
		// Width keeps the artwork's aspect ratio at a fixed height of 520 units, centred on x 64.
		final double logicalWidth = logicalHeight * flower.getWidth() / flower.getHeight();
		final double logicalX = 64.0 - logicalWidth / 2.0;
		final double logicalY = 1095.0;
		final int x0 = (int) Math.round((logicalX + 242.0) * paint.getWidth() / 612.0);
		// logicalY counts down from the top of the mural: 1095 * 600 / 1650 gives row 398, and 520
		// units gives 189 rows, ending at row 587.
		final int y0 = (int) Math.round(logicalY * paint.getHeight() / 1650.0);
		final int width = (int) Math.round(logicalWidth * paint.getWidth() / 612.0);
		final int height = (int) Math.round(logicalHeight * paint.getHeight() / 1650.0);

		final BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		final Graphics2D graphics = scaled.createGraphics();
		graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
				RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		graphics.drawImage(flower, 0, 0, width, height, null);
		graphics.dispose();

		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				final int flowerArgb = scaled.getRGB(x, y);
				final int alpha = flowerArgb >>> 24;

				if (alpha == 0) {
					continue;
				}

				// The base pixel is decoded from its packed form so the blend is done in RGB.
				final int base = rgb(paint.getRGB(x0 + x, y0 + y) & 0xffff);
				final int baseRed = base >> 16 & 0xff;
				final int baseGreen = base >> 8 & 0xff;
				final int baseBlue = base & 0xff;
				final int flowerRed = flowerArgb >> 16 & 0xff;
				final int flowerGreen = flowerArgb >> 8 & 0xff;
				final int flowerBlue = flowerArgb & 0xff;
				final int red = mix(flowerRed, baseRed, alpha);
				final int green = mix(flowerGreen, baseGreen, alpha);
				final int blue = mix(flowerBlue, baseBlue, alpha);
				paint.setRGB(x0 + x, y0 + y,
						0xff000000 | SkatePark554.colour((red << 16) | (green << 8) | blue));
			}
		}
	}

	private static int mix(final int flower, final int base, final int alpha) {
		// Rounded linear blend. For example, flower 200, base 100 and alpha 128 give (25600 +
		// 12700 + 127) / 255 = 150.
		return (flower * alpha + base * (255 - alpha) + 127) / 255;
	}

	/** Converts a packed 6-bit hue, 3-bit saturation, 7-bit lightness value to RGB. */
	private static int rgb(final int hsl) {
		final double hue = ((hsl >> 10) & 63) / 63.0;
		final double saturation = ((hsl >> 7) & 7) / 7.0;
		final double lightness = (hsl & 127) / 127.0;
		final double c = (1.0 - Math.abs(2.0 * lightness - 1.0)) * saturation;
		final double x = c * (1.0 - Math.abs((hue * 6.0) % 2.0 - 1.0));
		final double m = lightness - c / 2.0;
		final double red;
		final double green;
		final double blue;

		// Picks the 60-degree hue sector. Hue bits of 63 give hue 1.0, and 6 % 6 falls back to the
		// red sector like hue 0.
		switch ((int) (hue * 6.0) % 6) {
		case 1:
			red = x;
			green = c;
			blue = 0.0;
			break;
		case 2:
			red = 0.0;
			green = c;
			blue = x;
			break;
		case 3:
			red = 0.0;
			green = x;
			blue = c;
			break;
		case 4:
			red = x;
			green = 0.0;
			blue = c;
			break;
		case 5:
			red = c;
			green = 0.0;
			blue = x;
			break;
		default:
			red = c;
			green = x;
			blue = 0.0;
			break;
		}

		// Lightness 1.0 makes c zero and m one, so any hue yields white 0xffffff.
		return ((int) Math.round((red + m) * 255.0) << 16)
				| ((int) Math.round((green + m) * 255.0) << 8) | (int) Math.round((blue + m) * 255.0);
	}
}
