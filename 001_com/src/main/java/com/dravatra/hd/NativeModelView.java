package com.dravatra.hd;

import com.bribevex.entity.model.Model;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Answers the api.Model methods over a client Model. Values the renderer sets (its upload state, such as the scene
 * id) are kept by this view until reset(); model data comes from the model through Adapters.model, which caches the
 * derived arrays in the shared metadata.
 */
public final class NativeModelView implements InvocationHandler
{
	private final Model model;
	private final Map<String, Object> metadata;
	private final Map<String, Object> state = new HashMap<>();

	public NativeModelView(Model model, Map<String, Object> metadata)
	{
		this.model = model;
		this.metadata = metadata;
	}

	/** Forgets what the renderer stored, so the model reads as not uploaded (scene id 0). */
	public void reset()
	{
		state.clear();
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
	{
		String name = method.getName();
		if (method.getDeclaringClass() == Object.class)
		{
			// Hashes like the model, equal only to the same proxy (as Adapters' other proxies).
			return switch (name)
			{
				case "hashCode" -> System.identityHashCode(model);
				case "equals" -> proxy == args[0];
				default -> "PP-HD:Model";
			};
		}
		if (name.startsWith("set") && args != null && args.length == 1)
		{
			state.put(name.substring(3), args[0]);
			return null;
		}
		if (name.startsWith("get") && state.containsKey(name.substring(3)))
		{
			return state.get(name.substring(3));
		}
		if (method.isDefault())
		{
			return InvocationHandler.invokeDefault(proxy, method, args == null ? new Object[0] : args);
		}
		return Adapters.model(proxy, model, method, args, metadata);
	}
}
