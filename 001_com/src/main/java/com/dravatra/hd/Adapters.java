/*
 * Bridges the client's own scene, entity and model objects to RuneLite interfaces by reading their
 * fields reflectively. wrap() either returns the object itself, reuses a cached proxy, or builds a
 * new one, which uses NativeModelView for renderer models and call() for everything else. call()
 * checks Object methods, buffered setter values and default methods first, then a per-interface
 * switch turns the method name into a field read or a derived value. Two weak-keyed maps hold the
 * state shared across proxies of one object, and a plain map caches Field lookups per class.
 * resetModel and resetScene clear the cached derived data, which is otherwise reused.
 */
package com.dravatra.hd;

import com.bribevex.entity.model.Model;
import com.bribevex.raids.ContentLimits639;

import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.runelite.api.DecorativeObject;
import net.runelite.api.GameObject;
import net.runelite.api.GroundObject;
import net.runelite.api.NPC;
import net.runelite.api.NPCComposition;
import net.runelite.api.ObjectComposition;
import net.runelite.api.Player;
import net.runelite.api.PlayerComposition;
import net.runelite.api.Point;
import net.runelite.api.Renderable;
import net.runelite.api.Scene;
import net.runelite.api.SceneTileModel;
import net.runelite.api.SceneTilePaint;
import net.runelite.api.Texture;
import net.runelite.api.Tile;
import net.runelite.api.WallObject;
import net.runelite.api.coords.Angle;
import net.runelite.api.coords.LocalPoint;
import net.runelite.api.coords.WorldPoint;
import net.runelite.api.kit.KitType;

// Exposes the client's scene, entity and model objects as RuneLite API interfaces through
// reflective proxies; set*() calls are buffered into per-object metadata and returned by the
// matching get*().
public final class Adapters
{
	/**
	 * Holds one proxy per interface for each wrapped object. Keys are weak, so entries go once the
	 * client object is collected. The proxy itself is weakly held, so an unused proxy can be
	 * collected and rebuilt on the next wrap.
	 */
	private static final Map<Object, Map<Class<?>, WeakReference<Object>>> proxies = new WeakHashMap<>();
	/**
	 * Per wrapped object, this holds values from set* calls, keyed by the name without "set", plus
	 * lazily computed entries such as "tiles", "normals", "colors3", "alpha", "textures" and "uv".
	 * The same map is handed to NativeModelView, so both see the same entries.
	 */
	private static final Map<Object, Map<String, Object>> metadata = new WeakHashMap<>();

	/**
	 * A null value records a name that no class in the hierarchy declares, so the superclass walk
	 * runs only once per miss.
	 */
	private static final Map<Class<?>, Map<String, Field>> fieldCache = new HashMap<>();

	/**
	 * Walks from the class up through its superclasses to find the field. Passing a Class reads a
	 * static field. Returns null for a null object or an unknown name. Access failures become
	 * IllegalStateException carrying the field name.
	 */
	public static Object get(Object on, String name)
	{
		if (on == null)
		{
			return null;
		}
		Class<?> cls = on instanceof Class ? (Class<?>) on : on.getClass();
		Field f = fieldCache.computeIfAbsent(cls, k -> new HashMap<>()).get(name);
		// containsKey separates a name never looked up from a cached miss, since get() gives null
		// for both.
		if (f == null && !fieldCache.get(cls).containsKey(name))
		{
			for (Class<?> c = cls; c != null; c = c.getSuperclass())
			{
				try
				{
					f = c.getDeclaredField(name);
					break;
				}
				catch (NoSuchFieldException ignored)
				{
				}
			}
			fieldCache.get(cls).put(name, f);
		}
		try
		{
			if (f == null)
			{
				return null;
			}
			f.setAccessible(true);
			// For a Class argument, a null receiver makes Field.get read the static value.
			return f.get(on instanceof Class ? null : on);
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(name, e);
		}
	}

	public static int integer(Object on, String name)
	{
		Object v = get(on, name);
		// Null, missing and non-numeric fields all read as 0, so callers cannot tell a real 0 from
		// an absent field.
		return v instanceof Number ? ((Number) v).intValue() : 0;
	}

	/**
	 * Calls the first public method, in getMethods order, with a matching name and argument count,
	 * without checking argument types. Returns null when none matches. Any failure, including an
	 * exception thrown by the method, becomes IllegalStateException.
	 */
	static Object invoke(Object target, String method, Object... args)
	{
		try
		{
			for (Method m : target.getClass().getMethods())
			{
				if (m.getName().equals(method) && m.getParameterCount() == args.length)
				{
					return m.invoke(target, args);
				}
			}
			return null;
		}
		catch (Exception e)
		{
			throw new IllegalStateException(method, e);
		}
	}

