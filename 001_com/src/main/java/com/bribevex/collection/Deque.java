package com.bribevex.collection;

import java.util.ArrayList;

/** Ordered list with a read cursor (getFirst/getNext), used for ground item piles and scene effects. */
public class Deque<T> {
    private final ArrayList<T> items = new ArrayList<>();
    private int cursor;

    public void insertHead(T value) {
        items.add(0, value);
    }

    public void insertTail(T value) {
        items.add(value);
    }

    public boolean remove(T value) {
        return items.remove(value);
    }

    public T popHead() {
        return items.isEmpty() ? null : items.remove(0);
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public int size() {
        return items.size();
    }

    public void clear() {
        items.clear();
    }

    /** A copy of the entries in order, safe to iterate while the deque changes. */
    public java.util.List<T> toList() {
        return new ArrayList<>(items);
    }

    public T getFirst() {
        cursor = 0;
        return getNext();
    }

    public T getNext() {
        return cursor < items.size() ? items.get(cursor++) : null;
    }
}
