package com.bribevex.graphics.font;

import com.bribevex.draw.Rasterizer2D;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * Anti-aliased TrueType text for one cache font (p11_full / p12_full / b12_full),
 * rendered with java.awt instead of the cache's aliased bitmap glyphs.
 *
 * The glyph set is the printable ASCII range. Each glyph is pre-rendered once into an
 * alpha mask, which is then blended directly into the 2D raster when drawn.
 * Characters outside the range report no glyph (bitmap fallback in the callers).
 */
public final class AAFontRenderer {

	private static final int FIRST_CHAR = 32;
	private static final int LAST_CHAR = 126;

	/** Padding baked into each mask around the glyph. */
	private static final int PADDING = 2;

	private static String fontFamily;

	/** Per-character alpha mask (null = no glyph), width glyphMaskWidths[c] x maskHeight. */
	private final byte[][] glyphMasks = new byte[127][];
	/**
	 * Sized 127 so a character code up to LAST_CHAR indexes directly.
	 */
	private final int[] glyphMaskWidths = new int[127];
	/** Integer advance width per character. */
	private final int[] advances = new int[127];
	private final int ascent;
	private final int descent;
	private final int maskHeight;

	private AAFontRenderer(Font font)
	{
		BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		Graphics2D probeGraphics = probe.createGraphics();
		// Same hints as the glyph images, so the metrics match the drawn glyphs.
		applyHints(probeGraphics);
		probeGraphics.setFont(font);
		FontMetrics metrics = probeGraphics.getFontMetrics();

		this.ascent = metrics.getAscent();
		this.descent = metrics.getDescent();
		// Padding is added once vertically because the baseline sits at row ascent; horizontally
		// it goes on both sides. Ascent 10, descent 3 gives 15 rows.
		this.maskHeight = ascent + descent + PADDING;

		for (int c = FIRST_CHAR; c <= LAST_CHAR; c++)
		{
			int advance = metrics.charWidth((char) c);
			// Forced to at least 1 so hasGlyph's advances[c] > 0 test holds for every character in
			// range.
			if (advance < 1)
			{
				advance = 1;
			}
			advances[c] = advance;

			if (c == ' ')
			{
				// Space keeps a null mask, so hasGlyph is true but drawGlyph draws nothing for it.
				continue; // space only advances
			}

			int maskWidth = advance + PADDING * 2;
			BufferedImage glyphImage = new BufferedImage(maskWidth, maskHeight, BufferedImage.TYPE_INT_ARGB);
			Graphics2D glyphGraphics = glyphImage.createGraphics();
			applyHints(glyphGraphics);
			glyphGraphics.setFont(font);
			// Drawn in white so the alpha channel alone carries the coverage.
			glyphGraphics.setColor(Color.WHITE);
			glyphGraphics.drawString(String.valueOf((char) c), PADDING, ascent);
			glyphGraphics.dispose();

			byte[] mask = new byte[maskWidth * maskHeight];
			boolean any = false;
			int idx = 0;
			for (int y = 0; y < maskHeight; y++)
			{
				for (int x = 0; x < maskWidth; x++)
				{
					int alpha = glyphImage.getRGB(x, y) >>> 24;
					mask[idx++] = (byte) alpha;
					if (alpha != 0)
					{
						any = true;
					}
				}
			}
			// A glyph with no covered pixel keeps a null mask and drawGlyph skips it.
			if (any)
			{
				glyphMasks[c] = mask;
				glyphMaskWidths[c] = maskWidth;
			}
		}

		probeGraphics.dispose();
	}

	/**
	 * Build a renderer for the given cache font name, or null when the name is unknown
	 * or AWT fails — the callers fall back to the bitmap glyphs.
	 */
	public static AAFontRenderer create(String name)
	{
		try
		{
			Font font = mapFont(name);
			return font != null ? new AAFontRenderer(font) : null;
		}
		catch (Throwable ignored)
		{
			// headless or missing fonts — bitmap fallback
			return null;
		}
	}

	/** Maps a cache font name to an AWT font. */
	private static Font mapFont(String name)
	{
		if (name == null)
		{
			return null;
		}
		if (name.equals("p11_full"))
		{
			return new Font(family(), Font.PLAIN, 11);
		}
		if (name.equals("p12_full"))
		{
			return new Font(family(), Font.PLAIN, 12);
		}
		if (name.equals("b12_full"))
		{
			return new Font(family(), Font.BOLD, 13);
		}
		return null;
	}

	/**
	 * Helvetica when it is installed, otherwise the logical SansSerif family. The
	 * result is cached.
	 */
	private static String family()
	{
		if (fontFamily == null)
		{
			String chosen = "SansSerif";
			try
			{
				for (String available : GraphicsEnvironment
					.getLocalGraphicsEnvironment().getAvailableFontFamilyNames())
				{
					if (available.equalsIgnoreCase("Helvetica"))
					{
						chosen = available;
						break;
					}
				}
			}
			catch (Throwable ignored)
			{
				// headless: SansSerif
			}
			fontFamily = chosen;
		}
		return fontFamily;
	}

