/*
 * Tracks plinko balls announced through object packets for each client and region, then inserts a
 * rotating hopper, an optional sign model and one ball model per live slot into the scene graph on
 * each frame, using a scene insertion method found by reflection. packet() fills a State whose
 * Slot grid is keyed by face and stream tile. render() turns each slot into a pose interpolated
 * between board nodes, expires stale slots and records the poses past node 2 in State.frame.
 * paintSoftware() reads that frame afterwards to repaint the visible balls, plus the pegs that sit
 * in front of them, in far-to-near order. skipBall() lets the model pass drop ball models that the
 * board solids hide from the position last given to camera(). The packet, render and paint entry
 * points are synchronized on the class, and State is rebuilt whenever the region base, plane or
 * scene changes.
 */
package com.bribevex.expansion;

import com.dravatra.hd.HdRuntime;
import com.bribevex.Client;
import com.bribevex.entity.model.Model;
import com.bribevex.scene.SceneGraph;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/** Plinko ball motion, scene insertion and software overlay painting. */
public final class PlinkoMotion714 {
    private PlinkoMotion714() {
    }

    // ---- launch controls and derived streams ----
    public static final int[][] FACES = {
            {3687, 2967}, {3685, 2969}, {3687, 2971}, {3689, 2969}
    };
    /**
     * Sixteen stream indices per face, while stream() indexes OFFSETS by stake / 2, so each pair
     * of stakes (0 and 1, 2 and 3, and so on) shares one tile; packet() tells them apart by opcode
     * parity.
     */
    public static final int STREAMS = FACES.length * 4;
    /**
     * Packet id that removes the slot on a matched stream tile, whatever the stream index.
     */
    public static final int CLEAR = 64294;
    public static final int EXTRA_LIFT = 24;
    static final int FIRST = 64000;
    /**
     * Ids FIRST to FIRST + 287 carry a colour and a target node: 288 is 6 colours times 48 nodes,
     * decoded by / 48 and % 48 in packet().
     */
    static final int COUNT = 288;
    /**
     * Tile offsets from the board centre for face 0, indexed by stake / 2; stream() rotates them
     * for the other faces.
     */
    static final int[][] OFFSETS = {{0, -2}, {-1, -2}, {1, -2}, {-1, -1}, {0, -1}, {-2, -3}, {-1, -3}, {0, -3}};

    /**
     * Rotates the face-0 offset by a quarter turn per face, mapping (x, y) to (y, -x). For
     * example, face 1 with stake 0 turns (0, -2) into (-2, 0), giving tile (3685, 2969), which is
     * FACES[1].
     */
    public static int[] stream(int face, int stake) {
        if (face < 0 || face >= FACES.length || stake < 0 || stake >= STREAMS) throw new IllegalArgumentException();
        int x = OFFSETS[stake / 2][0], y = OFFSETS[stake / 2][1];
        for (int turns = 0; turns < face; turns++) { int next = x; x = y; y = -next; }
        return new int[] {3687 + x, 2969 + y};
    }
    /**
     * Resolved once during class initialisation, so an absent or ambiguous signature fails the
     * first use of this class instead of a later frame.
     */
    private static final Method INSERT = insertMethod();

    /** Finds the scene graph's tile-addressed object insertion method by its signature. */
    private static Method insertMethod() {
        // Matches on shape alone: a boolean return, 13 parameters, eight ints, a parameter that
        // accepts a Model, then int, boolean, int and byte.
        Method selected = null;
        for (Method method : SceneGraph.class.getDeclaredMethods()) {
            Class<?>[] p = method.getParameterTypes();
            if (method.getReturnType() != Boolean.TYPE || p.length != 13 || !p[8].isAssignableFrom(Model.class)
                    || p[9] != Integer.TYPE || p[10] != Boolean.TYPE || p[11] != Integer.TYPE || p[12] != Byte.TYPE) continue;
            boolean intsBeforeModel = true;
            for (int i = 0; i < 8; i++) intsBeforeModel &= p[i] == Integer.TYPE;
            if (!intsBeforeModel) continue;
            // More than one candidate is refused, so the call cannot silently land on the wrong
            // overload.
            if (selected != null) throw new IllegalStateException("Ambiguous native scene insertion");
            selected = method;
        }
        if (selected == null) throw new IllegalStateException("Native tile-addressed scene insertion missing");
        selected.setAccessible(true);
        return selected;
    }

