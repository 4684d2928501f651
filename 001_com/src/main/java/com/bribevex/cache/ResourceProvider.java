package com.bribevex.cache;

import com.bribevex.GodwarsAssets348;

import java.util.ArrayDeque;

/**
 * On-demand files: provide(type, file) reads the file from the cache store of that type (store
 * type + 1: 0 models, 1 frames, 2 music, 3 maps) and queues it; next() hands out completed files.
 * Each completed file passes GodwarsAssets348.resource first, which supplies its own map files.
 * Without a cache (or for a file the store lacks) nothing arrives.
 */
public class ResourceProvider {
    private final FileStore[] stores;
    private final ArrayDeque<Resource> completed = new ArrayDeque<>();

    public ResourceProvider(FileStore[] stores) {
        this.stores = stores == null ? new FileStore[0] : stores;
    }

    public ResourceProvider() {
        this(null);
    }

    public void provide(int type, int file) {
        FileStore store = type + 1 < stores.length ? stores[type + 1] : null;
        byte[] data = store == null ? null : store.decompress(file);
        Resource resource = GodwarsAssets348.resource(new Resource(type, file, data));
        if (resource == null || resource.buffer == null) return;
        synchronized (completed) {
            completed.add(resource);
        }
    }

    /** Reads a file now, through the same path as provide, without queueing it; null when absent. */
    public Resource fetch(int type, int file) {
        FileStore store = type + 1 < stores.length ? stores[type + 1] : null;
        byte[] data = store == null ? null : store.decompress(file);
        Resource resource = GodwarsAssets348.resource(new Resource(type, file, data));
        return resource == null || resource.buffer == null ? null : resource;
    }

    /** The next completed file, or null. */
    public Resource next() {
        synchronized (completed) {
            return completed.poll();
        }
    }
}
