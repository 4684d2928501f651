/*
 * Builds item 30036 as a copy of every instance field of item 7114's definition via reflection,
 * overrides its name, actions, value and view settings, and caches the result after the first
 * call. The icon uses only a generated eight-sided peg mesh. The worn model merges that mesh with
 * item 7114's worn model after collapsing that model's faces whose vertex X sum is not positive.
 * parts collapses faces whose three vertices all carry skin 31 or 32 when hsl[10] is 30548,
 * skipping models made by worn.
 */
package com.bribevex;

import com.bribevex.cache.def.ItemDefinition;
import com.bribevex.entity.model.Model;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Pirate peg leg item: a copy of item 7114's definition, worn with that item's model plus a
 * generated peg mesh.
 */
public final class PegLeg331 {

	public static final int ITEM = 30_036;

	private static ItemDefinition definition;
	/**
	 * Holds models built by worn so parts leaves them alone; entries disappear once a model is
	 * garbage collected.
	 */
	private static final Set<Model> feet = Collections.newSetFromMap(new WeakHashMap<>());

	private PegLeg331() {
	}

	public static ItemDefinition definition() {
		if (definition != null) {
			return definition;
		}
		try {
			ItemDefinition wooden = ItemDefinition.lookup(7_114);
			Constructor<ItemDefinition> constructor = ItemDefinition.class.getDeclaredConstructor();
			constructor.setAccessible(true);
			ItemDefinition leg = constructor.newInstance();
			for (Field field : ItemDefinition.class.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers())) {
					continue;
				}
				field.setAccessible(true);
				Object value = field.get(wooden);
				// Primitive and string arrays are cloned so later edits to the copy leave item
				// 7114's arrays intact; other values are shared.
				if (value instanceof int[]) {
					value = ((int[]) value).clone();
				} else if (value instanceof String[]) {
					value = ((String[]) value).clone();
				} else if (value instanceof byte[]) {
					value = ((byte[]) value).clone();
				}
				field.set(leg, value);
			}
			leg.id = ITEM;
			leg.name = "Pirate peg leg";
			leg.actions = new String[] { null, "Wear", null, null, "Drop" };
			leg.stackable = false;
			leg.value = 0;
			leg.unnoted_item_id = -1;
			leg.noted_item_id = -1;
			leg.modelZoom = 1_000;
			leg.rotation_x = 160;
			leg.rotation_y = 256;
			leg.rotation_z = 0;
			leg.translate_x = 0;
			leg.translate_yz = 0;
			definition = leg;
			return leg;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Pirate peg leg definition", e);
		}
	}

	private static Model mesh(int slot, boolean icon) {
		Model peg = new Model(0, new Model[0]);
		int rings = 4;
		int sides = 8;
		// Four rings of eight vertices give 32 vertices. The triangle count is 3 bands * 8 sides *
		// 2 plus 6 * 2 for the end caps, which is 60.
		peg.numVertices = rings * sides;
		peg.numTriangles = (rings - 1) * sides * 2 + (sides - 2) * 2;
		peg.vertexX = new int[peg.numVertices];
		peg.vertexY = new int[peg.numVertices];
		peg.vertexZ = new int[peg.numVertices];
		peg.vertexVSkin = new int[peg.numVertices];
		peg.facePointA = new int[peg.numTriangles];
		peg.facePointB = new int[peg.numTriangles];
		peg.facePointC = new int[peg.numTriangles];
		peg.triangleColours = new short[peg.numTriangles];
		peg.faceDrawType = new int[peg.numTriangles];
		peg.face_priority = 0;
		peg.face_render_priorities = new byte[peg.numTriangles];
		// Worn slot 0 gives ring heights -38, -31, -30 and 0, while the icon spans -24 to 24. The
		// rings narrow from width 6 to 3, and the worn peg is shifted 10 in X.
		int low = icon ? -24 : slot == 0 ? -38 : -45;
		int high = icon ? 24 : 0;
		int[] heights = { low, low + 7, low + 8, high };
		int[] widths = { 6, 6, 4, 3 };
		for (int ring = 0; ring < rings; ring++) {
			for (int side = 0; side < sides; side++) {
				int vertex = ring * sides + side;
				double angle = Math.PI * 2 * side / sides;
				peg.vertexX[vertex] = (icon ? 0 : -10) + (int) Math.round(Math.cos(angle) * widths[ring]);
				peg.vertexY[vertex] = heights[ring];
				peg.vertexZ[vertex] = (int) Math.round(Math.sin(angle) * widths[ring]);
				peg.vertexVSkin[vertex] = 31;
			}
		}
		int triangle = 0;
		// Each band joins ring r to ring r + 1 with two triangles per side. Band 0 uses one
		// colour, and the other bands cycle three shades through side % 3.
		for (int ring = 0; ring < rings - 1; ring++) {
			for (int side = 0; side < sides; side++) {
				int a = ring * sides + side;
				int b = ring * sides + (side + 1) % sides;
				int c = a + sides;
				int d = b + sides;
				short colour = (short) (ring == 0 ? 10_259 : 5_658 + (side % 3) * 8);
				triangle = face(peg, triangle, a, c, b, colour);
				triangle = face(peg, triangle, b, c, d, colour);
			}
		}
		// Fans close the ends: ring 0 uses vertices 0..7 and ring 3 uses 24..31, with the winding
		// reversed on the top cap.
		for (int side = 1; side < sides - 1; side++) {
			triangle = face(peg, triangle, 0, side, side + 1, (short) 10_259);
			triangle = face(peg, triangle, 24, 24 + side + 1, 24 + side, (short) 5_658);
		}
		return peg;
	}

	/**
	 * Fills one triangle and returns the next free index.
	 */
	private static int face(Model model, int triangle, int a, int b, int c, short colour) {
		model.facePointA[triangle] = a;
		model.facePointB[triangle] = b;
		model.facePointC[triangle] = c;
		model.triangleColours[triangle] = colour;
		return triangle + 1;
	}

	public static Model icon(boolean scaleColour) {
		Model icon = mesh(0, true);
		if (scaleColour) {
			icon.light(64, 768, -50, -10, -50, true);
		}
		return icon;
	}

	public static Model worn(int slot) {
		Model shin = ItemDefinition.lookup(7_114).getEquippedModel(slot);
		if (shin == null) {
			return null;
		}
		// Collapse the borrowed model's faces lying on the non-positive X side.
		for (int triangle = 0; triangle < shin.numTriangles; triangle++) {
			int a = shin.facePointA[triangle];
			int b = shin.facePointB[triangle];
			int c = shin.facePointC[triangle];
			// Setting B and C to A leaves the face with zero area.
			if (shin.vertexX[a] + shin.vertexX[b] + shin.vertexX[c] <= 0) {
				shin.facePointB[triangle] = shin.facePointC[triangle] = shin.facePointA[triangle];
			}
		}
		// Type 2 merges the altered model with the peg, and the result is added to feet.
		Model leg = new Model(2, new Model[] { shin, mesh(slot, false) });
		feet.add(leg);
		return leg;
	}

	private static boolean isShin(int skinSlot) {
		return skinSlot == 31 || skinSlot == 32;
	}

	/**
	 * Does nothing unless hsl has more than 10 entries and hsl[10] is 30548.
	 */
	public static void parts(Model[] parts, int count, int[] hsl) {
		if (hsl == null || hsl.length <= 10 || hsl[10] != 30_548) {
			return;
		}
		for (int i = 0; i < count; i++) {
			Model shin = parts[i];
			if (shin == null || feet.contains(shin) || shin.vertexVSkin == null) {
				continue;
			}
			for (int triangle = 0; triangle < shin.numTriangles; triangle++) {
				if (isShin(shin.vertexVSkin[shin.facePointA[triangle]])
						&& isShin(shin.vertexVSkin[shin.facePointB[triangle]])
						&& isShin(shin.vertexVSkin[shin.facePointC[triangle]])) {
					shin.facePointB[triangle] = shin.facePointC[triangle] = shin.facePointA[triangle];
				}
			}
		}
	}
}
