/*
 * Top-level window that hosts the applet, sized so that its client area is exactly the requested
 * width and height, with update and paint passed on to the applet.
 */
package com.bribevex;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JFrame;

public final class GameFrame extends JFrame {
	
    private static final long serialVersionUID = 1L;
    
    private final GameApplet appletInstance;
    
    public GameFrame(GameApplet appletInstance, int width, int height, boolean resizable, boolean tiling) {
        this.appletInstance = appletInstance;
        setTitle("Elvarg");
        setUndecorated(tiling);
        setResizable(resizable);
        setIgnoreRepaint(true);
        setFocusTraversalKeysEnabled(false);
        setBackground(Color.BLACK);
        // The frame is shown before its insets are read, because a frame has no real insets until
        // it is displayable.
        setVisible(true);
        Insets insets = getInsets();
        // For example, 765x503 with insets of left 8, right 8, top 31 and bottom 8 gives a window
        // of 781x542.
        setSize(width + insets.left + insets.right, height + insets.top + insets.bottom);
        if (resizable) {
            // A resizable window keeps a client area of at least 800x600.
            setMinimumSize(new Dimension(800 + insets.left + insets.right, 600 + insets.top + insets.bottom));
        }
        requestFocus();
        toFront();
    }

	@Override
    public Graphics getGraphics() {
        return super.getGraphics();
    }
	
	@Override
	public void update(Graphics graphics) {
        appletInstance.update(graphics);
    }

    @Override
    public void paint(Graphics graphics) {
        appletInstance.paint(graphics);
    }
}
