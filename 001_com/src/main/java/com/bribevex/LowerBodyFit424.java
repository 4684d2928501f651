/*
 * Adjusts the model worn in equipment slot 10 in two cases, working from per-vertex skin labels.
 * kit shifts Y for identity-kit models of body part 6 or 13 that carry labels 45 to 48. wearable,
 * for a slot 10 value of 0x200 or more together with 12342 in slot 7, passes the model to
 * insideLegs, which uses slice to cut item 11830's equipped model at each vertex height. Every
 * path returns the input model when a precondition fails and otherwise edits a new Model built
 * from it.
 */
package com.bribevex;

import com.bribevex.cache.def.ItemDefinition;
import com.bribevex.entity.model.IdentityKit;
import com.bribevex.entity.model.Model;

import java.util.ArrayList;
import java.util.List;

/** Fits lower-body models for equipment slot 10. */
public final class LowerBodyFit424 {

	private LowerBodyFit424() {}

	public static Model kit(Model model, int[] equipment, int slot) {
		if (model == null || slot != 10 || equipment == null || equipment.length <= 10
				|| equipment[10] < 0x100 || equipment[10] >= 0x200 || model.vertexVSkin == null)
			return model;
		// Slot values from 0x100 up to but not including 0x200 encode an identity kit: 0x105 gives
		// kit 5.
		int kitId = equipment[10] - 0x100;
		if (IdentityKit.kits == null || kitId >= IdentityKit.kits.length)
			return model;
		int bodyPart = IdentityKit.kits[kitId].bodyPartId;
		if (bodyPart != 6 && bodyPart != 13) return model;
		// The shift applies only when some vertex is labelled 45 to 48 and the highest vertex Y is
		// above 0.
		boolean armLabelPresent = false;
		int highestVertex = Integer.MIN_VALUE;
		for (int vertex = 0; vertex < model.numVertices; vertex++) {
			int label = model.vertexVSkin[vertex];
			armLabelPresent |= label >= 45 && label <= 48;
			highestVertex = Math.max(highestVertex, model.vertexY[vertex]);
		}
		if (!armLabelPresent || highestVertex <= 0) return model;

		// Shift vertices by up to 6 units on Y: fully at y >= -7, fading to none at y <= -19.
		int fixedShift = Math.min(6, highestVertex);
		Model fitted = new Model(true, true, false, model);
		for (int vertex = 0; vertex < fitted.numVertices; vertex++) {
			double forearmFactor = Math.max(0.0, Math.min(1.0, (fitted.vertexY[vertex] + 19) / 12.0));
			fitted.vertexY[vertex] -= (int) Math.round(fixedShift * forearmFactor);
		}
		return fitted;
	}

	public static Model wearable(Model model, int[] equipment, int slot, int gender) {
		if (model == null || slot != 10 || equipment == null || equipment.length <= 10
				|| equipment[7] != 12342 || equipment[10] < 0x200
				|| model.vertexVSkin == null) return model;

		// Item 11830's equipped model provides the legs whose cross-sections bound the fitted
		// vertices.
		ItemDefinition phase = ItemDefinition.lookup(11830);
		// The model is returned unchanged unless isEquippedModelCached reports true for
		// gender.
		if (!phase.isEquippedModelCached(gender)) return model;
		Model legs = phase.getEquippedModel(gender);
		return insideLegs(model, legs);
	}

