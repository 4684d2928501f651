/*
 * Pins a fixed set of cape seam vertices to cloth faces when a recognised cape is fitted. fit
 * builds the bindings from the unfitted model, records where those vertices sit, and registers the
 * bindings under the fitted model in a weak map. animated re-applies them after each collision
 * pass. copy and merge carry bindings onto models derived from bound ones. Every path ends in
 * attach, which restores the recorded positions and shifts the vertices along one face normal
 * until they sit at least 2 units in front of every bound cloth point.
 */
package com.bribevex;

import com.bribevex.entity.model.Model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/*
 * Binds a set of cape vertices to cloth faces of the same model, restores them
 * to their positions from before fitting and pushes them out along the normal
 * of the anchor face so they stay in front of the cloth.
 */
public final class MagicCape378 {

	private static final int CAPE = 9763;

	/**
	 * Keyed weakly, so a model's bindings go away once nothing else holds that model; fitted,
	 * copied and merged models each need their own entry.
	 */
	private static final Map<Model, Binding[]> bindings = new WeakHashMap<>();

	private MagicCape378() {
	}

	private static boolean wearing(int[] equipment) {
		return equipment != null && equipment.length > 1 && equipment[1] == 10275;
	}

	/**
	 * CapeCollision312.kit runs on every call; the part step runs only when the worn item matches
	 * and kit is 4 or 7.
	 */
	public static Model kit(Model model, int[] equipment, int kit) {
		model = CapeCollision312.kit(model);
		if (!wearing(equipment) || (kit != 4 && kit != 7)) {
			return model;
		}
		return CapeCollision312.part(model, equipment, kit);
	}

	public static Model fit(Model model, int[] equipment, int slot, int gender) {
		if (model == null || slot != 1 || !wearing(equipment)) {
			return CapeFit310.fit(model, equipment, slot, gender);
		}
		// The bindings and the snapshot come from the model before CapeFit310.fit, so attach can
		// put the seam back where it was before fitting. An empty binding array is never stored,
		// so attach leaves such models unchanged.
		Binding[] generated = bind(model, gender);
		int[][] target = snapshot(model, generated);
		Model fitted = CapeFit310.fit(model, equipment, slot, gender);
		if (generated.length != 0) {
			bindings.put(fitted, generated);
		}
		return attach(fitted, target);
	}

	/**
	 * Positions are taken before CapeCollision312.fit. attach then looks up bindings for the model
	 * that fit returns, so nothing is restored unless that model has its own entry.
	 */
	public static Model animated(Model model) {
		Binding[] generated = model == null ? null : bindings.get(model);
		int[][] target = generated == null ? null : snapshot(model, generated);
		return attach(CapeCollision312.fit(model), target);
	}

	/**
	 * The entry for from mirrors the one for to: it is replaced, or removed when to has none.
	 */
	public static void copy(Model from, Model to) {
		Binding[] generated = bindings.get(to);
		if (generated == null) {
			bindings.remove(from);
		} else {
			bindings.put(from, generated);
		}
	}

	/**
	 * Face indices in each source's bindings are shifted by the triangle count of the non-null
	 * sources before it. For example, with sources of 654 and 650 triangles, a second-source
	 * binding on face 10 becomes face 664. Null sources add no offset.
	 */
	public static void merge(Model model, Model[] sources) {
		List<Binding> out = new ArrayList<>();
		int offset = 0;
		for (Model source : sources) {
			if (source == null) {
				continue;
			}
			Binding[] generated = bindings.get(source);
			if (generated != null) {
				for (Binding binding : generated) {
					out.add(binding.offset(offset));
				}
			}
			offset += source.numTriangles;
		}
		if (out.isEmpty()) {
			bindings.remove(model);
		} else {
			bindings.put(model, out.toArray(new Binding[out.size()]));
		}
	}

	private static int corner(Model model, int face, int side) {
		return side == 0 ? model.facePointA[face]
				: side == 1 ? model.facePointB[face] : model.facePointC[face];
	}

