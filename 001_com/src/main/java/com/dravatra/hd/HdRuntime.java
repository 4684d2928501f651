/*
 * Bridges the game client's software renderer to the RuneLite GPU HD plugin, which runs inside a
 * Guice injector with a dynamic proxy standing in for the RuneLite Client interface. Work reaches
 * the render thread through a queue that beginFrame runs first each frame; beginFrame then starts
 * the plugin once, drains its client thread, and feeds it game state changes and 600 ms ticks.
 * Within a frame, beginScene records the camera and opens the scene, model, paint and shaped
 * forward geometry only while inScene is set, endScene closes it, and present composites the UI
 * over the GPU image. All shared state lives in static fields, and failure switches the GPU path
 * off.
 */
package com.dravatra.hd;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Scopes;
import com.google.inject.name.Names;
import com.bribevex.Client;
import com.bribevex.GameApplet;
import com.bribevex.cache.def.NpcDefinition;
import com.bribevex.cache.def.ObjectDefinition;
import com.bribevex.draw.Rasterizer2D;
import com.bribevex.entity.model.Model;
import com.bribevex.scene.SceneGraph;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.prefs.Preferences;

import net.runelite.api.BufferProvider;
import net.runelite.api.CinematicState;
import net.runelite.api.GameState;
import net.runelite.api.NPC;
import net.runelite.api.NPCComposition;
import net.runelite.api.ObjectComposition;
import net.runelite.api.Player;
import net.runelite.api.Point;
import net.runelite.api.Scene;
import net.runelite.api.SceneTileModel;
import net.runelite.api.SceneTilePaint;
import net.runelite.api.events.GameStateChanged;
import net.runelite.api.events.GameTick;
import net.runelite.api.hooks.DrawCallbacks;
import net.runelite.client.callback.ClientThread;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.plugins.PluginManager;
import net.runelite.client.plugins.hd.HdPlugin;
import net.runelite.client.plugins.hd.HdPluginConfig;
import net.runelite.client.plugins.hd.scene.SceneUploader;
import net.runelite.client.plugins.hd.scene.TextureManager;
import net.runelite.client.plugins.hd.utils.ModelHash;

public final class HdRuntime
{
	/**
	 * Persisted under the user preferences node "dravatra/hd" and defaults to true when
	 * nothing is stored yet.
	 */
	public static volatile boolean enabled = Preferences.userRoot().node("dravatra/hd").getBoolean("enabled", true);
	/**
	 * Actions queued from any thread; beginFrame polls and runs every one before its other work,
	 * so they run on the render thread in insertion order.
	 */
	private static final ConcurrentLinkedQueue<Runnable> actions = new ConcurrentLinkedQueue<>();
	public static Canvas canvas;
	/**
	 * Callbacks the plugin registers through the proxy's setDrawCallbacks; null until then and
	 * reset to null by failure, which makes beginScene and present return early.
	 */
	public static DrawCallbacks draw;
	/**
	 * Set through setGpu by the plugin; every drawing entry point checks it.
	 */
	public static boolean gpu;
	/**
	 * True between a successful beginScene and endScene; model, paint and shaped drop their input
	 * when it is false, and skipRaster reports it.
	 */
	public static boolean inScene;
	/**
	 * Set once textures are loaded after GPU mode turns on; configure and failure clear it so
	 * textures load again.
	 */
	public static volatile boolean ready;
	public static volatile long presentedFrames;
	/**
	 * Copies of the scene graph's underlay and overlay ids, 4 planes by 104 by 104 tiles,
	 * refreshed by region.
	 */
	public static short[][][] underlays = new short[4][104][104], overlays = new short[4][104][104];
	public static int cameraX, cameraY, cameraZ, pitch, yaw;
	/**
	 * viewDistance is re-read from the plugin config on each beginScene and used by model for
	 * culling; uploadedSceneId is the SceneUploader scene id at the last upload.
	 */
	private static int viewDistance = 50, uploadedSceneId;
	public static BufferedImage ui;
	public static int[] uiPixels;
	private static Injector injector;
	private static HdPlugin plugin;
	private static ClientThread thread;
	/**
	 * Scene given to the last beginScene; the proxy's getScene prefers it over the client's own
	 * field, and sceneChanged only reacts to this instance.
	 */
	private static Object scene;
	/**
	 * dirty starts true so the first logged-in beginScene uploads the scene; attempted guards
	 * plugin startup.
	 */
	private static boolean dirty = true, attempted;
	private static GameState previous = GameState.UNKNOWN;
	/**
	 * Wall-clock time before which no further game tick is sent; starting at 0 lets the first
	 * logged-in frame tick at once.
	 */
	private static long nextTick;
	/**
	 * Written over the software buffer before each scene; game-view pixels still holding it become
	 * transparent in present.
	 */
	public static final int WORLD_MARKER = 0x010203;
	public static String status = "117 HD waiting for game cache";
	private static final HdTextures textures = new HdTextures();
	/**
	 * Time of the last matching sceneChanged call, or 0 when no reload is pending.
	 */
	private static long sceneChangedAt;

