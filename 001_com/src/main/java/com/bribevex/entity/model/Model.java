/*
 * A triangle mesh with its whole pipeline. Packed data is registered and decoded; meshes are
 * merged, copied, grouped by label and moved by animation frames. Faces are lit into per-corner
 * HSL, then projected and drawn in software in depth order with mouse picking. The per-vertex
 * scratch arrays (camera_vertex_*, projected_vertex_*) and the depth and priority lists are static
 * and shared by every model. render or renderSingle fills them and drawFaces and drawFace read
 * them back, so one model's projection must be drawn before the next model is projected. A body
 * runs getModel or merge, then skin, lighting and calculateDistances; its copies then take
 * applyTransform and render.
 */
package com.bribevex.entity.model;

import com.bribevex.cache.FileStore;
import com.bribevex.cache.anim.Frame;
import com.bribevex.cache.anim.FrameBase;
import com.bribevex.draw.Rasterizer2D;
import com.bribevex.draw.Rasterizer3D;
import com.bribevex.expansion.AstralWarden594;
import com.bribevex.expansion.PlinkoMotion714;
import com.bribevex.expansion.RobeFabric491;
import com.bribevex.raids.ContentLimits639;
import com.bribevex.expansion.FeroxGatePick462;
import com.bribevex.scene.SceneGraph;
import com.dravatra.hd.HdRuntime;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

/**
 * A triangle mesh. Colours are 16-bit HSL (triangleColours, before lighting; faceHslA/B/C after
 * light(), faceHslC -1 = flat face). faceDrawType per face: -1 hidden, else low bits 0 Gouraud,
 * 1 flat, 2/3 textured (texture[f] = texture id). face_alpha is transparency (0 opaque, 255
 * invisible). vertexVSkin / triangleTSkin are the frame labels that skin() groups into
 * vertexGroups / faceGroups for applyTransform.
 *
 * Model data format (registered by register, decoded by getModel; no other layout is fixed by
 * the callers), big-endian: u16 vertex count, u16 face count; per vertex s16 x, s16 y, s16 z,
 * u8 label; per face u16 a, u16 b, u16 c, u16 colour (HSL, or texture id for types 2/3), u8 alpha,
 * u8 priority, u8 type (255 = hidden), u8 label; nothing after. Gzip-compressed data is accepted.
 */
public class Model {
    /** Registered model data by id; grown in place by callers (reflection). */
    public static byte[][] modelHeader = new byte[100_000][];
    /** The cache's model store, when a cache is present: ids without registered data come from it. */
    public static FileStore modelStore;
    public static boolean pickFrameComplete;
    /** Mouse position inside the game view for the picking pass (FpsScene halves it for half-size renders). */
    public static int pickX;
    public static int pickY;
    public static int pickedCount;
    /**
     * Face counts for priorities 0 to 11. drawFaces clamps any higher priority to 11.
     */
    public static int[] priorityFaceCounts = new int[12];
    public static int[] anIntArray1676 = new int[2000];
    public static int[] pickedTags = new int[1000];
    /**
     * Per priority, the faces in far-to-near order, up to 2000 per level.
     */
    public static int[][] priorityFaces = new int[12][2000];
    /**
     * Camera-space coordinates of each vertex from the last projection. Textured faces read them.
     */
    public static double[] camera_vertex_x = new double[4096];
    public static double[] camera_vertex_y = new double[4096];
    public static double[] camera_vertex_z = new double[4096];
    /**
     * Number of faces in each depth bucket during drawFaces. Its length of 1600 caps the bucket
     * count.
     */
    public static int[] depthListIndices = new int[1600];
    public static int[][] faceLists = new int[1600][];
    public static int[] hasAnEdgeToRestrict = new int[4096];
    public static int[] outOfReach = new int[4096];
    /**
     * Screen position of each vertex from the last projection. An x of -5000 marks a vertex nearer
     * than depth 50, and any face using it is skipped.
     */
    public static int[] projected_vertex_x = new int[4096];
    public static int[] projected_vertex_y = new int[4096];
    public static int[] projected_vertex_z = new int[4096];
    public int[] alsoVertexNormals;
    public int[][] animayaGroups;
    public int[][] animayaScales;
    public boolean astralWarden594;
    public boolean legacyPlayerPriorityCompat;
    public int diagonal3DAboveOrigin;
    public int[] face_alpha;
    public int face_priority;
    public byte[] face_render_priorities;
    public int[] faceDrawType;
    public int[][] faceGroups;
    public int[] faceHslA;
    public int[] faceHslB;
    public int[] faceHslC;
    public int[] facePointA;
    public int[] facePointB;
    public int[] facePointC;
    public boolean fits_on_single_square;
    public int maximumXVertex;
    public int maximumYVertex;
    public int maximumZVertex;
    public int maxRenderDepth;
    public int maxVertexDistanceXZPlane;
    public int minimumXVertex;
    public int minimumZVertex;
    public int modelBaseY;
    public int numberOfTexturesFaces;
    public int numTriangles;
    public int numVertices;
    public short[] texture;
    public byte[] texture_coordinates;
    public byte[] texture_type;
    public short[] textures_face_a;
    public short[] textures_face_b;
    public short[] textures_face_c;
    public short[] triangleColours;
    public int[] triangleTSkin;
    public int[][] vertexGroups;
    public VertexNormal[] vertexNormals;
    public int[] vertexVSkin;
    public int[] vertexX;
    public int[] vertexY;
    public int[] vertexZ;

    /** Picking: models drawn this frame whose faces contain (pickX, pickY) add their uid here
     *  (FpsScene halves the point for its half-size pass).
     *  uid = ((long) id << 32) | (kind << 28) | (y << 14) | x; kind 0 object, 1 player, 2 npc, 3 ground item.
     *  renderAtPoint takes either this long uid or the packed int tag the hooks use
     *  (x | y << 7 | id << 14 | kind << 29, kind 0 player, 1 npc, 2 object, 3 ground item): see tagOf/uidOf. */
    public static boolean pickingEnabled;
    /**
     * Number of uids in hoveredUids. drawFaces adds at most one per model draw and stops at the
     * array's 1000 entries. The count is not reset in this class.
     */
    public static int hoveredCount;
    public static long[] hoveredUids = new long[1000];

    /** An empty model (no vertices or faces) for callers that fill the arrays themselves. */
    public Model(boolean unused) {
    }

    private Model() {
    }

