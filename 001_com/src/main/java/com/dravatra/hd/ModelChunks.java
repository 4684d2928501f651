package com.dravatra.hd;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import net.runelite.api.Model;

/**
 * Splits models with more than 6144 faces into pieces the renderer can take. The pieces of a model are kept (its
 * static chunks) until the scene is reset or the model's face count changes.
 */
final class ModelChunks
{
	static final int MAX_FACES = 6144;
	private static final Map<Model, Model[]> chunks = new IdentityHashMap<>();

	static synchronized void clear()
	{
		chunks.clear();
	}

	static synchronized boolean hasStatic(Model model)
	{
		return chunks.containsKey(model);
	}

	/** The pieces to draw: faces [0, 6144), [6144, 12288), ...; a model within the limit is its own single piece. */
	static synchronized Model[] forDraw(Model model)
	{
		int faces = model.getFaceCount();
		Model[] pieces = chunks.get(model);
		if (pieces != null && pieces.length == Math.max(1, (faces + MAX_FACES - 1) / MAX_FACES)
			&& total(pieces) == faces)
			return pieces;
		if (faces <= MAX_FACES)
		{
			chunks.remove(model);
			return new Model[]{model};
		}
		pieces = new Model[(faces + MAX_FACES - 1) / MAX_FACES];
		for (int i = 0; i < pieces.length; i++)
			pieces[i] = piece(model, i * MAX_FACES, Math.min(faces, (i + 1) * MAX_FACES));
		chunks.put(model, pieces);
		return pieces;
	}

	private static int total(Model[] pieces)
	{
		int sum = 0;
		for (Model piece : pieces)
			sum += piece.getFaceCount();
		return sum;
	}

	/**
	 * A view of faces [from, to): per-face arrays (getFace*, one or more values per face) are cut to the range,
	 * vertex data and everything else come from the whole model; set*() values belong to the piece.
	 */
	private static Model piece(Model model, int from, int to)
	{
		int faces = model.getFaceCount();
		Map<String, Object> state = new HashMap<>();
		InvocationHandler handler = (proxy, method, args) ->
		{
			String name = method.getName();
			if (method.getDeclaringClass() == Object.class)
				return name.equals("hashCode") ? System.identityHashCode(proxy)
					: name.equals("equals") ? proxy == args[0] : "PP-HD:ModelChunk[" + from + "," + to + ")";
			if (name.startsWith("set") && args != null && args.length == 1)
			{
				state.put(name.substring(3), args[0]);
				return null;
			}
			if (name.startsWith("get") && state.containsKey(name.substring(3)))
				return state.get(name.substring(3));
			if (name.equals("getFaceCount"))
				return to - from;
			Object value = method.invoke(model, args);
			if (name.startsWith("getFace") && value != null && value.getClass().isArray())
			{
				int length = Array.getLength(value);
				if (length > 0 && length % faces == 0)
				{
					int stride = length / faces;
					Object cut = Array.newInstance(value.getClass().getComponentType(), (to - from) * stride);
					System.arraycopy(value, from * stride, cut, 0, (to - from) * stride);
					return cut;
				}
			}
			return value;
		};
		return (Model) Proxy.newProxyInstance(Model.class.getClassLoader(), new Class<?>[]{Model.class}, handler);
	}

	private ModelChunks()
	{
	}
}