	/**
	 * Any failed check returns an empty array, so callers treat the model as unbound. This covers
	 * the wrong vertex or face count, a missing array, a seam count other than 28, or a vertex
	 * with no close cloth face.
	 */
	private static Binding[] bind(Model model, int gender) {
		if (gender < 0 || gender > 1
				|| model.numVertices != (gender == 0 ? 323 : 321)
				|| model.numTriangles != (gender == 0 ? 654 : 650)
				|| model.vertexVSkin == null || model.face_render_priorities == null) {
			return new Binding[0];
		}
		// collect the vertices of priority 6 faces lying entirely inside the seam region
		boolean[] raw = new boolean[model.numVertices];
		int rawCount = 0;
		int seam = gender == 0 ? 16 : 15;
		// A face counts only if all three corners pass every test; shared corners are counted once
		// through raw.
		for (int f = 0; f < model.numTriangles; f++) {
			if (model.face_render_priorities[f] != 6) {
				continue;
			}
			boolean seamFace = true;
			for (int side = 0; side < 3; side++) {
				int point = corner(model, f, side);
				seamFace &= model.vertexVSkin[point] == 11 && Math.abs(model.vertexX[point]) <= 17
						&& model.vertexY[point] >= -134 && model.vertexY[point] <= -98
						&& model.vertexZ[point] == seam;
			}
			if (seamFace) {
				for (int side = 0; side < 3; side++) {
					int point = corner(model, f, side);
					if (!raw[point]) {
						raw[point] = true;
						rawCount++;
					}
				}
			}
		}
		if (rawCount != 28) {
			return new Binding[0];
		}
		List<Binding> out = new ArrayList<>();
		// Vertices are visited in index order, so the first 28 bindings are the seam vertices and
		// are ordered the same way as snapshot's rows.
		for (int vertex = 0; vertex < model.numVertices; vertex++) {
			if (!raw[vertex]) {
				continue;
			}
			// first face/corner that references this vertex
			int anchor = -1;
			int side = -1;
			// The anchor is always found, because each raw vertex belongs to at least one seam
			// face.
			for (int f = 0; f < model.numTriangles && anchor < 0; f++) {
				for (int s = 0; s < 3; s++) {
					if (corner(model, f, s) == vertex) {
						anchor = f;
						side = s;
						break;
					}
				}
			}
			// closest priority 5 face containing the vertex in the XY plane
			Binding best = null;
			double bestDepth = Double.POSITIVE_INFINITY;
			for (int f = 0; f < model.numTriangles; f++) {
				if (model.face_render_priorities[f] != 5) {
					continue;
				}
				int a = model.facePointA[f], b = model.facePointB[f], c = model.facePointC[f];
				// Twice the signed area of the face projected onto XY; near-zero means the
				// projection is edge-on and has no usable weights.
				double denom = (double) (model.vertexY[b] - model.vertexY[c]) * (model.vertexX[a] - model.vertexX[c])
						+ (double) (model.vertexX[c] - model.vertexX[b]) * (model.vertexY[a] - model.vertexY[c]);
				if (Math.abs(denom) < 1.0E-8) {
					continue;
				}
				double wa = ((double) (model.vertexY[b] - model.vertexY[c]) * (model.vertexX[vertex] - model.vertexX[c])
						+ (double) (model.vertexX[c] - model.vertexX[b]) * (model.vertexY[vertex] - model.vertexY[c])) / denom;
				double wb = ((double) (model.vertexY[c] - model.vertexY[a]) * (model.vertexX[vertex] - model.vertexX[c])
						+ (double) (model.vertexX[a] - model.vertexX[c]) * (model.vertexY[vertex] - model.vertexY[c])) / denom;
				double wc = 1.0 - wa - wb;
				// The small negative tolerance keeps points that lie exactly on an edge despite
				// rounding error.
				if (Math.min(wa, Math.min(wb, wc)) < -1.0E-7) {
					continue;
				}
				// Depth is the Z gap between the vertex and the face plane at that XY spot; the
				// smallest gap wins, and it must not exceed 3.
				double depth = Math.abs(wa * model.vertexZ[a] + wb * model.vertexZ[b]
						+ wc * model.vertexZ[c] - model.vertexZ[vertex]);
				if (depth < bestDepth) {
					bestDepth = depth;
					best = new Binding(anchor, side, f, wa, wb, wc, denom < 0.0 ? -1 : 1);
				}
			}
			if (best == null || bestDepth > 3.0) {
				return new Binding[0];
			}
			out.add(best);
		}
		// Extra bindings have corner -1. They add cloth sample points to the depth test but move
		// no vertex, and they reuse the first anchor.
		for (double[] point : MagicCapeSupport378.POINTS[gender]) {
			out.add(new Binding(out.get(0).anchor, -1, (int) point[0],
					point[1], point[2], point[3], 1));
		}
		return out.toArray(new Binding[out.size()]);
	}

	private static int[][] snapshot(Model model, Binding[] generated) {
		// Only the first 28 rows are kept; the extra point bindings come after them and need no
		// snapshot.
		int[][] target = new int[Math.min(28, generated.length)][3];
		for (int i = 0; i < target.length; i++) {
			int point = corner(model, generated[i].anchor, generated[i].corner);
			target[i][0] = model.vertexX[point];
			target[i][1] = model.vertexY[point];
			target[i][2] = model.vertexZ[point];
		}
		return target;
	}

