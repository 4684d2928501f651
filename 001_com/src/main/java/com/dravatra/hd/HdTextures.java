package com.dravatra.hd;

import com.bribevex.draw.Rasterizer3D;
import com.bribevex.graphics.IndexedImage;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import net.runelite.api.Texture;
import net.runelite.api.TextureProvider;

/**
 * Supplies the client's textures, plus the extra textures listed in a bundled
 * resource, to 117 HD.
 */
public final class HdTextures implements TextureProvider {
	/**
	 * Built on the first request and then cached for the life of this provider.
	 */
	private Texture[] textures;

	private static Method nativePixels;

	private double brightness = 0.8;

	@Override
	public double getBrightness() {
		return brightness;
	}

	@Override
	public void setBrightness(double brightness) {
		this.brightness = brightness;
		// Also applied to Rasterizer3D.
		Rasterizer3D.setBrightness(brightness);
	}

	/** Extra texture ids mapped to their GPU slots, which follow the first 128. */
	private static final Map<Integer, Integer> remap = new HashMap<>();
	private static int[] nativeIds;

	/** Builds the GPU slot list: ids 0..127 as they are, then each extra id from the resource once. */
	private static synchronized void initIds() {
		if (nativeIds != null) {
			return;
		}
		List<Integer> ids = new ArrayList<>();
		for (int i = 0; i < 128; i++) {
			ids.add(i);
		}
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
			HdTextures.class.getResourceAsStream("/hd-test-textures.txt")))) {
			for (String line; (line = reader.readLine()) != null;) {
				// Each line must hold one decimal id. A blank or non-numeric line throws
				// NumberFormatException, and the slot list stays unbuilt.
				int id = Integer.parseInt(line);
				// A repeated id keeps its first slot. For example, lines 300, 412, 300 give slots
				// 128 and 129, and 130 slots in total.
				if (!remap.containsKey(id)) {
					remap.put(id, ids.size());
					ids.add(id);
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		nativeIds = ids.stream().mapToInt(Integer::intValue).toArray();
	}

	public static int gpuId(int baseId) {
		initIds();
		// Ids not listed in the resource pass through unchanged, so 0..127 map to themselves.
		return remap.getOrDefault(baseId, baseId);
	}

	/** Remaps a model face's texture ids to GPU ids. Skips {@code -1} (no texture). */
	public static short[] remap(short[] textureIds) {
		if (textureIds == null) {
			return null;
		}
		short[] out = textureIds.clone();
		for (int i = 0; i < out.length; i++) {
			if (out[i] != -1) {
				// Masking reads the short as unsigned. The GPU slot is cast back to a short.
				out[i] = (short) gpuId(out[i] & 0xFFFF);
			}
		}
		return out;
	}

	@Override
	public Texture[] getTextures() {
		initIds();
		if (textures == null) {
			textures = new Texture[nativeIds.length];
			Object[] baseTextures = (Object[]) Adapters.get(Rasterizer3D.class, "textures");
			for (int i = 0; i < textures.length; i++) {
				// Base slots with no client texture stay null. Extra slots always get a Texture.
				if (i < 128 && (i >= baseTextures.length || baseTextures[i] == null)) {
					continue;
				}
				textures[i] = Adapters.wrap(Texture.class, nativeIds[i]);
			}
		}
		return textures;
	}

	@Override
	public int[] load(int textureId) {
		initIds();
		// textureId here is a GPU slot index, mapped back to its client texture id.
		return pixels(nativeIds[textureId]);
	}

	/**
	 * Returns the 128x128 pixels of a texture id, or null when the client has no
	 * texture for it.
	 */
	public static int[] pixels(int nativeId) {
		int[] out = new int[128 * 128];
		// Ids from 256 upwards always come from bundled resources. Lower ids come from the
		// client's texture array.
		if (nativeId >= 256) {
			// Extra textures come from bundled gzip resources and are
			// nearest-neighbour resampled to 128x128.
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(
				new GZIPInputStream(HdTextures.class.getResourceAsStream(
					"/npc231/textures/" + nativeId + ".bin.gz"))))) {
				if (in.readInt() != 0x54583635) {
					throw new IOException("Texture header");
				}
				// The header continues with width and height as unsigned shorts, then two bytes
				// that are ignored, then width×height ints.
				int width = in.readUnsignedShort(), height = in.readUnsignedShort();
				in.readUnsignedByte();
				in.readUnsignedByte();
				int[] source = new int[width * height];
				for (int i = 0; i < source.length; i++) {
					source[i] = in.readInt();
				}
				for (int y = 0; y < 128; y++) {
					for (int x = 0; x < 128; x++) {
						// For a 256×256 source, output x = 5 samples source x = 10.
						out[y * 128 + x] = source[y * height / 128 * width + x * width / 128];
					}
				}
				return out;
			} catch (IOException e) {
				throw new IllegalStateException("HD texture " + nativeId, e);
			}
		}
		Object[] textures = (Object[]) Adapters.get(Rasterizer3D.class, "textures");
		if (nativeId < 0 || nativeId >= textures.length || textures[nativeId] == null) {
			return null;
		}
		IndexedImage image = (IndexedImage) textures[nativeId];
		for (int y = 0; y < 128; y++) {
			for (int x = 0; x < 128; x++) {
				int sx = x * image.width / 128, sy = y * image.height / 128;
				out[y * 128 + x] = image.palette[image.palettePixels[sy * image.width + sx] & 0xFF];
			}
		}
		return out;
	}
}
