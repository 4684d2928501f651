/*
 * Records the screen-space triangles of models and ground tiles as they are drawn, then answers
 * which tagged ids or which tile lie under a screen point. Frames live in a ring of eight: begin()
 * moves to the next slot and resets it, capture() and ground() append to it during drawing, and
 * finish() stamps it, publishes it as displayed and runs select() at the live mouse. Queries run
 * through query(), against the frame being built, a pinned frame or the newest frame stamped
 * before a given time. begin() must run before capture() or ground() records anything, since both
 * check ready. Private fields of Client and MaledictusPicking are read through reflection.
 */
package com.bribevex.entity.model;

import com.bribevex.Client;
import com.bribevex.FpsOptions;
import com.bribevex.Input437;
import com.bribevex.draw.Rasterizer2D;
import com.bribevex.raids.ChambersPicking646;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;

public final class ClickAccuracy414 {
	/**
	 * Ring of frames that begin() cycles through; selectAt() scans every entry by stamp.
	 */
	private static final Frame[] history = new Frame[8];
	/**
	 * Starts at -1 so that the first begin() lands on slot 0.
	 */
	private static int slot = -1;
	private static Frame frame;
	private static boolean ready;
	/**
	 * Set by finish() and read by pinDisplayed() and groundAt(); groundAt() reads it without
	 * holding the class lock.
	 */
	private static volatile Frame displayed;

	static {
		for (int i = 0; i < history.length; i++) {
			history[i] = new Frame();
		}
	}

	/**
	 * Scratch buffers for capture(): points collects each model's distinct projected vertices,
	 * hull holds the monotone chain, and seen stamps vertex indexes with generation so they never
	 * need clearing between models.
	 */
	private static long[] points = new long[1024];
	private static long[] hull = new long[2048];
	private static int[] seen = new int[1024];
	private static int generation;

	/**
	 * A missing field fails class initialisation instead of failing later, at the first pick.
	 */
	private static final Field malModel = malField("lastNpcModel");
	private static final Field malFlag = malField("lastNpcIsMaledictus");