    /** Merges the first count parts (null parts are skipped) into one unlit model. */
    public Model(int count, Model[] parts) {
        // Only the first count entries are merged. With a 12-slot array and count 3, entries 3 to
        // 11 are ignored.
        merge(Arrays.copyOf(parts, Math.min(count, parts.length)), false);
        CapeDepthBuffer.merge(this, parts);
    }

    /** Merges lit parts, keeping their lit face colours. */
    public Model(Model[] parts) {
        merge(parts, true);
        CapeDepthBuffer.merge(this, parts);
    }

    /**
     * Copy for editing: each flag true shares that data with the source, false gives this copy its
     * own arrays: colours (triangleColours, texture), alpha (face_alpha), vertices (x, y, z).
     * Faces, labels, groups and lit colours are shared.
     */
    public Model(boolean shareColours, boolean shareAlpha, boolean shareVertices, Model model) {
        // copyFrom copies references, so any array not replaced below stays shared: editing it on
        // the copy also changes the source.
        copyFrom(model);
        if (!shareVertices) {
            vertexX = clone(model.vertexX);
            vertexY = clone(model.vertexY);
            vertexZ = clone(model.vertexZ);
        }
        if (!shareColours) {
            triangleColours = model.triangleColours == null ? null : model.triangleColours.clone();
            texture = model.texture == null ? null : model.texture.clone();
        }
        if (!shareAlpha) face_alpha = clone(model.face_alpha);
        CapeDepthBuffer.copy(this, model);
    }

    /** Copy of a lit model for drawing: own vertices when copyVertices, own alpha when copyAlpha. */
    public Model(boolean copyVertices, boolean copyAlpha, Model model) {
        // The flags mean the opposite of the four-argument constructor: true here gives the copy
        // its own array.
        copyFrom(model);
        if (copyVertices) {
            vertexX = clone(model.vertexX);
            vertexY = clone(model.vertexY);
            vertexZ = clone(model.vertexZ);
        }
        if (copyAlpha) face_alpha = clone(model.face_alpha);
        CapeDepthBuffer.copy(this, model);
    }

    private static int[] clone(int[] array) {
        return array == null ? null : array.clone();
    }

    private void copyFrom(Model m) {
        numVertices = m.numVertices;
        numTriangles = m.numTriangles;
        vertexX = m.vertexX;
        vertexY = m.vertexY;
        vertexZ = m.vertexZ;
        facePointA = m.facePointA;
        facePointB = m.facePointB;
        facePointC = m.facePointC;
        triangleColours = m.triangleColours;
        texture = m.texture;
        face_alpha = m.face_alpha;
        faceDrawType = m.faceDrawType;
        face_render_priorities = m.face_render_priorities;
        face_priority = m.face_priority;
        faceHslA = m.faceHslA;
        faceHslB = m.faceHslB;
        faceHslC = m.faceHslC;
        vertexVSkin = m.vertexVSkin;
        triangleTSkin = m.triangleTSkin;
        vertexGroups = m.vertexGroups;
        faceGroups = m.faceGroups;
        vertexNormals = m.vertexNormals;
        alsoVertexNormals = m.alsoVertexNormals;
        animayaGroups = m.animayaGroups;
        animayaScales = m.animayaScales;
        numberOfTexturesFaces = m.numberOfTexturesFaces;
        texture_coordinates = m.texture_coordinates;
        texture_type = m.texture_type;
        textures_face_a = m.textures_face_a;
        textures_face_b = m.textures_face_b;
        textures_face_c = m.textures_face_c;
        astralWarden594 = m.astralWarden594;
        legacyPlayerPriorityCompat = m.legacyPlayerPriorityCompat;
        fits_on_single_square = m.fits_on_single_square;
        modelBaseY = m.modelBaseY;
        maximumYVertex = m.maximumYVertex;
        maximumXVertex = m.maximumXVertex;
        maximumZVertex = m.maximumZVertex;
        minimumXVertex = m.minimumXVertex;
        minimumZVertex = m.minimumZVertex;
        maxVertexDistanceXZPlane = m.maxVertexDistanceXZPlane;
        diagonal3DAboveOrigin = m.diagonal3DAboveOrigin;
        maxRenderDepth = m.maxRenderDepth;
    }

    /**
     * The first pass sums the counts and decides which optional arrays the result needs. The
     * second pass copies each part's faces with vertex indices shifted by the number of vertices
     * before that part.
     */
    private void merge(Model[] parts, boolean lit) {
        boolean alpha = false, types = false, textures = false, tskin = false, priorities = false, hsl = false;
        int priority = -1;
        for (Model part : parts) {
            if (part == null) continue;
            numVertices += part.numVertices;
            numTriangles += part.numTriangles;
            alpha |= part.face_alpha != null;
            types |= part.faceDrawType != null;
            textures |= part.texture != null;
            tskin |= part.triangleTSkin != null;
            hsl |= lit && part.faceHslA != null;
            // A per-face priority array is made when any part has one, or when two parts in a row
            // have different single priorities. For parts with priorities 5, 5 and 7, the change
            // at the third part triggers it, and parts without an array fill their faces with
            // their own face_priority.
            if (part.face_render_priorities != null || priority != -1 && priority != part.face_priority) priorities = true;
            priority = part.face_priority;
        }
        // The single priority is that of the last non-null part, or 0 when there is none.
        face_priority = Math.max(0, priority);
        vertexX = new int[numVertices];
        vertexY = new int[numVertices];
        vertexZ = new int[numVertices];
        vertexVSkin = new int[numVertices];
        facePointA = new int[numTriangles];
        facePointB = new int[numTriangles];
        facePointC = new int[numTriangles];
        triangleColours = new short[numTriangles];
        if (alpha) face_alpha = new int[numTriangles];
        if (types) faceDrawType = new int[numTriangles];
        if (textures) {
            texture = new short[numTriangles];
            // -1 marks the faces of parts without textures as untextured.
            Arrays.fill(texture, (short) -1);
        }
        if (tskin) triangleTSkin = new int[numTriangles];
        if (priorities) face_render_priorities = new byte[numTriangles];
        if (hsl) {
            faceHslA = new int[numTriangles];
            faceHslB = new int[numTriangles];
            faceHslC = new int[numTriangles];
        }
        int v = 0, f = 0;
        for (Model part : parts) {
            if (part == null) continue;
            for (int i = 0; i < part.numTriangles; i++, f++) {
                // A second part's vertex 0 becomes index numVertices of the first part.
                facePointA[f] = part.facePointA[i] + v;
                facePointB[f] = part.facePointB[i] + v;
                facePointC[f] = part.facePointC[i] + v;
                // A colour array shorter than the face count leaves the remaining faces at colour
                // 0.
                if (part.triangleColours != null && i < part.triangleColours.length) triangleColours[f] = part.triangleColours[i];
                if (alpha && part.face_alpha != null) face_alpha[f] = part.face_alpha[i];
                if (types && part.faceDrawType != null) faceDrawType[f] = part.faceDrawType[i];
                if (textures && part.texture != null) texture[f] = part.texture[i];
                if (tskin && part.triangleTSkin != null) triangleTSkin[f] = part.triangleTSkin[i];
                if (priorities)
                    face_render_priorities[f] = part.face_render_priorities != null ? part.face_render_priorities[i] : (byte) part.face_priority;
                if (hsl) {
                    if (part.faceHslA != null) {
                        faceHslA[f] = part.faceHslA[i];
                        faceHslB[f] = part.faceHslB[i];
                        faceHslC[f] = part.faceHslC[i];
                    } else {
                        faceHslA[f] = triangleColours[f] & 0xffff;
                        faceHslC[f] = -1;
                    }
                }
            }
            System.arraycopy(part.vertexX, 0, vertexX, v, part.numVertices);
            System.arraycopy(part.vertexY, 0, vertexY, v, part.numVertices);
            System.arraycopy(part.vertexZ, 0, vertexZ, v, part.numVertices);
            // The merged model always has vertex labels. Parts without them leave their vertices
            // at label 0.
            if (part.vertexVSkin != null) System.arraycopy(part.vertexVSkin, 0, vertexVSkin, v, Math.min(part.numVertices, part.vertexVSkin.length));
            v += part.numVertices;
        }
        calculateDistances();
    }