	// Objects that already implement the interface are returned as they are; everything else
	// gets a cached proxy that resolves the interface methods against the object's fields.
	@SuppressWarnings("unchecked")
	public static <T> T wrap(Class<T> iface, Object impl)
	{
		if (impl == null)
		{
			return null;
		}
		// A renderer Model requested as Renderable is wrapped as api.Model instead, so it gets the
		// NativeModelView handler.
		if (iface == Renderable.class && impl instanceof Model)
		{
			return (T) wrap(net.runelite.api.Model.class, impl);
		}
		if (iface.isInstance(impl))
		{
			return iface.cast(impl);
		}
		// A cached proxy is reused only while its weak reference still resolves; otherwise a new
		// one is built and replaces the entry.
		Map<Class<?>, WeakReference<Object>> cache = proxies.computeIfAbsent(impl, k -> new HashMap<>());
		WeakReference<Object> ref = cache.get(iface);
		Object proxy = ref != null ? ref.get() : null;
		if (proxy != null)
		{
			return iface.cast(proxy);
		}
		// Renderer models wrapped as api.Model are backed by NativeModelView instead of the
		// reflective call() path.
		InvocationHandler handler = (iface == net.runelite.api.Model.class && impl instanceof Model)
			? new NativeModelView((Model) impl, metadata.computeIfAbsent(impl, k -> new HashMap<>()))
			: (p, method, args) -> call(p, iface, impl, method, args);
		proxy = Proxy.newProxyInstance(iface.getClassLoader(), new Class[]{iface}, handler);
		cache.put(iface, new WeakReference<>(proxy));
		return iface.cast(proxy);
	}

