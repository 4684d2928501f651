package com.bribevex;

public class GameApplet extends java.applet.Applet implements java.awt.event.MouseListener, java.awt.event.MouseMotionListener, java.awt.event.MouseWheelListener, java.awt.event.KeyListener, java.awt.event.FocusListener, java.awt.event.WindowListener {
    public long aLong29;
    public int clickMode1;
    public int clickMode2;
    public int clickMode3;
    public int fps;
    public com.bribevex.GameFrame gameFrame;
    public java.awt.Graphics graphics;
    public int idleTime;
    public int[] keyArray;
    public boolean mouseWheelDown;
    public int mouseX;
    public int mouseY;
    public int saveClickX;
    public int saveClickY;
    public void drawLoadingText(int a0, String a1) {}
    public java.awt.Component getGameComponent() { return null; }
    public void processDrawing() {}
    public void processGameLoop() {}
    public void startUp() {}
    public void mouseClicked(java.awt.event.MouseEvent e) {}
    public void mousePressed(java.awt.event.MouseEvent e) {}
    public void mouseReleased(java.awt.event.MouseEvent e) {}
    public void mouseEntered(java.awt.event.MouseEvent e) {}
    public void mouseExited(java.awt.event.MouseEvent e) {}
    public void mouseDragged(java.awt.event.MouseEvent e) {}
    public void mouseMoved(java.awt.event.MouseEvent e) {}
    public void mouseWheelMoved(java.awt.event.MouseWheelEvent e) {}
    public void keyPressed(java.awt.event.KeyEvent e) {}
    public void keyReleased(java.awt.event.KeyEvent e) {}
    public void keyTyped(java.awt.event.KeyEvent e) {}
    public void focusGained(java.awt.event.FocusEvent e) {}
    public void focusLost(java.awt.event.FocusEvent e) {}
    public void windowOpened(java.awt.event.WindowEvent e) {}
    public void windowClosing(java.awt.event.WindowEvent e) {}
    public void windowClosed(java.awt.event.WindowEvent e) {}
    public void windowIconified(java.awt.event.WindowEvent e) {}
    public void windowDeiconified(java.awt.event.WindowEvent e) {}
    public void windowActivated(java.awt.event.WindowEvent e) {}
    public void windowDeactivated(java.awt.event.WindowEvent e) {}
    /** Next typed character from the key ring (readIndex/writeIndex), or -1. */
    public int readChar() { return -1; }
}