    /**
     * Converts the stream's world tile to region-local coordinates by subtracting the base, then
     * inserts the model at the fine position x, z, y with a 1x1 footprint and 0 where the hopper
     * passes its angle. It returns the scene's own boolean, which render() counts.
     */
    private static boolean insert(
            State s, int face, int stake, int x, int z, int y, Model m) {
        int[] t = stream(face, stake);
        try {
            return (Boolean) INSERT.invoke(s.scene, 0, t[0] - s.bx, t[1] - s.by, 1, 1, x, z, y, m, 0, true, -1, (byte) 0);
        } catch (ReflectiveOperationException e) { throw new IllegalStateException("Plinko temporary scene insertion", e); }
    }

    /** Duration of one node-to-node move. */
    static final long DURATION = 600_000_000L;
    /**
     * A slot whose last packet is more than 4.5 s older than the render time is dropped by
     * render().
     */
    static final long EXPIRY = 4_500_000_000L;

    static final Field BX = field("regionBaseX");
    static final Field BY = field("regionBaseY");
    static final Field PLANE = field("plane");
    static final Field SCENE = field("scene");
    static final Field LOAD = field("loadingStage");
    /**
     * Keyed weakly by Client, so a client that is no longer referenced does not keep its state
     * alive.
     */
    static final Map<Client, State> STATES = new WeakHashMap<>();

    /**
     * True only while paintSoftware() is rendering; it blocks re-entry and stops skipBall() from
     * hiding board balls during that pass.
     */
    static boolean softwarePaint;

    /**
     * One ball: colour 0 to 5, the node it is moving to, the node it left, the nanoTime its move
     * began and the nanoTime of its last packet.
     */
    static final class Slot {
        int color;
        int node;
        int from;
        long down;
        long seen;
        /** Offset from the previous pose when the target node changed, faded out over the move. */
        double[] blend;
    }

    /**
     * A model together with its face-rotated position relative to the board centre, as computed by
     * position().
     */
    static final class Pose {
        final Model model;
        final double[] p;

        Pose(Model m, double[] p) {
            model = m;
            this.p = p;
        }
    }

    /**
     * Per-client snapshot tied to one region base, plane and scene. sign is -1 when no sign is
     * shown, and balls is indexed by face, then stream.
     */
    static final class State {
        int bx;
        int by;
        int plane;
        int sign = -1;
        SceneGraph scene;
        final Slot[][] balls = new Slot[FACES.length][STREAMS];
        final List<Pose> frame = new ArrayList<>(64);
    }

    /** 24 seconds per full revolution. */
    private static final long HOPPER_PERIOD = 24_000_000_000L;
    /**
     * floorMod keeps negative times in range; the result runs from 0 to 2047. For example, 6 s
     * gives 6e9 * 2048 / 24e9 = 512, a quarter turn, and the product stays well inside a long.
     */
    public static int hopperAngle(long now) {
        return (int) (Math.floorMod(now, HOPPER_PERIOD) * 2048L / HOPPER_PERIOD);
    }

    private static SceneGraph cameraScene;
    private static int cameraX;
    private static int cameraY;
    private static int cameraZ;

    /**
     * The parameters arrive as x, z, y but are stored by axis; skipBall() uses them only when the
     * scene matches the current state's scene.
     */
    public static void camera(SceneGraph scene, int x, int z, int y) {
        cameraScene = scene;
        cameraX = x;
        cameraY = y;
        cameraZ = z;
    }