	public static void onRenderThread(Runnable action)
	{
		actions.add(action);
	}

	/**
	 * Runs later on the render thread via the action queue. Values go into the "hd" config group
	 * and the enabled flag is persisted. A running plugin is stopped and its client thread
	 * drained, then restarted only if enabled, with dirty set so the scene is uploaded again. With
	 * no plugin yet, clearing attempted lets beginFrame try startup once more. Any error goes to
	 * failure.
	 */
	public static void configure(boolean requestedEnabled, Map<String, Object> values)
	{
		actions.add(() -> {
			try
			{
				ConfigManager config = new ConfigManager();
				for (Map.Entry<String, Object> value : values.entrySet())
					config.setConfiguration("hd", value.getKey(), value.getValue());

				Preferences.userRoot().node("dravatra/hd").putBoolean("enabled", requestedEnabled);
				enabled = requestedEnabled;
				ready = false;
				if (plugin != null)
				{
					injector.getInstance(PluginManager.class).stopPlugin(plugin);
					thread.drain();
					if (requestedEnabled)
					{
						dirty = true;
						injector.getInstance(PluginManager.class).startPlugin(plugin);
					}
				}
				else if (requestedEnabled)
					attempted = false;
				status = requestedEnabled ? "Starting 117 HD" : "Software renderer";
			}
			catch (Throwable error)
			{
				failure(error);
			}
		});
	}

	/**
	 * Creates the canvas once and places it in the applet's centre; later calls return the same
	 * canvas.
	 */
	public static Canvas canvas(GameApplet applet)
	{
		if (canvas == null)
		{
			canvas = new Canvas();
			canvas.setBackground(Color.BLACK);
			canvas.setIgnoreRepaint(true);
			canvas.setFocusTraversalKeysEnabled(false);
			HdSettings.install(canvas);
			applet.setLayout(new BorderLayout());
			applet.add(canvas, BorderLayout.CENTER);
			applet.validate();
		}

		return canvas;
	}

	public static int baseX()
	{
		return Adapters.integer(Client.instance, "regionBaseX");
	}

	public static int baseY()
	{
		return Adapters.integer(Client.instance, "regionBaseY");
	}

	public static int plane()
	{
		return Adapters.integer(Client.instance, "plane");
	}

	static boolean fixed()
	{
		return Client.frameMode == Client.ScreenMode.FIXED;
	}

	/**
	 * Logged in with loadingStage 2 maps to LOGGED_IN, logged in with any other stage to LOADING,
	 * and not logged in to LOGIN_SCREEN.
	 */
	public static GameState state()
	{
		return Client.loggedIn ? Adapters.integer(Client.instance, "loadingStage")
			== 2 ? GameState.LOGGED_IN : GameState.LOADING : GameState.LOGIN_SCREEN;
	}

	/**
	 * Wraps each raw npc slot, keeping the array's length and positions; a null array gives an
	 * empty one.
	 */
	private static NPC[] cachedNpcs()
	{
		Object[] values = (Object[]) Adapters.get(Client.instance, "npcs");
		if (values == null)
			return new NPC[0];
		NPC[] result = new NPC[values.length];
		for (int i = 0; i < result.length; i++)
			result[i] = Adapters.wrap(NPC.class, values[i]);
		return result;
	}

	private static Player[] cachedPlayers()
	{
		Object[] values = (Object[]) Adapters.get(Client.instance, "players");
		if (values == null)
			return new Player[0];
		Player[] result = new Player[values.length];
		for (int i = 0; i < result.length; i++)
			result[i] = Adapters.wrap(Player.class, values[i]);
		return result;
	}

