/*
 * Keeps texture anchor vertices attached to faces textured with ids 1900, 1901 or 1903, and
 * recomputes bounding values from the vertices that faces use. before() picks the largest such
 * face for each texture slot and stores the barycentric weights of that slot's anchors relative to
 * it. after() moves those anchors back onto the same face with the stored weights. bounds() calls
 * before() and then recomputes extents. Rigs are cached in a weak map keyed by the model's texture
 * array, so before() must see the geometry the weights should describe, and after() then applies
 * them to the moved vertices.
 */
package com.bribevex.expansion;

import com.bribevex.entity.model.Model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class RobeFabric491 {
	/**
	 * Maps 0 to 1 and returns every other value unchanged, so the result is never 0: 0 gives 1 and
	 * 5 gives 5.
	 */
	public static int projectionDepth(int depth) {
		return depth == 0 ? 1 : depth;
	}

	/**
	 * Arrays use identity equality, so a key matches only the same short[] object. An entry goes
	 * away once that array is garbage collected.
	 */
	private static final Map<short[], Rig> rigs = new WeakHashMap<short[], Rig>();
	/**
	 * Marks texture arrays that were checked and have none of the fabric ids, so later calls to
	 * before() skip them at once.
	 */
	private static final Rig NONE = new Rig();

	/**
	 * face holds the three vertex indices of the chosen face, and anchors holds the slot's anchor
	 * vertices, with -1 where an anchor is not moved. weights[v] holds the three face weights for
	 * anchors[v] and stays null when that anchor is -1.
	 */
	private static final class Patch {
		int[] face;
		int[] anchors;
		double[][] weights;
	}

	private static final class Rig {
		boolean[] used;
		List<Patch> patches = new ArrayList<Patch>();
	}

	private static double dot(double[] a, double[] b) {
		return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
	}

	private static double[] pos(Model m, int i) {
		return new double[]{m.vertexX[i], m.vertexY[i], m.vertexZ[i]};
	}

	private static double[] sub(double[] a, double[] b) {
		return new double[]{a[0] - b[0], a[1] - b[1], a[2] - b[2]};
	}

	// Records, per texture slot, the barycentric weights of each free texture anchor
	// relative to the largest face using that slot.
	public static void before(Model m) {
		// A rig is built only once per texture array, so geometry changes made after the first
		// call never refresh the stored weights.
		if (m == null || m.texture == null || m.numberOfTexturesFaces == 0 || rigs.containsKey(m.texture)) return;
		boolean found = false;
		for (short id : m.texture) {
			if (id == 1900 || id == 1901 || id == 1903) {
				found = true;
				break;
			}
		}
		if (!found) {
			rigs.put(m.texture, NONE);
			return;
		}
		Rig rig = new Rig();
		// Marked for each vertex used by any triangle, whatever its texture, and not just by
		// fabric faces.
		boolean[] fabric = new boolean[m.numVertices];
		boolean[] texture = new boolean[m.numberOfTexturesFaces];
		for (int t = 0; t < m.numTriangles; t++) {
			fabric[m.facePointA[t]] = true;
			fabric[m.facePointB[t]] = true;
			fabric[m.facePointC[t]] = true;
		}
		int[] best = new int[m.numberOfTexturesFaces];
		double[] bestArea = new double[best.length];
		java.util.Arrays.fill(best, -1);
		for (int t = 0; t < m.numTriangles; t++) {
			if (m.texture[t] != 1900 && m.texture[t] != 1901 && m.texture[t] != 1903) continue;
			if (m.texture_coordinates == null) continue;
			// The & 0xff mask reads the stored byte as unsigned, giving a slot from 0 to 255.
			int slot = m.texture_coordinates[t] & 0xff;
			if (slot >= best.length) continue;
			double[] a = pos(m, m.facePointA[t]);
			double[] ab = sub(pos(m, m.facePointB[t]), a);
			double[] ac = sub(pos(m, m.facePointC[t]), a);
			// Equals the squared length of the cross product, which is four times the squared
			// triangle area. For ab=(2,0,0) and ac=(0,3,0) it gives 4*9-0=36, and the area is 3.
			// Only the ordering is used, so the scale does not matter.
			double area = dot(ab, ab) * dot(ac, ac) - dot(ab, ac) * dot(ab, ac);
			// The comparison is strict, so on a tie the earlier face wins. bestArea starts at 0,
			// so a zero-area face is never picked and its slot keeps -1.
			if (area > bestArea[slot]) {
				bestArea[slot] = area;
				best[slot] = t;
			}
		}
		for (int t = 0; t < m.numTriangles; t++) {
			if (m.texture[t] != 1900 && m.texture[t] != 1901 && m.texture[t] != 1903) continue;
			if (m.texture_coordinates == null) continue;
			int slot = m.texture_coordinates[t] & 0xff;
			// Builds at most one patch per slot, and only from that slot's largest face. Slot 255
			// is skipped.
			if (slot == 0xff || slot >= texture.length || texture[slot] || best[slot] != t) continue;
			texture[slot] = true;
			Patch p = new Patch();
			p.face = new int[]{m.facePointA[t], m.facePointB[t], m.facePointC[t]};
			p.anchors = new int[]{m.textures_face_a[slot] & 0xffff, m.textures_face_b[slot] & 0xffff,
					m.textures_face_c[slot] & 0xffff,};
			p.weights = new double[3][];
			double[] a = pos(m, p.face[0]);
			double[] ab = sub(pos(m, p.face[1]), a);
			double[] ac = sub(pos(m, p.face[2]), a);
			double ABAB = dot(ab, ab);
			double ABAC = dot(ab, ac);
			double ACAC = dot(ac, ac);
			double det = ABAB * ACAC - ABAC * ABAC;
			// A near-zero determinant means a degenerate face. The slot is already marked, so it
			// ends up with no patch at all.
			if (Math.abs(det) < 1.0e-5) continue;
			for (int v = 0; v < 3; v++) {
				int idx = p.anchors[v];
				// Anchors that are vertices of any triangle get -1 and are left alone by after().
				// Only free anchors receive weights.
				if (fabric[idx]) {
					p.anchors[v] = -1;
					continue;
				}
				double[] ai = sub(pos(m, idx), a);
				// This solves the 2x2 Gram system for the anchor's projection onto the face plane.
				// For a=(0,0,0), b=(2,0,0), c=(0,2,0) and an anchor at (1,1,0): det=16,
				// u=(4*2-0)/16=0.5 and w=0.5, giving weights (0, 0.5, 0.5).
				double u = (ACAC * dot(ai, ab) - ABAC * dot(ai, ac)) / det;
				double w = (ABAB * dot(ai, ac) - ABAC * dot(ai, ab)) / det;
				p.weights[v] = new double[]{1.0 - u - w, u, w,};
			}
			rig.patches.add(p);
		}
		// bounds() reuses this mask to count only vertices that some triangle uses.
		rig.used = fabric;
		rigs.put(m.texture, rig);
	}

	// Moves each recorded anchor back onto its face using the stored weights.
	public static void after(Model m) {
		if (m == null || m.texture == null) return;
		Rig rig = rigs.get(m.texture);
		// Models with no rig, or with the NONE marker, are left unchanged.
		if (rig == null || rig == NONE) return;
		for (Patch p : rig.patches) {
			for (int v = 0; v < 3; v++) {
				int dst = p.anchors[v];
				if (dst < 0) continue;
				double[] w = p.weights[v];
				double x = 0, y = 0, z = 0;
				for (int i = 0; i < 3; i++) {
					int src = p.face[i];
					x += w[i] * m.vertexX[src];
					y += w[i] * m.vertexY[src];
					z += w[i] * m.vertexZ[src];
				}
				// Each weighted sum is rounded to the nearest integer coordinate.
				m.vertexX[dst] = (int) Math.round(x);
				m.vertexY[dst] = (int) Math.round(y);
				m.vertexZ[dst] = (int) Math.round(z);
			}
		}
	}

	public static void bounds(Model m) {
		if (m == null || m.texture == null) return;
		// Builds the rig if it does not exist yet, so bounds() works even when before() was never
		// called.
		before(m);
		Rig rig = rigs.get(m.texture);
		if (rig == null || rig == NONE) return;
		int radius = 0;
		int top = 0;
		int pitchBelow = 0;
		// These are sentinels; if no vertex is marked as used, the min and max fields keep these
		// values.
		int minX = 999999;
		int maxX = -999999;
		int minZ = 999999;
		int maxZ = -999999;
		// The used.length bound guards against a model that now has more vertices than when its
		// rig was built.
		for (int v = 0; v < m.numVertices && v < rig.used.length; v++) {
			if (!rig.used[v]) continue;
			int x = m.vertexX[v];
			int y = m.vertexY[v];
			int z = m.vertexZ[v];
			// radius holds the largest squared XZ distance, and its square root is taken below.
			radius = Math.max(radius, x * x + z * z);
			// Holds the largest negated Y, and stays 0 when no used vertex has a negative Y.
			pitchBelow = Math.max(pitchBelow, -y);
			top = Math.max(top, y);
			minX = Math.min(minX, x);
			maxX = Math.max(maxX, x);
			minZ = Math.min(minZ, z);
			maxZ = Math.max(maxZ, z);
		}
		m.modelBaseY = pitchBelow;
		m.maximumYVertex = top;
		m.minimumXVertex = minX;
		m.maximumXVertex = maxX;
		m.minimumZVertex = minZ;
		m.maximumZVertex = maxZ;
		// Adding 0.99 before truncating almost rounds up: radius 25 gives 5.99, which becomes 5,
		// and radius 26 gives about 6.09, which becomes 6.
		m.maxVertexDistanceXZPlane = (int) (Math.sqrt(radius) + 0.99);
		m.diagonal3DAboveOrigin = (int) (Math.sqrt(m.maxVertexDistanceXZPlane * m.maxVertexDistanceXZPlane + pitchBelow * pitchBelow) + 0.99);
		// Adds two diagonals: one from the XZ radius and pitchBelow, and one from the XZ radius
		// and top.
		m.maxRenderDepth = m.diagonal3DAboveOrigin + (int) (Math.sqrt(m.maxVertexDistanceXZPlane * m.maxVertexDistanceXZPlane + top * top) + 0.99);
	}
}
