/*
 * Loads the same rig format for SkatePants541's items and uses it either to move points after
 * their anchors (deform) or to write smooth lighting normals (seed). data() parses and caches one
 * rig per item slot and sex, and bind() caches per source model the vertex index at each rig
 * coordinate. seed() computes shade once per rig: one normal per anchor, then one per point. It
 * then writes them to the vertices at matching coordinates.
 */
package com.bribevex.expansion;

import com.bribevex.entity.model.Model;
import com.bribevex.entity.model.VertexNormal;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class SkatePants541Rig {

	/**
	 * Slot is item minus SkatePants541.FIRST, and the second index is sex. Entries are never
	 * cleared, and seed adds shade to them.
	 */
	private static final Data[][] DATA = new Data[5][2];

	private static final Map<Model, Binding> BINDINGS = Collections.synchronizedMap(new WeakHashMap<>());

	private SkatePants541Rig() {
	}

	private static final class Data {

		int[][] anchors;
		int[][] points;
		int[][] tri;
		float[][] weights;
		float[] offset;
		/**
		 * Anchor normals come first, then one per point; the anchor entries are the same arrays as
		 * seed's normalized sums.
		 */
		double[][] shade;
	}

	private static final class Binding {

		int item;
		int sex;
		Data data;
		int[] anchors;
		int[] points;
	}

	private static synchronized Data data(int itemId, int sex) {
		int slot = itemId - SkatePants541.FIRST;
		if (DATA[slot][sex] != null) {
			return DATA[slot][sex];
		}
		// The model id MODEL_BASE + slot*3 + 1 + sex is the item's male (0) or female (1) equipped
		// model id.
		String path = "/skatepants541/" + (SkatePants541.MODEL_BASE + (slot * 3) + 1 + sex) + ".rig";
		try (InputStream in = SkatePants541Rig.class.getResourceAsStream(path)) {
			if (in == null) {
				throw new FileNotFoundException(path);
			}
			DataInputStream stream = new DataInputStream(in);
			// rig file magic
			if (stream.readInt() != 0x53503338) {
				throw new IOException("Skate fabric rig header");
			}
			Data data = new Data();
			int anchorCount = stream.readUnsignedShort();
			int pointCount = stream.readUnsignedShort();
			data.anchors = new int[anchorCount][3];
			data.points = new int[pointCount][3];
			data.tri = new int[pointCount][3];
			data.weights = new float[pointCount][3];
			data.offset = new float[pointCount];
			for (int[] anchor : data.anchors) {
				for (int k = 0; k < 3; k++) {
					anchor[k] = stream.readShort();
				}
			}
			for (int p = 0; p < pointCount; p++) {
				for (int k = 0; k < 3; k++) {
					data.points[p][k] = stream.readShort();
				}
				for (int k = 0; k < 3; k++) {
					data.tri[p][k] = stream.readUnsignedShort();
					// Out-of-range anchor indices fail the load, so seed and deform index anchors
					// without checks.
					if (data.tri[p][k] >= anchorCount) {
						throw new IOException("Skate fabric anchor index");
					}
				}
				for (int k = 0; k < 3; k++) {
					data.weights[p][k] = stream.readFloat();
				}
				data.offset[p] = stream.readFloat();
			}
			if (stream.read() != -1) {
				throw new IOException("Trailing skate fabric rig data");
			}
			return (DATA[slot][sex] = data);
		} catch (IOException e) {
			throw new IllegalStateException("Unable to load skate fabric rig", e);
		}
	}

	private static long key(int x, int y, int z) {
		return (((long) (x + 32768)) << 32) | (((long) (y + 32768)) << 16) | (z + 32768L);
	}

	/**
	 * The cached binding is reused only for the same item and sex. Shared positions resolve to the
	 * highest vertex index, and missing ones to -1.
	 */
	private static Binding bind(Model model, int item, int sex) {
		Binding binding = BINDINGS.get(model);
		if ((binding != null) && (binding.item == item) && (binding.sex == sex)) {
			return binding;
		}
		binding = new Binding();
		binding.item = item;
		binding.sex = sex;
		binding.data = data(item, sex);
		Map<Long, Integer> vertexIndex = new HashMap<>();
		for (int v = 0; v < model.numVertices; v++) {
			vertexIndex.put(key(model.vertexX[v], model.vertexY[v], model.vertexZ[v]), v);
		}
		binding.anchors = new int[binding.data.anchors.length];
		binding.points = new int[binding.data.points.length];
		for (int a = 0; a < binding.anchors.length; a++) {
			int[] anchor = binding.data.anchors[a];
			Integer found = vertexIndex.get(key(anchor[0], anchor[1], anchor[2]));
			binding.anchors[a] = found == null ? -1 : found;
		}
		for (int p = 0; p < binding.points.length; p++) {
			int[] point = binding.data.points[p];
			Integer found = vertexIndex.get(key(point[0], point[1], point[2]));
			binding.points[p] = found == null ? -1 : found;
		}
		BINDINGS.put(model, binding);
		return binding;
	}

	// Writes smooth vertex normals, computed from the rig's anchor triangles, into the matching model vertices.
	public static synchronized int seed(Model model, int item, int sex) {
		if (item < SkatePants541.FIRST || item > SkatePants541.LAST || sex < 0 || sex > 1) {
			return 0;
		}
		Data data = data(item, sex);
		// Shade depends only on the rig, so it is built once and kept on the cached Data. The
		// class-wide lock, shared with data(), keeps two callers from building it at once.
		if (data.shade == null) {
			double[][] sums = new double[data.anchors.length][3];
			Set<String> seen = new HashSet<>();
			for (int[] tri : data.tri) {
				// Triangles named by several points are added once. The key keeps index order, so
				// (0,1,2) and (1,2,0) count separately.
				if (seen.add(tri[0] + "," + tri[1] + "," + tri[2])) {
					int[] a = data.anchors[tri[0]];
					int[] b = data.anchors[tri[1]];
					int[] c = data.anchors[tri[2]];
					double ux = b[0] - a[0];
					double uy = b[1] - a[1];
					double uz = b[2] - a[2];
					double vx = c[0] - a[0];
					double vy = c[1] - a[1];
					double vz = c[2] - a[2];
					// The unnormalized cross product is summed, so larger triangles weigh more in
					// each anchor's normal.
					double[] faceNormal = {uy * vz - uz * vy, uz * vx - ux * vz, ux * vy - uy * vx};
					for (int anchor : tri) {
						for (int k = 0; k < 3; k++) {
							sums[anchor][k] += faceNormal[k];
						}
					}
				}
			}
			for (double[] sum : sums) {
				double length = Math.sqrt(sum[0] * sum[0] + sum[1] * sum[1] + sum[2] * sum[2]);
				// An anchor in no triangle, or whose face normals cancel, keeps a zero sum.
				if (length > 0.0) {
					for (int k = 0; k < 3; k++) {
						sum[k] /= length;
					}
				}
			}
			data.shade = new double[data.anchors.length + data.points.length][3];
			for (int k = 0; k < sums.length; k++) {
				data.shade[k] = sums[k];
			}
			for (int p = 0; p < data.points.length; p++) {
				double[] pointShade = data.shade[sums.length + p];
				for (int k = 0; k < 3; k++) {
					for (int c = 0; c < 3; c++) {
						// Negative weights are clamped to 0. For example, weights (0.6, 0.6, -0.2)
						// add 0.6 of each of the first two anchor normals and ignore the third;
						// the result is normalized only when written.
						pointShade[c] += Math.max(0.0f, data.weights[p][k]) * sums[data.tri[p][k]][c];
					}
				}
			}
		}
		// Vertices are matched by exact coordinates on every call, with no cached binding; a
		// shared position resolves to the highest index.
		Map<Long, Integer> vertexIndex = new HashMap<>();
		for (int v = 0; v < model.numVertices; v++) {
			vertexIndex.put(key(model.vertexX[v], model.vertexY[v], model.vertexZ[v]), v);
		}
		// Normals are allocated only when absent, and existing entries for unmatched vertices keep
		// their values.
		if (model.vertexNormals == null) {
			model.vertexNormals = new VertexNormal[model.numVertices];
			for (int v = 0; v < model.numVertices; v++) {
				model.vertexNormals[v] = new VertexNormal();
			}
		}
		int count = 0;
		for (int s = 0; s < data.shade.length; s++) {
			int[] anchor = s < data.anchors.length ? data.anchors[s] : data.points[s - data.anchors.length];
			Integer found = vertexIndex.get(key(anchor[0], anchor[1], anchor[2]));
			if (found == null) {
				continue;
			}
			double[] shade = data.shade[s];
			double length = Math.sqrt(shade[0] * shade[0] + shade[1] * shade[1] + shade[2] * shade[2]);
			// Near-zero shades, such as a zero anchor sum, are skipped rather than divided.
			if (length < 1.0e-6) {
				continue;
			}
			VertexNormal normal = model.vertexNormals[found];
			// 256 * 128 * 0.72 = 23592.96, so a unit normal (0, 1, 0) becomes (0, 23593, 0) with
			// magnitude 128.
			normal.normalX = (int) Math.round((shade[0] / length) * 256.0 * 128.0 * 0.72);
			normal.normalY = (int) Math.round((shade[1] / length) * 256.0 * 128.0 * 0.72);
			normal.normalZ = (int) Math.round((shade[2] / length) * 256.0 * 128.0 * 0.72);
			normal.magnitude = 128;
			count++;
		}
		// Counts entries written. A vertex matched by both an anchor and a point is written twice,
		// ends with the point's normal and is counted twice.
		return count;
	}

	// Places each rigged point by its weights on the anchor triangle, pushed along the triangle normal by its offset.
	public static int deform(Model target, Model source, int item, int sex) {
		// An out-of-range item or sex, or a target that is the source itself, returns 0 and
		// changes nothing.
		if (item < SkatePants541.FIRST || item > SkatePants541.LAST || sex < 0 || sex > 1 || target == source) {
			return 0;
		}
		Binding binding = bind(source, item, sex);
		Data data = binding.data;
		int count = 0;
		// Anchor positions are copied before any point moves, so a point that is also an anchor
		// does not shift later triangles.
		double[][] anchorPos = new double[binding.anchors.length][3];
		for (int a = 0; a < anchorPos.length; a++) {
			int vertex = binding.anchors[a];
			// One unmatched anchor aborts the pass before any vertex is written.
			if ((vertex < 0) || vertex >= target.numVertices) {
				return 0;
			}
			anchorPos[a][0] = target.vertexX[vertex];
			anchorPos[a][1] = target.vertexY[vertex];
			anchorPos[a][2] = target.vertexZ[vertex];
		}
		for (int p = 0; p < binding.points.length; p++) {
			int vertex = binding.points[p];
			if ((vertex >= 0) && vertex < target.numVertices) {
				double[] p1 = anchorPos[data.tri[p][0]];
				double[] p2 = anchorPos[data.tri[p][1]];
				double[] p3 = anchorPos[data.tri[p][2]];
				double ux = p2[0] - p1[0];
				double uy = p2[1] - p1[1];
				double uz = p2[2] - p1[2];
				double vx = p3[0] - p1[0];
				double vy = p3[1] - p1[1];
				double vz = p3[2] - p1[2];
				double nx = (uy * vz) - (uz * vy);
				double ny = (uz * vx) - (ux * vz);
				double nz = (ux * vy) - (uy * vx);
				double length = Math.sqrt((nx * nx) + (ny * ny) + (nz * nz));
				// Dividing offset by the normal's length moves the point exactly offset units off
				// the triangle. Zero-area triangles get no push.
				double scale = length == 0.0 ? 0.0 : data.offset[p] / length;
				// Weights (0.25, 0.25, 0.5) on x values 0, 8 and 16 give 10 before the push,
				// rounded to the nearest int.
				target.vertexX[vertex] = (int) Math.round(
					data.weights[p][0] * p1[0] + data.weights[p][1] * p2[0] + data.weights[p][2] * p3[0]
						+ nx * scale);
				target.vertexY[vertex] = (int) Math.round(
					data.weights[p][0] * p1[1] + data.weights[p][1] * p2[1] + data.weights[p][2] * p3[1]
						+ ny * scale);
				target.vertexZ[vertex] = (int) Math.round(
					data.weights[p][0] * p1[2] + data.weights[p][1] * p2[2] + data.weights[p][2] * p3[2]
						+ nz * scale);
				count++;
			}
		}
		return count;
	}
}
