/*
 * Remembers the most recently marked NPC model and whether its definition id is 11246, and uses
 * that to choose between two face hit tests. mark() must run for a model before hit() can test
 * that model precisely; ClickAccuracy414 reads both fields through reflection.
 */
package com.bribevex.entity.model;

import com.bribevex.cache.def.NpcDefinition;

public final class MaledictusPicking {
	private static Model lastNpcModel;
	private static boolean lastNpcIsMaledictus;

	private MaledictusPicking() {
	}

	public static Model mark(NpcDefinition definition, Model model) {
		lastNpcModel = model;
		lastNpcIsMaledictus = definition != null && definition.id == 11246;
		if (lastNpcIsMaledictus && model != null) {
			// A flagged model is marked as not fitting a single square.
			model.fits_on_single_square = false;
		}
		return model;
	}

	public static boolean hit(Model model, int mouseX, int mouseY,
							  int y0, int y1, int y2,
							  int x0, int x1, int x2,
							  int face, int id) {
		// The precise test runs only for the flagged model, by reference, with the top three id
		// bits equal to 001. Every other case uses just the triangle's bounding box, since each
		// condition compares against the minimum or the maximum of the three values.
		if (!lastNpcIsMaledictus || model != lastNpcModel || ((id & 0xE0000000) != 0x20000000)) {
			return (mouseY >= y0 || mouseY >= y1 || mouseY >= y2)
					&& (mouseY <= y0 || mouseY <= y1 || mouseY <= y2)
					&& (mouseX >= x0 || mouseX >= x1 || mouseX >= x2)
					&& (mouseX <= x0 || mouseX <= x1 || mouseX <= x2);
		}
		if (face < 0 || face >= model.numTriangles
				|| (model.face_alpha != null && (model.face_alpha[face] & 255) >= 240)
				|| (model.faceDrawType != null && model.faceDrawType[face] == -1)) {
			return false;
		}
		// Same winding value as ClickAccuracy414's cross taken at vertex 1; zero or negative faces
		// never hit.
		long cull = ((long) x0 - x1) * (y2 - y1) - ((long) y0 - y1) * (x2 - x1);
		if (cull <= 0) {
			return false;
		}
		long a = cross(x0, y0, x1, y1, mouseX, mouseY);
		long b = cross(x1, y1, x2, y2, mouseX, mouseY);
		long c = cross(x2, y2, x0, y0, mouseX, mouseY);
		return (a >= 0 && b >= 0 && c >= 0) || (a <= 0 && b <= 0 && c <= 0);
	}

	private static long cross(int ax, int ay, int bx, int by, int px, int py) {
		return ((long) bx - ax) * (py - ay) - ((long) by - ay) * (px - ax);
	}
}