	static Model insideLegs(Model phase, Model legs) {
		if (legs == null || legs.vertexVSkin == null) return phase;

		// Pulls vertices of skins 32 and 38 below y = -7 inside the legs model's
		// cross-section of the same skin at the same height.
		Model fitted = null;
		for (int vertex = 0; vertex < phase.numVertices; vertex++) {
			int label = phase.vertexVSkin[vertex];
			// Only vertices of skin 32 or 38 below y = −7 are candidates; all others keep their
			// position.
			if ((label != 32 && label != 38) || phase.vertexY[vertex] >= -7) continue;

			// Cross-section of the legs at this vertex's height, limited to faces of the same
			// skin; with no segments the vertex is left as it is.
			List<double[]> segments = slice(legs, label, phase.vertexY[vertex]);
			if (segments.isEmpty()) continue;

			// The centre of the segments' bounding box serves as the origin for the ray cast out
			// through the vertex.
			double minX = Double.POSITIVE_INFINITY, minZ = minX;
			double maxX = Double.NEGATIVE_INFINITY, maxZ = maxX;
			for (double[] segment : segments)
				for (int index = 0; index < 4; index += 2) {
					minX = Math.min(minX, segment[index]);
					maxX = Math.max(maxX, segment[index]);
					minZ = Math.min(minZ, segment[index + 1]);
					maxZ = Math.max(maxZ, segment[index + 1]);
				}
			double centreX = (minX + maxX) / 2, centreZ = (minZ + maxZ) / 2;
			double directionX = phase.vertexX[vertex] - centreX;
			double directionZ = phase.vertexZ[vertex] - centreZ;
			double distance = Math.hypot(directionX, directionZ);
			// A vertex within 0.01 of the centre gives no usable direction and is skipped.
			if (distance < 0.01) continue;

			double nearest = Double.POSITIVE_INFINITY;
			for (double[] segment : segments) {
				double edgeX = segment[2] - segment[0];
				double edgeZ = segment[3] - segment[1];
				double startX = segment[0] - centreX, startZ = segment[1] - centreZ;
				// Ray–segment intersection in the XZ plane: rayDistance is measured in multiples
				// of the direction vector, so 1 is the vertex itself, and edgePosition in [0, 1]
				// (with a small tolerance) places the hit on the segment.
				double denominator = directionX * edgeZ - directionZ * edgeX;
				if (Math.abs(denominator) < 0.00000001) continue;
				double rayDistance = (startX * edgeZ - startZ * edgeX) / denominator;
				double edgePosition = (startX * directionZ - startZ * directionX) / denominator;
				if (rayDistance > 0 && edgePosition >= -0.000001 && edgePosition <= 1.000001)
					nearest = Math.min(nearest, rayDistance);
			}
			if (Double.isInfinite(nearest)) continue;

			// Stop 2 units short of the nearest edge, never moving the vertex outwards.
			double factor = Math.min(1, Math.max(0, nearest - 2 / distance));
			int fittedX = (int) Math.round(centreX + directionX * factor);
			int fittedZ = (int) Math.round(centreZ + directionZ * factor);
			if (fittedX == phase.vertexX[vertex] && fittedZ == phase.vertexZ[vertex]) continue;
			// The new Model is created on the first vertex that actually moves; when none move,
			// phase itself is returned.
			if (fitted == null) fitted = new Model(true, true, false, phase);
			fitted.vertexX[vertex] = fittedX;
			fitted.vertexZ[vertex] = fittedZ;
		}
		return fitted == null ? phase : fitted;
	}

	private static List<double[]> slice(Model legs, int skin, int y) {
		List<double[]> result = new ArrayList<>();
		for (int face = 0; face < legs.numTriangles; face++) {
			// Faces with draw type −1 are skipped.
			if (legs.faceDrawType != null && legs.faceDrawType[face] == -1) continue;
			int[] vertices = {legs.facePointA[face], legs.facePointB[face], legs.facePointC[face]};
			int sameSkin = 0;
			for (int vertex : vertices) if (legs.vertexVSkin[vertex] == skin) sameSkin++;
			// A face counts only when at least two of its three vertices carry the requested skin.
			if (sameSkin < 2) continue;
			List<double[]> points = new ArrayList<>();
			for (int index = 0; index < 3; index++) {
				int a = vertices[index], b = vertices[(index + 1) % 3];
				int ay = legs.vertexY[a], by = legs.vertexY[b];
				// An edge lying flat at exactly height y contributes both of its endpoints.
				if (ay == by) {
					if (y == ay) {
						point(points, legs.vertexX[a], legs.vertexZ[a]);
						point(points, legs.vertexX[b], legs.vertexZ[b]);
					}
				} else if (y >= Math.min(ay, by) && y <= Math.max(ay, by)) {
					// Linear interpolation along the edge: ay = −10, by = −20 and y = −15 give a
					// fraction of 0.5, the midpoint.
					double fraction = (y - ay) / (double) (by - ay);
					point(points, legs.vertexX[a] + fraction * (legs.vertexX[b] - legs.vertexX[a]),
							legs.vertexZ[a] + fraction * (legs.vertexZ[b] - legs.vertexZ[a]));
				}
			}
			// Only the first two distinct points form the segment, stored as {x1, z1, x2, z2}; a
			// face touching y at a single point adds nothing.
			if (points.size() >= 2) {
				double[] first = points.get(0), second = points.get(1);
				result.add(new double[] {first[0], first[1], second[0], second[1]});
			}
		}
		return result;
	}

	private static void point(List<double[]> points, double x, double z) {
		// Points within 1e-6 of an existing one are dropped, so a shared corner hit by two edges
		// is counted once.
		for (double[] point : points)
			if (Math.abs(point[0] - x) < 0.000001 && Math.abs(point[1] - z) < 0.000001) return;
		points.add(new double[] {x, z});
	}

}
