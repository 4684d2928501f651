package com.bribevex.cache;

public class ResourceProvider {
    public void provide(int a0, int a1) {}
}