	private static Model attach(Model model, int[][] target) {
		if (model == null || target == null || target.length == 0) {
			return model;
		}
		Binding[] generated = bindings.get(model);
		if (generated == null || generated.length < target.length) {
			return model;
		}
		// The writes below go into new arrays, so the arrays the model held before are left as
		// they were.
		model.vertexX = model.vertexX.clone();
		model.vertexY = model.vertexY.clone();
		model.vertexZ = model.vertexZ.clone();

		// Row i of target matches binding i because vertex bindings precede point bindings.
		for (int i = 0; i < generated.length; i++) {
			if (generated[i].corner < 0) {
				continue;
			}
			int point = corner(model, generated[i].anchor, generated[i].corner);
			model.vertexX[point] = target[i][0];
			model.vertexY[point] = target[i][1];
			model.vertexZ[point] = target[i][2];
		}

		// unit normal of the anchor face
		int ref = generated[0].anchor;
		int ra = model.facePointA[ref], rb = model.facePointB[ref], rc = model.facePointC[ref];
		double ux = model.vertexX[rb] - model.vertexX[ra];
		double uy = model.vertexY[rb] - model.vertexY[ra];
		double uz = model.vertexZ[rb] - model.vertexZ[ra];
		double vx = model.vertexX[rc] - model.vertexX[ra];
		double vy = model.vertexY[rc] - model.vertexY[ra];
		double vz = model.vertexZ[rc] - model.vertexZ[ra];
		double nx = uy * vz - uz * vy;
		double ny = uz * vx - ux * vz;
		double nz = ux * vy - uy * vx;
		double length = Math.sqrt(nx * nx + ny * ny + nz * nz);
		// A degenerate anchor face leaves the restored positions unpushed and skips
		// calculateDistances.
		if (length < 1.0E-6) {
			return model;
		}
		nx /= length;
		ny /= length;
		nz /= length;
		// largest distance the cloth sits in front of the bound points along the normal
		double accepted = 0.0;
		for (int i = 0; i < generated.length; i++) {
			Binding binding = generated[i];
			// Point bindings measure against the first recorded vertex.
			int row = binding.corner < 0 ? 0 : i;
			int a = model.facePointA[binding.cloth], b = model.facePointB[binding.cloth],
					c = model.facePointC[binding.cloth];
			// Cloth position from the stored weights minus the recorded vertex, projected on the
			// normal, plus a 2-unit margin.
			double depth = binding.wa * model.vertexX[a] + binding.wb * model.vertexX[b]
					+ binding.wc * model.vertexX[c] - target[row][0];
			depth = depth * nx
					+ (binding.wa * model.vertexY[a] + binding.wb * model.vertexY[b]
					+ binding.wc * model.vertexY[c] - target[row][1]) * ny
					+ (binding.wa * model.vertexZ[a] + binding.wb * model.vertexZ[b]
					+ binding.wc * model.vertexZ[c] - target[row][2]) * nz
					+ 2.0;
			// Starting at 0 means the seam is only pushed outward, never pulled back.
			accepted = Math.max(accepted, depth);
		}
		// Example: normal (0, 0, 1) and accepted 3.5 give dz = 4 and dx = dy = 0.
		int dx = (int) Math.round(nx * accepted);
		int dy = (int) Math.round(ny * accepted);
		int dz = (int) Math.round(nz * accepted);
		for (int i = 0; i < generated.length; i++) {
			if (generated[i].corner < 0) {
				continue;
			}
			int point = corner(model, generated[i].anchor, generated[i].corner);
			model.vertexX[point] += dx;
			model.vertexY[point] += dy;
			model.vertexZ[point] += dz;
		}
		// Recomputed because vertices moved.
		model.calculateDistances();
		return model;
	}

	/**
	 * anchor and corner locate the bound vertex, cloth is the face it follows, and wa, wb and wc
	 * are that face's weights.
	 */
	private static final class Binding {
		final int anchor, corner, cloth, sign;
		final double wa, wb, wc;

		Binding(int anchor, int corner, int cloth, double wa, double wb, double wc, int sign) {
			this.anchor = anchor;
			this.corner = corner;
			this.cloth = cloth;
			this.wa = wa;
			this.wb = wb;
			this.wc = wc;
			this.sign = sign;
		}

		/**
		 * Both face indices move together when models are merged; weights stay the same.
		 */
		Binding offset(int face) {
			return new Binding(anchor + face, corner, cloth + face, wa, wb, wc, sign);
		}
	}
}