	/**
	 * Builds a new proxy on every call. Each Client method is answered by name from the game
	 * client's static fields or its reflected fields via Adapters; unlisted methods return
	 * Adapters.zero for their return type, and the listed no-op setters return null.
	 */
	public static net.runelite.api.Client api()
	{
		return (net.runelite.api.Client) Proxy.newProxyInstance(
			net.runelite.api.Client.class.getClassLoader(), new Class<?>[]{
			net.runelite.api.Client.class
		}, (proxy, method, args) -> {
			String name = method.getName();
			Client client = Client.instance;
			switch (name)
			{
				case "toString":
					return "Planet Progress HD test bridge";
				case "hashCode":
					return System.identityHashCode(proxy);
				case "equals":
					return proxy == args[0];
				case "getCanvas":
					return canvas;
				case "getCanvasWidth":
					// Before the UI image exists the canvas reports 765 by 503.
					return ui == null ? 765 : ui.getWidth();
				case "getCanvasHeight":
					return ui == null ? 503 : ui.getHeight();
				case "getViewportWidth":
					return Client.screenAreaWidth;
				case "getViewportHeight":
					return Client.screenAreaHeight;
				case "getViewportXOffset":
				case "getViewportYOffset":
					// Fixed mode offsets the viewport by 4 pixels on both axes, matching the
					// bounds present uses.
					return fixed() ? 4 : 0;
				case "getCenterX":
					return Client.screenAreaWidth / 2;
				case "getCenterY":
					return Client.screenAreaHeight / 2;
			case "get3dZoom":
				// Zoom and scale are 1 shifted left by SceneGraph.viewDistance, so a value of 9
				// gives 512.
				return 1 << SceneGraph.viewDistance;
			case "getScale":
				return 1 << SceneGraph.viewDistance;
			case "getRasterizer3D_clipMidX2":
						return Client.screenAreaWidth / 2;
					case "getRasterizer3D_clipMidY2":
						return Client.screenAreaHeight / 2;
					case "getRasterizer3D_clipNegativeMidX":
						return -Client.screenAreaWidth / 2;
					case "getRasterizer3D_clipNegativeMidY":
						return -Client.screenAreaHeight / 2;
					case "getCameraX2":
					case "getCameraX":
						return cameraX;
					case "getCameraY2":
						return cameraY;
					// The API's Y and Z axes are swapped relative to the stored camera fields
					case "getCameraZ2":
					case "getCameraY":
						return cameraZ; 
					case "getCameraZ":
						return cameraY; 
					case "getCameraPitch":
						return pitch;
					case "getCameraYaw":
						return yaw;
					case "getOculusOrbFocalPointX":
						return Adapters.integer(Adapters.get(Client.class, "localPlayer"), "x");
					case "getOculusOrbFocalPointY":
						return Adapters.integer(Adapters.get(Client.class, "localPlayer"), "y");
					case "getBaseX":
						return baseX();
					case "getBaseY":
						return baseY();
					case "getPlane":
						return plane();
					case "getGameState":
						return state();
					case "getCinematicState":
						return CinematicState.UNKNOWN;
					case "getScene":
						return Adapters.wrap(Scene.class, scene != null ? scene : Adapters.get(client, "scene"));
					case "getTileHeights":
						return Adapters.get(client, "tileHeights");
					case "getLocalPlayer":
						return Adapters.wrap(Player.class, Adapters.get(Client.class, "localPlayer"));
					case "getCachedNPCs":
						return cachedNpcs();
					case "getCachedPlayers":
						return cachedPlayers();
					case "getNpcs":
						// Unlike getCachedNPCs, this drops empty slots, so list positions are not
						// npc indexes.
						var npcs = new ArrayList<net.runelite.api.NPC>();
						for (var npc : cachedNpcs())
							if (npc != null)
								npcs.add(npc);
						return npcs;
					case "getObjectDefinition":
						return Adapters.wrap(ObjectComposition.class,
							ObjectDefinition.lookup((Integer) args[0]));
					case "getNpcDefinition":
						return Adapters.wrap(NPCComposition.class,
							NpcDefinition.lookup((Integer) args[0]));
					case "getMouseCanvasPosition":
						return new Point(Adapters.integer(client, "mouseX"), Adapters.integer(client, "mouseY"));
					case "isInInstancedRegion":
						return false;
					case "getTextureProvider":
						return textures;
					case "setDrawCallbacks":
						// The plugin registers its callbacks here; draw and gpu are what the rest
						// of this class checks before drawing.
						draw = (DrawCallbacks) args[0];
						return null;
					case "getDrawCallbacks":
						return draw;
					case "setGpu":
						gpu = (Boolean) args[0];
						return null;
					case "isGpu":
						return gpu;
					case "getBufferProvider":
						// Each call returns a fresh provider that reads ui and uiPixels when
						// asked, so a replaced UI image is seen.
						return new BufferProvider() {
							@Override
							public int[] getPixels()
							{
								return uiPixels;
							}

							@Override
							public int getWidth()
							{
								return ui.getWidth();
							}

							@Override
							public int getHeight()
							{
								return ui.getHeight();
							}
						};
					case "getStretchedDimensions":
						return new Dimension(canvas.getWidth(), canvas.getHeight());
					case "getInstanceTemplateChunks":
						return new int[4][13][13];
					case "getSkyboxColor":
						return 0x88AAFF;
					case "checkClickbox":
					case "resizeCanvas":
					case "setUnlockedFps":
					case "setUnlockedFpsTarget":
						return null;
					default:
						return Adapters.zero(method.getReturnType());
				}
			});
	}

