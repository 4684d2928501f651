/*
 * Keeps a bounded backlog of objects behind a front object that the caller holds, and releases
 * entries that are dropped or stale. Each released object has its frame field passed to
 * ClickAccuracy414.releasePinned.
 */
package com.dravatra.performance;

import com.bribevex.entity.model.ClickAccuracy414;

import java.lang.reflect.Field;
import java.util.ArrayDeque;

public final class ClickQueue {

    private static final ArrayDeque<Object> QUEUED = new ArrayDeque<>();
    private static final int LIMIT = 20;

    /**
     * These fields are resolved from the first object seen and reused for every later object, so
     * all queued objects must share that class.
     */
    private static Field frame, when;

    private ClickQueue() { }

    private static void fields(Object e) {
        if (frame != null) return;
        try {
            frame = e.getClass().getDeclaredField("frame");
            when  = e.getClass().getDeclaredField("when");
            frame.setAccessible(true);
            when.setAccessible(true);
        } catch (ReflectiveOperationException x) {
            throw new IllegalStateException(x);
        }
    }

    private static void release(Object e) {
        if (e == null) return;
        fields(e);
        try { ClickAccuracy414.releasePinned(frame.get(e)); }
        catch (IllegalAccessException x) { throw new IllegalStateException(x); }
    }

    public static Object enqueue(Object front, Object queued) {
        if (front == null) return queued;
        // Once 20 entries are waiting, the oldest is released before the new one is appended, so
        // the backlog never grows past LIMIT.
        if (QUEUED.size() >= LIMIT)
            release(QUEUED.removeFirst());
        QUEUED.addLast(queued);
        return front;
    }

    public static Object next() {
        return QUEUED.pollFirst();
    }

    public static Object fresh(Object e) {
        long now = System.currentTimeMillis();
        while (e != null) {
            fields(e);
            try {
                // An object stamped 1000 ms ago is returned as is. One stamped 2000 ms ago is
                // released, and the next queued object is tested in its place.
                if (now - when.getLong(e) <= 1500)
                    return e;
            } catch (IllegalAccessException x) {
                throw new IllegalStateException(x);
            }
            release(e);
            e = next();
        }
        return null;
    }

    public static void clear() {
        while (!QUEUED.isEmpty())
            release(QUEUED.removeFirst());
    }

    public static boolean fastInventoryAction(int action) {
        return action == 74 || action == 454;
    }
}
