/*
 * Derives per-face colour markers, per-vertex normals and per-face texture coordinates from a
 * Model's raw face and vertex arrays. Each method only reads the model and returns a new array,
 * with no shared state, so the methods can be called in any order.
 */
package com.dravatra.hd;

import com.bribevex.entity.model.Model;

public final class HdGeometry
{
	public static int[] faceColors3(Model model)
	{
		// The model's colours are copied, so they stay unchanged. A face with drawType -1, or an
		// untextured face with bit 2 set, becomes -2. Other faces with bit 1 set become -1, and
		// the rest keep their colour.
		int[] colors = model.faceHslC.clone();
		if (model.faceDrawType != null)
		{
			for (int face = 0; face < model.numTriangles; ++face)
			{
				int drawType = model.faceDrawType[face];
				boolean textured = model.texture != null && model.texture[face] != -1;
				if (drawType == -1 || !textured && (drawType & 2) != 0)
				{
					colors[face] = -2;
				}
				else if ((drawType & 1) != 0)
				{
					colors[face] = -1;
				}
			}
		}
		return colors;
	}

	/**
	 * The result is indexed [axis][vertex]. Each face's cross-product normal is scaled to length
	 * 256 and added to its three vertices, so every face counts equally whatever its area, and the
	 * sums are not renormalised. For example, a face with a at (0,0,0), b at (1,0,0) and c at
	 * (0,1,0) adds (0,0,256) to each of its vertices.
	 */
	public static int[][] normals(Model model)
	{
		int[][] normals = new int[3][model.numVertices];
		for (int face = 0; face < model.numTriangles; ++face)
		{
			int a = model.facePointA[face];
			int b = model.facePointB[face];
			int c = model.facePointC[face];
			double abx = model.vertexX[b] - model.vertexX[a];
			double aby = model.vertexY[b] - model.vertexY[a];
			double abz = model.vertexZ[b] - model.vertexZ[a];
			double acx = model.vertexX[c] - model.vertexX[a];
			double acy = model.vertexY[c] - model.vertexY[a];
			double acz = model.vertexZ[c] - model.vertexZ[a];
			double x = aby * acz - abz * acy;
			double y = abz * acx - abx * acz;
			double z = abx * acy - aby * acx;
			double length = Math.sqrt(x * x + y * y + z * z);
			// Faces whose cross product is shorter than 1, such as faces with collinear points,
			// are skipped and add nothing.
			if (length < 1)
			{
				continue;
			}
			int nx = (int) (x * 256 / length);
			int ny = (int) (y * 256 / length);
			int nz = (int) (z * 256 / length);
			normals[0][a] += nx; normals[0][b] += nx; normals[0][c] += nx;
			normals[1][a] += ny; normals[1][b] += ny; normals[1][c] += ny;
			normals[2][a] += nz; normals[2][b] += nz; normals[2][c] += nz;
		}
		return normals;
	}

	/**
	 * Returns null when the model has no textures; otherwise six floats per face, u and v for
	 * vertices a, b and c in that order. Faces with a negative texture stay all zero.
	 */
	public static float[] uv(Model model)
	{
		if (model.texture == null)
		{
			return null;
		}
		float[] result = new float[model.numTriangles * 6];
		for (int face = 0; face < model.numTriangles; ++face)
		{
			if (model.texture[face] < 0)
			{
				continue;
			}

			int a = model.facePointA[face];
			int b = model.facePointB[face];
			int c = model.facePointC[face];
			int control0 = a;
			int control1 = b;
			int control2 = c;

			// An in-range texture-coordinate index, masked to 0–255, swaps in that texture face's
			// three control vertices; otherwise the face's own vertices are the controls.
			if (model.texture_coordinates != null && model.texture_coordinates[face] != -1)
			{
				int textureFace = model.texture_coordinates[face] & 0xff;
				if (model.textures_face_a != null && textureFace < model.textures_face_a.length)
				{
					control0 = model.textures_face_a[textureFace] & 0xffff;
					control1 = model.textures_face_b[textureFace] & 0xffff;
					control2 = model.textures_face_c[textureFace] & 0xffff;
				}
			}

			double ux = model.vertexX[control1] - model.vertexX[control0];
			double uy = model.vertexY[control1] - model.vertexY[control0];
			double uz = model.vertexZ[control1] - model.vertexZ[control0];
			double vx = model.vertexX[control2] - model.vertexX[control0];
			double vy = model.vertexY[control2] - model.vertexY[control0];
			double vz = model.vertexZ[control2] - model.vertexZ[control0];
			double uu = ux * ux + uy * uy + uz * uz;
			double uv = ux * vx + uy * vy + uz * vz;
			double vv = vx * vx + vy * vy + vz * vz;
			// This is the determinant of the two control edges' dot-product matrix. Near zero the
			// edges are parallel or empty, and the face gets a=(0,0), b=(1,0), c=(0,1).
			double divisor = uu * vv - uv * uv;
			int offset = face * 6;
			if (Math.abs(divisor) < 1e-8)
			{
				result[offset + 2] = 1;
				result[offset + 5] = 1;
				continue;
			}

			int index = 0;
			for (int vertex : new int[]{a, b, c})
			{
				double x = model.vertexX[vertex] - model.vertexX[control0];
				double y = model.vertexY[vertex] - model.vertexY[control0];
				double z = model.vertexZ[vertex] - model.vertexZ[control0];
				// Solves for s and t such that vertex − control0 ≈ s·U + t·V; with the face's own
				// vertices as controls, a maps to (0,0), b to (1,0) and c to (0,1).
				double du = x * ux + y * uy + z * uz;
				double dv = x * vx + y * vy + z * vz;
				result[offset + index++] = (float) ((du * vv - dv * uv) / divisor);
				result[offset + index++] = (float) ((dv * uu - du * uv) / divisor);
			}
		}
		return result;
	}
}
