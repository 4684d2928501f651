/*
 * Grows the shared static scratch arrays on Model so that one model's vertices, triangles and
 * depth buckets fit before it is drawn. ensure sizes the per-vertex, per-triangle and per-depth
 * buffers as a group. row then sizes one depth bucket's face list on demand. Every array is
 * copied, so its existing contents survive growth.
 */
package com.bribevex.entity.model;

import java.util.Arrays;

public final class ModelRenderCapacity {

	private ModelRenderCapacity() {
	}

	/**
	 * Grows by at least half the current size (minimum 32), never below the required size.
	 */
	private static int capacity(int current, int required) {
		// For example, current 100 and required 120 give max(120, 100 + 50) = 150, and current 0
		// and required 10 give 32.
		return Math.max(required, current + Math.max(32, current / 2));
	}

	public static void ensure(Model model) {
		int numVertices = model.numVertices;
		int numTriangles = model.numTriangles;
		int maxRenderDepth = model.maxRenderDepth;
		if (Model.projected_vertex_x.length < numVertices) {
			int capacity = capacity(Model.projected_vertex_x.length, numVertices);
			Model.projected_vertex_x = Arrays.copyOf(Model.projected_vertex_x, capacity);
			Model.projected_vertex_y = Arrays.copyOf(Model.projected_vertex_y, capacity);
			Model.projected_vertex_z = Arrays.copyOf(Model.projected_vertex_z, capacity);
			Model.camera_vertex_x = Arrays.copyOf(Model.camera_vertex_x, capacity);
			Model.camera_vertex_y = Arrays.copyOf(Model.camera_vertex_y, capacity);
			Model.camera_vertex_z = Arrays.copyOf(Model.camera_vertex_z, capacity);
		}
		if (Model.outOfReach.length < numTriangles) {
			int capacity = capacity(Model.outOfReach.length, numTriangles);
			Model.outOfReach = Arrays.copyOf(Model.outOfReach, capacity);
			Model.hasAnEdgeToRestrict = Arrays.copyOf(Model.hasAnEdgeToRestrict, capacity);
		}
		if (Model.depthListIndices.length < maxRenderDepth) {
			int capacity = capacity(Model.depthListIndices.length, maxRenderDepth);
			Model.depthListIndices = Arrays.copyOf(Model.depthListIndices, capacity);
			Model.faceLists = Arrays.copyOf(Model.faceLists, capacity);
		}
		// These buffers grow only for models with per-face priorities; list 0's length stands for
		// all twelve lists, and the counts and anIntArray1676 take the same capacity.
		if (model.face_render_priorities != null && Model.priorityFaces[0].length < numTriangles) {
			int capacity = capacity(Model.priorityFaces[0].length, numTriangles);
			for (int i = 0; i < 12; i++)
				Model.priorityFaces[i] = Arrays.copyOf(Model.priorityFaces[i], capacity);
			Model.priorityFaceCounts = Arrays.copyOf(Model.priorityFaceCounts, capacity);
			Model.anIntArray1676 = Arrays.copyOf(Model.anIntArray1676, capacity);
		}
	}

	public static int[] row(int index) {
		int[] list = Model.faceLists[index];
		// The list must accept a write at position depthListIndices[index], hence the + 1; a
		// missing list is created with at least 32 slots.
		int required = Model.depthListIndices[index] + 1;
		if (list == null) {
			list = new int[Math.max(32, required)];
			Model.faceLists[index] = list;
		} else if (list.length < required) {
			list = Arrays.copyOf(list, capacity(list.length, required));
			Model.faceLists[index] = list;
		}
		return list;
	}
}
