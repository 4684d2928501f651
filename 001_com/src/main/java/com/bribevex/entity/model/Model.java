package com.bribevex.entity.model;

public class Model {
    public static boolean aBoolean1684;
    public static int anInt1685;
    public static int anInt1686;
    public static int anInt1687;
    public static int[] anIntArray1675;
    public static int[] anIntArray1676;
    public static int[] anIntArray1688;
    public static int[][] anIntArrayArray1674;
    public static double[] camera_vertex_x;
    public static double[] camera_vertex_y;
    public static double[] camera_vertex_z;
    public static int[] depthListIndices;
    public static int[][] faceLists;
    public static int[] hasAnEdgeToRestrict;
    public static int[] outOfReach;
    public static int[] projected_vertex_x;
    public static int[] projected_vertex_y;
    public static int[] projected_vertex_z;
    public int[] alsoVertexNormals;
    public int[][] animayaGroups;
    public int[][] animayaScales;
    public boolean astralWarden594;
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
    public com.bribevex.entity.model.VertexNormal[] vertexNormals;
    public int[] vertexVSkin;
    public int[] vertexX;
    public int[] vertexY;
    public int[] vertexZ;
    public Model(int a0, com.bribevex.entity.model.Model[] a1) {}
    public Model(com.bribevex.entity.model.Model[] a0) {}
    public Model(boolean a0, boolean a1, boolean a2, com.bribevex.entity.model.Model a3) {}
    public Model(boolean a0, boolean a1, com.bribevex.entity.model.Model a2) {}
    public static com.bribevex.entity.model.Model getModel(int a0) { return null; }
    public static void init() {}
    public static void method460(byte[] a0, int a1) {}
    public static void method461(int a0) {}
    public static int method481(int a0, int a1, int a2) { return 0; }
    public void applyAnimationFrames(int[] a0, int a1, int a2) {}
    public void applyTransform(int a0) {}
    public void calculateDistances() {}
    public void clearRenderPriorities() {}
    public void light(int a0, int a1, int a2, int a3, int a4, boolean a5) {}
    public void recolor(int a0, int a1) {}
    public void renderAtPoint(int a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7, int a8) {}
    public void retexture(short a0, short a1) {}
    public void rotate90Degrees() {}
    public void scale(int a0, int a1, int a2) {}
    public void skin() {}
    public void translate(int a0, int a1, int a2) {}
    /** Picking: models drawn this frame whose faces contain (pickX, pickY) add their uid here.
     *  uid = ((long) id << 32) | (kind << 28) | (y << 14) | x; kind 0 object, 1 player, 2 npc, 3 ground item. */
    public static boolean pickingEnabled;
    public static int pickX;
    public static int pickY;
    public static int hoveredCount;
    public static long[] hoveredUids = new long[1000];
}