    // ----- registry -----

    /** Allocates modelHeader when absent and grows it to the cache's model count. */
    public static void init() {
        // The size is at least 100,000, or the store's model count when that is larger. An
        // existing array is grown, keeping its entries, and never shrunk.
        int size = modelStore == null ? 100_000 : Math.max(100_000, modelStore.count());
        if (modelHeader == null) modelHeader = new byte[size][];
        else if (modelHeader.length < size) modelHeader = Arrays.copyOf(modelHeader, size);
    }

    /** Registers model data under id (growing modelHeader when id is beyond it). */
    public static void register(byte[] data, int id) {
        if (modelHeader == null) init();
        // An id past the end grows the array to exactly id + 1. The id is expected to be 0 or
        // more.
        if (id >= modelHeader.length) modelHeader = Arrays.copyOf(modelHeader, id + 1);
        modelHeader[id] = data;
    }

    /** Drops the data registered for id. */
    public static void unregister(int id) {
        if (modelHeader != null && id >= 0 && id < modelHeader.length) modelHeader[id] = null;
    }

    /** A new model decoded from the data registered for id (or the cache's model store); null when none. */
    public static Model getModel(int id) {
        // Registered data takes precedence over the store. Every call decodes a fresh Model, so
        // callers may edit the result.
        if (id < 0) return null;
        byte[] data = modelHeader != null && id < modelHeader.length ? modelHeader[id] : null;
        // Only store data that fails to decode is treated as absent. Registered data in a bad
        // layout throws IllegalArgumentException to the caller.
        if (data == null && modelStore != null) {
            data = modelStore.decompress(id);
            if (data == null) return null;
            try {
                return com.bribevex.expansion.SkateShirtPrint542.prepare(decode(data), id);
            } catch (IllegalArgumentException notThisFormat) {
                // A cache file in another layout: the model is treated as absent.
                return null;
            }
        }
        return data == null ? null : com.bribevex.expansion.SkateShirtPrint542.prepare(decode(data), id);
    }