	public static void beginFrame()
	{
		// Queued actions run first so config changes take effect before the startup and draining
		// below.
		Runnable action;
		while ((action = actions.poll()) != null)
			action.run();

		// attempted stays true after a failed start, so startup is not retried every frame. Only
		// configure with no plugin clears it. Under -gpu/-gpuhd the GL presenter covers the canvas and has the
		// frame, so the plugin is not started in that run even when HD is switched on.
		if (enabled && !com.bribevex.Configuration.gpuRenderer && !attempted && canvas != null && canvas.isDisplayable())
		{
			// Set before the attempt so a start that throws is not retried every frame.
			attempted = true;
			try
			{
				net.runelite.api.Client client = api();
				ConfigManager config = new ConfigManager();
				config.setConfiguration("hd", "textureResolution", "RES_128");
				// The injector binds the proxy client, the ConfigManager just given
				// textureResolution RES_128, developerMode false, and HdPlugin as a singleton so
				// the instance fetched below is the one the plugin manager starts.
				injector = Guice.createInjector(new AbstractModule()
				{
					@Override
					protected void configure()
					{
						bind(net.runelite.api.Client.class).toInstance(client);
						bind(ConfigManager.class).toInstance(config);
						bindConstant().annotatedWith(Names.named("developerMode")).to(false);
						bind(HdPluginConfig.class).toInstance(config.getConfig(HdPluginConfig.class));
						bind(HdPlugin.class).in(Scopes.SINGLETON);
					}
				});

				plugin = injector.getInstance(HdPlugin.class);
				thread = injector.getInstance(ClientThread.class);
				injector.getInstance(PluginManager.class).startPlugin(plugin);
				status = "Starting 117 HD";
			}
			catch (Throwable error)
			{
				failure(error);
			}
		}

		// Once started, the plugin's client thread is drained every frame even while gpu is off.
		if (thread != null)
		{
			try
			{
				thread.drain();
				thread.drain();
				if (gpu)
				{
					// Textures load on the first frame after gpu turns on, and again after
					// configure or failure clear ready.
					if (!ready)
					{
						injector.getInstance(TextureManager.class).ensureTexturesLoaded(textures);
						ready = true;
					}

					status = "117 HD active · F12 settings";
					GameState state = state();
					// Only non-logged-in changes are reported here; the switch to LOGGED_IN is
					// left to beginScene, which sends it together with the scene upload.
					if (state != GameState.LOGGED_IN && state != previous)
					{
						GameStateChanged event = new GameStateChanged();
						event.setGameState(state);
						plugin.onGameStateChanged(event);
						previous = state;
					}

					// While logged in, ticks are sent at most once per 600 ms of wall-clock time.
					if (state == GameState.LOGGED_IN && System.currentTimeMillis() >= nextTick)
					{
						nextTick = System.currentTimeMillis() + 600L;
						plugin.onGameTick(new GameTick());
					}
				}
			}
			catch (Throwable error)
			{
				failure(error);
			}
		}
	}

