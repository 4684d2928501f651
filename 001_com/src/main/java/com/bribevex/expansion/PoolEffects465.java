/*
 * Keeps at most one live animable object per position for three effect ids. When an object is
 * tracked at the same id, plane and tile, the older one is unlinked if it is still reachable. Weak
 * references let dropped objects be collected, and the map drops its oldest key once it passes 256
 * entries.
 */
package com.bribevex.expansion;

import com.bribevex.scene.AnimableObject;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;

public final class PoolEffects465 {
	private static final Map<String, WeakReference<AnimableObject>> pools = new LinkedHashMap<String, WeakReference<AnimableObject>>() {
		@Override protected boolean removeEldestEntry(Map.Entry<String, WeakReference<AnimableObject>> eldest) { return size() > 256; }
	};
	public static void track(AnimableObject object, int id) {
		if(id != 13654 && id != 15987 && id != 15995) return;
		String key = id + ":" + object.plane + ":" + object.x + ":" + object.y;
		WeakReference<AnimableObject> previous = pools.put(key, new WeakReference<>(object));
		AnimableObject old = previous == null ? null : previous.get();
		if(old != null && old != object) old.unlink();
	}
}