	/**
	 * Order matters: Object methods first, then buffered setters and getters, then default
	 * methods, then renderer models, then the per-interface switches. Any name that no branch
	 * handles falls through to zero().
	 */
	static Object call(Object proxy, Class<?> iface, Object impl, Method method, Object[] args) throws Throwable
	{
		String name = method.getName();
		if (method.getDeclaringClass() == Object.class)
		{
			// hashCode follows the wrapped object's identity, but equals is true only for the very
			// same proxy. So two proxies of one object for different interfaces compare unequal,
			// and every other Object method returns a fixed label.
			if (name.equals("hashCode"))
			{
				return System.identityHashCode(impl);
			}
			if (name.equals("equals"))
			{
				return proxy == args[0];
			}
			return "PP-HD:" + iface.getSimpleName();
		}

		Map<String, Object> meta = metadata.computeIfAbsent(impl, k -> new HashMap<>());
		// The store is per wrapped object, so it is shared by every interface proxy of that
		// object. A later get* with the same suffix overrides the field-backed value; for example,
		// setX(5) then getX() returns 5.
		if (name.startsWith("set"))
		{
			meta.put(name.substring(3), args[0]);
			return null;
		}
		if (name.startsWith("get") && meta.containsKey(name.substring(3)))
		{
			return meta.get(name.substring(3));
		}
		// Default interface methods run their own implementation.
		if (method.isDefault())
		{
			// Proxies receive null args for no-argument methods, so an empty array is passed in
			// that case.
			return InvocationHandler.invokeDefault(proxy, method, args == null ? new Object[0] : args);
		}
		// Renderer models are handled entirely by model(), so none of the interface switches below
		// apply to them.
		if (impl instanceof Model)
		{
			return model(proxy, (Model) impl, method, args, meta);
		}

		if (iface == Scene.class)
		{
			switch (name)
			{
				case "getTiles":
					return tiles(impl);
				case "getTileHeights":
					return get(impl, "heightMap");
				case "getUnderlayIds":
					return HdRuntime.underlays;
				case "getOverlayIds":
					return HdRuntime.overlays;
				case "getDrawDistance":
					// Fixed draw distance.
					return 25;
			}
		}

		if (iface == Tile.class)
		{
			switch (name)
			{
				case "getSceneLocation":
					// Scene x and y come from anInt1308 and anInt1309 and the level from
					// anInt1310. The world location adds the runtime base to the scene x and y.
					return new Point(integer(impl, "anInt1308"), integer(impl, "anInt1309"));
				case "getWorldLocation":
					return new WorldPoint(HdRuntime.baseX() + integer(impl, "anInt1308"),
						HdRuntime.baseY() + integer(impl, "anInt1309"), integer(impl, "anInt1310"));
				case "getLocalLocation":
					return LocalPoint.fromScene(integer(impl, "anInt1308"), integer(impl, "anInt1309"));
				case "getPlane":
				case "getRenderLevel":
					return integer(impl, "anInt1310");
				case "getBridge":
					return wrap(Tile.class, get(impl, "firstFloorTile"));
				case "getSceneTilePaint":
					return wrap(SceneTilePaint.class, get(impl, "mySimpleTile"));
				case "getSceneTileModel":
					return wrap(SceneTileModel.class, get(impl, "myShapedTile"));
				case "getGameObjects":
				{
					// Each slot is wrapped on its own, and empty slots stay null because wrap
					// returns null for null input.
					Object[] in = (Object[]) get(impl, "gameObjects");
					GameObject[] out = new GameObject[in.length];
					for (int i = 0; i < out.length; i++)
					{
						out[i] = wrap(GameObject.class, in[i]);
					}
					return out;
				}
				case "getWallObject":
					return wrap(WallObject.class, get(impl, "wallObject"));
				case "getDecorativeObject":
					return wrap(DecorativeObject.class, get(impl, "wallDecoration"));
				case "getGroundObject":
					return wrap(GroundObject.class, get(impl, "groundDecoration"));
			}
		}

		if (iface == GameObject.class || iface == WallObject.class
			|| iface == DecorativeObject.class || iface == GroundObject.class)
		{
			switch (name)
			{
				case "getHash":
					// The hash is derived from the object's uid.
					return HdRuntime.modelHash(integer(impl, "uid"));
				case "getId":
					// The id is decoded from the same uid that getHash uses.
					return ContentLimits639.objectFromTag(integer(impl, "uid"));
				case "getConfig":
					// Only the low 8 bits of mask are kept; for example, a mask of 0x1A5 gives
					// 0xA5, which is 165.
					return integer(impl, "mask") & 0xFF;
				case "getX":
					return integer(impl, "xPos");
				case "getY":
					return integer(impl, "yPos");
				case "getZ":
					// GameObject takes its height from tileHeight, while the three other object
					// kinds use zPos.
					return integer(impl, iface == GameObject.class ? "tileHeight" : "zPos");
				case "getPlane":
					// The object's level comes from zLoc.
					return integer(impl, "zLoc");
				case "getLocalLocation":
					return new LocalPoint(integer(impl, "xPos"), integer(impl, "yPos"));
				case "getWorldLocation":
					// Unlike getLocalLocation, this needs the runtime's client API to convert the
					// local position.
					return WorldPoint.fromLocal(HdRuntime.api(),
						new LocalPoint(integer(impl, "xPos"), integer(impl, "yPos")));
				case "getRenderable":
					return wrap(Renderable.class, get(impl, "renderable"));
				case "getRenderable1":
					return wrap(Renderable.class, get(impl, "renderable1"));
				case "getRenderable2":
					return wrap(Renderable.class, get(impl, "renderable2"));
				case "getOrientation":
				{
					// Returned as an Angle or a raw int, depending on the interface's return type.
					int o = integer(impl, iface == GameObject.class ? "turnValue" : "orientation");
					return method.getReturnType() == Angle.class ? new Angle(o) : o;
				}
				case "getOrientationA":
					return integer(impl, "orientation1");
				case "getOrientationB":
					return integer(impl, "orientation2");
				case "sizeX":
					// Bounds are inclusive, so a footprint from xLocLow 10 to xLocHigh 11 is 2
					// tiles wide.
					return integer(impl, "xLocHigh") - integer(impl, "xLocLow") + 1;
				case "sizeY":
					// yLocHigh holds the low y bound and yLocLow the high one.
					return integer(impl, "yLocLow") - integer(impl, "yLocHigh") + 1;
				case "getSceneMinLocation":
					// This follows the same swap as sizeY: the minimum corner pairs xLocLow with
					// yLocHigh, and the maximum pairs xLocHigh with yLocLow.
					return new Point(integer(impl, "xLocLow"), integer(impl, "yLocHigh"));
				case "getSceneMaxLocation":
					return new Point(integer(impl, "xLocHigh"), integer(impl, "yLocLow"));
			}
		}

		if (iface == ObjectComposition.class || iface == NPCComposition.class)
		{
			// Both compositions share these getters; only the field names differ.
			switch (name)
			{
				case "getId":
					return integer(impl, iface == ObjectComposition.class ? "type" : "id");
				case "getActions":
				{
					Object actions = get(impl, iface == ObjectComposition.class ? "interactions" : "actions");
					// A missing actions array reads as an empty array rather than null.
					return actions != null ? actions : new String[0];
				}
				case "getName":
					return get(impl, "name");
				case "getSize":
					return integer(impl, "size");
				case "getSizeX":
					return integer(impl, "objectSizeX");
				case "getSizeY":
					return integer(impl, "objectSizeY");
			}
		}

		if (iface == SceneTilePaint.class)
		{
			if (name.equals("getTexture"))
			{
				int t = integer(impl, "texture");
				// Negative texture values pass through unchanged; any other value is mapped
				// through HdTextures.gpuId.
				return t < 0 ? t : HdTextures.gpuId(t);
			}
			// Method names map to fields through the name:field table, and an unlisted name leaves
			// f null and falls through to zero().
			String f = map(name, "getSwColor:northEastColor,getSeColor:northColor,getNeColor:centerColor,"
				+ "getNwColor:eastColor,getTexture:texture,getRBG:colorRGB");
			if (f != null)
			{
				return get(impl, f);
			}
		}

		if (iface == SceneTileModel.class)
		{
			if (name.equals("getTriangleTextureId"))
			{
				// Remap each textured face to its gpu texture id.
				int[] tex = (int[]) get(impl, "anIntArray682");
				if (tex == null)
				{
					return null;
				}
				// Cloning keeps the remap from altering the client's array. Negative entries are
				// kept as they are, so {-1, 3} becomes {-1, gpuId(3)}.
				int[] out = tex.clone();
				for (int i = 0; i < out.length; i++)
				{
					if (out[i] >= 0)
					{
						out[i] = HdTextures.gpuId(out[i]);
					}
				}
				return out;
			}
			String f = map(name, "getUnderlaySwColor:hdUnderlaySw,getUnderlaySeColor:hdUnderlaySe,"
				+ "getUnderlayNeColor:hdUnderlayNe,getUnderlayNwColor:hdUnderlayNw,"
				+ "getOverlaySwColor:hdOverlaySw,getOverlaySeColor:hdOverlaySe,"
				+ "getOverlayNeColor:hdOverlayNe,getOverlayNwColor:hdOverlayNw,"
				+ "getVertexX:anIntArray673,getVertexY:anIntArray674,getVertexZ:anIntArray675,"
				+ "getFaceX:anIntArray679,getFaceY:anIntArray680,getFaceZ:anIntArray681,"
				+ "getTriangleColorA:anIntArray676,getTriangleColorB:anIntArray677,getTriangleColorC:anIntArray678,"
				+ "getTriangleTextureId:anIntArray682,getShape:shape,getRotation:rotation,"
				+ "getModelUnderlay:colourRGB,getModelOverlay:colourRGBA");
			if (f != null)
			{
				return get(impl, f);
			}
		}

		if (iface == PlayerComposition.class)
		{
			// Read before the switch, and indexed below by the KitType's index.
			int[] parts = (int[]) get(impl, "equipment");
			switch (name)
			{
				case "isFemale":
					return integer(impl, "gender") == 1;
				case "getColors":
					return get(impl, "appearanceColors");
				case "getEquipmentIds":
					return parts;
				case "getEquipmentId":
				{
					int v = parts[((KitType) args[0]).getIndex()];
					// Values of 512 and above give the value minus 512; for example, 600 gives 88.
					// Anything lower gives -1.
					return v < 512 ? -1 : v - 512;
				}
				case "getKitId":
				{
					int v = parts[((KitType) args[0]).getIndex()];
					// Only values from 256 to 511 give a kit id; for example, 300 gives 44. Values
					// outside that range give -1.
					return v < 256 || v >= 512 ? -1 : v - 256;
				}
			}
		}

		if (iface == Player.class || iface == NPC.class)
		{
			switch (name)
			{
				case "getPlayerComposition":
					// The entity object itself backs its PlayerComposition, so equipment, gender
					// and colours are read from its own fields.
					return wrap(PlayerComposition.class, impl);
				case "getComposition":
				case "getTransformedComposition":
					// Entities keep their definition under "desc".
					return wrap(NPCComposition.class, get(impl, "desc"));
				case "getLocalLocation":
					return new LocalPoint(integer(impl, "x"), integer(impl, "y"));
				case "getWorldLocation":
					// x and y are shifted right by 7 before the base is added, so x 1600 gives 12.
					// The plane comes from the runtime, not the entity.
					return new WorldPoint(HdRuntime.baseX() + (integer(impl, "x") >> 7),
						HdRuntime.baseY() + (integer(impl, "y") >> 7), HdRuntime.plane());
				case "getPlane":
					return HdRuntime.plane();
				case "getAnimation":
					return integer(impl, "emoteAnimation");
				case "getOrientation":
					return integer(impl, "orientation");
				case "getModel":
					return wrap(net.runelite.api.Model.class, invoke(impl, "getRotatedModel"));
				case "getId":
					// A null desc yields 0, because get returns null and integer then reads
					// nothing.
					return integer(get(impl, "desc"), "id");
				case "getName":
					// NPC names come from the definition, while player names come from the entity
					// itself.
					return get(iface == NPC.class ? get(impl, "desc") : impl, "name");
			}
		}

		if (iface == Texture.class)
		{
			switch (name)
			{
				case "getAnimationDirection":
				case "getAnimationSpeed":
					return 0; // no texture animation
				case "getPixels":
					// Here the wrapped object is a Number holding the texture id.
					return HdTextures.pixels(((Number) impl).intValue());
			}
		}

		if (iface == Renderable.class)
		{
			if (name.equals("getModel"))
			{
				return wrap(net.runelite.api.Model.class, invoke(impl, "getRotatedModel"));
			}
			if (name.equals("getModelHeight"))
			{
				return integer(impl, "modelBaseY");
			}
		}

		// Anything unhandled returns an empty value for its return type.
		return zero(method.getReturnType());
	}

