package com.bribevex.io;

public class Buffer {
    public static java.math.BigInteger RSA_MODULUS;
    public int currentPosition;
    public byte[] payload;
    public Buffer(byte[] a0) {}
    public String readString() { return null; }
    public int readUnsignedByte() { return 0; }
    public int readUShort() { return 0; }
    public void writeByte(int a0) {}
    public void writeInt(int a0) {}
    public void writeShort(int a0) {}
}