	public static void beginScene(Object currentScene, int x, int z, int angle, int y,
		int plane, int tilt)
	{
		// The parameter order is x, z, angle, y. Returning here leaves inScene false, so
		// skipRaster lets the software rasterizer draw.
		if (!gpu || draw == null)
			return;
		scene = currentScene;
		cameraX = x;
		cameraY = y;
		cameraZ = z;
		pitch = tilt;
		yaw = angle;
		try
		{
			// A sceneChanged marks the scene dirty only after 250 ms, so a burst yields one
			// reload: changes at 0 and 100 ms reload at the first beginScene at or after 350 ms.
			if (sceneChangedAt != 0 && System.currentTimeMillis() - sceneChangedAt >= 250L)
			{
				dirty = true;
				sceneChangedAt = 0;
			}

			GameState state = state();
			if (state != previous || dirty)
			{
				// Resets the scene and cached model chunks, sends LOGGED_IN and a tick so the
				// plugin uploads, then records the uploader's scene id for model to compare
				// against. When not logged in, dirty stays set and the upload waits for login.
				if (state == GameState.LOGGED_IN)
				{
					Adapters.resetScene(currentScene);
					ModelChunks.clear();
					GameStateChanged event = new GameStateChanged();
					event.setGameState(GameState.LOGGED_IN);
					plugin.onGameStateChanged(event);
					plugin.onGameTick(new GameTick());

					uploadedSceneId = injector.getInstance(SceneUploader.class).sceneId;
					dirty = false;
				}

				previous = state;
			}

			// Mark the whole software buffer so present() can let the GPU scene show through
			Arrays.fill(Rasterizer2D.pixels, 0, Rasterizer2D.width * Rasterizer2D.height, WORLD_MARKER);
			// Read on every scene so a changed draw distance affects culling in model from the
			// next frame.
			viewDistance = new ConfigManager().getConfig(HdPluginConfig.class).drawDistance();
			draw.drawScene(x, y, z, tilt, angle, plane);
			inScene = true;
		}
		catch (Throwable error)
		{
			failure(error);
		}
	}

	public static void endScene()
	{
		// Does nothing unless beginScene opened a scene; inScene is cleared before postDrawScene
		// so a throw there cannot leave it set.
		if (!inScene)
			return;
		inScene = false;
		try
		{
			draw.postDrawScene();
		}
		catch (Throwable error)
		{
			failure(error);
		}
	}

	public static void sceneChanged(Object updatedScene)
	{
		// Only the scene currently being drawn counts; the reload itself waits for the 250 ms
		// check in beginScene.
		if (gpu && scene == updatedScene)
			sceneChangedAt = System.currentTimeMillis();
	}

	public static boolean skipRaster()
	{
		// Tells the caller the software raster work can be skipped while the GPU scene is open.
		return gpu && inScene;
	}

	public static long modelHash(int tag)
	{
		// Splits a tag into fields for ModelHash.pack: bits 14 to 28, the sign, a type of 2 from
		// bit 30 else 1 from bit 29 else 0, bits 7 to 13, and bits 0 to 6. Tag 82313, which is (5
		// << 14) | (3 << 7) | 9, gives 5, false, 0, 3, 9.
		return ModelHash.pack((tag >>> 14) & 32767, tag < 0, (tag & 1_073_741_824) != 0 ? 2 :
			(tag & 536_870_912) != 0 ? 1 : 0, (tag >>> 7) & 127, tag & 127);
	}

	public static void model(Model model, int orientation, int pitchSin, int pitchCos, int yawSin, int yawCos,
		int x, int y, int z, int tag)
	{
		if (!inScene)
			return;
		// Culls by the larger of |x| and |z| minus the model's XZ reach against viewDistance *
		// 128: with viewDistance 50, x 7000, z 100 and reach 500, 6500 exceeds 6400, so the model
		// is skipped.
		if (Math.max(Math.abs(x), Math.abs(z)) - model.maxVertexDistanceXZPlane
			> viewDistance * 128)
			return;
		net.runelite.api.Model wrapped = Adapters.wrap(net.runelite.api.Model.class, model);
		// A model carrying a scene id from an earlier upload is reset before drawing.
		if (wrapped.getSceneId() != uploadedSceneId)
			Adapters.resetModel(model);

		// Models with static chunks or more than ModelChunks.MAX_FACES triangles are drawn as the
		// parts from ModelChunks.forDraw, all with the same position and hash.
		if (ModelChunks.hasStatic(wrapped) || model.numTriangles > ModelChunks.MAX_FACES)
		{
			for (net.runelite.api.Model part : ModelChunks.forDraw(wrapped))
				draw.draw(part, orientation, pitchSin, pitchCos, yawSin, yawCos, x, y, z, modelHash(tag));
		}
		else
			draw.draw(wrapped, orientation, pitchSin, pitchCos, yawSin, yawCos, x, y, z, modelHash(tag));
	}

