package com.bribevex.collection;

public class Deque {
    public com.bribevex.entity.Item getFirst() { return null; }
    public com.bribevex.entity.Item getNext() { return null; }
}
