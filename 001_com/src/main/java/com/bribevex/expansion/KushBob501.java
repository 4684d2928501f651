/*
 * Registers two bundled model resources, builds a cached item and NPC definition that point at
 * them, and poses that NPC's model procedurally on every request. The model() method is the entry
 * point: it tells walking from idle by checking the given animation frames, then calls pose() with
 * Client.tick. pose() lazily loads the template model into static state, copies it, and reshapes
 * numbered vertex groups: an arm solved by two-bone IK, a squashing body, and swaying parts. It
 * then shades the copy and merges it with procedurally built smoke puffs and a ring. The result
 * repeats on a 250-tick cycle.
 */
package com.bribevex.expansion;

import com.bribevex.Client;
import com.bribevex.cache.anim.Animation;
import com.bribevex.cache.def.ItemDefinition;
import com.bribevex.cache.def.NpcDefinition;
import com.bribevex.entity.model.Model;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

public final class KushBob501 {

	/**
	 * ITEM is the only id item() describes, and NPC is the only id that npc() and model() answer
	 * for; any other NPC id gets null.
	 */
	public static final int ITEM = 31249;
	public static final int NPC = 15401;

	/**
	 * Set only after both resources are registered and raw is skinned, so a failed load leaves it
	 * false and the next call tries again.
	 */
	private static boolean loaded;
	private static Model raw;
	private static ItemDefinition item;
	private static NpcDefinition npc;

	private static void load() {
		if (loaded)
			return;
		try {
			// Grow the model header table so the bundled model ids fit.
			Field f = Model.class.getDeclaredField("modelHeader");
			f.setAccessible(true);
			Object[] headers = (Object[]) f.get(null);
			// Only grows the table: a length of 300000 leaves room for ids up to 299999, which
			// includes both bundled ids.
			if (headers.length < 300000)
				f.set(null, Arrays.copyOf(headers, 300000));
			// 299160 is the inventory model used by item(), and 299161 is the NPC model that npc()
			// and pose() use.
			for (int id = 299160; id <= 299161; id++) {
				try (InputStream in = KushBob501.class.getResourceAsStream("/kushbob501/" + id + ".dat");
						ByteArrayOutputStream out = new ByteArrayOutputStream()) {
					// getResourceAsStream returns null when the resource is absent; the resulting
					// exception is wrapped by the catch below.
					if (in == null)
						throw new FileNotFoundException("KushBob " + id);
					byte[] b = new byte[4096];
					int n;
					while ((n = in.read(b)) != -1)
						out.write(b, 0, n);
					Model.register(out.toByteArray(), id);
				}
			}
			raw = Model.getModel(299161);
			raw.skin();
			loaded = true;
		} catch (Exception e) {
			throw new IllegalStateException("KushBob pet assets", e);
		}
	}

	/**
	 * Lets callers force both models to register before the item's inventory model 299160 is
	 * drawn, since item() itself never calls load().
	 */
	public static void ensureItemModel() {
		load();
	}

