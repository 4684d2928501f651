/*
 * Produces object type 32762 as an altered copy of object 29345, built on the first request and
 * cached in a static field. The copy takes every instance field, cloning int, String and short
 * arrays so edits to it do not reach the source. It then gets its own name, description and a
 * single Open action.
 */
package com.bribevex.cache.def;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public final class TravelPortal420 {
	public static ObjectDefinition object(int type) {
		if (type != 32762) {
			return null;
		}
		// Later calls return the same cached instance without copying again.
		if (definition != null) {
			return definition;
		}
		ObjectDefinition source = ObjectDefinition.lookup(29345);
		ObjectDefinition copy = new ObjectDefinition();
		try {
			for (Field field : ObjectDefinition.class.getDeclaredFields()) {
				if (!Modifier.isStatic(field.getModifiers())) {
					field.setAccessible(true);
					Object value = field.get(source);
					if (value instanceof int[]) {
						value = ((int[]) value).clone();
					} else if (value instanceof String[]) {
						value = ((String[]) value).clone();
					} else if (value instanceof short[]) {
						value = ((short[]) value).clone();
					}
					field.set(copy, value);
				}
			}
		} catch (Exception exception) {
			throw new IllegalStateException("Travel portal definition", exception);
		}
		copy.type = type;
		copy.name = "Teleportation hub";
		copy.description = "Open the Planet Progress travel directory.";
		copy.interactions = new String[] {"Open", null, null, null, null};
		copy.isInteractive = true;
		definition = copy;
		return copy;
	}

	private static ObjectDefinition definition;
}