	private static final Map<String, Map<String, String>> fieldMaps = new HashMap<>();

	/**
	 * Parses a comma-separated name:field table once and caches it, keyed by the table string
	 * itself. Returns null for a method not in the table. Every entry needs a colon, since without
	 * one indexOf returns -1 and substring throws.
	 */
	static String map(String method, String table)
	{
		return fieldMaps.computeIfAbsent(table, tab ->
		{
			Map<String, String> m = new HashMap<>();
			for (String entry : tab.split(","))
			{
				int q = entry.indexOf(':');
				m.put(entry.substring(0, q), entry.substring(q + 1));
			}
			return m;
		}).get(method);
	}

	// Resets the native model view and drops the cached derived arrays so they are rebuilt
	// lazily on the next read.
	public static void resetModel(Object m)
	{
		// Only a NativeModelView handler is reset, and only if its proxy is still reachable.
		Map<Class<?>, WeakReference<Object>> ps = proxies.get(m);
		if (ps != null)
		{
			WeakReference<Object> r = ps.get(net.runelite.api.Model.class);
			Object p = r == null ? null : r.get();
			if (p != null && Proxy.getInvocationHandler(p) instanceof NativeModelView)
			{
				((NativeModelView) Proxy.getInvocationHandler(p)).reset();
			}
		}
		Map<String, Object> meta = metadata.get(m);
		if (meta != null)
		{
			// These are the keys filled lazily by model() and NativeModelView; values from set*
			// calls and any other entries stay.
			for (String k : new String[]{"normals", "colors3", "alpha", "textures", "uv"})
			{
				meta.remove(k);
			}
		}
	}

