package com.bribevex.plugin;

import com.bribevex.plugin.api.Subscribe;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Minimal event dispatcher used to fan client events out to plugins.
 *
 * Subscribe via {@link #register(Object)}: the bus scans the listener's methods
 * for {@code @Subscribe} annotations and dispatches by the parameter type of
 * each handler.
 *
 * Dispatch is synchronous on whatever thread calls {@link #post(Object)}.
 * Plugin handlers therefore should not block.
 */
public final class EventBus {

	public interface ErrorHandler {
		void onHandlerError(Object listener, Object event, Throwable error);
	}

	/**
	 * Keyed by the handler's exact parameter type. The copy-on-write lists let register,
	 * unregister and post run while another thread dispatches.
	 */
	private final Map<Class<?>, CopyOnWriteArrayList<Handler>> handlers =
		new ConcurrentHashMap<>();

	private volatile ErrorHandler errorHandler;

	public void setErrorHandler(ErrorHandler handler) {
		this.errorHandler = handler;
	}

	/**
	 * Scans the listener for {@code @Subscribe} methods and registers each
	 * handler under its parameter type. Registering the same object twice
	 * makes its handlers run once per registration.
	 */
	public void register(Object listener) {
		// getMethods returns only public methods, including inherited ones. A non-public
		// @Subscribe method is never found.
		for (Method method : listener.getClass().getMethods()) {
			if (!method.isAnnotationPresent(Subscribe.class)) {
				continue;
			}
			if (method.getParameterCount() != 1
				|| Modifier.isStatic(method.getModifiers())) {
				System.err.println("[plugins] Ignoring invalid @Subscribe method: "
					+ listener.getClass().getName() + "#" + method.getName());
				continue;
			}
			// Needed to invoke public methods declared in non-public listener classes.
			method.setAccessible(true);
			Class<?> eventType = method.getParameterTypes()[0];
			handlers.computeIfAbsent(eventType, k -> new CopyOnWriteArrayList<>())
				.add(new Handler(listener, method));
		}
	}

	/**
	 * Removes every handler that was registered for {@code listener}.
	 */
	public void unregister(Object listener) {
		for (CopyOnWriteArrayList<Handler> list : handlers.values()) {
			List<Handler> toRemove = new ArrayList<>();
			for (Handler handler : list) {
				// Matches by identity, not equals().
				if (handler.listener == listener) {
					toRemove.add(handler);
				}
			}
			list.removeAll(toRemove);
		}
	}

	public void post(Object event) {
		// Lookup uses the event's exact runtime class. Handlers declared for a supertype or
		// interface are not called.
		CopyOnWriteArrayList<Handler> list = handlers.get(event.getClass());
		if (list == null || list.isEmpty()) {
			return;
		}
		// Iterates a snapshot, so handlers added or removed during dispatch take effect from the
		// next post.
		for (Handler handler : list) {
			try {
				handler.method.invoke(handler.listener, event);
			} catch (Throwable t) {
				// invoke wraps a handler's exception in InvocationTargetException, so the cause is
				// reported. One failing handler does not stop the others.
				Throwable cause = t.getCause() != null ? t.getCause() : t;
				ErrorHandler eh = errorHandler;
				if (eh != null) {
					eh.onHandlerError(handler.listener, event, cause);
				} else {
					System.err.println("[plugins] Unhandled handler error: " + cause);
					cause.printStackTrace();
				}
			}
		}
	}

	private static final class Handler {
		final Object listener;
		final Method method;

		Handler(Object listener, Method method) {
			this.listener = listener;
			this.method = method;
		}
	}
}