    /**
     * Places the hopper at the centre of region-local tile (x, z), that is tile * 128 + 64, at
     * height -694 and rotated by hopperAngle(now).
     */
    private static boolean insertHopper(State s, int x, int z, long now) {
        try {
            return (Boolean) INSERT.invoke(
                    s.scene,
                    0,
                    x,
                    z,
                    1,
                    1,
                    x * 128 + 64,
                    z * 128 + 64,
                    -694,
                    CasinoModels714.hopper(),
                    hopperAngle(now),
                    true,
                    -1,
                    (byte) 0);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Plinko hopper scene insertion", e);
        }
    }

    /**
     * A missing field fails class initialisation through ExceptionInInitializerError.
     */
    static Field field(String name) {
        try {
            Field field = Client.class.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Reflection failures become unchecked IllegalStateException, so callers need no checked
     * handling.
     */
    static int val(Field field, Client client) {
        try {
            return field.getInt(client);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static SceneGraph scene(Client client) {
        try {
            return (SceneGraph) SCENE.get(client);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Re-reads the base, plane and scene on every call. Any difference replaces the State, which
     * discards every ball and the sign, because slots are located by world tile through the old
     * base.
     */
    static State state(Client client) {
        int bx = val(BX, client);
        int by = val(BY, client);
        int plane = val(PLANE, client);
        SceneGraph scene = scene(client);
        State state = STATES.get(client);
        if (state == null
                || state.scene != scene
                || state.bx != bx
                || state.by != by
                || state.plane != plane) {
            state = new State();
            state.bx = bx;
            state.by = by;
            state.plane = plane;
            state.scene = scene;
            STATES.put(client, state);
        }
        return state;
    }

    /**
     * Returns true when the object packet was consumed here. Only flags 0 with either type 3 and
     * op 22 or type 2 and op 10 are examined, and only on plane 0.
     */
    public static synchronized boolean packet(
            Client client, int id, int scale, int type, int y, int op, int flags, int x) {
        if (flags != 0 || !((type == 3 && op == 22) || (type == 2 && op == 10))) return false;
        State state = state(client);
        if (state.plane != 0) return false;
        // At the board centre, with scale 0, ids 64288 to 64293 set sign 0 to 5; a negative id
        // clears the sign only if one is set, so otherwise it falls through to the stream checks.
        if (type == 3 && op == 22 && scale == 0 && state.bx + x == 3687 && state.by + y == 2969) {
            if (id >= 64288 && id < 64294) {
                state.sign = id - 64288;
                return true;
            }
            if (id < 0 && state.sign >= 0) {
                state.sign = -1;
                return true;
            }
        }
        // scale doubles as the face index, and op 22 searches even stream indices while op 10
        // searches odd ones. For example, op 22 at (3687, 2967) on face 0 matches stream 0.
        int face = scale;
        if (face < 0 || face >= FACES.length) return false;
        int found = -1;
        for (int i = op == 22 ? 0 : 1; i < STREAMS; i += 2) {
            int[] t = stream(face, i);
            if (state.bx + x == t[0] && state.by + y == t[1]) { found = i; break; }
        }
        if (found < 0) return false;
        Slot slot = state.balls[face][found];
        if (id == CLEAR) {
            state.balls[face][found] = null;
            return true;
        } else if (id < 0) {
            if (found >= 2) return false;
            state.balls[face][found] = null;
            return slot != null;
        } else if (id >= FIRST && id < FIRST + COUNT) {
            long now = System.nanoTime();
            // For example, id 64100 gives offset 100, which is colour 2 and target node 4.
            int color = (id - FIRST) / 48;
            int target = (id - FIRST) % 48;
            // A missing slot, a colour change or a target behind the current node starts a fresh
            // ball at rest on that node; the same target again only refreshes seen.
            if (slot == null || slot.color != color || target < slot.node) {
                slot = new Slot();
                slot.color = color;
                slot.node = slot.from = target;
                slot.down = now;
                state.balls[face][found] = slot;
            } else if (target != slot.node) {
                // Captured before from and node change. To is the resting point of the old node,
                // which is also the new move's start, so at progress 0 the pose equals the
                // previous pose.
                double[] from = pose(face, slot, now);
                double[] to = position(face, slot.node, slot.node, 1);
                slot.from = slot.node;
                slot.node = target;
                slot.down = now;
                // Keep the offset from the current pose so the ball eases into the new move.
                slot.blend = new double[] {from[0] - to[0], from[1] - to[1], from[2] - to[2]};
            }
            slot.seen = now;
            return true;
        }
        return false;
    }

    /** Ball coordinates part way between two state nodes, rotated to the given face. */
    public static double[] position(int face, int from, int to, double progress) {
        // Nodes index BallNodes714.P and must be 0 to 47; progress is clamped to 0 to 1.
        if (face < 0 || face >= FACES.length || from < 0 || from >= 48 || to < 0 || to >= 48)
            throw new IllegalArgumentException();
        double k = Math.max(0, Math.min(1, progress));
        int[] a = BallNodes714.P[from];
        int[] b = BallNodes714.P[to];
        double x, y, z;
        // Entering a node at 39 or above takes two legs. The first 65% runs straight to the
        // target's x at y -108 and z -358, and the rest drops y and z to the target. For example,
        // k = .8 gives u = .15 / .35, about .43, into the second leg.
        if (to >= 39 && from < 39) {
            double dropX = b[0];
            double startZ = -108, slotZ = -358;
            if (k < .65) {
                double u = k / .65;
                x = a[0] + (dropX - a[0]) * u;
                y = a[1] + (startZ - a[1]) * u;
                z = a[2] + (slotZ - a[2]) * u;
            } else {
                double u = (k - .65) / .35;
                x = dropX;
                y = startZ + (b[1] - startZ) * u;
                z = slotZ + (b[2] - slotZ) * u;
            }
        } else {
            // Moves between distinct nodes below 39, starting at node 3 or later, follow a sine
            // arc: at k = .5 x overshoots by .29 of the step, and y and z sit 3 units lower.
            double bounce = from >= 3 && from != to && to < 39 ? Math.sin(Math.PI * k) : 0;
            x = a[0] + (b[0] - a[0]) * (k + .29 * bounce);
            y = a[1] + (b[1] - a[1]) * k - 3.0 * bounce;
            z = a[2] + (b[2] - a[2]) * k - 3.0 * bounce;
        }
        // Rotate from face 0 to the selected face.
        for (int turns = 0; turns < face; turns++) {
            double next = x;
            x = z;
            z = -next;
        }
        // The 24-unit lift is undone by visibleFrom() when it tests the body.
        return new double[] {x, y - 24.0, z};
    }

    /**
     * For example, 300 ms into a move gives progress 0.5, so the blend offset is weighted by (1 -
     * .5)^2 = .25.
     */
    private static double[] pose(int face, Slot slot, long now) {
        double progress = Math.max(0, Math.min(1, (now - slot.down) / (double) DURATION));
        double[] result = position(face, slot.from, slot.node, progress);
        if (slot.blend != null) {
            // Fade the offset out quadratically.
            // Toward the end the ball is nearly locked to the state node.
            double settle = 1 - progress;
            double resistance = settle * settle;
            for (int i = 0; i < 3; i++) result[i] += resistance * slot.blend[i];
        }
        return result;
    }

    public static synchronized int signPhase(Client client) {
        return state(client).sign;
    }

    public static long motionDuration() {
        return DURATION;
    }

    /**
     * Counts expired slots as well until render() prunes them.
     */
    public static synchronized int active(Client client) {
        State s = state(client);
        int n = 0;
        for (Slot[] row : s.balls) for (Slot slot : row) if (slot != null) ++n;
        return n;
    }

    public static synchronized void populate(Client client) {
        render(client, System.nanoTime());
    }

    public static synchronized int render(Client client, long now) {
        // Only when loading stage is 2 and plane is 0. The board centre must be 3..100 tiles into
        // the region, and the object two tiles down-left must carry the expected id in its uid
        // (read through ContentLimits639.objectFromTag).
        if (val(LOAD, client) != 2 || val(PLANE, client) != 0) return 0;
        State s = state(client);
        if (s.scene == null) return 0;
        // Region-local tile of the board centre; the limits keep the hopper and the tiles two
        // steps down-left within the region.
        int cx = 3687 - s.bx;
        int cy = 2969 - s.by;
        if (cx < 3 || cy < 3 || cx > 100 || cy > 100
                || com.bribevex.raids.ContentLimits639.objectFromTag(s.scene.getGameObjectUid(0, cx - 2, cy - 2)) != 32649) {
            return 0;
        }
        // Cleared here so paintSoftware() only sees the poses from the latest render.
        s.frame.clear();
        if (!insertHopper(s, cx, cy, now)) throw new IllegalStateException("Plinko hopper has no scene slot");
        if (s.sign >= 0) {
            try {
                // The sign shares the centre tile, at height -40, the same level PlinkoPad713
                // flattens the ground to.
                if (!(Boolean) INSERT.invoke(
                        s.scene, 0, cx, cy, 1, 1, cx * 128 + 64, cy * 128 + 64, -40, CasinoModels714.sign(s.sign),
                        0, true, -1, (byte) 0))
                    throw new IllegalStateException("Marquee scene slot");
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Marquee scene insertion", e);
            }
        }
        int count = 0;
        for (int face = 0; face < FACES.length; ++face) {
            for (int i = 0; i < STREAMS; ++i) {
                Slot slot = s.balls[face][i];
                if (slot == null) continue;
                if (now - slot.seen > EXPIRY) {
                    s.balls[face][i] = null;
                    continue;
                }
                double[] p = pose(face, slot, now);
                // Fine coordinates measured from the centre of the board's centre tile.
                int wx = cx * 128 + 64 + (int) Math.round(p[0]);
                int wz = cy * 128 + 64 + (int) Math.round(p[2]);
                int wy = -40 + (int) Math.round(p[1]);
                // Balls at nodes 0 to 2 use models 0 to 5; from node 3 on they use models 6 to 11.
                Model model = CasinoModels714.ball(
                        slot.color + (slot.node < 3 ? 0 : 6));
                if (insert(s, face, i, wx, wz, wy, model)) ++count;
                // Only balls past node 3's threshold go into the software overlay frame.
                if (slot.node >= 3) s.frame.add(new Pose(model, p));
            }
        }
        return count;
    }

    /** Whether a ball model should be skipped because the board hides it from the camera. */
    public static boolean skipBall(Model model, int x, int y, int z) {
        // Models that are not balls are never skipped here.
        if (!CasinoModels714.isBall(model)) return false;
        // Outside the software overlay pass, board balls are left to the HD renderer.
        if (!softwarePaint && !HdRuntime.skipRaster() && CasinoModels714.isBoardBall(model)) return true;
        Client client = Client.instance;
        if (client == null) return false;
        State state = state(client);
        if (cameraScene != state.scene || state.plane != 0) return false;
        // Camera position relative to the board centre, with y raised by 40 to match the -40 base
        // height used by render(); x, y, z are added to it to get the ball's point.
        double rx = cameraX - ((3687 - state.bx) * 128 + 64);
        double ry = cameraY + 40;
        double rz = cameraZ - ((2969 - state.by) * 128 + 64);
        return !visibleSphere(rx, ry, rz, new double[] {rx + x, ry + y, rz + z},
                CasinoModels714.isBoardBall(model) ? 9 : 7);
    }

    /**
     * Clips the segment from eye to target, parameter 0 to 0.985, against a convex solid given as
     * half-spaces n.p <= d. The shortened end keeps the target's own surface from counting. A ray
     * parallel to a plane misses if it starts outside that plane; otherwise entering planes raise
     * start, leaving planes lower end, and a hit needs start <= end.
     */
    private static boolean intersects(double[] eye, double[] target, double[][] planes) {
        double start = 0;
        double end = 0.985;
        for (double[] p : planes) {
            double before = p[0] * eye[0] + p[1] * eye[1] + p[2] * eye[2] - p[3];
            double delta = p[0] * (target[0] - eye[0]) + p[1] * (target[1] - eye[1]) + p[2] * (target[2] - eye[2]);
            if (Math.abs(delta) < 1.0e-10) {
                if (before > 0) return false;
            } else {
                double edge = -before / delta;
                if (delta > 0) end = Math.min(end, edge);
                else {
                    start = Math.max(start, edge);
                }
                if (start > end) return false;
            }
        }
        return end >= 0 && start <= 0.985;
    }

    /**
     * The BODY side planes make the half-width equal to SLOPE * y + INTERCEPT: 320 at y = -100,
     * narrowing to 40 at y = -432, the body's y limits.
     */
    private static final double SLOPE = 0.8433734939759037;
    private static final double INTERCEPT = 404.3373493975904;

    private static final double[][] BODY = {
        {1.0, -SLOPE, 0.0, INTERCEPT}, {-1.0, -SLOPE, 0.0, INTERCEPT}, {0.0, -SLOPE, 1.0, INTERCEPT},
        {0.0, -SLOPE, -1.0, INTERCEPT}, {0.0, 1.0, 0.0, -100.0}, {0.0, -1.0, 0.0, 432.0}
    };
    /**
     * A box with |x| and |z| up to 320 and y from -124 to 0.
     */
    private static final double[][] BASE = {
        {1.0, 0.0, 0.0, 320.0}, {-1.0, 0.0, 0.0, 320.0}, {0.0, 0.0, 1.0, 320.0},
        {0.0, 0.0, -1.0, 320.0}, {0.0, 1.0, 0.0, 0.0}, {0.0, -1.0, 0.0, 124.0}
    };

    /** The body is tested with both ends of the sight line raised by 24 units. */
    public static boolean visibleFrom(double x, double y, double z, double[] target) {
        double[] eye = {x, y, z};
        return !intersects(new double[] {x, y + 24.0, z}, new double[] {target[0], target[1] + 24.0, target[2]}, BODY)
                && !intersects(eye, target, BASE);
    }

    /**
     * The centre and six points at 0.8 * radius along each axis must all be visible; radius 9
     * gives points 7.2 units away.
     */
    public static boolean visibleSphere(double x, double y, double z, double[] centre, int radius) {
        if (!visibleFrom(x, y, z, centre)) return false;
        double reach = radius * 0.8;
        for (int axis = 0; axis < 3; ++axis) {
            for (int sign : new int[] {-1, 1}) {
                double[] edge = centre.clone();
                edge[axis] += sign * reach;
                if (!visibleFrom(x, y, z, edge)) return false;
            }
        }
        return true;
    }

    /**
     * Four faces of 8 rows, each row holding row + 1 pegs: 36 pegs per face, 144 in all. Depth
     * follows height, so row 0 (y = -408) sits near z = -63 and row 7 (y = -107) near z = -317,
     * before rotation and the 40-unit drop.
     */
    private static double[][] pegs() {
        double[][] result = new double[144][3];
        int n = 0;
        for (int side = 0; side < FACES.length; ++side) {
            for (int row = 0; row < 8; ++row) {
                for (int peg = 0; peg <= row; ++peg) {
                    double y = -408 + 43 * row;
                    double x = (2 * peg - row) * 32;
                    double t = Math.max(0, Math.min(1, (y + 420) / 332.0));
                    double z = -(40.0 + 280.0 * t) - 13.0;
                    for (int turns = 0; turns < side; ++turns) {
                        double next = x;
                        x = z;
                        z = -next;
                    }
                    result[n++] = new double[] {x, y - 4.0 - 12.0 - 24.0, z};
                }
            }
        }
        return result;
    }

    static final double[][] PEGS = pegs();

    /**
     * Offsets the point by the camera offsets, turns it with the sx/sy pair and then the sin/cos
     * pair as fixed-point factors over 65536, and divides by depth floored at 50. Returns screen
     * x, screen y and the unclamped depth.
     */
    static double[] projection(
            double[] p, int ox, int y, int oz, int sin, int cos, int sx, int sy) {
        double x = p[0] + ox;
        double py = p[1] + y;
        double z = p[2] + oz;
        double x1 = (z * sx + x * sy) / 65536.0;
        double z1 = (z * sy - x * sx) / 65536.0;
        double y1 = (py * sin + z1 * cos) / 65536.0;
        double d = Math.max(y1, 50);
        return new double[] {x1 / d, (py * cos - z1 * sin) / 65536.0 / d, y1};
    }

    static void foregroundPegs(
            List<Pose> balls, int ox, int y, int oz, int sin, int cos, int sx, int sy) {
        if (balls.isEmpty()) return;
        // Copied because pegs are appended to balls while iterating, and only the original balls
        // are projected.
        List<Pose> ballCopy = new ArrayList<>(balls);
        double[][] ballScreen = new double[ballCopy.size()][];
        for (int i = 0; i < ballCopy.size(); ++i)
            ballScreen[i] = projection(ballCopy.get(i).p, ox, y, oz, sin, cos, sx, sy);
        for (double[] peg : PEGS) {
            boolean near = false;
            for (Pose ball : ballCopy) {
                // Cheap box prefilter: a peg is considered only when it lies within 90 units of
                // some ball on every axis.
                if (Math.abs(peg[0] - ball.p[0]) < 90 && Math.abs(peg[1] - ball.p[1]) < 90
                        && Math.abs(peg[2] - ball.p[2]) < 90) {
                    near = true;
                    break;
                }
            }
            if (!near || !visibleFrom(-ox, -y, -oz, peg)) continue;
            double[] nail = projection(peg, ox, y, oz, sin, cos, sx, sy);
            if (nail[2] < 50) continue;
            for (double[] ball : ballScreen) {
                // A peg is added once it is nearer than a ball and its projected disc (6 / depth)
                // overlaps the ball's disc (9 / depth).
                if (ball[2] < 50 || nail[2] >= ball[2]) continue;
                double radius = 6.0 / nail[2] + 9.0 / ball[2];
                double dx = nail[0] - ball[0], dy = nail[1] - ball[1];
                if (dx * dx + dy * dy <= radius * radius) {
                    balls.add(new Pose(CasinoModels714.peg(), peg));
                    break;
                }
            }
        }
    }

    /** Paints the visible flying balls and the pegs in front of them through the software model path. */
    public static synchronized void paintSoftware(int depth, int sin, int cos, int sx, int sy, int ox, int y, int oz, int tile) {
        // Skips re-entry from renderAtPoint, any depth other than 0, a tile that is not the board
        // object and frames where HD skips rasterising.
        if (softwarePaint || depth != 0 || com.bribevex.raids.ContentLimits639.objectFromTag(tile) != 32649 || HdRuntime.skipRaster()) return;
        Client client = Client.instance;
        if (client == null || val(LOAD, client) != 2 || val(PLANE, client) != 0) return;
        State s = state(client);
        if (s.frame.isEmpty()) return;
        List<Pose> visible = new ArrayList<>(64);
        for (Pose ball : s.frame)
            if (visibleSphere(-ox, -y, -oz, ball.p, 9)) visible.add(ball);
        foregroundPegs(visible, ox, y, oz, sin, cos, sx, sy);
        // Sorted by descending depth, so farther models paint first and nearer balls and pegs
        // cover them.
        visible.sort((a, b) -> Double.compare(depth(b.p, ox, y, oz, sin, cos, sx, sy), depth(a.p, ox, y, oz, sin, cos, sx, sy)));
        softwarePaint = true;
        try {
            for (Pose ball : visible)
                ball.model.renderAtPoint(
                        0,
                        sin,
                        cos,
                        sx,
                        sy,
                        ox + (int) Math.round(ball.p[0]),
                        y + (int) Math.round(ball.p[1]),
                        oz + (int) Math.round(ball.p[2]),
                        -1);
        } finally {
            // Reset in finally, so an exception during rendering does not leave skipBall() in
            // overlay mode.
            softwarePaint = false;
        }
    }

    /**
     * Same depth as the y1 value computed in projection(), without the floor at 50.
     */
    private static double depth(
            double[] p, int ox, int y, int oz, int sin, int cos, int sx, int sy) {
        return ((p[1] + y) * sin + ((p[2] + oz) * sy - (p[0] + ox) * sx) / 65536.0 * cos)
                / 65536.0;
    }
}