	// Drops the scene's cached metadata, including the wrapped tiles, so they are rebuilt.
	public static void resetScene(Object scene)
	{
		// Removing the whole entry also drops any values stored through set* calls on the scene
		// proxy.
		metadata.remove(scene);
	}

	static Tile[][][] tiles(Object scene)
	{
		// The wrapped grid is built once per scene and reused until resetScene removes it.
		Map<String, Object> meta = metadata.computeIfAbsent(scene, k -> new HashMap<>());
		if (meta.containsKey("tiles"))
		{
			return (Tile[][][]) meta.get("tiles");
		}
		Object grid = get(scene, "tileArray");
		// The shape is fixed at 4 levels of 104 by 104, read through java.lang.reflect.Array, so
		// the client grid must be at least that large in every dimension.
		Tile[][][] out = new Tile[4][104][104];
		for (int p = 0; p < 4; p++)
		{
			for (int x = 0; x < 104; x++)
			{
				for (int y = 0; y < 104; y++)
				{
					out[p][x][y] = wrap(Tile.class, Array.get(Array.get(Array.get(grid, p), x), y));
				}
			}
		}
		meta.put("tiles", out);
		return out;
	}

	static Object model(Object proxy, Model impl, Method method, Object[] args, Map<String, Object> meta)
	{
		String name = method.getName();
		// Plain fields are read straight from the renderer model. The cases below are derived and
		// cached in meta, which resetModel clears.
		String field = map(name, "getVerticesCount:numVertices,getVerticesX:vertexX,getVerticesY:vertexY,"
			+ "getVerticesZ:vertexZ,getFaceCount:numTriangles,getFaceIndices1:facePointA,"
			+ "getFaceIndices2:facePointB,getFaceIndices3:facePointC,getFaceColors1:faceHslA,"
			+ "getFaceColors2:faceHslB,getFaceRenderPriorities:face_render_priorities,"
			+ "getModelHeight:modelBaseY,getBottomY:maximumYVertex,getXYZMag:maxVertexDistanceXZPlane,"
			+ "getRadius:diagonal3DAboveOrigin,getDiameter:maxRenderDepth,isClickable:fits_on_single_square");
		if (field != null)
		{
			return get(impl, field);
		}
		switch (name)
		{
			case "getFaceColors3":
			{
				if (meta.containsKey("colors3"))
				{
					return meta.get("colors3");
				}
				int[] colours = HdGeometry.faceColors3(impl);
				meta.put("colors3", colours);
				return colours;
			}
			case "getFaceTextures":
			{
				if (!meta.containsKey("textures"))
				{
					// The key is set even when remap returns null, so a null result is cached too
					// and not recomputed.
					meta.put("textures", HdTextures.remap(impl.texture));
				}
				return meta.get("textures");
			}
			case "getModel":
				// A proxy that already is an api.Model returns itself.
				return proxy instanceof net.runelite.api.Model ? proxy : wrap(net.runelite.api.Model.class, impl);
			case "getFaceTransparencies":
			{
				if (meta.containsKey("alpha"))
				{
					return meta.get("alpha");
				}
				if (impl.face_alpha == null)
				{
					return null;
				}
				// The length follows numTriangles, and each value keeps only its low 8 bits; for
				// example, 200 becomes -56.
				byte[] a = new byte[impl.numTriangles];
				for (int i = 0; i < a.length; i++)
				{
					a[i] = (byte) impl.face_alpha[i];
				}
				meta.put("alpha", a);
				return a;
			}
			case "calculateBoundsCylinder":
				// calculateBoundsCylinder delegates to calculateDistances. The other two bound
				// calculations do nothing, and getAABBMap returns a fresh empty map on each call.
				impl.calculateDistances();
				return null;
			case "calculateExtreme":
			case "calculateBoundingBox":
				return null;
			case "getAABBMap":
				return new HashMap<>();
			case "getFaceTextureUVCoordinates":
			{
				if (!meta.containsKey("uv"))
				{
					meta.put("uv", HdGeometry.uv(impl));
				}
				return meta.get("uv");
			}
			case "getVertexNormalsX":
			case "getVertexNormalsY":
			case "getVertexNormalsZ":
			{
				// All three normal getters share one cached array of rows computed once. The last
				// letter of the method name, X, Y or Z, picks row 0, 1 or 2.
				int[][] n = (int[][]) meta.get("normals");
				if (n == null)
				{
					n = HdGeometry.normals(impl);
					meta.put("normals", n);
				}
				return n[name.endsWith("X") ? 0 : name.endsWith("Y") ? 1 : 2];
			}
		}
		return zero(method.getReturnType());
	}

	// An empty value for any return type: null, false, zero or an empty array.
	static Object zero(Class<?> t)
	{
		if (t == void.class)
		{
			return null;
		}
		if (t == boolean.class)
		{
			return false;
		}
		if (t == int.class)
		{
			return 0;
		}
		if (t == byte.class)
		{
			return (byte) 0;
		}
		if (t == short.class)
		{
			return (short) 0;
		}
		if (t == long.class)
		{
			return 0L;
		}
		if (t == float.class)
		{
			return 0f;
		}
		if (t == double.class)
		{
			return 0d;
		}
		// Arrays come back with length 0 and the right component type, so callers can loop without
		// a null check.
		if (t.isArray())
		{
			return Array.newInstance(t.getComponentType(), 0);
		}
		// Any other type, char and all reference types among them, gets null.
		return null;
	}
}
