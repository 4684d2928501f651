/*
 * Loads rig data for the SkatePants536 items from bundled resources and uses it to move one
 * model's vertices so they follow another model's anchors. data() parses and caches one rig per
 * item slot and sex. bind() finds, by exact coordinates, which source-model vertex each rig anchor
 * and point sits on, and caches that mapping per model. deform() applies those source indices
 * directly to the target, so both models must share vertex order.
 */
package com.bribevex.expansion;

import com.bribevex.entity.model.Model;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public final class SkatePants538 {

	/**
	 * Indexed by item minus SkatePants536.FIRST and by sex 0 or 1. An entry is filled by data()
	 * only after its file fully validates, and is never cleared.
	 */
	private static final Data[][] DATA = new Data[5][2];

	/**
	 * Weak keys let a binding go away with its model. bind itself is not synchronized, so
	 * concurrent calls may each build a binding and the later put stays.
	 */
	private static final Map<Model, Binding> BINDINGS = Collections.synchronizedMap(new WeakHashMap<>());

	private SkatePants538() {
	}

	/**
	 * For each point, tri names three anchors, weights gives their blend factors and offset gives
	 * the push along that triangle's normal.
	 */
	private static final class Data {

		int[][] anchors;
		int[][] points;
		int[][] tri;
		float[][] weights;
		float[] offset;
	}

	private static final class Binding {

		int item;
		int sex;
		Data data;
		int[] anchors;
		int[] points;
	}

	/**
	 * The resource name is model id MODEL_BASE + slot*3 + 1 + sex, so slot 2 with sex 1 gives
	 * MODEL_BASE + 8. Any failure is rethrown as IllegalStateException with nothing cached, so a
	 * later call retries.
	 */
	private static synchronized Data data(int itemId, int sex) {
		int slot = itemId - SkatePants536.FIRST;
		if (DATA[slot][sex] != null) {
			return DATA[slot][sex];
		}
		String path = "/skatepants536/" + (SkatePants536.MODEL_BASE + (slot * 3) + 1 + sex) + ".rig";
		try (InputStream in = SkatePants538.class.getResourceAsStream(path)) {
			if (in == null) {
				throw new FileNotFoundException(path);
			}
			DataInputStream stream = new DataInputStream(in);
			// rig file magic
			if (stream.readInt() != 0x53503338) {
				throw new IOException("Skate fabric rig header");
			}
			Data data = new Data();
			// Layout: int magic, then unsigned-short anchor and point counts, then three signed
			// shorts per anchor. Each point then has three shorts, three unsigned-short anchor
			// indices, three float weights and a float offset.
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
					// Checked here so deform can index its anchor positions with tri values
					// without further checks.
					if (data.tri[p][k] >= anchorCount) {
						throw new IOException("Skate fabric anchor index");
					}
				}
				for (int k = 0; k < 3; k++) {
					data.weights[p][k] = stream.readFloat();
				}
				data.offset[p] = stream.readFloat();
			}
			// Any byte after the last point fails the load.
			if (stream.read() != -1) {
				throw new IOException("Trailing skate fabric rig data");
			}
			return (DATA[slot][sex] = data);
		} catch (IOException e) {
			throw new IllegalStateException("Unable to load skate fabric rig", e);
		}
	}

	/**
	 * Adding 32768 maps a signed short to 0..65535, and x, y and z then fill bits 32 and up, 16-31
	 * and 0-15. For example, (1, -1, 0) packs to 32769<<32 | 32767<<16 | 32768.
	 */
	private static long key(int x, int y, int z) {
		return (((long)(x + 32768)) << 32) | (((long)(y + 32768)) << 16) | (z + 32768L);
	}

	/**
	 * When several vertices share a position, the highest index wins because later puts overwrite.
	 * Rig coordinates with no matching vertex map to -1.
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

	// Places each rigged point by its weights on the anchor triangle, pushed along the triangle normal by its offset.
	public static int deform(Model target, Model source, int item, int sex) {
		if (item < SkatePants536.FIRST || item > SkatePants536.LAST || sex < 0 || sex > 1 || target == source) {
			return 0;
		}
		Binding binding = bind(source, item, sex);
		Data data = binding.data;
		int count = 0;
		// All anchor positions are copied before any point is written, so moving a vertex that is
		// also an anchor does not shift later triangles.
		double[][] anchorPos = new double[binding.anchors.length][3];
		for (int a = 0; a < anchorPos.length; a++) {
			int vertex = binding.anchors[a];
			// One unmatched or out-of-range anchor aborts the whole pass with 0 before the target
			// is written.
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
				// Dividing offset by the cross product's length moves the point exactly offset
				// units off the triangle. A zero-area triangle gets no push instead of a division
				// by zero.
				double scale = length == 0.0 ? 0.0 : data.offset[p] / length;
				// Weights (0.5, 0.5, 0) with p1.x 10, p2.x 20 and no push give x = 15, rounded to
				// the nearest int.
				target.vertexX[vertex] = (int) Math.round(data.weights[p][0] * p1[0] + data.weights[p][1] * p2[0] + data.weights[p][2] * p3[0] + nx * scale);
				target.vertexY[vertex] = (int) Math.round(data.weights[p][0] * p1[1] + data.weights[p][1] * p2[1] + data.weights[p][2] * p3[1] + ny * scale);
				target.vertexZ[vertex] = (int) Math.round(data.weights[p][0] * p1[2] + data.weights[p][1] * p2[2] + data.weights[p][2] * p3[2] + nz * scale);
				count++;
			}
		}
		return count;
	}
}
