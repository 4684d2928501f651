package com.bribevex.cache;

/** A file fetched on demand: dataType is the store (0 models, 1 frames, 2 music, 3 maps), ID the file. */
public class Resource {
    public byte[] buffer;
    public int dataType;
    public int ID;

    public Resource() {}

    public Resource(int dataType, int id, byte[] buffer) {
        this.dataType = dataType;
        this.ID = id;
        this.buffer = buffer;
    }
}
