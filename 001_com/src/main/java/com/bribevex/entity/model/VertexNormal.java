package com.bribevex.entity.model;

public class VertexNormal {
    public int magnitude;
    public int normalX;
    public int normalY;
    public int normalZ;
    public VertexNormal() {}
}
