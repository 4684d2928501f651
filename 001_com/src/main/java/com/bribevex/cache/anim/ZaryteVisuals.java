/*
 * Adds a projectile Graphic at slot 1995 once, backed by model bytes from a bundled resource that
 * are registered as model 94141 and played with animation 1714. The call does nothing if the cache
 * is null or the slot is already filled, so it can be repeated. The model is registered before the
 * Graphic is built.
 */
package com.bribevex.cache.anim;

import com.bribevex.entity.model.Model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Arrays;

/**
 * Zaryte projectile graphic.
 */
public final class ZaryteVisuals {
	private ZaryteVisuals() {}

	/**
	 * Installs the Zaryte projectile if it is not already present.
	 */
	public static void install() {
		try {
			if (Graphic.cache == null) {
				return;
			}
			if (Graphic.cache.length <= 1995) {
				Graphic.cache = Arrays.copyOf(Graphic.cache, 1996);
			}
			// An existing entry is kept as it is, and the resource is not read again.
			if (Graphic.cache[1995] != null) {
				return;
			}
			final InputStream input = ZaryteVisuals.class.getResourceAsStream("/zaryte/projectile-43178.dat");
			if (input == null) {
				throw new IOException("Missing Zaryte projectile asset");
			}
			final ByteArrayOutputStream output = new ByteArrayOutputStream();
			final byte[] buffer = new byte[4096];
			try {
				int read;
				while ((read = input.read(buffer)) != -1) {
					output.write(buffer, 0, read);
				}
			} finally {
				// The stream is closed even if a read fails, before any registration happens.
				input.close();
			}
			// Registers the model before the graphic that names it is placed in the cache.
			Model.register(output.toByteArray(), 94141);

			final Constructor<Graphic> constructor = Graphic.class.getDeclaredConstructor();
			constructor.setAccessible(true);
			final Graphic graphic = constructor.newInstance();
			set(graphic, "anInt404", 1995);
			set(graphic, "modelId", 94141);
			set(graphic, "animationId", 1714);
			graphic.animationSequence = Animation.animations[1714];
			graphic.modelBrightness = 30;
			graphic.modelShadow = 10;
			Graphic.cache[1995] = graphic;
		} catch (final Exception exception) {
			throw new IllegalStateException("Unable to load authentic Zaryte special projectile", exception);
		}
	}

	/**
	 * Uses setInt, so the named field must be an int or a type an int can widen to.
	 */
	private static void set(final Graphic graphic, final String name, final int value) throws Exception {
		final Field field = Graphic.class.getDeclaredField(name);
		field.setAccessible(true);
		field.setInt(graphic, value);
	}
}