	/**
	 * Built once and cached: the declared no-arg constructor and setDefaults are reached by
	 * reflection, and the chosen fields are overwritten afterwards.
	 */
	public static ItemDefinition item() {
		if (item != null)
			return item;
		try {
			Constructor<ItemDefinition> c = ItemDefinition.class.getDeclaredConstructor();
			c.setAccessible(true);
			ItemDefinition d = c.newInstance();
			Method m = ItemDefinition.class.getDeclaredMethod("setDefaults");
			m.setAccessible(true);
			m.invoke(d);
			d.id = ITEM;
			d.name = "KushBob";
			d.inventory_model = 299160;
			d.modelZoom = 850;
			d.rotation_x = 160;
			d.rotation_y = 160;
			d.actions = new String[] { null, null, null, null, "Drop" };
			d.groundActions = new String[] { null, null, "Take", null, null };
			d.noted_item_id = -1;
			d.unnoted_item_id = -1;
			d.value = 0;
			item = d;
			return d;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Calls load() before the cache check, so every NPC request also makes sure the model it names
	 * has been registered.
	 */
	public static NpcDefinition npc(int id) {
		if (id != NPC)
			return null;
		load();
		if (npc != null)
			return npc;
		NpcDefinition n = new NpcDefinition();
		n.id = id;
		n.interfaceType = id;
		n.name = "KushBob";
		n.description = "A mellow little sponge enjoying some Karamja Kush.".getBytes();
		n.modelId = new int[] { 299161 };
		n.additionalModels = new int[] { 299161 };
		n.standAnim = 808;
		n.walkAnim = 819;
		n.turn180AnimIndex = 820;
		n.turn90CWAnimIndex = 821;
		n.turn90CCWAnimIndex = 822;
		n.size = 1;
		n.actions = new String[] { "Pick-up", null, null, null, null };
		n.combatLevel = 0;
		n.clickable = true;
		npc = n;
		return n;
	}

	/**
	 * True only if the frame belongs to one of these animations; ids past the table are skipped.
	 */
	private static boolean walking(int frame) {
		// A negative frame, or an animation table that is not loaded yet, counts as not walking.
		if (frame < 0 || Animation.animations == null)
			return false;
		for (int id : new int[] { 819, 820, 821, 822, 824 })
			if (id < Animation.animations.length && Animation.animations[id] != null)
				for (int f : Animation.animations[id].primaryFrames)
					if (frame == f)
						return true;
		return false;
	}

	public static Model model(NpcDefinition npc, int secondary, int primary, int[] interleave) {
		if (npc == null || npc.id != NPC)
			return null;
		// The result depends only on Client.tick and this one flag; either frame matching a
		// walk-set animation turns the flag on.
		boolean moving = walking(primary) || walking(secondary);
		return pose(Client.tick, moving);
	}

	private static double ease(double v) {
		// Smoothstep on a clamped input: v=0.25 gives 0.0625*2.5=0.15625, and v=0.5 gives 0.5.
		v = Math.max(0, Math.min(1, v));
		return v * v * (3 - 2 * v);
	}

	/**
	 * Rest positions of the shoulder, elbow, hand and wrist joints; the IK takes its segment
	 * lengths from these.
	 */
	private static final double[] SH = { -33, -52, -4 }, EL = { -49, -43, -11 }, HAND = { -40, -31, -31 },
			WRIST = { -40, -24, -31 };

	private static double[] sub(double[] a, double[] b) {
		return new double[] { a[0] - b[0], a[1] - b[1], a[2] - b[2] };
	}

	private static double len(double[] a) {
		return Math.sqrt(a[0] * a[0] + a[1] * a[1] + a[2] * a[2]);
	}

	private static double dot(double[] a, double[] b) {
		return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
	}

	private static double[] cross(double[] a, double[] b) {
		return new double[] { a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0] };
	}

	private static double[] unit(double[] a) {
		double l = len(a);
		return new double[] { a[0] / l, a[1] / l, a[2] / l };
	}

	/**
	 * Rodrigues rotation that turns direction a onto b and applies the same turn to p, with s the
	 * sine and c the cosine of the angle. When a and b are parallel or opposite, the cross product
	 * vanishes and p comes back unrotated.
	 */
	private static double[] rotate(double[] p, double[] a, double[] b) {
		double[] f = unit(a), t = unit(b);
		double[] axis = cross(f, t);
		double s = len(axis);
		double c = dot(f, t);
		if (s < 1e-8)
			return p.clone();
		for (int i = 0; i < 3; i++)
			axis[i] /= s;
		double[] kxp = cross(axis, p);
		double kdp = dot(axis, p);
		return new double[] { p[0] * c + kxp[0] * s + axis[0] * kdp * (1 - c),
				p[1] * c + kxp[1] * s + axis[1] * kdp * (1 - c),
				p[2] * c + kxp[2] * s + axis[2] * kdp * (1 - c) };
	}

	/**
	 * Moves vertex group g rigidly: each rest vertex from raw is taken relative to anchor, rotated
	 * so that f maps onto t, and written into m at dest. A group index past the table is ignored.
	 */
	private static void limb(Model m, int g, double[] anchor, double[] dest, double[] f, double[] t) {
		if (g >= raw.vertexGroups.length)
			return;
		for (int v : raw.vertexGroups[g]) {
			double[] r = rotate(new double[] { raw.vertexX[v] - anchor[0], raw.vertexY[v] - anchor[1],
					raw.vertexZ[v] - anchor[2] }, f, t);
			m.vertexX[v] = (int) Math.round(dest[0] + r[0]);
			m.vertexY[v] = (int) Math.round(dest[1] + r[1]);
			m.vertexZ[v] = (int) Math.round(dest[2] + r[2]);
		}
	}

	/**
	 * Rebuilds group 11 as a tube of 17 rings with 12 vertices each, stored at index i*12+k. The
	 * path has 4 straight points from the shoulder to 4 units before the elbow, then a 9-point
	 * quadratic Bezier through the elbow, then 4 points from 4 units past the elbow to the wrist.
	 */
	private static void smoothArm(Model m, double[] e, double[] w) {
		double[] u = unit(sub(e, SH)), d = unit(sub(w, e));
		double[] outer = new double[3], inner = new double[3];
		for (int i = 0; i < 3; i++) {
			outer[i] = e[i] - u[i] * 4;
			inner[i] = e[i] + d[i] * 4;
		}
		double[][] pts = new double[17][3];
		for (int i = 0; i < 4; i++)
			for (int k = 0; k < 3; k++)
				pts[i][k] = SH[k] + (outer[k] - SH[k]) * i / 4;
		for (int i = 0; i <= 8; i++) {
			double q = i / 8.0;
			for (int k = 0; k < 3; k++)
				pts[4 + i][k] = outer[k] * (1 - q) * (1 - q) + e[k] * 2 * (1 - q) * q + inner[k] * q * q;
		}
		for (int i = 1; i <= 4; i++)
			for (int k = 0; k < 3; k++)
				pts[12 + i][k] = inner[k] + (w[k] - inner[k]) * i / 4;
		for (int i = 0; i < 17; i++) {
			// Central difference, clamped at the two ends; side is perpendicular to both the
			// tangent and the z axis, and the radius tapers from 2.4 down to 2.1.
			double[] tangent = unit(sub(pts[Math.min(16, i + 1)], pts[Math.max(0, i - 1)]));
			double[] side = unit(cross(tangent, new double[] { 0, 0, 1 }));
			double[] up = cross(tangent, side);
			double radius = 2.4 - .3 * i / 16;
			for (int k = 0; k < 12; k++) {
				int v = raw.vertexGroups[11][i * 12 + k];
				double a = k * Math.PI / 6;
				m.vertexX[v] = (int) Math
						.round(pts[i][0] + radius * (side[0] * Math.cos(a) + up[0] * Math.sin(a)));
				m.vertexY[v] = (int) Math
						.round(pts[i][1] + radius * (side[1] * Math.cos(a) + up[1] * Math.sin(a)));
				m.vertexZ[v] = (int) Math
						.round(pts[i][2] + radius * (side[2] * Math.cos(a) + up[2] * Math.sin(a)));
			}
		}
	}

	public static Model pose(int tick, boolean walking) {
		load();
		Model m = new Model(true, false, false, raw);
		// z is the raise phase: it eases up over ticks 0-35, holds at 1 until 70, eases down by
		// 110, then rests at 0 until 250.
		int p = Math.floorMod(tick, 250);
		double z = p < 35 ? ease(p / 35.0) : p < 70 ? 1 : p < 110 ? 1 - ease((p - 70) / 40.0) : 0;
		// A sway of plus or minus 0.48 rad with a period of 2π/0.22, about 28.6 ticks.
		double sway = walking ? Math.sin(tick * .22) * .48 : 0;
		for (int g : new int[] { 4, 5 })
			for (int v : raw.vertexGroups[g]) {
				// Groups 4 and 5 turn in opposite directions about the x axis, through a pivot at
				// y=-21.
				double a = g == 4 ? sway : -sway, y = raw.vertexY[v] + 21, zz = raw.vertexZ[v];
				m.vertexY[v] = (int) Math.round(-21 + y * Math.cos(a) - zz * Math.sin(a));
				m.vertexZ[v] = (int) Math.round(y * Math.sin(a) + zz * Math.cos(a));
			}
		// The lift angle runs from 105° at rest to 85° at z=1, and roll runs from 30° to 60°.
		double lift = Math.toRadians(105 - 20 * z), c = Math.cos(lift), s = Math.sin(lift);
		double roll = Math.PI / 6 + z * Math.PI / 6;
		// At z=1 the hand sits at about (-9.53, -68, -32.5); at z=0.5 the sine term dips z by a
		// further 12.
		double[] hand = {
				HAND[0] + (40 - 11 * Math.sin(Math.PI / 3)) * z,
				HAND[1] - 37 * z,
				HAND[2] - 1.5 * z - 12 * Math.sin(Math.PI * z)
		};
		if (walking)
			hand[2] -= Math.sin(tick * .22) * 7 * Math.pow(1 - z, 2);
		double[] wrist = {
				hand[0] - 7 * s * Math.cos(roll),
				hand[1] + 7 * c,
				hand[2] + 7 * s * Math.sin(roll)
		};
		// Two-bone IK: place the elbow so both arm segments keep their rest lengths.
		double[] u = unit(sub(wrist, SH));
		// These come to about 19.65 for the upper arm and 29.02 for the forearm.
		double a1 = len(sub(EL, SH)), a2 = len(sub(WRIST, EL));
		// d is kept just below full reach so the law-of-cosines x stays within a1; x is the
		// elbow's foot on the shoulder-wrist line, and h is its offset from that line. The max(0)
		// guards against rounding.
		double d = Math.min(a1 + a2 - .001, len(sub(wrist, SH)));
		double x = (a1 * a1 - a2 * a2 + d * d) / (2 * d);
		double h = Math.sqrt(Math.max(0, a1 * a1 - x * x));
		// -x with its u component removed picks the side the elbow bends toward.
		double[] side = { -1, 0, 0 };
		double dotUS = dot(side, u);
		for (int i = 0; i < 3; i++)
			side[i] -= u[i] * dotUS;
		side = unit(side);
		double[] elbow = new double[3];
		for (int i = 0; i < 3; i++)
			elbow[i] = SH[i] + x * u[i] + h * side[i];
		// The upper arm turns about the shoulder and the forearm moves from the rest elbow to the
		// solved one; smoothArm then rewrites group 11 over both.
		limb(m, 1, SH, SH, sub(EL, SH), sub(elbow, SH));
		limb(m, 2, EL, elbow, sub(WRIST, EL), sub(wrist, elbow));
		smoothArm(m, elbow, wrist);
		// The hand group turns by lift in the x-y plane and by roll about y, around HAND, and is
		// then placed at the hand target.
		for (int v : raw.vertexGroups[6]) {
			double rx = raw.vertexX[v] - HAND[0], ry = raw.vertexY[v] - HAND[1], rz = raw.vertexZ[v] - HAND[2];
			double nx = rx * c - ry * s, ny = rx * s + ry * c;
			m.vertexX[v] = (int) Math.round(hand[0] + nx * Math.cos(roll) + rz * Math.sin(roll));
			m.vertexY[v] = (int) Math.round(hand[1] + ny);
			m.vertexZ[v] = (int) Math.round(hand[2] - nx * Math.sin(roll) + rz * Math.cos(roll));
		}
		// a is a second phase that eases in over ticks 72-88, holds until 190, and eases out by
		// 215; sink goes from 4 at w=0 to 0 at w=1.
		double a = p < 72 ? 0 : p < 88 ? ease((p - 72) / 16.0) : p < 190 ? 1 : p < 215 ? 1 - ease((p - 190) / 25.0)
				: 0, w = z, sink = 4 * (1 - w);
		// Scale factors: at w=1, sx=0.14 and sy=0.24; at w=0 with a=1, sx=0.3 and sy=0.67.
		double sx = 1 - w * .86 - a * .7 * (1 - w), sy = 1 - w * .76 - a * .33 * (1 - w);
		for (int g : new int[] { 7, 8, 9, 10, 12 })
			for (int v : raw.vertexGroups[g]) {
				double xx = raw.vertexX[v],
						y = raw.vertexY[v] + 63 + 11 * Math.pow(raw.vertexX[v] / 22.0, 2) * Math.max(w, a),
						zz = raw.vertexZ[v] + 24;
				double sxx = sx, syy = sy;
				// Groups 8 and 9 shrink by a further 1-0.88·u2 and are pushed up to 2 units along
				// z.
				if (g == 8 || g == 9) {
					double u2 = Math.max(w, a);
					sxx *= 1 - u2 * .88;
					syy *= 1 - u2 * .88;
					zz += u2 * 2;
				}
				m.vertexX[v] = (int) Math.round(xx * sxx);
				m.vertexY[v] = (int) Math.round(-63 - 5 * w + y * syy);
				// Group 12 has y capped at -52 and keeps its rest z.
				if (g == 12)
					m.vertexY[v] = Math.min(-52, m.vertexY[v]);
				m.vertexZ[v] = g == 12 ? raw.vertexZ[v] : (int) Math.round(-24 - 3 * w + sink + zz);
			}
		if (walking) {
			double ang = Math.sin(tick * .22) * .36;
			// Group 3 swings plus or minus 0.36 rad about x, through the point that mirrors SH in
			// x.
			limb(m, 3, new double[] { 33, -52, -4 }, new double[] { 33, -52, -4 }, new double[] { 0, 1, 0 },
					new double[] { 0, Math.cos(ang), Math.sin(ang) });
		}
		// Bobs between 0 and -2 twice in each sway period; it is added to every vertex after all
		// the deformation.
		double baseY = walking ? -Math.abs(Math.sin(tick * .22)) * 2 : 0;
		for (int i = 0; i < m.numVertices; i++)
			m.vertexY[i] += (int) Math.round(baseY);
		shade(m);
		m.calculateDistances();
		// The smoke is anchored 31 units from the hand along the roll direction; during ticks
		// 132-191 it switches to the blowing puffs.
		Model smoke = smoke(tick,
				new double[] { hand[0] - 31 * Math.sin(roll), hand[1] + baseY,
						hand[2] - 31 * Math.cos(roll) },
				p >= 132 && p < 192, baseY, sink);
		// The ring shows during ticks 82-146 and gets a local tick running from 0 to 64.
		if (p >= 82 && p < 147)
			smoke = new Model(new Model[] { smoke, ring(p - 82, baseY - 5 * w, sink) });
		m = new Model(new Model[] { m, smoke });
		m.calculateDistances();
		m.fits_on_single_square = true;
		return PetModels638.mark(m);
	}

	/**
	 * Vertex normals are sums of unnormalised face cross products. Light is
	 * 84+0.43·(normal·(-40,-65,-45))/|normal|, which spans about 46 to 122 because that vector's
	 * length is about 88.6. A vertex with no faces gets 90.
	 */
	private static void shade(Model m) {
		double[] ax = new double[m.numVertices], ay = new double[m.numVertices], az = new double[m.numVertices];
		for (int i = 0; i < m.numTriangles; i++) {
			int a = m.facePointA[i], b = m.facePointB[i], c = m.facePointC[i];
			double ux = m.vertexX[b] - m.vertexX[a], uy = m.vertexY[b] - m.vertexY[a], uz = m.vertexZ[b]
					- m.vertexZ[a];
			double vx = m.vertexX[c] - m.vertexX[a], vy = m.vertexY[c] - m.vertexY[a], vz = m.vertexZ[c]
					- m.vertexZ[a];
			double x = uy * vz - uz * vy, y = uz * vx - ux * vz, z = ux * vy - uy * vx;
			ax[a] += x;
			ay[a] += y;
			az[a] += z;
			ax[b] += x;
			ay[b] += y;
			az[b] += z;
			ax[c] += x;
			ay[c] += y;
			az[c] += z;
		}
		int[] light = new int[m.numVertices];
		for (int i = 0; i < m.numVertices; i++) {
			double mag = Math
					.sqrt(ax[i] * ax[i] + ay[i] * ay[i] + az[i] * az[i]);
			light[i] = mag == 0 ? 90
					: (int) Math.round(84 + (-40 * ax[i] - 65 * ay[i] - 45 * az[i]) / mag * .43);
		}
		m.faceHslA = new int[m.numTriangles];
		m.faceHslB = new int[m.numTriangles];
		m.faceHslC = new int[m.numTriangles];
		for (int i = 0; i < m.numTriangles; i++) {
			// The low 16 bits of each face colour are lit separately at each of the three corners.
			int hsl = m.triangleColours[i] & 0xffff;
			m.faceHslA[i] = Model.litHsl(hsl, light[m.facePointA[i]], 0);
			m.faceHslB[i] = Model.litHsl(hsl, light[m.facePointB[i]], 0);
			m.faceHslC[i] = Model.litHsl(hsl, light[m.facePointC[i]], 0);
		}
	}

	/**
	 * Builds p puffs, each a sphere of 42 vertices (two poles plus 4 rings of 10) and 80
	 * triangles. Idle: 3 puffs rise 22 units from the hand. Blowing: 12 puffs start near y=-63 and
	 * drift 42 units along -z.
	 */
	private static Model smoke(int tick, double[] hand, boolean blow, double y, double z) {
		int p = blow ? 12 : 3;
		Model m = new Model(0, new Model[0]);
		m.numVertices = p * 42;
		m.numTriangles = p * 80;
		m.vertexX = new int[m.numVertices];
		m.vertexY = new int[m.numVertices];
		m.vertexZ = new int[m.numVertices];
		m.facePointA = new int[m.numTriangles];
		m.facePointB = new int[m.numTriangles];
		m.facePointC = new int[m.numTriangles];
		m.triangleColours = new short[m.numTriangles];
		m.face_alpha = new int[m.numTriangles];
		m.face_priority = 0;
		double[][] u = new double[42][3];
		u[0] = new double[] { 0, -1, 0 };
		u[41] = new double[] { 0, 1, 0 };
		for (int r = 0; r < 4; r++)
			for (int a = 0; a < 10; a++) {
				// The rings sit at polar angles from 36° to 144°, with 36° steps in azimuth.
				double th = a * Math.PI / 5, ph = (r + 1) * Math.PI / 5;
				u[1 + r * 10 + a] = new double[] { Math.cos(th) * Math.sin(ph), -Math.cos(ph),
						Math.sin(th) * Math.sin(ph) };
			}
		int[][] tri = new int[80][3];
		int k = 0;
		for (int a = 0; a < 10; a++) {
			int n = (a + 1) % 10;
			tri[k++] = new int[] { 0, 1 + n, 1 + a };
			for (int r = 0; r < 3; r++) {
				int lo = 1 + r * 10 + a, ln = 1 + r * 10 + n;
				tri[k++] = new int[] { lo, ln, lo + 10 };
				tri[k++] = new int[] { ln, ln + 10, lo + 10 };
			}
			tri[k++] = new int[] { 41, 31 + a, 31 + n };
		}
		for (int b = 0; b < p; b++) {
			// Each puff is offset by 11 ticks on a 60-tick cycle; q grows the radius from 1 to 3
			// when idle and from 1 to 8 when blowing.
			double q = Math.floorMod(tick + b * 11, 60) / 60.0;
			double radius = 1 + q * (blow ? 7 : 2);
			double x = (blow ? 0 : hand[0]) + Math.sin(tick * .06 + b) * (blow ? 3 : 1);
			double by = (blow ? -63 + y : hand[1]) - q * (blow ? 13 : 22);
			double bz = (blow ? -27 + z : hand[2]) - (blow ? q * 42 : 0);
			for (int i = 0; i < 42; i++) {
				int v = b * 42 + i;
				m.vertexX[v] = (int) Math.round(x + u[i][0] * radius);
				m.vertexY[v] = (int) Math.round(by + u[i][1] * radius);
				m.vertexZ[v] = (int) Math.round(bz + u[i][2] * radius);
			}
			for (int t = 0; t < 80; t++) {
				int ti = b * 80 + t;
				m.facePointA[ti] = b * 42 + tri[t][0];
				// B and C are taken in swapped order, which reverses the winding of the tri table.
				m.facePointB[ti] = b * 42 + tri[t][2];
				m.facePointC[ti] = b * 42 + tri[t][1];
				m.triangleColours[ti] = 115;
				// Alpha climbs from 155 to 243 as q grows.
				m.face_alpha[ti] = (int) (155 + q * 88);
				if (blow) {
					// gx runs 0-59: puffs with q above gx/25 get 255, and past gx=48 the floor
					// rises 20 per tick, reaching 220 at gx=59.
					int gx = Math.floorMod(tick, 250) - 132;
					if (q > Math.min(1, gx / 25.0))
						m.face_alpha[ti] = 255;
					else
						m.face_alpha[ti] = Math.max(m.face_alpha[ti], Math.max(0, gx - 48) * 20);
				}
			}
		}
		m.light(90, 768, -30, -50, -30, true);
		return m;
	}

	/**
	 * Builds a torus of 32 by 8 segments, giving 256 vertices and 512 triangles. Over 50 ticks the
	 * major radius grows from 2.5 to 9 and the minor from 0.85 to 1.45, while the ring rises 10
	 * and drifts 43 along -z.
	 */
	private static Model ring(int tick, double y, double z) {
		Model m = new Model(0, new Model[0]);
		m.numVertices = 32 * 8;
		m.numTriangles = 32 * 8 * 2;
		m.vertexX = new int[m.numVertices];
		m.vertexY = new int[m.numVertices];
		m.vertexZ = new int[m.numVertices];
		m.facePointA = new int[m.numTriangles];
		m.facePointB = new int[m.numTriangles];
		m.facePointC = new int[m.numTriangles];
		m.triangleColours = new short[m.numTriangles];
		m.face_alpha = new int[m.numTriangles];
		m.face_priority = 0;
		double q = Math.min(1, tick / 50.0), major = 2.5 + q * 6.5, minor = .85 + q * .6;
		double wobble = Math.sin(tick * .06) * 1.2, baseY = -63 + y - q * 10, z0 = -29 + z - q * 43;
		for (int i = 0; i < 32; i++) {
			double a = i * Math.PI * 2 / 32;
			for (int j = 0; j < 8; j++) {
				double b = j * Math.PI * 2 / 8, r = major + minor * Math.cos(b);
				// A three-lobed ripple whose strength grows with q.
				double s = Math.sin(a * 3 + tick * .05) * q * .3;
				int v = i * 8 + j;
				m.vertexX[v] = (int) Math.round(wobble + (r + s) * Math.cos(a));
				m.vertexY[v] = (int) Math.round(baseY + (r + s) * Math.sin(a));
				m.vertexZ[v] = (int) Math.round(z0 + minor * Math.sin(b));
			}
		}
		int n = 0;
		for (int i = 0; i < 32; i++)
			for (int j = 0; j < 8; j++) {
				// Corner indices wrap with modulo in both directions, so each quad closes the
				// torus seam; every quad gives two triangles.
				int a = i * 8 + j, b = (i + 1) % 32 * 8 + j, c = i * 8 + (j + 1) % 8,
						d = (i + 1) % 32 * 8 + (j + 1) % 8;
				for (int[] t : new int[][] { { a, b, c }, { b, d, c } }) {
					m.facePointA[n] = t[0];
					m.facePointB[n] = t[1];
					m.facePointC[n] = t[2];
					m.triangleColours[n] = 119;
					// Reaches 165 at tick 50, then adds 5.5 per tick, about 242 at tick 64.
					m.face_alpha[n] = (int) (115 + q * 50 + Math.max(0, tick - 50) * 5.5);
					n++;
				}
			}
		m.light(90, 768, -30, -50, -30, true);
		return m;
	}
}
