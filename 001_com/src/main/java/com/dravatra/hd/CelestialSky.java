/*
 * Draws the sun and moon with a single three-vertex draw, and only when the DayNightCycle skybox,
 * celestial and outdoor-sky flags are on and the client is logged in. draw saves the current GL
 * program, vertex array, depth, blend and cull state. On first use it builds the shader program
 * through initialize and shader. It then uploads the projection, camera position, sRGB fog colour
 * and the body directions from CelestialMotion.place, and restores the saved state in finally. Any
 * throwable sets failed, which stops every later draw until release deletes the GL objects and
 * clears the flag, so the next draw rebuilds them.
 */
package com.dravatra.hd;

import com.bribevex.scene.SceneGraph;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.client.plugins.hd.scene.EnvironmentManager;

import org.lwjgl.opengl.GL33C;

/** Draws the sun and moon over the outdoor sky. */
public final class CelestialSky
{
	/**
	 * Zero means the program has not been built; draw uses this to decide whether initialize must
	 * run, and release sets it back to zero.
	 */
	private static int program;
	private static int vao;
	/**
	 * Uniform locations are looked up once after linking; a name the shaders lack yields -1, which
	 * OpenGL ignores when a value is set.
	 */
	private static int projection;
	private static int camera;
	private static int skyColor;
	private static int sunDirection;
	private static int moonDirection;
	private static int bodyVisibility;
	/**
	 * Set when a draw throws and keeps draw returning early, so a broken shader is not retried
	 * every frame; only release clears it.
	 */
	private static boolean failed;

	/**
	 * Incremented only after glDrawArrays returns without throwing, so it counts completed draws.
	 */
	static long draws;
	/**
	 * Holds the text of the throwable that set failed, or null while nothing has failed.
	 */
	static String failure;
	/**
	 * Reused buffers handed to CelestialMotion.place each frame; their contents are then uploaded
	 * as the direction uniforms.
	 */
	static final float[] sun = new float[3];
	static final float[] moon = new float[3];

	public static void draw(float[] projectionMatrix, Client client, EnvironmentManager environment)
	{
		if (!DayNightCycle.skybox || !DayNightCycle.celestials || !DayNightCycle.outdoorSky
			|| client.getGameState() != GameState.LOGGED_IN || failed)
		{
			return;
		}

		// The caller's state is captured before anything changes, so finally can put it back even
		// if initialize or a draw call throws.
		int previousProgram = GL33C.glGetInteger(GL33C.GL_CURRENT_PROGRAM);
		int previousArray = GL33C.glGetInteger(GL33C.GL_VERTEX_ARRAY_BINDING);
		boolean depth = GL33C.glIsEnabled(GL33C.GL_DEPTH_TEST);
		boolean blending = GL33C.glIsEnabled(GL33C.GL_BLEND);
		boolean culling = GL33C.glIsEnabled(GL33C.GL_CULL_FACE);
		boolean writeDepth = GL33C.glGetBoolean(GL33C.GL_DEPTH_WRITEMASK);

		try
		{
			if (program == 0)
			{
				initialize();
			}

			// With depth testing and depth writes off, the triangle is drawn over whatever depth
			// exists and leaves the depth buffer unchanged for later passes.
			GL33C.glDisable(GL33C.GL_DEPTH_TEST);
			GL33C.glDisable(GL33C.GL_BLEND);
			GL33C.glDisable(GL33C.GL_CULL_FACE);
			GL33C.glDepthMask(false);
			GL33C.glUseProgram(program);
			GL33C.glBindVertexArray(vao);
			GL33C.glUniformMatrix4fv(projection, false, projectionMatrix);
			GL33C.glUniform3f(camera, client.getCameraX2(), client.getCameraY2(), client.getCameraZ2());
			// The manager's fog colour is sent sRGB-encoded; when DayNightCycle has retinted it,
			// this is the array DayNightCycle wrote.
			float[] sky = environment.currentFogColor;
			GL33C.glUniform3f(skyColor, srgb(sky[0]), srgb(sky[1]), srgb(sky[2]));

			// With the cycle off the phase is pinned at 0.5, inside the band DayNightCycle names
			// "Day".
			double phase = DayNightCycle.enabled ? DayNightCycle.phase(System.currentTimeMillis()) : 0.5;
			// Distance is a power of two of the view distance; for example, a viewDistance of 5
			// gives 32.
			double distance = 1 << SceneGraph.viewDistance;
			float sunVisibility = CelestialMotion.place(phase, false, client.getViewportHeight(), distance, sun);
			float moonVisibility = CelestialMotion.place(phase, true, client.getViewportHeight(), distance, moon);
			GL33C.glUniform3f(sunDirection, sun[0], sun[1], sun[2]);
			GL33C.glUniform3f(moonDirection, moon[0], moon[1], moon[2]);
			GL33C.glUniform2f(bodyVisibility, sunVisibility, moonVisibility);
			// No buffers are attached to vao in this code, so the three vertex positions come from
			// the vertex shader itself.
			GL33C.glDrawArrays(GL33C.GL_TRIANGLES, 0, 3);
			++draws;
		}
		catch (Throwable exception)
		{
			failed = true;
			failure = exception.toString();
			System.err.println("Celestial sky disabled: " + exception);
		}
		finally
		{
			// These calls run whether the draw succeeded or failed, so the caller's program and
			// vertex array are always back in place.
			GL33C.glUseProgram(previousProgram);
			GL33C.glBindVertexArray(previousArray);
			GL33C.glDepthMask(writeDepth);
			set(GL33C.GL_DEPTH_TEST, depth);
			set(GL33C.GL_BLEND, blending);
			set(GL33C.GL_CULL_FACE, culling);
		}
	}