	private static Field malField(String name) {
		try {
			Field f = MaledictusPicking.class.getDeclaredField(name);
			f.setAccessible(true);
			return f;
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * True only when MaledictusPicking flagged its last NPC and that NPC's model is this exact
	 * instance, compared by reference.
	 */
	private static boolean strictNpc(Model m) {
		try {
			return malFlag.getBoolean(null) && malModel.get(null) == m;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static final Field active = field("activeInterfaceType");
	private static final Field menu = field("menuOpen");
	private static final Field baseX = field("regionBaseX");
	private static final Field baseY = field("regionBaseY");
	private static final Field plane = field("plane");
	private static final Field scene = field("scene");

	private static Field field(String name) {
		try {
			Field f = Client.class.getDeclaredField(name);
			f.setAccessible(true);
			return f;
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * Synchronized with pinDisplayed() and releasePinned(), so a pinned frame is never reset in
	 * place: it is swapped for a new Frame and the holder keeps its data. Scale is 2 on mobile
	 * with a raster of at least 4x4, so query() halves mouse coordinates; border is the 4-pixel
	 * offset used in FIXED mode.
	 */
	public static synchronized void begin() {
		slot = (slot + 1) % history.length;
		frame = history[slot];
		if (frame.pins > 0) {
			frame = history[slot] = new Frame();
		}
		frame.count = 0;
		frame.groundCount = 0;
		frame.complete = false;
		frame.scale = FpsOptions.mobile && Rasterizer2D.width >= 4 && Rasterizer2D.height >= 4 ? 2 : 1;
		frame.border = Client.frameMode == Client.ScreenMode.FIXED ? 4 : 0;
		ready = true;
		Model.pickFrameComplete = false;
	}

	/**
	 * Marks the frame complete only after it is stamped, so selectAt() and pinDisplayed() never
	 * see a complete frame that still has a zero stamp.
	 */
	public static void finish() {
		frame.stamp = System.currentTimeMillis();
		frame.complete = true;
		displayed = frame;
		Model.pickFrameComplete = true;
		if (Client.instance != null) {
			select(Client.instance.mouseX, Client.instance.mouseY);
		}
	}

	/**
	 * Each triangle takes 7 ints (three x,y pairs, then the id), and the array doubles when the
	 * next triangle would not fit.
	 */
	private static void add(int ax, int ay, int bx, int by, int cx, int cy, int id) {
		int i = frame.count;
		if (i + 7 > frame.triangles.length) {
			frame.triangles = Arrays.copyOf(frame.triangles, frame.triangles.length * 2);
		}
		int[] t = frame.triangles;
		t[i++] = ax;
		t[i++] = ay;
		t[i++] = bx;
		t[i++] = by;
		t[i++] = cx;
		t[i++] = cy;
		t[i++] = id;
		frame.count = i;
	}

	// Packs a point so that sorting the longs orders by x, then by signed y.
	private static long point(int x, int y) {
		// Flipping the sign bit of y lets the unsigned low half sort like a signed int: y = -1
		// becomes 0x7fffffff and y = 0 becomes 0x80000000, so -1 still sorts first.
		return ((long) x << 32) | ((y ^ 0x80000000) & 0xffffffffL);
	}

	private static int px(long p) {
		return (int) (p >> 32);
	}

	private static int py(long p) {
		// Flips the sign bit back, undoing point().
		return (int) p ^ 0x80000000;
	}

	/**
	 * Positive when o, a, b turn counter-clockwise in cross()'s sign convention, and zero when the
	 * three points are collinear.
	 */
	private static long turn(long o, long a, long b) {
		return cross(px(o), py(o), px(a), py(a), px(b), py(b));
	}

	/**
	 * Adds a vertex to points only the first time it is seen for the current generation and
	 * returns the new count, so a vertex shared by many faces is counted once.
	 */
	private static int vertex(int index, int n) {
		if (seen[index] != generation) {
			seen[index] = generation;
			points[n++] = point(Model.projected_vertex_x[index], Model.projected_vertex_y[index]);
		}
		return n;
	}

	/**
	 * Ids of zero or below are ignored. Bits 29-30 of the id choose the mode: groups 0 and 1
	 * (except the flagged NPC model) are stored as one convex hull over their visible vertices,
	 * and every other case stores its visible faces one by one.
	 */
	public static void capture(Model model, int id) {
		if (!ready || id <= 0) {
			return;
		}
		int group = id >>> 29 & 3;
		boolean outline = group == 0 || group == 1 && !strictNpc(model);
		int n = 0;
		if (outline) {
			// The hull can hold up to 2n points over the two chains, so it is sized to twice the
			// vertex count plus slack.
			if (seen.length < model.numVertices) {
				seen = new int[model.numVertices];
				points = new long[model.numVertices];
				hull = new long[model.numVertices * 2 + 2];
			}
			// When the counter wraps to 0 it would match the zeroed entries of seen, so the array
			// is cleared and counting restarts at 1.
			if (++generation == 0) {
				Arrays.fill(seen, 0);
				generation = 1;
			}
		}
		int[] px = Model.projected_vertex_x;
		int[] py = Model.projected_vertex_y;
		for (int f = 0; f < model.numTriangles; f++) {
			if (ChambersPicking646.hidden(model, f, id)) {
				continue;
			}
			int a = model.facePointA[f];
			int b = model.facePointB[f];
			int c = model.facePointC[f];
			int ax = px[a];
			int bx = px[b];
			int cx = px[c];
			int ay = py[a];
			int by = py[b];
			int cy = py[c];
			if (ax == -5000 || bx == -5000 || cx == -5000) {
				continue;
			}
			// Drops faces whose winding is not positive, the same test hit() uses, together with
			// zero-area faces.
			if (cross(bx, by, ax, ay, cx, cy) <= 0) {
				continue;
			}
			// Rejects faces whose bounding box lies wholly off the raster, checking one side at a
			// time.
			int maxX = Math.max(ax, Math.max(bx, cx));
			if (maxX < 0) {
				continue;
			}
			int minX = Math.min(ax, Math.min(bx, cx));
			if (minX >= Rasterizer2D.width) {
				continue;
			}
			int maxY = Math.max(ay, Math.max(by, cy));
			if (maxY < 0) {
				continue;
			}
			int minY = Math.min(ay, Math.min(by, cy));
			if (minY >= Rasterizer2D.height) {
				continue;
			}
			if (outline) {
				n = vertex(c, vertex(b, vertex(a, n)));
			} else {
				add(ax, ay, bx, by, cx, cy, id);
			}
		}
		// Fewer than three distinct vertices cannot form a hull with any area.
		if (!outline || n < 3) {
			return;
		}
		// Convex hull of the projected vertices (monotone chain), stored as a triangle fan.
		Arrays.sort(points, 0, n);
		int h = 0;
		for (int i = 0; i < n; i++) {
			// Pops while the last turn is not strictly counter-clockwise, so collinear points are
			// dropped from the hull.
			while (h >= 2 && turn(hull[h - 2], hull[h - 1], points[i]) <= 0) {
				h--;
			}
			hull[h++] = points[i];
		}
		// The upper chain must not pop into the lower chain, so h never falls below this mark.
		int lower = h;
		for (int i = n - 2; i >= 0; i--) {
			while (h > lower && turn(hull[h - 2], hull[h - 1], points[i]) <= 0) {
				h--;
			}
			hull[h++] = points[i];
		}
		// The last point pushed is points[0] again, which already starts the hull.
		h--;
		// A fan from hull[0] turns h hull points into h-2 triangles; for example a four-point hull
		// gives two.
		for (int i = 1; i < h - 1; i++) {
			add(px(hull[0]), py(hull[0]), px(hull[i]), py(hull[i]), px(hull[i + 1]), py(hull[i + 1]), id);
		}
	}

	private static boolean hidden(Model m, int f) {
		return f < 0 || f >= m.numTriangles || m.face_alpha != null && (m.face_alpha[f] & 0xff) >= 240
				|| m.faceDrawType != null && m.faceDrawType[f] == -1;
	}

	/**
	 * Takes y before x in its arguments and passes them to inside() as x,y pairs; faces that
	 * ChambersPicking646 hides or whose winding is not positive never hit.
	 */
	public static boolean hit(Model model, int mouseX, int mouseY, int y0, int y1, int y2, int x0, int x1, int x2,
			int face, int id) {
		if (ChambersPicking646.hidden(model, face, id) || cross(x1, y1, x0, y0, x2, y2) <= 0) {
			return false;
		}
		return inside(mouseX, mouseY, x0, y0, x1, y1, x2, y2);
	}

	private static long cross(int ax, int ay, int bx, int by, int cx, int cy) {
		return ((long) bx - ax) * ((long) cy - ay) - ((long) by - ay) * ((long) cx - ax);
	}

	/**
	 * Runs a cheap bounding-box check before the cross products. A point on an edge counts as
	 * inside, either winding is accepted, and a zero-area triangle never matches.
	 */
	public static boolean inside(int qx, int qy, int ax, int ay, int bx, int by, int cx, int cy) {
		if (qx < Math.min(ax, Math.min(bx, cx)) || qx > Math.max(ax, Math.max(bx, cx))
				|| qy < Math.min(ay, Math.min(by, cy))
				|| qy > Math.max(ay, Math.max(by, cy))) {
			return false;
		}
		if (cross(ax, ay, bx, by, cx, cy) == 0) {
			return false;
		}
		long ab = cross(ax, ay, bx, by, qx, qy);
		long bc = cross(bx, by, cx, cy, qx, qy);
		long ca = cross(cx, cy, ax, ay, qx, qy);
		return ab >= 0 && bc >= 0 && ca >= 0 || ab <= 0 && bc <= 0 && ca <= 0;
	}

	// Point-in-triangle test with each edge pushed outward by roughly t pixels.
	private static boolean mesh(int qx, int qy, int ax, int ay, int bx, int by, int cx, int cy, int t) {
		if (qx < Math.min(ax, Math.min(bx, cx)) - t || qx > Math.max(ax, Math.max(bx, cx)) + t
				|| qy < Math.min(ay, Math.min(by, cy)) - t
				|| qy > Math.max(ay, Math.max(by, cy)) + t) {
			return false;
		}
		// The sign of area picks which side counts as inside, so both windings work.
		long area = cross(ax, ay, bx, by, cx, cy);
		if (area == 0) {
			return false;
		}
		long ab = cross(ax, ay, bx, by, qx, qy);
		long bc = cross(bx, by, cx, cy, qx, qy);
		long ca = cross(cx, cy, ax, ay, qx, qy);
		// Manhattan edge lengths are at least the Euclidean ones, so the allowed distance beyond
		// each edge lies between t and about 1.41t pixels.
		long ex1 = Math.abs((long) bx - ax) + Math.abs((long) by - ay);
		long ex2 = Math.abs((long) cx - bx) + Math.abs((long) cy - by);
		long ex3 = Math.abs((long) ax - cx) + Math.abs((long) ay - cy);
		return area > 0 ? ab >= -ex1 * t && bc >= -ex2 * t && ca >= -ex3 * t
				: ab <= ex1 * t && bc <= ex2 * t && ca <= ex3 * t;
	}

	/**
	 * Queries the frame begin() last opened rather than the displayed one, and fills
	 * Model.pickedTags and Model.pickedCount.
	 */
	public static int select(int x, int y) {
		return query(frame, x, y);
	}

	/**
	 * Maps screen to frame coordinates: with border 4 and scale 2, x = 104 gives 50. Each id is
	 * reported once, in the order its first matching triangle was recorded. Groups 0 and 1 get a
	 * margin of 3 pixels at scale 1 and 1 pixel at scale 2, and all other groups get 1.
	 */
	private static int query(Frame src, int x, int y) {
		if (src == null) {
			Model.pickedCount = 0;
			return 0;
		}
		int sx = (x - src.border) / src.scale;
		int sy = (y - src.border) / src.scale;
		HashSet<Integer> ids = new HashSet<>();
		int n = 0;
		int[] t = src.triangles;
		for (int i = 0; i < src.count; i += 7) {
			int id = t[i + 6];
			int group = id >>> 29 & 3;
			int r = group == 0 || group == 1 ? Math.max(1, 3 / src.scale) : 1;
			if (ids.contains(id)
					|| !mesh(sx, sy, t[i], t[i + 1], t[i + 2], t[i + 3], t[i + 4], t[i + 5], r)) {
				continue;
			}
			ids.add(id);
			if (n >= Model.pickedTags.length) {
				// Math.max keeps the new array from being empty when pickedTags starts with length
				// 0.
				Model.pickedTags = Arrays.copyOf(Model.pickedTags, Math.max(1, n * 2));
			}
			Model.pickedTags[n++] = id;
		}
		Model.pickedCount = n;
		return n;
	}

	/**
	 * Only a complete frame gains a pin, but an incomplete frame or null is still returned
	 * unpinned; each pin should be matched by one releasePinned().
	 */
	public static synchronized Object pinDisplayed() {
		Frame f = displayed;
		if (f != null && f.complete) {
			f.pins++;
		}
		return f;
	}

	/**
	 * Ignores handles that are not frames and never lets the count go below zero.
	 */
	public static synchronized void releasePinned(Object handle) {
		if (handle instanceof Frame) {
			Frame f = (Frame) handle;
			if (f.pins > 0) {
				f.pins--;
			}
		}
	}

	/**
	 * Any handle that is not a frame, null included, falls back to the current frame.
	 */
	public static int selectPinned(Object handle, int x, int y) {
		return query(handle instanceof Frame ? (Frame) handle
				: frame, x, y);
	}

	/**
	 * Picks the newest complete frame stamped at or before time, and uses it only if it is at most
	 * 100 ms older; otherwise it uses the current frame. With stamps 1000 and 1016 and time 1020,
	 * the 1016 frame is used.
	 */
	public static int selectAt(int x, int y, long time) {
		Frame best = null;
		for (Frame f : history) {
			if (f.complete && f.stamp <= time
					&& (best == null || f.stamp > best.stamp)) {
				best = f;
			}
		}
		return query(best != null && time - best.stamp <= 100L ? best : frame, x,
				y);
	}

	/**
	 * Replays a right-click against the frame that matches the click. It tries a pinned frame from
	 * Input437 first, then the frame at time clickTime, then the current one. Does nothing while an
	 * interface is active or a menu is open.
	 */
	public static void refresh(Client client) {
		if (!ready || client.clickMode3 == 0) {
			return;
		}
		try {
			if (active.getInt(client) != 0 || menu.getBoolean(client)) {
				return;
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		// The select variants fill Model.pickedTags for the saved click point. The mouse is moved
		// there while processRightClick() runs and moved back afterwards only if it is still at
		// that point, so any move made inside the call is kept.
		int liveX = client.mouseX;
		int liveY = client.mouseY;
		int clickX = client.saveClickX;
		int clickY = client.saveClickY;
		Object pinned = Input437.frame(client);
		if (pinned != null) {
			selectPinned(pinned, clickX, clickY);
		} else if (client.clickTime > 0) {
			selectAt(clickX, clickY, client.clickTime);
		} else {
			select(clickX, clickY);
		}
		client.mouseX = clickX;
		client.mouseY = clickY;
		try {
			client.processRightClick();
		} finally {
			if (client.mouseX == clickX && client.mouseY == clickY) {
				client.mouseX = liveX;
				client.mouseY = liveY;
			}
		}
	}

	/**
	 * Stores 8 ints per tile: tile x and y, then the three y values, then the three x values.
	 */
	public static void ground(int tileX, int tileY, int y0, int y1, int y2, int x0, int x1, int x2) {
		if (!ready || frame == null) {
			return;
		}
		int n = frame.groundCount;
		// The first tile of a frame snapshots the client, region base, plane and scene so that
		// groundAt() can reject a frame after any of them change.
		if (n == 0) {
			// Remember which scene the recorded tiles belong to.
			Client client = Client.instance;
			frame.groundOwner = client;
			try {
				if (client != null) {
					frame.groundBaseX = baseX.getInt(client);
					frame.groundBaseY = baseY.getInt(client);
					frame.groundPlane = plane.getInt(client);
					frame.groundScene = scene.get(client);
				}
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		if (n + 8 > frame.ground.length) {
			frame.ground = Arrays.copyOf(frame.ground, frame.ground.length * 2);
		}
		int[] g = frame.ground;
		g[n++] = tileX;
		g[n++] = tileY;
		g[n++] = y0;
		g[n++] = y1;
		g[n++] = y2;
		g[n++] = x0;
		g[n++] = x1;
		g[n++] = x2;
		frame.groundCount = n;
	}

	/**
	 * Uses the handle if it is a frame, otherwise the displayed one. It returns null for
	 * incomplete frames, for a changed scene and for points above or left of the border, where
	 * integer division would round toward zero. When tiles overlap, the last recorded tile wins.
	 */
	public static int[] groundAt(Object handle, int x, int y) {
		Frame f = handle instanceof Frame ? (Frame) handle : displayed;
		if (f == null || !f.complete) {
			return null;
		}
		Client client = Client.instance;
		try {
			if (client == null || client != f.groundOwner || baseX.getInt(client) != f.groundBaseX
					|| baseY.getInt(client) != f.groundBaseY || plane.getInt(client) != f.groundPlane
					|| scene.get(client) != f.groundScene) {
				return null;
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		if (x < f.border || y < f.border) {
			return null;
		}
		int sx = (x - f.border) / f.scale;
		int sy = (y - f.border) / f.scale;
		int tileX = -1;
		int tileY = -1;
		for (int i = 0; i < f.groundCount; i += 8) {
			int[] g = f.ground;
			if (inside(sx, sy, g[i + 5], g[i + 2], g[i + 6], g[i + 3], g[i + 7], g[i + 4])) {
				tileX = g[i];
				tileY = g[i + 1];
			}
		}
		return tileX < 0 ? null : new int[]{tileX, tileY};
	}

	public static int tileCoordinate(int x) {
		return x + (Client.frameMode == Client.ScreenMode.FIXED ? 0 : 4);
	}

	/**
	 * Turns the y-first arguments into the x,y pairs that inside() takes.
	 */
	public static boolean tile(int mouseX, int mouseY, int y0, int y1, int y2, int x0, int x1, int x2) {
		return ClickAccuracy414.inside(mouseX, mouseY, x0, y0, x1, y1, x2, y2);
	}

	/**
	 * Starts with room for 4096 triangles of 7 ints and 2048 tiles of 8 ints; pins counts the
	 * callers holding this frame.
	 */
	private static final class Frame {
		int[] triangles = new int[28672];
		int count;
		int scale;
		int border;
		int[] ground = new int[16384];
		int groundCount;
		int groundBaseX;
		int groundBaseY;
		int groundPlane;
		Object groundScene;
		Client groundOwner;
		long stamp;
		boolean complete;
		int pins;
	}
}
