package com.bribevex.cache;

public class FileStore {
    public FileStore(java.io.RandomAccessFile a0, java.io.RandomAccessFile a1, int a2) {}
    public byte[] decompress(int a0) { return null; }
}
