package com.bribevex;

public class FpsClock {
    public FpsClock() {}
    public int advance(long a0) { return 0; }
    public double alpha() { return 0; }
    public boolean renderDue(long a0, int a1) { return false; }
    public void rendered(long a0, int a1) {}
    public void start(long a0, int a1) {}
    public long waitNanos(long a0) { return 0; }
}
