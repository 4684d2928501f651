package com.bribevex.entity.model;

/** Summed face normals at a vertex; magnitude = number of faces summed. */
public class VertexNormal {
    public int magnitude;
    public int normalX;
    public int normalY;
    public int normalZ;

    public VertexNormal() {}

    public VertexNormal(VertexNormal other) {
        magnitude = other.magnitude;
        normalX = other.normalX;
        normalY = other.normalY;
        normalZ = other.normalZ;
    }
}
