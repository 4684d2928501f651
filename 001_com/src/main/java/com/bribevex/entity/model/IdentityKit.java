package com.bribevex.entity.model;

public class IdentityKit {
    public static com.bribevex.entity.model.IdentityKit[] kits;
    public int bodyPartId;
    public com.bribevex.entity.model.Model bodyModel() { return null; }
}
