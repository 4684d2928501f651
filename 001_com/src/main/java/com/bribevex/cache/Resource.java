package com.bribevex.cache;

public class Resource {
    public byte[] buffer;
    public int dataType;
    public int ID;
}
