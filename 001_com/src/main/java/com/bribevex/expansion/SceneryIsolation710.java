package com.bribevex.expansion;

import com.bribevex.entity.model.Model;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps bundled scenery apart from the cache: model bytes are registered under private alias ids
 * (one per namespace and model id) so cache models with the same id survive, and definitions get
 * a private type so their cached models never mix with the cache object of the same id.
 */
public final class SceneryIsolation710 {
    /** First alias model id, above every bundled model id. */
    public static final int ALIAS_BASE = 400_000;
    /** Private types are object id | PRIVATE; object ids stay below it. */
    public static final int PRIVATE = 1 << 24;

    private static final Map<String, Integer> aliases = new HashMap<>();
    private static int next = ALIAS_BASE;

    private SceneryIsolation710() {
    }

    private static int alias(int modelId, String namespace) {
        return aliases.computeIfAbsent(namespace + ':' + modelId, key -> next++);
    }

    /** Registers raw model bytes under the (namespace, model id) alias; later calls for the same pair do nothing. */
    public static synchronized void install(byte[] raw, int modelId, String namespace) {
        int alias = alias(modelId, namespace);
        if (Model.modelHeader != null && alias < Model.modelHeader.length && Model.modelHeader[alias] != null) return;
        // Grown in steps of 1024 so each new alias does not copy the whole table.
        if (Model.modelHeader != null && alias >= Model.modelHeader.length) Model.modelHeader = Arrays.copyOf(Model.modelHeader, alias + 1024);
        Model.register(raw, alias);
    }

    /** The alias ids of model ids in a namespace, in order; null for null. */
    public static synchronized int[] aliases(int[] ids, String namespace) {
        if (ids == null) return null;
        int[] result = new int[ids.length];
        for (int i = 0; i < ids.length; i++) result[i] = alias(ids[i], namespace);
        return result;
    }

    public static int privateType(int objectId) {
        return objectId | PRIVATE;
    }
}
