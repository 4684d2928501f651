/*
 * Collects screen-space glow quads into a growable float array during a frame and draws them in
 * one blended call, using a small GL 3.3 program that is built lazily on the first draw. Callers
 * run beginFrame, then any number of add calls, then draw with the window size in pixels; draw and
 * destroy need the GL context current. Each vertex is eight floats (position, quad-local uv,
 * opacity and RGB), and each quad is six vertices, so the float count divided by eight is the
 * vertex count.
 */
package com.dravatra.hd;

import java.util.Arrays;

import org.lwjgl.opengl.GL33C;

/**
 * Screen-space glow sprites, queued per frame and alpha-blended over the
 * current frame.
 */
public final class LootGlow625 {
	/**
	 * Starts with room for 4096 floats, which is 85 whole quads of 48 floats, and doubles whenever
	 * it runs short.
	 */
	private static float[] data = new float[1024 * 4];
	/**
	 * Counts the floats written this frame and is always a multiple of 8.
	 */
	private static int used;
	private static int program;
	private static int vao;
	private static int vbo;

	/** Clears last frame's queued sprites. */
	public static void beginFrame() {
		used = 0;
	}

	/** Queues a glow quad centred on (x, y) in the default colour. */
	public static void add(float x, float y, float halfWidth, float halfHeight, float opacity) {
		add(x, y, halfWidth, halfHeight, opacity, 0xFFB830);
	}

	/**
	 * Queues a glow quad centred on (x, y) with an RGB colour. Opacity is capped
	 * at 0.8; invalid sizes and a full queue are ignored.
	 */
	public static void add(float x, float y, float halfWidth, float halfHeight, float opacity, int colour) {
		if (!Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(halfWidth) || !Float.isFinite(halfHeight)
			|| !Float.isFinite(opacity) || halfWidth <= 0 || halfHeight <= 0 || opacity <= 0 || used >= 131072 * 3) {
			return;
		}
		if (used + 6 * 8 > data.length) {
			data = Arrays.copyOf(data, Math.max(data.length * 2, used + 6 * 8));
		}
		// Two triangles cover the square from -1 to 1, and each corner value serves both as the
		// position offset and as the uv passed to the fragment shader.
		float[] quad = { -1, -1, 1, -1, 1, 1, -1, -1, 1, 1, -1, 1 };
		for (int i = 0; i < quad.length; i += 2) {
			float u = quad[i], v = quad[i + 1];
			data[used++] = x + u * halfWidth;
			data[used++] = y + v * halfHeight;
			data[used++] = u;
			data[used++] = v;
			data[used++] = Math.min(0.8f, opacity);
			// Colour channels are unpacked to the range 0..1; for example, 0x336699 gives 0.2, 0.4
			// and 0.6.
			data[used++] = (colour >> 16 & 0xFF) / 255f;
			data[used++] = (colour >> 8 & 0xFF) / 255f;
			data[used++] = (colour & 0xFF) / 255f;
		}
	}

	/**
	 * A compile failure throws with the driver's info log as the message.
	 */
	private static int shader(int type, String source) {
		int shader = GL33C.glCreateShader(type);
		GL33C.glShaderSource(shader, source);
		GL33C.glCompileShader(shader);
		if (GL33C.glGetShaderi(shader, GL33C.GL_COMPILE_STATUS) == GL33C.GL_FALSE) {
			throw new IllegalStateException(GL33C.glGetShaderInfoLog(shader));
		}
		return shader;
	}

	private static void init() {
		// A nonzero program means the GL objects already exist; destroy sets it back to zero so
		// that the next draw rebuilds them.
		if (program != 0) {
			return;
		}
		// Positions arrive in window pixels with y pointing down, and dividing by size maps them
		// to clip space. On an 800 by 600 window, pixel (400, 300) lands at (0, 0) and pixel (0,
		// 0) at the top-left corner (-1, 1).
		int vs = shader(GL33C.GL_VERTEX_SHADER,
			"#version 330 core\nlayout(location=0)in vec2 pos;layout(location=1)in vec2 uv;"
				+ "layout(location=2)in float opacity;layout(location=3)in vec3 rgb;out vec3 tint;"
				+ "uniform vec2 size;out vec2 local;out float a;void main(){local=uv;a=opacity;tint=rgb;"
				+ "gl_Position=vec4(pos.x/size.x*2.-1.,1.-pos.y/size.y*2.,0.,1.);}");
		// r is the squared distance from the quad centre in uv units. The fade is 1 at the centre
		// and falls to 0 at r = 1, so the corners, where r = 2, stay clear.
		int fs = shader(GL33C.GL_FRAGMENT_SHADER,
			"#version 330 core\nin vec2 local;in float a;in vec3 tint;out vec4 colour;"
				+ "void main(){float r=dot(local,local);float fade=exp(-4.*r)*pow(max(0.,1.-r),2.);"
				+ "colour=vec4(tint,a*fade);}");
		program = GL33C.glCreateProgram();
		GL33C.glAttachShader(program, vs);
		GL33C.glAttachShader(program, fs);
		GL33C.glLinkProgram(program);
		// Shaders can be deleted once linked, because GL keeps them alive while they are attached
		// to the program.
		GL33C.glDeleteShader(vs);
		GL33C.glDeleteShader(fs);
		if (GL33C.glGetProgrami(program, GL33C.GL_LINK_STATUS) == GL33C.GL_FALSE) {
			throw new IllegalStateException(GL33C.glGetProgramInfoLog(program));
		}
		vao = GL33C.glGenVertexArrays();
		vbo = GL33C.glGenBuffers();
		GL33C.glBindVertexArray(vao);
		GL33C.glBindBuffer(GL33C.GL_ARRAY_BUFFER, vbo);
		GL33C.glEnableVertexAttribArray(0);
		// The stride is 8 floats, and the attribute offsets of 0, 2, 4 and 5 floats match the
		// order in which add writes each vertex.
		GL33C.glVertexAttribPointer(0, 2, GL33C.GL_FLOAT, false, 8 * Float.BYTES, 0);
		GL33C.glEnableVertexAttribArray(1);
		GL33C.glVertexAttribPointer(1, 2, GL33C.GL_FLOAT, false, 8 * Float.BYTES, 2 * Float.BYTES);
		GL33C.glEnableVertexAttribArray(2);
		GL33C.glVertexAttribPointer(2, 1, GL33C.GL_FLOAT, false, 8 * Float.BYTES, 4 * Float.BYTES);
		GL33C.glEnableVertexAttribArray(3);
		GL33C.glVertexAttribPointer(3, 3, GL33C.GL_FLOAT, false, 8 * Float.BYTES, 5 * Float.BYTES);
	}