	private static float srgb(float value)
	{
		// Standard sRGB encoding: a linear segment at or below 0.0031308 and a power curve above
		// it; for example, 0.5 becomes about 0.735.
		return value <= 0.0031308f ? value * 12.92f : 1.055f * (float) Math.pow(value, 1.0 / 2.4) - 0.055f;
	}

	private static void set(int state, boolean enabled)
	{
		if (enabled)
		{
			GL33C.glEnable(state);
		}
		else
		{
			GL33C.glDisable(state);
		}
	}

	/**
	 * Compiles one shader from the class-relative resource sky/<name>. On a missing resource, a
	 * compile error or any other throwable, the GL shader object is deleted before the exception
	 * is rethrown, so a caller only ever receives a compiled handle.
	 */
	private static int shader(int type, String name) throws Exception
	{
		int shader = GL33C.glCreateShader(type);
		try (InputStream input = CelestialSky.class.getResourceAsStream("sky/" + name))
		{
			if (input == null)
			{
				throw new IllegalStateException("Missing sky shader " + name);
			}
			GL33C.glShaderSource(shader, new String(input.readAllBytes(), StandardCharsets.UTF_8));
			GL33C.glCompileShader(shader);
			if (GL33C.glGetShaderi(shader, GL33C.GL_COMPILE_STATUS) == 0)
			{
				throw new IllegalStateException(GL33C.glGetShaderInfoLog(shader));
			}
			return shader;
		}
		catch (Throwable exception)
		{
			GL33C.glDeleteShader(shader);
			throw exception;
		}
	}

	/**
	 * The shader objects are deleted in finally in every case; after a successful link the program
	 * keeps them attached. linkedProgram is zeroed once it is stored in program, so finally
	 * deletes it only when linking failed.
	 */
	private static void initialize() throws Exception
	{
		int vertex = 0;
		int fragment = 0;
		int linkedProgram = 0;
		try
		{
			vertex = shader(GL33C.GL_VERTEX_SHADER, "celestial.vert");
			fragment = shader(GL33C.GL_FRAGMENT_SHADER, "celestial.frag");
			linkedProgram = GL33C.glCreateProgram();
			GL33C.glAttachShader(linkedProgram, vertex);
			GL33C.glAttachShader(linkedProgram, fragment);
			GL33C.glLinkProgram(linkedProgram);
			if (GL33C.glGetProgrami(linkedProgram, GL33C.GL_LINK_STATUS) == 0)
			{
				throw new IllegalStateException(GL33C.glGetProgramInfoLog(linkedProgram));
			}
			program = linkedProgram;
			linkedProgram = 0;
			vao = GL33C.glGenVertexArrays();
			projection = GL33C.glGetUniformLocation(program, "projectionMatrix");
			camera = GL33C.glGetUniformLocation(program, "cameraPosition");
			skyColor = GL33C.glGetUniformLocation(program, "skyColor");
			sunDirection = GL33C.glGetUniformLocation(program, "sunDirection");
			moonDirection = GL33C.glGetUniformLocation(program, "moonDirection");
			bodyVisibility = GL33C.glGetUniformLocation(program, "bodyVisibility");
		}
		finally
		{
			if (vertex != 0) GL33C.glDeleteShader(vertex);
			if (fragment != 0) GL33C.glDeleteShader(fragment);
			if (linkedProgram != 0) GL33C.glDeleteProgram(linkedProgram);
		}
	}

	/**
	 * Deleting and zeroing both handles and clearing failed and failure makes the next draw run
	 * initialize again.
	 */
	public static void release()
	{
		if (program != 0) GL33C.glDeleteProgram(program);
		if (vao != 0) GL33C.glDeleteVertexArrays(vao);
		vao = 0;
		program = 0;
		failed = false;
		failure = null;
	}

	private CelestialSky()
	{
	}
}