	public static void paint(Object paint, int plane, int pitchSin, int pitchCos, int yawSin, int yawCos,
		int tileX, int tileY)
	{
		if (!inScene)
			return;
		// The camera position is passed negated, and the zoom and centre match the proxy's
		// get3dZoom and getCenterX/Y.
		draw.drawScenePaint(0, pitchSin, pitchCos, yawSin, yawCos, -cameraX, -cameraY, -cameraZ,
			Adapters.wrap(SceneTilePaint.class, paint), plane, tileX, tileY, 1 << SceneGraph.viewDistance,
			Client.screenAreaWidth / 2, Client.screenAreaHeight / 2);
	}

	public static void shaped(int tileX, int pitchSin, int yawSin, Object model, int pitchCos,
		int tileY, int yawCos)
	{
		if (!inScene)
			return;
		// Unlike paint, the plane comes from the client's current plane rather than from an
		// argument.
		draw.drawSceneModel(0, pitchSin, pitchCos, yawSin, yawCos, -cameraX, -cameraY, -cameraZ,
			Adapters.wrap(SceneTileModel.class, model), plane(), tileX, tileY, 1 << SceneGraph.viewDistance,
			Client.screenAreaWidth / 2, Client.screenAreaHeight / 2);
	}

	public static void region(Object sceneGraph)
	{
		// Accepts short or byte id arrays; byte ids are read unsigned, so -1 becomes 255. Setting
		// dirty makes the next logged-in beginScene upload again.
		Object underlayValues = Adapters.get(sceneGraph, "underlays"), overlayValues = Adapters.get(sceneGraph, "overlays");
		for (int plane = 0; plane < 4; plane++)
			for (int x = 0; x < 104; x++)
				for (int y = 0; y < 104; y++)
				{
					underlays[plane][x][y] = underlayValues instanceof short[][][]
						? (short) (((short[][][]) underlayValues)[plane][x][y] & 0xffff)
						: (short) (((byte[][][]) underlayValues)[plane][x][y] & 0xff);
					overlays[plane][x][y] = overlayValues instanceof short[][][]
						? (short) (((short[][][]) overlayValues)[plane][x][y] & 0xffff)
						: (short) (((byte[][][]) overlayValues)[plane][x][y] & 0xff);
				}
		dirty = true;
	}

	public static void present()
	{
		if (draw == null || !gpu)
			return;
		try
		{
			// Each UI pixel keeps its RGB and becomes fully transparent only when logged in,
			// inside the game view and exactly WORLD_MARKER; every other pixel is made opaque. In
			// fixed mode the view spans x 4 to 515 and y 4 to 337, otherwise 0 up to the screen
			// area size.
			for (int y = 0; y < ui.getHeight(); y++)
				for (int x = 0; x < ui.getWidth(); x++)
				{
					int index = y * ui.getWidth() + x;
					int rgb = uiPixels[index] & 0x00ffffff;
					boolean gameView = x >= (fixed() ? 4 : 0) && y >= (fixed() ? 4 : 0)
						&& x < (fixed() ? 516 : Client.screenAreaWidth)
						&& y < (fixed() ? 338 : Client.screenAreaHeight);
					uiPixels[index] = rgb | ((Client.loggedIn && gameView && rgb == WORLD_MARKER) ? 0 : 0xff000000);
				}
			// Presents once the UI alpha is set; presentedFrames counts only frames that got this
			// far.
			draw.draw(0);
			presentedFrames++;
		}
		catch (Throwable error)
		{
			failure(error);
		}
	}

	public static void failure(Throwable error)
	{
		// Prints the error, tries to stop the plugin, then clears draw, gpu, ready and inScene so
		// every drawing entry point returns early. attempted stays set, so beginFrame does not
		// restart the plugin, though configure can.
		error.printStackTrace();
		try
		{
			if (plugin != null && injector != null)
				injector.getInstance(PluginManager.class).stopPlugin(plugin);
		}
		catch (Throwable stop)
		{
			stop.printStackTrace();
		}

		draw = null;
		ready = false;
		status = "117 HD error: " + error.getClass().getSimpleName();
		gpu = false;
		inScene = false;
	}
}
