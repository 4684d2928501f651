package com.bribevex.plugin;

import com.bribevex.Client;
import com.bribevex.Configuration;
import com.bribevex.plugin.api.OverlayCanvas;
import com.bribevex.plugin.api.Plugin;
import com.bribevex.plugin.api.PluginContext;
import com.bribevex.plugin.api.events.ChatMessageEvent;
import com.bribevex.plugin.api.events.ClientShutdownEvent;
import com.bribevex.plugin.api.events.DrawOverlayEvent;
import com.bribevex.plugin.api.events.FrameDrawnEvent;
import com.bribevex.plugin.api.events.GameTickEvent;
import com.bribevex.plugin.api.events.LoginStateEvent;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads, supervises, and unloads plugins. A plugin is a JAR placed in the
 * {@code plugins/} directory under the working directory containing a
 * {@code plugin.properties} file that names a main class implementing
 * {@link Plugin}.
 *
 * Lifecycle:
 * <ol>
 *   <li>{@link #startAll()} scans {@code plugins/}, parses each JAR's
 *       {@code plugin.properties}, opens it in its own {@link URLClassLoader},
 *       instantiates the main class, and calls {@link Plugin#onStart(PluginContext)}.</li>
 *   <li>The client posts events to {@link #getEventBus()}; subscribed handlers
 *       run on the calling thread.</li>
 *   <li>{@link #shutdownAll()} posts {@link ClientShutdownEvent}, calls
 *       {@link Plugin#onShutdown()} on each plugin, closes the URL classloaders,
 *       and clears the registry.</li>
 * </ol>
 *
 * Each plugin's URLClassLoader is parented on the client's classloader, so
 * plugins can see client classes. Errors thrown by a plugin are logged
 * without taking down the host.
 */
public final class PluginManager {

	/**
	 * The constructor is private, so this is the only manager and the only plugin EventBus.
	 */
	private static final PluginManager INSTANCE = new PluginManager();

	public static PluginManager get() {
		return INSTANCE;
	}

	private final EventBus eventBus = new EventBus();
	private final List<LoadedPlugin> plugins = new ArrayList<>();
	/**
	 * Gates startAll, shutdownAll and every fire method; startAll and shutdownAll read and change
	 * it under the instance lock.
	 */
	private boolean started;
	/**
	 * Starts false, so the first tick while logged in posts a LoginStateEvent(true), while a first
	 * tick logged out posts none.
	 */
	private boolean lastLoggedIn;

	private PluginManager() {
		// Handler failures caught by the bus are reported with the listener class and the event's
		// simple name, and never reach the poster.
		eventBus.setErrorHandler((listener, event, error) -> {
			System.err.println("[plugins] Handler error in "
				+ listener.getClass().getName()
				+ " for " + event.getClass().getSimpleName()
				+ ": " + error);
			error.printStackTrace();
		});
	}

	public EventBus getEventBus() {
		return eventBus;
	}

	public synchronized void startAll() {
		if (started) {
			return;
		}
		if (!Configuration.enablePlugins) {
			return;
		}
		// Set before the directory scan, so even with no jars the scan runs once, and shutdownAll
		// still posts its event, until started is reset.
		started = true;
		File dir = new File("plugins");
		if (!dir.isDirectory()) {
			// When mkdirs succeeds, the new directory is empty and the listing below returns with
			// the no-jars message.
			if (!dir.mkdirs()) {
				System.out.println("[plugins] No plugins directory; skipping plugin load.");
				return;
			}
		}
		// The suffix test is case-insensitive, so "X.JAR" also loads; load order is whatever
		// listFiles returns.
		File[] jars = dir.listFiles((d, name) -> name.toLowerCase().endsWith(".jar"));
		if (jars == null || jars.length == 0) {
			System.out.println("[plugins] No plugin jars found in " + dir.getAbsolutePath());
			return;
		}
		for (File jarFile : jars) {
			loadOne(jarFile);
		}
		// Counts only plugins whose onStart returned normally.
		System.out.println("[plugins] " + plugins.size() + " plugin(s) active.");
	}

	private void loadOne(File jarFile) {
		PluginDescriptor descriptor = PluginDescriptor.read(jarFile);
		if (descriptor == null) {
			return;
		}
		try {
			// One loader per jar, parented on the client's loader, so classes are looked up
			// through the client's loader before the jar.
			URLClassLoader loader = new URLClassLoader(
				new URL[]{jarFile.toURI().toURL()},
				PluginManager.class.getClassLoader());
			// Passing true runs the main class's static initializers here, inside the try, so a
			// failing initializer only skips this jar.
			Class<?> mainClass = Class.forName(descriptor.mainClass, true, loader);
			if (!Plugin.class.isAssignableFrom(mainClass)) {
				System.err.println("[plugins] " + descriptor
					+ ": main class does not implement Plugin; skipping.");
				loader.close();
				return;
			}
			// The main class needs a no-argument constructor; if it is missing or throws, the
			// catch below logs the error and the plugin is skipped.
			Plugin instance = (Plugin) mainClass.getDeclaredConstructor().newInstance();
			LoadedPlugin loaded = new LoadedPlugin(descriptor, instance, loader);
			instance.onStart(new ContextImpl(loaded));
			// Added only after onStart returns, so a plugin whose onStart throws is not in the
			// registry and gets no onShutdown call.
			plugins.add(loaded);
			System.out.println("[plugins] Started: " + descriptor);
		} catch (Throwable t) {
			System.err.println("[plugins] Failed to start " + descriptor + ": " + t);
			t.printStackTrace();
		}
	}

	public synchronized void shutdownAll() {
		if (!started) {
			return;
		}
		// Posted before any onShutdown runs, so every plugin that is still subscribed receives it.
		eventBus.post(new ClientShutdownEvent());
		for (LoadedPlugin p : plugins) {
			try {
				p.instance.onShutdown();
			} catch (Throwable t) {
				System.err.println("[plugins] Error shutting down " + p.descriptor + ": " + t);
			}
			// Listeners are removed before the loader is closed, so no handler from this jar
			// remains on the bus.
			p.listeners.forEach(eventBus::unregister);
			try {
				p.classLoader.close();
			} catch (Exception ignored) {
			}
		}
		// Clearing the list and resetting started lets a later startAll load the jars again.
		plugins.clear();
		started = false;
	}

	/** Posts a login-state change (if any) followed by a game tick event. */
	public void fireTick(int tick, boolean loggedIn) {
		if (!started) {
			return;
		}
		try {
			// Example: ticks with loggedIn false, false, true post one LoginStateEvent(true) on
			// the third tick, just before its GameTickEvent.
			if (loggedIn != lastLoggedIn) {
				lastLoggedIn = loggedIn;
				eventBus.post(new LoginStateEvent(loggedIn));
			}
			eventBus.post(new GameTickEvent(tick, loggedIn));
		} catch (Throwable t) {
			System.err.println("[plugins] fireTick error: " + t);
		}
	}

	public void fireFrame(int fps, boolean loggedIn) {
		if (!started) {
			return;
		}
		try {
			eventBus.post(new FrameDrawnEvent(fps, loggedIn));
		} catch (Throwable t) {
			System.err.println("[plugins] fireFrame error: " + t);
		}
	}

	/**
	 * Per-thread flag; a chat message fired while a ChatMessageEvent is being dispatched on the
	 * same thread is dropped, not queued.
	 */
	private final ThreadLocal<Boolean> inChatDispatch =
		ThreadLocal.withInitial(() -> Boolean.FALSE);

	public void fireOverlay(OverlayCanvas canvas) {
		if (!started) {
			return;
		}
		try {
			eventBus.post(new DrawOverlayEvent(canvas));
		} catch (Throwable t) {
			System.err.println("[plugins] fireOverlay error: " + t);
		}
	}

	public void fireChatMessage(String message, int type, String sender) {
		if (!started) {
			return;
		}
		// Guard against re-entrant chat dispatch on the same thread.
		if (inChatDispatch.get()) {
			return;
		}
		inChatDispatch.set(Boolean.TRUE);
		try {
			eventBus.post(new ChatMessageEvent(message, type, sender));
		} catch (Throwable t) {
			System.err.println("[plugins] fireChatMessage error: " + t);
		} finally {
			// Reset in finally, so one failed dispatch does not block every later chat message on
			// this thread.
			inChatDispatch.set(Boolean.FALSE);
		}
	}

	private static final class LoadedPlugin {
		final PluginDescriptor descriptor;
		final Plugin instance;
		final URLClassLoader classLoader;
		/**
		 * Every listener registered through this plugin's context; shutdownAll unregisters each of
		 * them.
		 */
		final List<Object> listeners = new ArrayList<>();
		boolean quarantined;

		LoadedPlugin(PluginDescriptor descriptor, Plugin instance, URLClassLoader classLoader) {
			this.descriptor = descriptor;
			this.instance = instance;
			this.classLoader = classLoader;
		}
	}

	/**
	 * Inner (non-static) class, so each context posts to the manager's eventBus.
	 */
	private final class ContextImpl implements PluginContext {
		private final LoadedPlugin owner;

		ContextImpl(LoadedPlugin owner) {
			this.owner = owner;
		}

		@Override
		public void registerEvents(Object listener) {
			// Registers on the shared bus; shutdownAll unregisters the owner's listeners.
			eventBus.register(listener);
			owner.listeners.add(listener);
		}

		@Override
		public void unregisterEvents(Object listener) {
			eventBus.unregister(listener);
			// Matches by identity, the same test that EventBus.unregister uses.
			owner.listeners.removeIf(l -> l == listener);
		}

		@Override
		public void sendChatMessage(String message) {
			Client client = Client.instance;
			// Silently does nothing when there is no client or the player is logged out.
			if (client == null || !Client.loggedIn) {
				return;
			}
			client.sendMessage(message, 0, "");
		}

		@Override
		public boolean isLoggedIn() {
			return Client.loggedIn;
		}

		@Override
		public String getLocalPlayerName() {
			if (!Client.loggedIn || Client.localPlayer == null) {
				return null;
			}
			return Client.localPlayer.name;
		}

		@Override
		public int getTileX() {
			Client c = Client.instance;
			if (c == null || !Client.loggedIn || Client.localPlayer == null) {
				return -1;
			}
			// Shifting right by 7 divides the local x by 128, e.g. x = 650 with region base 3200
			// gives 3205; the method returns -1 when there is no client, the player is logged out
			// or there is no local player.
			return c.getRegionBaseX() + (Client.localPlayer.x >> 7);
		}

		@Override
		public int getTileY() {
			Client c = Client.instance;
			if (c == null || !Client.loggedIn || Client.localPlayer == null) {
				return -1;
			}
			return c.getRegionBaseY() + (Client.localPlayer.y >> 7);
		}

		@Override
		public int getPlane() {
			Client c = Client.instance;
			if (c == null || !Client.loggedIn) {
				return -1;
			}
			return c.getCurrentPlane();
		}

		@Override
		public int getSkillLevel(int skillId) {
			Client c = Client.instance;
			// Returns -1 when there is no client, no level array or skillId is outside the array.
			if (c == null || c.currentLevels == null
				|| skillId < 0 || skillId >= c.currentLevels.length) {
				return -1;
			}
			return c.currentLevels[skillId];
		}

		@Override
		public int getSkillBaseLevel(int skillId) {
			Client c = Client.instance;
			if (c == null || c.maximumLevels == null
				|| skillId < 0 || skillId >= c.maximumLevels.length) {
				return -1;
			}
			return c.maximumLevels[skillId];
		}

		@Override
		public File getDataDirectory() {
			// Resolves to plugins/data/<sanitised name>; the mkdirs result is ignored and the File
			// is returned either way.
			File dir = new File("plugins", "data" + File.separator + safeName());
			dir.mkdirs();
			return dir;
		}

		@Override
		public String getClientVersion() {
			return "Zenith";
		}

		private String safeName() {
			// Every character outside letters, digits, dot, underscore and hyphen becomes '_',
			// e.g. "My Cool Plugin" gives "My_Cool_Plugin".
			return owner.descriptor.name.replaceAll("[^A-Za-z0-9._-]", "_");
		}
	}
}
