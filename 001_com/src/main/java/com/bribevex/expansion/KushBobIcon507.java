/*
 * Reads a resource of raw big-endian ints into a Sprite, one int per pixel, then adds an outline
 * plus either a white outline or a shadow depending on the equip state, and caches the result. Any
 * read or runtime failure is rethrown as IllegalStateException.
 */
package com.bribevex.expansion;

import com.bribevex.graphics.sprite.Sprite;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class KushBobIcon507 {
	private static final Sprite[][] icons = new Sprite[2][3];

	public static Sprite get(int id, int equipped) {
		// Id 90 uses set 1 and every other id uses set 0. An equipped value below zero maps to
		// slot 0, zero maps to slot 1, and above zero maps to slot 2.
		int set = id == 90 ? 1 : 0, slot = equipped < 0 ? 0 : equipped == 0 ? 1 : 2;
		Sprite cached = icons[set][slot];
		if (cached != null) return cached;
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(
				KushBobIcon507.class.getResourceAsStream("/kushbob507/icon" + id + ".rgb")))) {
			Sprite sprite = new Sprite(id, id);
			for (int i = 0; i < sprite.myPixels.length; i++)
				sprite.myPixels[i] = in.readInt();
			// Reading exactly one int per pixel and then requiring end of stream rejects a
			// resource whose length does not match the sprite.
			if (in.read() != -1) throw new IOException("Invalid icon length");
			sprite.outline(1);
			if (equipped > 0) sprite.outline(0xffffff);
			if (equipped == 0) sprite.shadow(0x302020);
			sprite.maxWidth = 32;
			sprite.maxHeight = -1;
			return icons[set][slot] = sprite;
		} catch (IOException | RuntimeException ex) { throw new IllegalStateException("KushBob inventory icon", ex); }
	}
}
