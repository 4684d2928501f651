package com.bribevex.gpu;

import com.bribevex.Configuration;
import com.bribevex.draw.ProducingGraphicsBuffer;
import com.jogamp.opengl.GLAutoDrawable;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.lang.reflect.InvocationTargetException;

/**
 * Owns the JOGL presenter while {@code -gpu}/{@code -gpuhd} is on. Until it is installed, and for good once it is
 * broken (no GL context, a presentation error or the black-output watchdog), every submit returns false so the
 * software path draws.
 */
public final class GpuRenderer {
    private static final GpuRenderer INSTANCE = new GpuRenderer();

    /** The JOGL presenter once installed. */
    volatile GlPresenter presenter;
    private volatile boolean broken;
    /** The forwarding listener on the game component's parent, and that parent, while installed. */
    private Forward forward;
    private Component forwardTarget;

    public static GpuRenderer get() {
        return INSTANCE;
    }

    /**
     * Puts the GL surface over the game component when Configuration.gpuRenderer is on. A game component that is
     * not a Container (the HD canvas) is covered through its parent, which gets a listener handing every input event
     * to the component's listeners as they are at that moment (GlPresenter passes the parent's listeners on to the
     * surface); the surface is then raised above it and takes the component's focus-traversal setting. GlPresenter
     * waits for the event thread, so a call from it is moved to a new thread. False while no surface is active.
     */
    public synchronized boolean install(Component host) {
        if (!Configuration.gpuRenderer || broken || presenter != null) return isActive();
        if (EventQueue.isDispatchThread()) {
            new Thread(() -> install(host), "gpu-install").start();
            return false;
        }
        Component target = host instanceof Container || host.getParent() == null ? host : host.getParent();
        if (target != host) {
            Forward forward = new Forward(host);
            this.forward = forward;
            forwardTarget = target;
            target.addMouseListener(forward);
            target.addMouseMotionListener(forward);
            target.addMouseWheelListener(forward);
            target.addKeyListener(forward);
            target.addFocusListener(forward);
        }
        GlPresenter created = new GlPresenter(target);
        try {
            created.install();
            EventQueue.invokeAndWait(() -> {
                Container parent = (Container) target;
                for (Component child : parent.getComponents()) {
                    if (!(child instanceof GLAutoDrawable)) continue;
                    parent.setComponentZOrder(child, 0);
                    // Tab stays a game key, as on the game component.
                    child.setFocusTraversalKeysEnabled(host.getFocusTraversalKeysEnabled());
                }
            });
            presenter = created;
        } catch (Throwable error) {
            Throwable cause = error instanceof InvocationTargetException && error.getCause() != null
                    ? error.getCause() : error;
            System.err.println("[gpu] No GL surface, software renderer continues: " + cause);
            broken = true;
            created.dispose();
            unforward();
        }
        return isActive();
    }

    public boolean isActive() {
        GlPresenter p = presenter;
        return !broken && p != null && p.isReady();
    }

    /** ProducingGraphicsBuffer.drawGraphics hands its blit to the presenter while active; false = draw in software. */
    public boolean submitBlit(ProducingGraphicsBuffer buffer, int x, int y) {
        GlPresenter p = presenter;
        return isActive() && p != null && p.submitBlit(buffer, x, y);
    }

    /** A stretched or resized frame, presented whole; false = draw in software. */
    public boolean submitScaledFrame(int[] pixels, int width, int height) {
        GlPresenter p = presenter;
        return isActive() && p != null && p.submitScaledFrame(pixels, width, height);
    }

    /** ARGB pixels drawn over the frame at 1:1 (the FPS readout and panel), or null for none. */
    public void submitOverlay(int[] argb, int width, int height) {
        GlPresenter p = presenter;
        if (isActive() && p != null) p.submitOverlay(argb, width, height);
    }

    /** Presents the frame; a presentation error (the presenter stops being ready) removes the surface. */
    public void endFrame(boolean loggedIn) {
        GlPresenter p = presenter;
        if (p == null || broken) return;
        p.endFrame(loggedIn);
        if (!p.isReady()) markBroken();
    }

    public void setHdTuning(float gamma, float saturation) {
        GlPresenter p = presenter;
        if (p != null) {
            p.setHdTuning(gamma, saturation);
        } else {
            Configuration.hdGamma = gamma;
            Configuration.hdSaturation = saturation;
        }
    }

    /** Removes the GL surface for good; the software path draws from the next frame. */
    public void markBroken() {
        broken = true;
        dispose();
    }

    public synchronized void dispose() {
        GlPresenter p = presenter;
        presenter = null;
        if (p != null) p.dispose();
        unforward();
    }

    private void unforward() {
        Component t = forwardTarget;
        Forward f = forward;
        forwardTarget = null;
        forward = null;
        if (t == null || f == null) return;
        t.removeMouseListener(f);
        t.removeMouseMotionListener(f);
        t.removeMouseWheelListener(f);
        t.removeKeyListener(f);
        t.removeFocusListener(f);
    }

    /** Input of the GL surface, handed to the game component's current listeners. */
    private record Forward(Component host) implements MouseListener, MouseMotionListener, MouseWheelListener,
            KeyListener, FocusListener {
        @Override
        public void mouseClicked(MouseEvent e) {
            for (MouseListener l : host.getMouseListeners()) l.mouseClicked(e);
        }

        @Override
        public void mousePressed(MouseEvent e) {
            for (MouseListener l : host.getMouseListeners()) l.mousePressed(e);
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            for (MouseListener l : host.getMouseListeners()) l.mouseReleased(e);
        }

        @Override
        public void mouseEntered(MouseEvent e) {
            for (MouseListener l : host.getMouseListeners()) l.mouseEntered(e);
        }

        @Override
        public void mouseExited(MouseEvent e) {
            for (MouseListener l : host.getMouseListeners()) l.mouseExited(e);
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            for (MouseMotionListener l : host.getMouseMotionListeners()) l.mouseDragged(e);
        }

        @Override
        public void mouseMoved(MouseEvent e) {
            for (MouseMotionListener l : host.getMouseMotionListeners()) l.mouseMoved(e);
        }

        @Override
        public void mouseWheelMoved(MouseWheelEvent e) {
            for (MouseWheelListener l : host.getMouseWheelListeners()) l.mouseWheelMoved(e);
        }

        @Override
        public void keyTyped(KeyEvent e) {
            for (KeyListener l : host.getKeyListeners()) l.keyTyped(e);
        }

        @Override
        public void keyPressed(KeyEvent e) {
            for (KeyListener l : host.getKeyListeners()) l.keyPressed(e);
        }

        @Override
        public void keyReleased(KeyEvent e) {
            for (KeyListener l : host.getKeyListeners()) l.keyReleased(e);
        }

        @Override
        public void focusGained(FocusEvent e) {
            for (FocusListener l : host.getFocusListeners()) l.focusGained(e);
        }

        @Override
        public void focusLost(FocusEvent e) {
            for (FocusListener l : host.getFocusListeners()) l.focusLost(e);
        }
    }
}
