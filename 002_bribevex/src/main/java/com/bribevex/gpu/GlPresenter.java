package com.bribevex.gpu;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.GLProfile;
import com.jogamp.opengl.awt.GLCanvas;
import com.jogamp.opengl.awt.GLJPanel;
import com.bribevex.Configuration;
import com.bribevex.draw.ProducingGraphicsBuffer;
import com.bribevex.util.SystemUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Owns the OpenGL surface and decides how frames reach the screen. Overlays a
 * GL/JOGL child component on the host component. Per frame it takes one of two
 * modes:
 * <ul>
 *   <li><b>Scaled full-frame</b>: a whole frame of pixels was submitted and is
 *       drawn as a single textured quad over the surface.</li>
 *   <li><b>Per-layer blits</b>: each buffer's canvas raster becomes a GL texture
 *       cached against the buffer, drawn at the blit coordinates, z-ordered by
 *       first-registration order.</li>
 * </ul>
 * {@code display()} is driven synchronously from {@link #endFrame(boolean)}.
 */
final class GlPresenter implements GLEventListener {
	private final Component host;
	private Component glComponent;
	private GLAutoDrawable glDrawable;
	/**
	 * Volatile because endFrame reads it without the lock, and it is cleared after a presentation
	 * error.
	 */
	private volatile boolean ready;
	private boolean wasLoggedIn;
	/** Number of endFrame calls so far. */
	private long frameCounter;

	private static final class Layer {
		final ProducingGraphicsBuffer buffer;
		int x;
		int y;
		/**
		 * -1 means no GL texture has been created yet.
		 */
		int texture = -1;
		boolean dirty = true;
		/** {@link #frameCounter} value of this layer's last submission. */
		long lastSubmitFrame;

		Layer(ProducingGraphicsBuffer buffer) {
			this.buffer = buffer;
		}
	}

	/**
	 * Keyed by identity, so two buffers that compare equal still get separate layers.
	 */
	private final Map<ProducingGraphicsBuffer, Layer> layers = new IdentityHashMap<>();
	private final List<Layer> drawOrder = new ArrayList<>(); // registration order == z-order
	private final List<Integer> deadTextures = new ArrayList<>();
	private final Object lock = new Object();

	// scaled full-frame mode state
	private int[] scaledFramePixels;
	private int scaledFrameW;
	private int scaledFrameH;
	private boolean scaledFrameMode;  // this frame's presentation was a full-frame blit
	private boolean scaledFrameDirty; // pixels changed since the last texture upload
	private int[] overlayPixels;
	private int overlayW, overlayH, overlayTexture = -1;

	GlPresenter(Component host) {
		this.host = host;
	}

	void install() throws Exception {
		GLProfile profile = GLProfile.get(GLProfile.GL2);
		GLCapabilities caps = new GLCapabilities(profile);
		caps.setDoubleBuffered(true);
		if (Configuration.gpuHdScene) {
			caps.setSampleBuffers(true);
			caps.setNumSamples(4); // 4x MSAA
		}
		// macOS uses a GLJPanel; other platforms use a GLCanvas.
		if (SystemUtils.isMac()) {
			GLJPanel panel = new GLJPanel(caps);
			glComponent = panel;
			glDrawable = panel;
			System.out.println("[gpu] Using GLJPanel surface (macOS).");
		} else {
			GLCanvas canvas = new GLCanvas(caps);
			glComponent = canvas;
			glDrawable = canvas;
			System.out.println("[gpu] Using GLCanvas surface.");
		}
		glDrawable.setAutoSwapBufferMode(true);
		glDrawable.addGLEventListener(this);

		// Forward the host's input listeners to the GL component so input keeps working
		// while the GL surface covers the host.
		glComponent.setFocusable(true);
		// Only listeners registered on the host at install time are copied.
		for (MouseListener l : host.getMouseListeners()) glComponent.addMouseListener(l);
		for (MouseMotionListener l : host.getMouseMotionListeners()) glComponent.addMouseMotionListener(l);
		for (MouseWheelListener l : host.getMouseWheelListeners()) glComponent.addMouseWheelListener(l);
		for (KeyListener l : host.getKeyListeners()) glComponent.addKeyListener(l);
		for (FocusListener l : host.getFocusListeners()) glComponent.addFocusListener(l);

		// install must not run on the event dispatch thread, since invokeAndWait would throw
		// there. A failure inside the lambda propagates out of install and leaves ready false.
		EventQueue.invokeAndWait(() -> {
			if (host instanceof Container) {
				Container c = (Container) host;
				c.setLayout(null);
				c.setBackground(Color.BLACK);
				// Keep AWT from repainting the host underneath the GL surface.
				c.setIgnoreRepaint(true);
				c.add(glComponent);
				glComponent.setBounds(0, 0, host.getWidth(), host.getHeight());
				c.addComponentListener(new ComponentAdapter() {
					@Override
					public void componentResized(ComponentEvent e) {
						// The covered game component (the HD canvas) keeps the host's size too, as its layout did.
						for (Component child : c.getComponents()) child.setBounds(0, 0, host.getWidth(), host.getHeight());
					}
				});
				glComponent.requestFocusInWindow();
			} else {
				throw new IllegalStateException("Game component is not a Container; cannot overlay GL surface");
			}
		});
		// Set only after the GL component is attached, so endFrame never calls display() on a
		// surface that is not in the hierarchy.
		ready = true;
		// GL is the display, so the scene capture path is enabled.
		SceneCapture.enabled = true;
	}

	boolean isReady() {
		return ready;
	}

	/** Sets the HD tone-map gamma and saturation. */
	public void setHdTuning(float gamma, float saturation) {
		Configuration.hdGamma = gamma;
		Configuration.hdSaturation = saturation;
	}

	// Scaled-frame texture (GL thread only) and cached surface size + pass diagnostics.
	private int scaledFrameTexture = -1;
	private int scaledFrameTexW, scaledFrameTexH;
	private int surfaceWidth, surfaceHeight;
	private int framesRendered, blackChecks;
	private boolean outputVerified;
	volatile boolean broken; // set by the black-output watchdog in display()

	/**
	 * Stores a full frame of pixels to be drawn as one quad over the surface.
	 * Return value mirrors submitBlit: true claims the frame.
	 */
	boolean submitScaledFrame(int[] pixels, int width, int height) {
		// Only the array reference is kept. Its contents are read at upload time on the GL thread,
		// not at submit time.
		synchronized (lock) {
			scaledFramePixels = pixels;
			scaledFrameW = width;
			scaledFrameH = height;
			scaledFrameMode = true;
			scaledFrameDirty = true;
		}
		return true;
	}

	/** ARGB pixels drawn blended over this frame at 1:1 from the top-left (the FPS readout and panel); null for none. */
	void submitOverlay(int[] argb, int width, int height) {
		synchronized (lock) {
			overlayPixels = argb;
			overlayW = width;
			overlayH = height;
		}
	}

	/**
	 * The first submit of a buffer appends it to the end of the z-order. Later submits move it but
	 * keep its position in the order.
	 */
	boolean submitBlit(ProducingGraphicsBuffer buffer, int x, int y) {
		synchronized (lock) {
			// A per-layer blit switches presentation back to the layers, so stale
			// scaled-frame pixels are not drawn over it.
			scaledFrameMode = false;
			Layer layer = layers.get(buffer);
			if (layer == null) {
				layer = new Layer(buffer);
				layers.put(buffer, layer);
				drawOrder.add(layer);
			}
			layer.x = x;
			layer.y = y;
			layer.dirty = true;
			layer.lastSubmitFrame = frameCounter;
		}
		return true;
	}

	void endFrame(boolean loggedIn) {
		if (!ready) return;
		synchronized (lock) {
			frameCounter++;
			// After the flip, every buffer re-registers on its next submit with a fresh texture
			// and a new z-position.
			if (loggedIn != wasLoggedIn) {
				wasLoggedIn = loggedIn;
				for (Layer l : drawOrder) {
					if (l.texture >= 0) deadTextures.add(l.texture);
				}
				// Drop the per-layer cache on a login-state flip; textures are freed on the GL thread.
				layers.clear();
				drawOrder.clear();
			}
		}
		try {
			// Render synchronously on this thread.
			glDrawable.display();
		} catch (Throwable t) {
			// Once ready is false, every later endFrame returns immediately.
			ready = false; // stop presenting; the software path resumes
			System.err.println("[gpu] Presentation error, reverting to software path: " + t);
		}
		if (broken) {
			// Black-output watchdog: remove the surface so the software path resumes.
			System.err.println("[gpu] Black-output watchdog tripped - removing GL surface, software path resumes.");
			GpuRenderer.get().markBroken();
		}
	}

	void dispose() {
		ready = false;
		SceneCapture.enabled = false; // 3D path withdraws back to the software backbuffer
		if (glComponent != null) {
			try {
				// dispose returns before the surface is actually removed, because removal runs
				// later on the event thread.
				EventQueue.invokeLater(() -> {
					// Restore the host component's default paint handling first so the
					// software fallback can paint it again once the GL surface is gone.
					Container parent = glComponent.getParent();
					if (parent != null) {
						parent.setIgnoreRepaint(false);
						parent.remove(glComponent);
						parent.repaint();
					}
					try {
						glDrawable.destroy();
					} catch (Throwable ignored) {
					}
				});
			} catch (Throwable ignored) {
			}
		}
	}

	// ---------- GLEventListener ----------

	public void init(GLAutoDrawable drawable) {
		GL2 gl = drawable.getGL().getGL2();
		gl.glDisable(GL2.GL_DEPTH_TEST);
		gl.glDisable(GL2.GL_BLEND);
		gl.glEnable(GL2.GL_TEXTURE_2D);
		gl.glClearColor(0f, 0f, 0f, 1f);
		// A swap interval of 1 syncs buffer swaps to the display refresh.
		gl.setSwapInterval(1);
		if (Configuration.gpuHdScene) sceneShader.init(gl);
	}

	public void reshape(GLAutoDrawable drawable, int x, int y, int w, int h) {
		GL2 gl = drawable.getGL().getGL2();
		surfaceWidth = w;
		surfaceHeight = h;
		gl.glViewport(0, 0, w, h);
		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glLoadIdentity();
		// A y-down projection lets blit coordinates map directly to surface pixels.
		gl.glOrtho(0, w, h, 0, -1, 1); // y-down, origin top-left
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glLoadIdentity();
	}

	public void display(GLAutoDrawable drawable) {
		GL2 gl = drawable.getGL().getGL2();
		if (sceneShader.isReady()) sceneShader.applyConfig(gl);
		// Post-processing: render the whole frame into the bloom FBO when HD scene + bloom
		// are on (falls back to the default framebuffer if the FBO cannot be created).
		boolean post = Configuration.gpuHdScene && Configuration.hdBloom && sceneShader.isReady()
				&& bloom.ensure(gl, surfaceWidth, surfaceHeight);
		int prevFbo = 0;
		if (post) {
			prevFbo = bloom.begin(gl);
			activeSsFactor = bloom.getSsFactor();
		}
		// Clearing after bloom.begin clears the FBO, not only the window.
		gl.glClear(GL2.GL_COLOR_BUFFER_BIT);
		List<Layer> snapshot;
		boolean fullFrame;
		int[] framePx;
		int frameW, frameH;
		int[] overlay;
		int overlayWidth, overlayHeight;
		// Copies the state under the lock so drawing runs without holding it. A submitBlit on
		// another thread can then add layers without disturbing this iteration.
		synchronized (lock) {
			// Textures queued by a login-state flip are deleted here, where the GL context is
			// current.
			if (!deadTextures.isEmpty()) {
				int[] names = new int[deadTextures.size()];
				for (int i = 0; i < names.length; i++) names[i] = deadTextures.get(i);
				gl.glDeleteTextures(names.length, names, 0);
				deadTextures.clear();
			}
			snapshot = new ArrayList<>(drawOrder);
			fullFrame = scaledFrameMode;
			framePx = scaledFramePixels;
			frameW = scaledFrameW;
			frameH = scaledFrameH;
			overlay = overlayPixels;
			overlayWidth = overlayW;
			overlayHeight = overlayH;
		}
		if (fullFrame && framePx != null) {
			// Present the submitted full frame as one textured quad over the whole surface.
			drawScaledFrame(gl, framePx, frameW, frameH);
		} else {
			// z-order is registration order: earlier-registered layers are drawn first.
			for (Layer layer : snapshot) {
				drawLayer(gl, layer);
			}
		}
		if (overlay != null) drawOverlay(gl, overlay, overlayWidth, overlayHeight);
		if (post) {
			bloom.finish(gl, prevFbo);
			// Reset so anything using the factor outside the post pass sees the native 1:1 scale.
			activeSsFactor = 1;
		}
		framesRendered++;
		if (framesRendered == 1) {
			System.out.println("[gpu] First GL frame: " + snapshot.size() + " layer(s), surface "
					+ drawable.getSurfaceWidth() + "x" + drawable.getSurfaceHeight());
		}
		// Black-surface watchdog: a broken GL surface can present black. Every 30 frames
		// with layers, sample the presented pixels; three all-black checks trip the
		// watchdog, which removes the surface (software path resumes).
		if (!outputVerified && !broken && framesRendered % 30 == 0 && !snapshot.isEmpty()) {
			try {
				int w = Math.max(1, drawable.getSurfaceWidth());
				int h = Math.max(1, drawable.getSurfaceHeight());
				ByteBuffer px = ByteBuffer.allocate(3);
				boolean anyColor = false;
				for (int i = 0; i < 9 && !anyColor; i++) {
					// Sample grid in GL window coordinates, whose origin is bottom-left: rows at
					// 10%, 20% and 30% of the height, with the middle row shifted right by a
					// quarter width. For example, with w=1000: i=0 gives sx=100, i=3 gives sx=350,
					// and i=6 gives sx=100 again. The Math.min below keeps tiny surfaces inside
					// bounds.
					int sx = w / 10 * ((i % 3) + 1) + (w / 4) * ((i / 3) % 2);
					int sy = h / 10 * ((i / 3) + 1);
					px.clear();
					gl.glReadPixels(Math.min(sx, w - 1), Math.min(sy, h - 1), 1, 1,
							GL2.GL_RGB, GL2.GL_UNSIGNED_BYTE, px);
					// A pixel counts as coloured only if R+G+B exceeds 24, so near-black noise
					// does not verify the output.
					if ((px.get(0) & 0xff) + (px.get(1) & 0xff) + (px.get(2) & 0xff) > 24) {
						anyColor = true;
					}
				}
				if (anyColor) {
					outputVerified = true;
					System.out.println("[gpu] GL output verified.");
				} else if (++blackChecks >= 3) {
					broken = true;
				}
			} catch (Throwable ignored) {
				outputVerified = true; // can't sample: stop checking rather than false-trip
			}
		}
	}

	// Holders filled by SceneCapture.copyFrame with the current frame's arrays, which are never written again.
	private final float[][] hdVertsHolder = new float[1][];
	private final int[][] hdColorsHolder = new int[1][];
	private final int[][] hdTexIdsHolder = new int[1][];
	private final float[][] hdTexABCHolder = new float[1][];

	// Keyed ARGB scratch (GL thread only): the pink key colour uploads as transparent,
	// every other pixel as opaque.
	private int[] keyScratch = new int[0];

	// Scene textures, cached for the lifetime of the surface (GL thread only)
	private final com.bribevex.gpu.GlTextureCache textureCache = new com.bribevex.gpu.GlTextureCache();
	private final com.bribevex.gpu.GlSceneShader sceneShader = new com.bribevex.gpu.GlSceneShader();
	private final com.bribevex.gpu.GlBloom bloom = new com.bribevex.gpu.GlBloom();
	private final com.bribevex.gpu.GlWeather weather = new com.bribevex.gpu.GlWeather();
	private int activeSsFactor = 1; // render-resolution multiplier this frame (weather px compensation)

	// Client vertex arrays for the scene triangles: positions, colors and texcoords.
	private java.nio.FloatBuffer vaPos;
	private java.nio.ByteBuffer vaCol;
	private java.nio.FloatBuffer vaTex;

	private void ensureVertexArrays(int vertexCount) {
		if (vaPos == null || vaPos.capacity() < vertexCount * 2) {
			// Rounds up to a power of two, never below 4096. For example, 5000 gives
			// highestOneBit(4999)<<1 = 8192, and 4096 stays 4096. Per vertex, the buffers hold 2
			// position floats, 4 colour bytes and 4 texcoord floats.
			int cap = Integer.highestOneBit(Math.max(vertexCount, 4096) - 1) << 1; // next pow2
			vaPos = java.nio.ByteBuffer.allocateDirect(cap * 2 * 4)
					.order(java.nio.ByteOrder.nativeOrder()).asFloatBuffer();
			vaCol = java.nio.ByteBuffer.allocateDirect(cap * 4)
					.order(java.nio.ByteOrder.nativeOrder());
			vaTex = java.nio.ByteBuffer.allocateDirect(cap * 4 * 4)
					.order(java.nio.ByteOrder.nativeOrder()).asFloatBuffer();
		}
	}

	/** Full-frame presentation: one quad over the surface. */
	private void drawScaledFrame(GL2 gl, int[] pixels, int w, int h) {
		if (scaledFrameTexture < 0 || scaledFrameTexW != w || scaledFrameTexH != h) {
			if (scaledFrameTexture >= 0) {
				gl.glDeleteTextures(1, new int[] { scaledFrameTexture }, 0);
			}
			int[] names = new int[1];
			gl.glGenTextures(1, names, 0);
			scaledFrameTexture = names[0];
			scaledFrameTexW = w;
			scaledFrameTexH = h;
			gl.glBindTexture(GL2.GL_TEXTURE_2D, scaledFrameTexture);
			gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MIN_FILTER, GL2.GL_LINEAR);
			gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MAG_FILTER, GL2.GL_LINEAR);
			gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_S, GL2.GL_CLAMP_TO_EDGE);
			gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_T, GL2.GL_CLAMP_TO_EDGE);
			gl.glTexImage2D(GL2.GL_TEXTURE_2D, 0, GL2.GL_RGBA8, w, h, 0,
					GL2.GL_BGRA, GL2.GL_UNSIGNED_INT_8_8_8_8_REV, null);
		} else {
			gl.glBindTexture(GL2.GL_TEXTURE_2D, scaledFrameTexture);
		}
		boolean upload;
		synchronized (lock) {
			// Read-and-clear under the lock, so a submit arriving after this point sets the flag
			// again and is uploaded on the next frame.
			upload = scaledFrameDirty;
			scaledFrameDirty = false;
		}
		if (upload) {
			gl.glTexSubImage2D(GL2.GL_TEXTURE_2D, 0, 0, 0, w, h,
					GL2.GL_BGRA, GL2.GL_UNSIGNED_INT_8_8_8_8_REV, IntBuffer.wrap(pixels));
		}
		// Clamped to 1 so the quad has size before the first reshape arrives.
		int sw = Math.max(1, surfaceWidth);
		int sh = Math.max(1, surfaceHeight);
		gl.glColor3f(1f, 1f, 1f);
		gl.glBegin(GL2.GL_QUADS);
		gl.glTexCoord2f(0f, 0f); gl.glVertex2f(0f, 0f);
		gl.glTexCoord2f(1f, 0f); gl.glVertex2f(sw, 0f);
		gl.glTexCoord2f(1f, 1f); gl.glVertex2f(sw, sh);
		gl.glTexCoord2f(0f, 1f); gl.glVertex2f(0f, sh);
		gl.glEnd();
	}

	/** The overlay as one quad at 1:1, blended by its alpha over what is drawn. */
	private void drawOverlay(GL2 gl, int[] pixels, int w, int h) {
		if (overlayTexture < 0) {
			int[] names = new int[1];
			gl.glGenTextures(1, names, 0);
			overlayTexture = names[0];
		}
		gl.glBindTexture(GL2.GL_TEXTURE_2D, overlayTexture);
		gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MIN_FILTER, GL2.GL_NEAREST);
		gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MAG_FILTER, GL2.GL_NEAREST);
		gl.glTexImage2D(GL2.GL_TEXTURE_2D, 0, GL2.GL_RGBA8, w, h, 0,
				GL2.GL_BGRA, GL2.GL_UNSIGNED_INT_8_8_8_8_REV, IntBuffer.wrap(pixels));
		gl.glColor3f(1f, 1f, 1f);
		gl.glEnable(GL2.GL_BLEND);
		gl.glBlendFunc(GL2.GL_SRC_ALPHA, GL2.GL_ONE_MINUS_SRC_ALPHA);
		gl.glBegin(GL2.GL_QUADS);
		gl.glTexCoord2f(0f, 0f); gl.glVertex2f(0f, 0f);
		gl.glTexCoord2f(1f, 0f); gl.glVertex2f(w, 0f);
		gl.glTexCoord2f(1f, 1f); gl.glVertex2f(w, h);
		gl.glTexCoord2f(0f, 1f); gl.glVertex2f(0f, h);
		gl.glEnd();
		gl.glDisable(GL2.GL_BLEND);
	}

	private void drawLayer(GL2 gl, Layer layer) {
		ProducingGraphicsBuffer buf = layer.buffer;
		int w = buf.canvasWidth;
		int h = buf.canvasHeight;

		// HD scene path: the scene layer gets the captured triangles and weather drawn
		// beneath its keyed raster.
		boolean hdScene = SceneCapture.isSceneRaster(buf.canvasRaster);
		if (hdScene) {
			drawSceneTriangles(gl, layer, w, h);
			weather.render(gl, layer.x, layer.y, w, h, activeSsFactor, surfaceHeight);
		}

		// The texture is created lazily on the GL thread, sized to the canvas at that moment.
		// Forcing dirty ensures the empty storage gets filled.
		if (layer.texture < 0) {
			int[] names = new int[1];
			gl.glGenTextures(1, names, 0);
			layer.texture = names[0];
			gl.glBindTexture(GL2.GL_TEXTURE_2D, layer.texture);
			gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MIN_FILTER, GL2.GL_LINEAR);
			gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MAG_FILTER, GL2.GL_LINEAR);
			gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_S, GL2.GL_CLAMP_TO_EDGE);
			gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_T, GL2.GL_CLAMP_TO_EDGE);
			// Allocate empty storage; the upload follows below.
			gl.glTexImage2D(GL2.GL_TEXTURE_2D, 0, GL2.GL_RGBA8, w, h, 0,
					GL2.GL_BGRA, GL2.GL_UNSIGNED_INT_8_8_8_8_REV, null);
			layer.dirty = true;
		} else {
			gl.glBindTexture(GL2.GL_TEXTURE_2D, layer.texture);
		}

		if (layer.dirty) {
			if (hdScene) {
				// Key the upload: the pink key colour becomes transparent, everything else opaque.
				if (keyScratch.length < w * h) keyScratch = new int[w * h];
				int[] src = buf.canvasRaster;
				int n = w * h;
				for (int i = 0; i < n; i++) {
					int p = src[i];
					keyScratch[i] = (p == SceneCapture.KEY_COLOR) ? 0 : (0xFF000000 | p);
				}
				gl.glTexSubImage2D(GL2.GL_TEXTURE_2D, 0, 0, 0, w, h,
						GL2.GL_BGRA, GL2.GL_UNSIGNED_INT_8_8_8_8_REV, IntBuffer.wrap(keyScratch));
			} else {
				// canvasRaster holds packed ARGB ints
				gl.glTexSubImage2D(GL2.GL_TEXTURE_2D, 0, 0, 0, w, h,
						GL2.GL_BGRA, GL2.GL_UNSIGNED_INT_8_8_8_8_REV, IntBuffer.wrap(buf.canvasRaster));
			}
			layer.dirty = false;
		}

		int x = layer.x;
		int y = layer.y;
		gl.glColor3f(1f, 1f, 1f);
		// Only the scene layer blends. Every other layer overwrites what lies beneath it within
		// its quad.
		if (hdScene) {
			// Blend the keyed raster over the scene triangles.
			gl.glEnable(GL2.GL_BLEND);
			gl.glBlendFunc(GL2.GL_SRC_ALPHA, GL2.GL_ONE_MINUS_SRC_ALPHA);
		}
		gl.glBegin(GL2.GL_QUADS);
		gl.glTexCoord2f(0f, 0f); gl.glVertex2f(x, y);
		gl.glTexCoord2f(1f, 0f); gl.glVertex2f(x + w, y);
		gl.glTexCoord2f(1f, 1f); gl.glVertex2f(x + w, y + h);
		gl.glTexCoord2f(0f, 1f); gl.glVertex2f(x, y + h);
		gl.glEnd();
		if (hdScene) gl.glDisable(GL2.GL_BLEND);
	}

	/**
	 * Draws the current frame's captured scene triangles, offset by the layer
	 * position and clipped to the layer bounds.
	 */
	private void drawSceneTriangles(GL2 gl, Layer layer, int w, int h) {
		int n = SceneCapture.copyFrame(hdVertsHolder, hdColorsHolder, hdTexIdsHolder, hdTexABCHolder);
		if (n == 0) return;
		float[] v = hdVertsHolder[0];
		int[] c = hdColorsHolder[0];
		int[] t = hdTexIdsHolder[0];
		float[] abc = hdTexABCHolder[0];

		// Triangles are positioned relative to the scene buffer layer.
		float ox = layer.x, oy = layer.y;
		// Texturing is off for untextured triangles. It is re-enabled at the end because layer
		// quads rely on the GL_TEXTURE_2D state set in init().
		gl.glDisable(GL2.GL_TEXTURE_2D);
		// Scissor to the scene buffer's bounds: stale frame data can never draw
		// outside the scene area.
		gl.glEnable(GL2.GL_SCISSOR_TEST);
		// Scissor in surface px -> multiply by the active render-resolution factor.
		gl.glScissor(layer.x * activeSsFactor,
				Math.max(0, (surfaceHeight - layer.y - h) * activeSsFactor),
				w * activeSsFactor, h * activeSsFactor);
		gl.glEnable(GL2.GL_BLEND);
		gl.glBlendFunc(GL2.GL_SRC_ALPHA, GL2.GL_ONE_MINUS_SRC_ALPHA);
		boolean shaderMode = sceneShader.isReady();
		if (shaderMode) textureCache.bindAtlas(gl); // textures composited into one atlas

		// Shader mode: the atlas slot packs into each vertex's third tex coord and the
		// whole scene draws in one call. Fixed-function mode: one glDrawArrays per
		// texture-contiguous run.
		ensureVertexArrays(n * 3);
		vaPos.clear();
		vaCol.clear();
		vaTex.clear();
		for (int i = 0; i < n; i++) {
			// Per-triangle strides: 6 position floats (x,y for 3 vertices), 3 ARGB colours and 9
			// texture values (3 per vertex).
			int vi = i * 6, ci = i * 3, ti = i * 9;
			float slot = -1f;
			if (t[i] >= 0 && shaderMode) slot = textureCache.atlasSlotFor(gl, t[i]);
			boolean textured = t[i] >= 0;
			for (int k = 0; k < 3; k++) {
				vaPos.put(ox + v[vi + k * 2]).put(oy + v[vi + k * 2 + 1]);
				int argb = c[ci + k];
				// ARGB is reordered to the RGBA byte order that glColorPointer expects. The
				// unsigned shift takes alpha from the top byte.
				vaCol.put((byte) (argb >> 16)).put((byte) (argb >> 8)).put((byte) argb)
						.put((byte) (argb >>> 24));
				if (textured) {
					// The texcoord is (a, b, atlas slot or 0, third value). Untextured vertices
					// carry slot -1 and a last component of 1.
					vaTex.put(abc[ti + k * 3]).put(abc[ti + k * 3 + 1])
							.put(shaderMode ? slot : 0f).put(abc[ti + k * 3 + 2]);
				} else {
					vaTex.put(0f).put(0f).put(-1f).put(1f);
				}
			}
		}
		vaPos.rewind();
		vaCol.rewind();
		vaTex.rewind();
		gl.glEnableClientState(GL2.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL2.GL_COLOR_ARRAY);
		gl.glVertexPointer(2, GL2.GL_FLOAT, 0, vaPos);
		gl.glColorPointer(4, GL2.GL_UNSIGNED_BYTE, 0, vaCol);
		gl.glTexCoordPointer(4, GL2.GL_FLOAT, 0, vaTex);
		if (shaderMode) {
			gl.glEnableClientState(GL2.GL_TEXTURE_COORD_ARRAY);
			sceneShader.use(gl);
			gl.glDrawArrays(GL2.GL_TRIANGLES, 0, n * 3);
			sceneShader.unuse(gl);
		} else {
			// Consecutive triangles sharing a texture id form one draw call. For example, ids
			// [3,3,-1,5] give three calls: triangles 0-1 with texture 3, triangle 2 untextured and
			// triangle 3 with texture 5.
			for (int i = 0; i < n;) {
				int runTexture = t[i];
				int j = i + 1;
				while (j < n && t[j] == runTexture) j++;
				// A negative id, or a bind that fails, draws the run untextured with vertex colour
				// only.
				boolean bound = runTexture >= 0 && textureCache.bind(gl, runTexture);
				if (bound) {
					gl.glEnable(GL2.GL_TEXTURE_2D);
					gl.glEnableClientState(GL2.GL_TEXTURE_COORD_ARRAY);
				} else {
					gl.glDisable(GL2.GL_TEXTURE_2D);
					gl.glDisableClientState(GL2.GL_TEXTURE_COORD_ARRAY);
				}
				gl.glDrawArrays(GL2.GL_TRIANGLES, i * 3, (j - i) * 3);
				i = j;
			}
		}
		// Restores client and capability state so the following layer quads draw with plain
		// fixed-function state.
		gl.glDisableClientState(GL2.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL2.GL_COLOR_ARRAY);
		gl.glDisableClientState(GL2.GL_VERTEX_ARRAY);
		gl.glDisable(GL2.GL_BLEND);
		gl.glDisable(GL2.GL_SCISSOR_TEST);
		gl.glEnable(GL2.GL_TEXTURE_2D);
	}

	public void dispose(GLAutoDrawable drawable) {
		GL2 gl = drawable.getGL().getGL2();
		bloom.dispose(gl);
		sceneShader.dispose(gl);
		textureCache.disposeAll(gl);
		synchronized (lock) {
			// Each layer texture is deleted while the context is still current, before the cache
			// is emptied.
			for (Iterator<Layer> it = drawOrder.iterator(); it.hasNext(); ) {
				Layer layer = it.next();
				if (layer.texture >= 0) {
					gl.glDeleteTextures(1, new int[]{layer.texture}, 0);
				}
				it.remove();
			}
			layers.clear();
		}
	}
}