    private static Model decode(byte[] data) {
        // 0x1f 0x8b is the gzip header. Such data is fully inflated before the length checks
        // below.
        if (data.length > 2 && (data[0] & 255) == 0x1f && (data[1] & 255) == 0x8b) {
            try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                data = out.toByteArray();
            } catch (IOException e) {
                throw new IllegalArgumentException("Model data: " + e.getMessage());
            }
        }
        if (data.length < 4) throw new IllegalArgumentException("Model data too short");
        int vertices = u16(data, 0), faces = u16(data, 2);
        // The length must be exact: 4 header bytes, 7 per vertex and 12 per face. For 3 vertices
        // and 1 face that is 4 + 21 + 12 = 37 bytes, and any other length is rejected.
        if (data.length != 4 + vertices * 7 + faces * 12)
            throw new IllegalArgumentException("Model data length " + data.length + " for " + vertices + " vertices, " + faces + " faces");
        Model m = new Model();
        m.numVertices = vertices;
        m.numTriangles = faces;
        m.vertexX = new int[vertices];
        m.vertexY = new int[vertices];
        m.vertexZ = new int[vertices];
        m.vertexVSkin = new int[vertices];
        int p = 4;
        for (int v = 0; v < vertices; v++, p += 7) {
            // The cast sign-extends, so 0xFFFF reads as -1.
            m.vertexX[v] = (short) u16(data, p);
            m.vertexY[v] = (short) u16(data, p + 2);
            m.vertexZ[v] = (short) u16(data, p + 4);
            m.vertexVSkin[v] = data[p + 6] & 255;
        }
        m.facePointA = new int[faces];
        m.facePointB = new int[faces];
        m.facePointC = new int[faces];
        m.triangleColours = new short[faces];
        int[] alpha = new int[faces], types = new int[faces], labels = new int[faces];
        byte[] priorities = new byte[faces];
        boolean anyAlpha = false, anyType = false, anyLabel = false, anyTexture = false, mixed = false;
        for (int f = 0; f < faces; f++, p += 12) {
            int a = u16(data, p), b = u16(data, p + 2), c = u16(data, p + 4);
            // Every corner index must be below the vertex count, or the whole model is rejected.
            if (a >= vertices || b >= vertices || c >= vertices) throw new IllegalArgumentException("Face " + f + " vertex out of range");
            m.facePointA[f] = a;
            m.facePointB[f] = b;
            m.facePointC[f] = c;
            m.triangleColours[f] = (short) u16(data, p + 6);
            alpha[f] = data[p + 8] & 255;
            priorities[f] = data[p + 9];
            // A type byte of 255 hides the face (-1). Otherwise only the low two bits are kept, so
            // 6 reads as 2.
            types[f] = (data[p + 10] & 255) == 255 ? -1 : data[p + 10] & 3;
            labels[f] = data[p + 11] & 255;
            anyAlpha |= alpha[f] != 0;
            anyType |= types[f] != 0;
            anyTexture |= types[f] >= 2;
            anyLabel |= labels[f] != 0;
            mixed |= priorities[f] != priorities[0];
        }
        // Optional arrays are kept only when some face uses them, so simple models leave them null
        // and merge and draw skip them.
        if (anyAlpha) m.face_alpha = alpha;
        if (anyType) m.faceDrawType = types;
        if (anyLabel) m.triangleTSkin = labels;
        if (mixed) m.face_render_priorities = priorities;
        else m.face_priority = faces == 0 ? 0 : priorities[0];
        if (anyTexture) {
            m.texture = new short[faces];
            for (int f = 0; f < faces; f++) {
                // For types 2 and 3, the colour field holds the texture id. It is moved into
                // texture and the colour is set to 127. Untextured faces get -1.
                m.texture[f] = types[f] >= 2 ? m.triangleColours[f] : -1;
                if (types[f] >= 2) m.triangleColours[f] = 127;
            }
        }
        m.calculateDistances();
        return m;
    }

    private static int u16(byte[] data, int p) {
        return (data[p] & 255) << 8 | data[p + 1] & 255;
    }

    // ----- animation -----

    /** Groups vertices by vertexVSkin label and faces by triangleTSkin label. */
    public void skin() {
        // skin must run before applyTransform, which does nothing while vertexGroups is null.
        vertexGroups = group(vertexVSkin, numVertices);
        faceGroups = group(triangleTSkin, numTriangles);
    }

    /**
     * A counting sort by label that skips negative labels. Labels [2, 0, 2] give groups[0] = {1},
     * groups[1] = {} and groups[2] = {0, 2}. A count of 0 gives an empty array.
     */
    private static int[][] group(int[] labels, int count) {
        if (labels == null) return null;
        int max = -1;
        for (int i = 0; i < count; i++) max = Math.max(max, labels[i]);
        int[] sizes = new int[max + 1];
        for (int i = 0; i < count; i++) if (labels[i] >= 0) sizes[labels[i]]++;
        int[][] groups = new int[max + 1][];
        for (int g = 0; g <= max; g++) {
            groups[g] = new int[sizes[g]];
            sizes[g] = 0;
        }
        for (int i = 0; i < count; i++) if (labels[i] >= 0) groups[labels[i]][sizes[labels[i]]++] = i;
        return groups;
    }

    /**
     * A pivot shared by the transforms of one frame: a type 0 transform sets it, and later type 2
     * and 3 transforms rotate and scale about it.
     */
    private int originX, originY, originZ;

    /** Applies frame id (group << 16 | index) to the skinned vertices; nothing when it is absent. */
    public void applyTransform(int frameId) {
        if (vertexGroups == null || frameId == -1) return;
        Frame frame = Frame.lookup(frameId);
        if (frame == null || frame.base == null) return;
        // The pivot is reset for each frame, so a frame without a type 0 transform pivots on (0,
        // 0, 0).
        originX = originY = originZ = 0;
        for (int i = 0; i < frame.transformationCount; i++) {
            int index = frame.transformationIndices[i];
            transform(frame.base, index, frame.transformX[i], frame.transformY[i], frame.transformZ[i]);
        }
    }

    /**
     * Applies the primary frame's transforms on groups outside interleaveOrder and the secondary
     * frame's on groups inside it (an origin transform always applies).
     */
    public void applyAnimationFrames(int[] interleaveOrder, int primaryFrame, int secondaryFrame) {
        if (vertexGroups == null || primaryFrame == -1) return;
        if (interleaveOrder == null || secondaryFrame == -1) {
            applyTransform(primaryFrame);
            return;
        }
        Frame primary = Frame.lookup(primaryFrame), secondary = Frame.lookup(secondaryFrame);
        if (primary == null || primary.base == null) return;
        if (secondary == null || secondary.base == null) {
            applyTransform(primaryFrame);
            return;
        }
        // The pivot is reset between the two frames, so the secondary frame never rotates about
        // the primary frame's pivot.
        originX = originY = originZ = 0;
        applyPart(primary, interleaveOrder, false);
        originX = originY = originZ = 0;
        applyPart(secondary, interleaveOrder, true);
    }

    private void applyPart(Frame frame, int[] interleave, boolean inside) {
        for (int i = 0; i < frame.transformationCount; i++) {
            int index = frame.transformationIndices[i];
            boolean listed = false;
            // A transform applies when its group's presence in the interleave order matches
            // inside. The primary frame (inside false) therefore moves the unlisted groups and the
            // secondary frame the listed ones. Type 0 pivot transforms apply in both frames.
            for (int group : interleave) if (group == index) listed = true;
            if (listed == inside || frame.base.transformationType[index] == 0)
                transform(frame.base, index, frame.transformX[i], frame.transformY[i], frame.transformZ[i]);
        }
    }

    private void transform(FrameBase base, int index, int dx, int dy, int dz) {
        // Transform indices past the base's skin list are ignored.
        if (index >= base.skinList.length) return;
        int type = base.transformationType[index];
        int[] labels = base.skinList[index];
        // Type 5 adds dx * 8 to the alpha of each face in the listed face groups, clamped to
        // 0..255: alpha 100 with dx 10 becomes 180. The writes go into this model's face_alpha,
        // which a copy constructor may share with the source model.
        if (type == 5) {
            if (faceGroups == null) return;
            if (face_alpha == null) face_alpha = new int[numTriangles];
            for (int label : labels) {
                if (label >= faceGroups.length) continue;
                for (int face : faceGroups[label]) face_alpha[face] = Math.max(0, Math.min(255, face_alpha[face] + dx * 8));
            }
            return;
        }
        // The pivot is the integer mean of the listed vertices plus the delta. X values 10 and 21
        // with dx 4 give 31 / 2 + 4 = 19. With no vertices, the pivot is the delta itself.
        if (type == 0) {
            int count = 0;
            originX = originY = originZ = 0;
            for (int label : labels) {
                if (label >= vertexGroups.length) continue;
                for (int v : vertexGroups[label]) {
                    originX += vertexX[v];
                    originY += vertexY[v];
                    originZ += vertexZ[v];
                    count++;
                }
            }
            if (count > 0) {
                originX = originX / count + dx;
                originY = originY / count + dy;
                originZ = originZ / count + dz;
            } else {
                originX = dx;
                originY = dy;
                originZ = dz;
            }
            return;
        }
        // The remaining types act per vertex: 1 translates, 2 rotates about the pivot and 3 scales
        // about it. Any other type has no effect.
        for (int label : labels) {
            if (label >= vertexGroups.length) continue;
            for (int v : vertexGroups[label]) {
                if (type == 1) {
                    vertexX[v] += dx;
                    vertexY[v] += dy;
                    vertexZ[v] += dz;
                } else if (type == 2) {
                    int x = vertexX[v] - originX, y = vertexY[v] - originY, z = vertexZ[v] - originZ;
                    // Each delta's low 8 bits times 8 indexes the 2048-step sine table: a delta of
                    // 64 gives 512, a quarter turn. The rotations apply in order roll (about z),
                    // pitch (about x), yaw (about y), in 16-bit fixed point.
                    int roll = (dz & 255) * 8, pitch = (dx & 255) * 8, yaw = (dy & 255) * 8;
                    if (roll != 0) {
                        int s = Rasterizer3D.SINE[roll], c = Rasterizer3D.COSINE[roll];
                        int nx = y * s + x * c >> 16;
                        y = y * c - x * s >> 16;
                        x = nx;
                    }
                    if (pitch != 0) {
                        int s = Rasterizer3D.SINE[pitch], c = Rasterizer3D.COSINE[pitch];
                        int ny = y * c - z * s >> 16;
                        z = y * s + z * c >> 16;
                        y = ny;
                    }
                    if (yaw != 0) {
                        int s = Rasterizer3D.SINE[yaw], c = Rasterizer3D.COSINE[yaw];
                        int nx = z * s + x * c >> 16;
                        z = z * c - x * s >> 16;
                        x = nx;
                    }
                    vertexX[v] = x + originX;
                    vertexY[v] = y + originY;
                    vertexZ[v] = z + originZ;
                } else if (type == 3) {
                    // A factor of 128 keeps a distance unchanged. A dx of 256 doubles each
                    // vertex's x distance from the pivot.
                    vertexX[v] = (vertexX[v] - originX) * dx / 128 + originX;
                    vertexY[v] = (vertexY[v] - originY) * dy / 128 + originY;
                    vertexZ[v] = (vertexZ[v] - originZ) * dz / 128 + originZ;
                }
            }
        }
    }

    // ----- geometry -----

    public void translate(int x, int y, int z) {
        for (int v = 0; v < numVertices; v++) {
            vertexX[v] += x;
            vertexY[v] += y;
            vertexZ[v] += z;
        }
    }

    /** Scales x, z and y by value / 128 (128 = unchanged). */
    public void scale(int x, int z, int y) {
        for (int v = 0; v < numVertices; v++) {
            vertexX[v] = vertexX[v] * x / 128;
            vertexY[v] = vertexY[v] * y / 128;
            vertexZ[v] = vertexZ[v] * z / 128;
        }
    }

    /** A quarter turn about the vertical axis. */
    public void rotate90Degrees() {
        // Each (x, z) becomes (z, -x).
        for (int v = 0; v < numVertices; v++) {
            int x = vertexX[v];
            vertexX[v] = vertexZ[v];
            vertexZ[v] = -x;
        }
    }

    /**
     * Only the low 16 bits are compared, so colours stored as negative shorts still match their
     * unsigned values.
     */
    public void recolor(int from, int to) {
        if (triangleColours == null) return;
        for (int f = 0; f < triangleColours.length; f++)
            if ((triangleColours[f] & 0xffff) == (from & 0xffff)) triangleColours[f] = (short) to;
    }

    public void retexture(short from, short to) {
        if (texture == null) return;
        for (int f = 0; f < texture.length; f++) if (texture[f] == from) texture[f] = to;
    }

    /** Drops the per-face priorities so faces are drawn by depth only. */
    public void clearRenderPriorities() {
        face_render_priorities = null;
        face_priority = 0;
    }

    /**
     * Every minimum and maximum starts at 0, so the bounds always include the origin. Vertices
     * with y between -100 and -40 give minY -100 and maxY 0, hence modelBaseY 100.
     */
    public void calculateDistances() {
        int minY = 0, maxY = 0, radius = 0, minX = 0, maxX = 0, minZ = 0, maxZ = 0;
        for (int v = 0; v < numVertices; v++) {
            int x = vertexX[v], y = vertexY[v], z = vertexZ[v];
            minY = Math.min(minY, y);
            maxY = Math.max(maxY, y);
            minX = Math.min(minX, x);
            maxX = Math.max(maxX, x);
            minZ = Math.min(minZ, z);
            maxZ = Math.max(maxZ, z);
            radius = Math.max(radius, x * x + z * z);
        }
        modelBaseY = -minY;
        maximumYVertex = maxY;
        minimumXVertex = minX;
        maximumXVertex = maxX;
        minimumZVertex = minZ;
        maximumZVertex = maxZ;
        // The horizontal radius and the diagonals use a ceiling-like rounding: adding 0.99 before
        // truncation rounds up any fraction above 0.01.
        maxVertexDistanceXZPlane = (int) (Math.sqrt(radius) + 0.99);
        diagonal3DAboveOrigin = (int) (Math.sqrt(radius + (double) minY * minY) + 0.99);
        // The sum of the diagonals towards minY and towards maxY, plus 1, bounds the model's depth
        // span. drawFaces uses it as its bucket count.
        maxRenderDepth = diagonal3DAboveOrigin + (int) (Math.sqrt(radius + (double) maxY * maxY) + 0.99) + 1;
        RobeFabric491.bounds(this);
    }

    // ----- lighting -----

    /** Lightness value (0..127) scaled by light / 128; textured faces (type bit 2) take the light only. */
    public static int litHsl(int hsl, int light, int type) {
        // Textured faces take the light alone, clamped to 2..126. Other faces keep their hue and
        // saturation bits (0xff80) and scale their lightness by light / 128. Lightness 64 with
        // light 256 gives 128, clamped to 126.
        if ((type & 2) == 2) return Math.max(2, Math.min(126, light));
        light = light * (hsl & 127) >> 7;
        return (hsl & 0xff80) + Math.max(2, Math.min(126, light));
    }

    /**
     * Lights the model: vertex normals, then lit colours into faceHslA/B/C (triangleColours,
     * labels and groups are kept, so callers can read and recolour after lighting).
     */
    public void light(int ambient, int contrast, int lightX, int lightY, int lightZ, boolean calculateBounds) {
        calculateVertexNormals();
        applyLighting(ambient, contrast, lightX, lightY, lightZ);
        if (calculateBounds) calculateDistances();
    }

    /** Sums each face's unit normal (length 256) into its corners' VertexNormals. */
    public void calculateVertexNormals() {
        // The normals are rebuilt from zero on each call, dropping any seeded values. Seeds must
        // therefore be written after this call and before applyLighting.
        vertexNormals = new VertexNormal[numVertices];
        for (int v = 0; v < numVertices; v++) vertexNormals[v] = new VertexNormal();
        for (int f = 0; f < numTriangles; f++) {
            int[] n = faceNormal(f);
            // Hidden and flat faces add nothing to the vertex normals, so they do not soften
            // neighbouring Gouraud shading.
            if (faceDrawType != null && (faceDrawType[f] == -1 || (faceDrawType[f] & 1) == 1)) continue;
            for (int v : new int[] {facePointA[f], facePointB[f], facePointC[f]}) {
                VertexNormal normal = vertexNormals[v];
                normal.normalX += n[0];
                normal.normalY += n[1];
                normal.normalZ += n[2];
                normal.magnitude++;
            }
        }
    }

    private int[] faceNormal(int f) {
        int a = facePointA[f], b = facePointB[f], c = facePointC[f];
        long ux = vertexX[b] - vertexX[a], uy = vertexY[b] - vertexY[a], uz = vertexZ[b] - vertexZ[a];
        long vx = vertexX[c] - vertexX[a], vy = vertexY[c] - vertexY[a], vz = vertexZ[c] - vertexZ[a];
        // This is the cross product (b - a) × (c - a), scaled to length 256. A degenerate face
        // gives a zero normal.
        double nx = uy * vz - vy * uz, ny = uz * vx - vz * ux, nz = ux * vy - vx * uy;
        double length = Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (length == 0) return new int[3];
        return new int[] {(int) (nx * 256 / length), (int) (ny * 256 / length), (int) (nz * 256 / length)};
    }

    /** Lit colours from the vertex normals: ambient plus the normal's share of the light direction. */
    public void applyLighting(int ambient, int contrast, int lightX, int lightY, int lightZ) {
        if (vertexNormals == null) calculateVertexNormals();
        // The player light (-30, -50, -30) has magnitude 65, so k = 850 * 65 >> 8 = 215. A normal
        // facing the light fully then adds about 16,786 / 215, or 78, to ambient.
        int magnitude = (int) Math.sqrt(lightX * lightX + lightY * lightY + lightZ * lightZ);
        int k = Math.max(1, contrast * magnitude >> 8);
        faceHslA = new int[numTriangles];
        faceHslB = new int[numTriangles];
        faceHslC = new int[numTriangles];
        for (int f = 0; f < numTriangles; f++) {
            int type = faceDrawType == null ? 0 : faceDrawType[f];
            int colour = triangleColours == null ? 0 : triangleColours[f] & 0xffff;
            // Hidden faces are marked with faceHslC -2, which drawFaces skips.
            if (type == -1) {
                faceHslC[f] = -2;
                continue;
            }
            boolean textured = (type & 2) == 2 && texture != null && texture[f] >= 0;
            int mode = textured ? 2 : 0;
            // A flat face takes one light from its own normal. faceHslC -1 tells drawFace to fill
            // it with a single colour, except for textured faces.
            if ((type & 1) == 1) {
                int[] n = faceNormal(f);
                int light = ambient + (lightX * n[0] + lightY * n[1] + lightZ * n[2]) / k;
                faceHslA[f] = faceHslB[f] = litHsl(colour, light, mode);
                faceHslC[f] = textured ? faceHslA[f] : -1;
            } else {
                faceHslA[f] = litHsl(colour, vertexLight(facePointA[f], ambient, k, lightX, lightY, lightZ), mode);
                faceHslB[f] = litHsl(colour, vertexLight(facePointB[f], ambient, k, lightX, lightY, lightZ), mode);
                faceHslC[f] = litHsl(colour, vertexLight(facePointC[f], ambient, k, lightX, lightY, lightZ), mode);
            }
        }
    }

    private int vertexLight(int v, int ambient, int k, int lx, int ly, int lz) {
        VertexNormal n = vertexNormals[v];
        if (n == null || n.magnitude == 0) return ambient;
        // Dividing by k times the number of summed faces averages the normals. A vertex used by no
        // shaded face gets the ambient value.
        return ambient + (lx * n.normalX + ly * n.normalY + lz * n.normalZ) / (k * n.magnitude);
    }

    // ----- uids -----

    private static final int[] LONG_KIND = {1, 2, 0, 3};
    /**
     * The two tables are inverse maps between the kind numbering of int tags (0 player, 1 NPC, 2
     * object, 3 ground item) and that of uids (0 object, 1 player, 2 NPC, 3 ground item).
     */
    private static final int[] TAG_KIND = {2, 0, 1, 3};

    /** Packed int tag (x | y << 7 | id << 14 | kind << 29) to the hoveredUids long uid. */
    public static long uidOf(int tag) {
        // An NPC tag 3 | 4 << 7 | 5 << 14 | 1 << 29 becomes uid 5 << 32 | 2 << 28 | 4 << 14 | 3.
        long kind = LONG_KIND[tag >>> 29 & 3];
        // Object tags carry a scene alias; the uid carries the object id.
        long id = kind == 0 ? ContentLimits639.objectFromTag(tag) : tag >>> 14 & 0x7fff;
        return id << 32 | kind << 28 | (long) (tag >> 7 & 127) << 14 | tag & 127;
    }

    /** hoveredUids long uid to the packed int tag the render hooks read. */
    public static int tagOf(long uid) {
        int kind = TAG_KIND[(int) (uid >>> 28) & 3];
        return (int) (uid & 127) | (int) (uid >>> 14 & 127) << 7 | (int) (uid >>> 32 & 0x7fff) << 14 | kind << 29;
    }

    // ----- rendering -----

    /** Scene draw with a packed int tag (0 or -1 = not pickable). */
    public void renderAtPoint(int orientation, int pitchSin, int pitchCos, int yawSin, int yawCos, int x, int y, int z, int tag) {
        // A tag of 0 or below gives uid 0, which render treats as not pickable.
        render(orientation, pitchSin, pitchCos, yawSin, yawCos, x, y, z, tag, tag > 0 ? uidOf(tag) : 0);
    }

    /** Scene draw with a hoveredUids uid (0 = not pickable). */
    public void renderAtPoint(int orientation, int pitchSin, int pitchCos, int yawSin, int yawCos, int x, int y, int z, long uid) {
        // Uid 0 becomes tag -1.
        render(orientation, pitchSin, pitchCos, yawSin, yawCos, x, y, z, uid == 0 ? -1 : tagOf(uid), uid);
    }

    /**
     * Draws the model at (x, y, z) relative to the camera, turned by orientation (2048 a turn),
     * seen with the camera's pitch and yaw sines/cosines (65536 scale).
     */
    private void render(int orientation, int pitchSin, int pitchCos, int yawSin, int yawCos, int x, int y, int z, int tag, long uid) {
        // maxRenderDepth 0 means the bounds were never computed.
        if (maxRenderDepth == 0) calculateDistances();
        ModelRenderCapacity.ensure(this);
        // The HdRuntime path returns before software projection, so picking and ClickAccuracy414
        // capture do not run here.
        if (HdRuntime.skipRaster()) {
            HdRuntime.model(this, orientation, pitchSin, pitchCos, yawSin, yawCos, x, y, z, tag);
            return;
        }
        if (PlinkoMotion714.skipBall(this, x, y, z)) return;
        // This is the depth of the model's origin after yaw and pitch. The model is skipped when
        // its whole diagonal lies nearer than 50 or beyond 6000.
        int centreDepth = y * pitchSin + ((z * yawCos - x * yawSin) >> 16) * pitchCos >> 16;
        if (centreDepth + diagonal3DAboveOrigin < 50 || centreDepth - diagonal3DAboveOrigin > 6000) return;
        int sinO = Rasterizer3D.SINE[orientation & 2047], cosO = Rasterizer3D.COSINE[orientation & 2047];
        int shift = viewShift();
        int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
        for (int v = 0; v < numVertices; v++) {
            int vx = vertexX[v], vy = vertexY[v], vz = vertexZ[v];
            if (orientation != 0) {
                // Turns the model about its vertical axis in 16-bit fixed point, before
                // translation.
                int t = vz * sinO + vx * cosO >> 16;
                vz = vz * cosO - vx * sinO >> 16;
                vx = t;
            }
            vx += x;
            vy += y;
            vz += z;
            // Camera yaw is applied first, then pitch, giving the screen x, the screen y and the
            // depth.
            int rx = vz * yawSin + vx * yawCos >> 16;
            int rz = vz * yawCos - vx * yawSin >> 16;
            int ry = vy * pitchCos - rz * pitchSin >> 16;
            int depth = RobeFabric491.projectionDepth(vy * pitchSin + rz * pitchCos >> 16);
            // project fills the scratch arrays and returns the running minimum x. Vertices marked
            // -5000 stay out of the bounds.
            minX = project(v, rx, ry, depth, shift, minX);
            if (projected_vertex_x[v] != -5000) {
                maxX = Math.max(maxX, projected_vertex_x[v]);
                minY = Math.min(minY, projected_vertex_y[v]);
                maxY = Math.max(maxY, projected_vertex_y[v]);
            }
        }
        if (astralWarden594) AstralWarden594.paint(this, orientation, pitchSin, pitchCos, yawSin, yawCos);
        // The screen rectangle of the projected vertices and the tag go to FeroxGatePick462.pick.
        // Face hit tests run only when that returns true, picking is enabled and the uid is
        // non-zero.
        boolean inBounds = pickX >= minX && pickX <= maxX && pickY >= minY && pickY <= maxY;
        boolean pick = pickingEnabled && uid != 0 && FeroxGatePick462.pick(inBounds, tag);
        if (tag > 0) ClickAccuracy414.capture(this, tag);
        drawFaces(centreDepth, pick, tag, uid);
        PlinkoMotion714.paintSoftware(orientation, pitchSin, pitchCos, yawSin, yawCos, x, y, z, tag);
    }

    /**
     * Single-model draw (widgets, item icons): turned by yaw, roll and pitch (2048 a turn), then
     * placed at (offsetX, offsetY, offsetZ) in front of the camera with no camera rotation.
     */
    public void renderSingle(int yaw, int roll, int pitch, int offsetX, int offsetY, int offsetZ) {
        if (maxRenderDepth == 0) calculateDistances();
        ModelRenderCapacity.ensure(this);
        int sy = Rasterizer3D.SINE[yaw & 2047], cy = Rasterizer3D.COSINE[yaw & 2047];
        int sr = Rasterizer3D.SINE[roll & 2047], cr = Rasterizer3D.COSINE[roll & 2047];
        int sp = Rasterizer3D.SINE[pitch & 2047], cp = Rasterizer3D.COSINE[pitch & 2047];
        int shift = viewShift();
        for (int v = 0; v < numVertices; v++) {
            int x = vertexX[v], y = vertexY[v], z = vertexZ[v];
            // Yaw turns about the vertical axis, roll in the x-y plane and pitch in the y-z plane.
            // There is no near or far cull, and the draw is never pickable.
            if (yaw != 0) {
                int t = z * sy + x * cy >> 16;
                z = z * cy - x * sy >> 16;
                x = t;
            }
            if (roll != 0) {
                int t = y * sr + x * cr >> 16;
                y = y * cr - x * sr >> 16;
                x = t;
            }
            if (pitch != 0) {
                int t = y * cp - z * sp >> 16;
                z = y * sp + z * cp >> 16;
                y = t;
            }
            project(v, x + offsetX, y + offsetY, z + offsetZ, shift, 0);
        }
        // offsetZ stands in for the centre depth when faces are bucketed.
        drawFaces(offsetZ, false, -1, 0);
    }

    private static int viewShift() {
        // The shift sets the projection scale. At 9, a vertex at x 100 and depth 512 lands 100
        // pixels from originViewX.
        return SceneGraph.viewDistance > 0 ? SceneGraph.viewDistance : 9;
    }

    private static int project(int v, int x, int y, int depth, int shift, int minX) {
        camera_vertex_x[v] = x;
        camera_vertex_y[v] = y;
        camera_vertex_z[v] = depth;
        projected_vertex_z[v] = depth;
        if (depth < 50) {
            projected_vertex_x[v] = -5000;
            return minX;
        }
        // The shift is done in long, so large coordinates do not overflow before the division.
        projected_vertex_x[v] = Rasterizer3D.originViewX + (int) (((long) x << shift) / depth);
        projected_vertex_y[v] = Rasterizer3D.originViewY + (int) (((long) y << shift) / depth);
        return Math.min(minX, projected_vertex_x[v]);
    }

    /** Buckets front faces by depth, draws them far to near (by priority when the model has them), picking as it goes. */
    private void drawFaces(int centreDepth, boolean pick, int tag, long uid) {
        CapeDepthBuffer.cameraData(this, 0);
        // The bucket count is the model's depth span, capped at 1600.
        int buckets = Math.min(maxRenderDepth, depthListIndices.length);
        // base is the nearest depth the model can reach, and face depths are measured from it.
        int base = centreDepth - diagonal3DAboveOrigin;
        Arrays.fill(depthListIndices, 0, buckets, 0);
        boolean picked = false;
        for (int f = 0; f < numTriangles; f++) {
            if (faceDrawType != null && faceDrawType[f] == -1 || faceHslC != null && faceHslC[f] == -2) continue;
            int a = facePointA[f], b = facePointB[f], c = facePointC[f];
            int xa = projected_vertex_x[a], xb = projected_vertex_x[b], xc = projected_vertex_x[c];
            if (xa == -5000 || xb == -5000 || xc == -5000) continue;
            int ya = projected_vertex_y[a], yb = projected_vertex_y[b], yc = projected_vertex_y[c];
            // Faces whose screen-space winding gives a cross product of 0 or below are back-facing
            // or degenerate and are culled.
            if ((long) (xa - xb) * (yc - yb) - (long) (ya - yb) * (xc - xb) <= 0) continue;
            // Only the first face hit per draw adds the uid, so one draw records one entry at
            // most. Entries past 1000 are dropped.
            if (pick && !picked && ClickAccuracy414.hit(this, pickX, pickY, ya, yb, yc, xa, xb, xc, f, tag)) {
                picked = true;
                if (hoveredCount < hoveredUids.length) hoveredUids[hoveredCount++] = uid;
            }
            // A face's depth is the mean of its corner depths. Faces outside the span are clamped
            // into the first or last bucket instead of being dropped.
            int depth = (projected_vertex_z[a] + projected_vertex_z[b] + projected_vertex_z[c]) / 3 - base;
            depth = Math.max(0, Math.min(buckets - 1, depth));
            int[] row = ModelRenderCapacity.row(depth);
            row[depthListIndices[depth]++] = f;
        }
        CapeDepthBuffer.begin(this);
        try {
            if (face_render_priorities == null) {
                // Buckets are drawn far to near, so nearer faces paint over farther ones.
                for (int d = buckets - 1; d >= 0; d--) {
                    int[] row = faceLists[d];
                    for (int i = 0; i < depthListIndices[d]; i++) drawFace(row[i]);
                }
            } else {
                // Faces are gathered per priority in far-to-near order and priorities are drawn
                // from 0 up. A higher priority is painted on top whatever its depth.
                Arrays.fill(priorityFaceCounts, 0);
                for (int d = buckets - 1; d >= 0; d--) {
                    int[] row = faceLists[d];
                    for (int i = 0; i < depthListIndices[d]; i++) {
                        int f = row[i], p = face_render_priorities[f] & 0xff;
                        if (p > 11) p = 11;
                        priorityFaces[p][priorityFaceCounts[p]++] = f;
                    }
                }
                for (int p = 0; p < 12; p++)
                    for (int i = 0; i < priorityFaceCounts[p]; i++) drawFace(priorityFaces[p][i]);
            }
        } finally {
            CapeDepthBuffer.end(this);
            Rasterizer3D.alpha = 0;
        }
    }

    private void drawFace(int f) {
        int a = facePointA[f], b = facePointB[f], c = facePointC[f];
        int xa = projected_vertex_x[a], xb = projected_vertex_x[b], xc = projected_vertex_x[c];
        int ya = projected_vertex_y[a], yb = projected_vertex_y[b], yc = projected_vertex_y[c];
        // The last drawable column is lastX when positive, otherwise width - 1. Any corner outside
        // 0..last flags the triangle as partly off-screen.
        int last = Rasterizer2D.lastX > 0 ? Rasterizer2D.lastX : Rasterizer2D.width - 1;
        Rasterizer3D.textureOutOfDrawingBounds = xa < 0 || xb < 0 || xc < 0 || xa > last || xb > last || xc > last;
        Rasterizer3D.alpha = face_alpha == null ? 0 : face_alpha[f];
        CapeDepthBuffer.before(this, f);
        try {
            // The checks run in this order: no lit colours draws flat from the raw colour, then
            // textured faces, then flat faces (-1), and anything else is Gouraud.
            if (faceHslA == null) {
                int colour = triangleColours == null ? 0 : triangleColours[f] & 0xffff;
                Rasterizer3D.drawFlatTriangle(ya, yb, yc, xa, xb, xc, Rasterizer3D.hslToRgb[colour]);
            } else if (texture != null && texture[f] >= 0 && faceDrawType != null && (faceDrawType[f] & 2) == 2) {
                Rasterizer3D.drawTexturedTriangle(ya, yb, yc, xa, xb, xc, faceHslA[f], faceHslB[f], faceHslC[f],
                        (int) camera_vertex_x[a], (int) camera_vertex_x[b], (int) camera_vertex_x[c],
                        (int) camera_vertex_y[a], (int) camera_vertex_y[b], (int) camera_vertex_y[c],
                        (int) camera_vertex_z[a], (int) camera_vertex_z[b], (int) camera_vertex_z[c], texture[f]);
            } else if (faceHslC[f] == -1) {
                Rasterizer3D.drawFlatTriangle(ya, yb, yc, xa, xb, xc, Rasterizer3D.hslToRgb[faceHslA[f] & 0xffff]);
            } else {
                Rasterizer3D.drawGouraudTriangle(ya, yb, yc, xa, xb, xc, faceHslA[f], faceHslB[f], faceHslC[f]);
            }
        } finally {
            CapeDepthBuffer.after(this, f);
        }
    }
}