	/** Draws the queued glow sprites, restores the previous GL state, then clears the queue. */
	public static void draw(int windowWidth, int windowHeight) {
		if (used == 0 || windowWidth < 1 || windowHeight < 1) {
			return;
		}
		// The current program, bindings, blend factors and capabilities are read before init,
		// which itself binds the VAO and buffer. This lets the finally block restore all of them
		// even when init throws.
		int previousProgram = GL33C.glGetInteger(GL33C.GL_CURRENT_PROGRAM);
		int previousVao = GL33C.glGetInteger(GL33C.GL_VERTEX_ARRAY_BINDING);
		int previousBuffer = GL33C.glGetInteger(GL33C.GL_ARRAY_BUFFER_BINDING);
		int previousSourceRgb = GL33C.glGetInteger(GL33C.GL_BLEND_SRC_RGB);
		int previousDestinationRgb = GL33C.glGetInteger(GL33C.GL_BLEND_DST_RGB);
		int previousSourceAlpha = GL33C.glGetInteger(GL33C.GL_BLEND_SRC_ALPHA);
		int previousDestinationAlpha = GL33C.glGetInteger(GL33C.GL_BLEND_DST_ALPHA);
		boolean wasBlending = GL33C.glIsEnabled(GL33C.GL_BLEND);
		boolean wasDepth = GL33C.glIsEnabled(GL33C.GL_DEPTH_TEST);
		boolean wasCull = GL33C.glIsEnabled(GL33C.GL_CULL_FACE);
		try {
			init();
			GL33C.glUseProgram(program);
			GL33C.glBindVertexArray(vao);
			GL33C.glBindBuffer(GL33C.GL_ARRAY_BUFFER, vbo);
			// Only the used part of the array is uploaded on each draw.
			GL33C.glBufferData(GL33C.GL_ARRAY_BUFFER, Arrays.copyOf(data, used), GL33C.GL_STREAM_DRAW);
			GL33C.glUniform2f(GL33C.glGetUniformLocation(program, "size"), windowWidth, windowHeight);
			GL33C.glEnable(GL33C.GL_BLEND);
			// RGB is blended by the glow's alpha, while destination alpha accumulates with a
			// source factor of one. Depth test and culling are off, so every quad draws on top
			// whatever its winding.
			GL33C.glBlendFuncSeparate(GL33C.GL_SRC_ALPHA, GL33C.GL_ONE_MINUS_SRC_ALPHA,
				GL33C.GL_ONE, GL33C.GL_ONE_MINUS_SRC_ALPHA);
			GL33C.glDisable(GL33C.GL_DEPTH_TEST);
			GL33C.glDisable(GL33C.GL_CULL_FACE);
			GL33C.glDrawArrays(GL33C.GL_TRIANGLES, 0, used / 8);
		} finally {
			GL33C.glUseProgram(previousProgram);
			GL33C.glBindVertexArray(previousVao);
			GL33C.glBindBuffer(GL33C.GL_ARRAY_BUFFER, previousBuffer);
			GL33C.glBlendFuncSeparate(previousSourceRgb, previousDestinationRgb,
				previousSourceAlpha, previousDestinationAlpha);
			toggle(GL33C.GL_BLEND, wasBlending);
			toggle(GL33C.GL_DEPTH_TEST, wasDepth);
			toggle(GL33C.GL_CULL_FACE, wasCull);
			// The queue is cleared here as well as in beginFrame, so calling draw again before new
			// adds draws nothing.
			used = 0;
		}
	}

	private static void toggle(int capability, boolean previous) {
		if (previous) {
			GL33C.glEnable(capability);
		} else {
			GL33C.glDisable(capability);
		}
	}

	/** Releases the GL objects and clears the queue. */
	public static void destroy() {
		// Zero ids are skipped, and resetting all ids afterwards lets a later draw run init again.
		if (program != 0) {
			GL33C.glDeleteProgram(program);
		}
		if (vao != 0) {
			GL33C.glDeleteVertexArrays(vao);
		}
		if (vbo != 0) {
			GL33C.glDeleteBuffers(vbo);
		}
		used = 0;
		vbo = 0;
		vao = 0;
		program = 0;
	}
}