	private static void applyHints(Graphics2D g)
	{
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
	}

	/** True when this character is rendered by the AA mask set; false keeps the bitmap glyph. */
	public boolean hasGlyph(char c)
	{
		return c >= FIRST_CHAR && c <= LAST_CHAR && advances[c] > 0;
	}

	/** Integer advance width for the character (only valid when hasGlyph). */
	public int advance(char c)
	{
		return advances[c];
	}

	/**
	 * Draws a glyph into Rasterizer2D.pixels by alpha-blending its mask over the
	 * existing pixels, clipped to the active clip rectangle.
	 *
	 * @param c           the character (only valid when hasGlyph returns true)
	 * @param x           left edge of the glyph pen
	 * @param lineBottomY bottom of the text line; the glyph top is placed at
	 *                    lineBottomY - descent - ascent
	 * @param rgb         0xRRGGBB colour
	 * @param alpha256    overall opacity 0..256
	 */
	public void drawGlyph(char c, int x, int lineBottomY, int rgb, int alpha256)
	{
		if (c < FIRST_CHAR || c > LAST_CHAR)
		{
			return;
		}
		byte[] mask = glyphMasks[c];
		if (mask == null)
		{
			return;
		}
		int[] pixels = Rasterizer2D.pixels;
		if (pixels == null)
		{
			return;
		}

		int maskWidth = glyphMaskWidths[c];
		int renderWidth = maskWidth;
		int renderHeight = maskHeight;
		// The glyph was drawn PADDING pixels into its mask, so shifting left puts the pen at x.
		int targetX = x - PADDING;
		int targetY = lineBottomY - descent - ascent;
		int maskOffset = 0;

		// clamp to the active clip rectangle
		if (targetY < Rasterizer2D.topY)
		{
			int clip = Rasterizer2D.topY - targetY;
			renderHeight -= clip;
			targetY = Rasterizer2D.topY;
			maskOffset += clip * maskWidth;
		}
		if (targetY + renderHeight > Rasterizer2D.bottomY)
		{
			// bottomY is treated as exclusive.
			renderHeight -= (targetY + renderHeight) - Rasterizer2D.bottomY;
		}
		if (targetX < Rasterizer2D.leftX)
		{
			int clip = Rasterizer2D.leftX - targetX;
			renderWidth -= clip;
			targetX = Rasterizer2D.leftX;
			// Left-clipped columns are skipped here for the first row; maskRowPadding skips them
			// for later rows.
			maskOffset += clip;
		}
		if (targetX + renderWidth > Rasterizer2D.bottomX)
		{
			// bottomX is treated as exclusive.
			renderWidth -= (targetX + renderWidth) - Rasterizer2D.bottomX;
		}
		if (renderWidth <= 0 || renderHeight <= 0)
		{
			return;
		}

		int pixelOffset = targetX + targetY * Rasterizer2D.width;
		int rowPadding = Rasterizer2D.width - renderWidth;
		// Covers both clipped sides per row: maskWidth 10 with 2 columns clipped left and 1 right
		// gives renderWidth 7 and padding 3.
		int maskRowPadding = maskWidth - renderWidth;
		// Exclusive end index of the last row written.
		int lastPixel = pixelOffset + (renderHeight - 1) * Rasterizer2D.width + renderWidth;
		if (pixelOffset < 0 || lastPixel > pixels.length)
		{
			return; // cheap safety net beside the clamps
		}

		// Counters run from negative up to 0, so only their counts matter.
		for (int y = -renderHeight; y < 0; y++)
		{
			for (int xx = -renderWidth; xx < 0; xx++)
			{
				int a = mask[maskOffset++] & 0xff;
				if (a == 0)
				{
					pixelOffset++;
					continue;
				}
				// overall text opacity: 256 -> unchanged, 176 -> ~69%
				a = alpha256 >= 256 ? a + (a >> 7) : (a * alpha256) >> 8;

				if (a >= 256)
				{
					pixels[pixelOffset++] = rgb;
				}
				else
				{
					int inverseAlpha = 256 - a;
					int destination = pixels[pixelOffset];
					// Red and blue blend in one multiply because each product fits in 16 bits (255
					// * 256 = 65280), keeping the channels apart.
					int rb = ((rgb & 0xff00ff) * a + (destination & 0xff00ff) * inverseAlpha) & 0xff00ff00;
					int g = ((rgb & 0x00ff00) * a + (destination & 0x00ff00) * inverseAlpha) & 0x00ff0000;
					// The result has a zero top byte.
					pixels[pixelOffset++] = (rb | g) >>> 8;
				}
			}
			pixelOffset += rowPadding;
			maskOffset += maskRowPadding;
		}
	}
}
