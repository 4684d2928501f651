package com.bribevex;

import com.bribevex.expansion.NativeWorldMap717;
import com.bribevex.plugin.PluginManager;
import com.dravatra.hd.HdRuntime;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Arrays;

import javax.swing.JOptionPane;

/**
 * The applet shell: the game component (HdRuntime's canvas), the game thread (FpsTestLoop.run),
 * and the input state the logic step reads. Mouse buttons: 1 = left, 2 = right.
 */
public class GameApplet extends java.applet.Applet implements MouseListener, MouseMotionListener, MouseWheelListener, KeyListener, FocusListener, WindowListener {

    /** Loop lifecycle (FpsTestLoop, by reflection): >= 0 runs, > 0 counts down to exit at 1, -1 exits after the loop. */
    private int anInt4;
    /** Position of the last press (Input437 reads it before login). */
    private int clickX;
    private int clickY;
    /**
     * Typed-key ring, changed on the logic thread alone: readChar() reads at readIndex and writes at writeIndex the
     * keys it takes from typedKeys, where the key listener puts them. So the reset after each logic step
     * (FpsTestLoop) drops only keys that step left unread, never one typed while it ran.
     */
    private int readIndex;
    private int writeIndex;
    private final int[] charQueue = new int[128];
    private final java.util.concurrent.ConcurrentLinkedQueue<Integer> typedKeys = new java.util.concurrent.ConcurrentLinkedQueue<>();

    public long clickTime;
    /** Button of the press not yet taken by a logic step. */
    public int clickMode1;
    /** Button held now (0 = none). */
    public int clickMode2;
    /** Button pressed during this logic step (set by Input437.poll). */
    public int clickMode3;
    public int saveClickX;
    public int saveClickY;
    public int mouseX = -1;
    public int mouseY = -1;
    public boolean mouseWheelDown;
    public int idleTime;
    /** Held keys by game key code (see gameKey). */
    public int[] keyArray = new int[128];
    public int fps;
    /** Own window, only when the applet is not inside GameWindow. */
    public GameFrame gameFrame;
    public Graphics graphics;
    private Component gameComponent;
    private int graphicsWidth;
    private int graphicsHeight;

    @Override
    public void init() {
        gameComponent = HdRuntime.canvas(this);
        if (Configuration.gpuRenderer) com.bribevex.gpu.GpuRenderer.get().install(gameComponent);
        Thread thread = new Thread(() -> FpsTestLoop.run(this), "client-loop");
        thread.start();
    }

    public Component getGameComponent() {
        return gameComponent != null ? gameComponent : this;
    }

    /** Takes a new Graphics when the game component was (re)sized or none is held yet. */
    void refreshGraphics() {
        Component component = getGameComponent();
        if (graphics != null && component.getWidth() == graphicsWidth && component.getHeight() == graphicsHeight) return;
        Graphics fresh = component.getGraphics();
        if (fresh == null) return;
        if (graphics != null) graphics.dispose();
        graphics = fresh;
        graphicsWidth = component.getWidth();
        graphicsHeight = component.getHeight();
    }

    /** Start-up progress bar (percent 0..100) with a caption, centred on the game component. */
    public void drawLoadingText(int percent, String text) {
        refreshGraphics();
        Graphics g = graphics;
        if (g == null) return;
        int width = Math.max(765, getGameComponent().getWidth());
        int height = Math.max(503, getGameComponent().getHeight());
        int x = width / 2 - 152, y = height / 2 - 18;
        int fill = Math.max(0, Math.min(100, percent)) * 3;
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, width, height);
        g.setColor(new Color(140, 17, 17));
        g.drawRect(x, y, 303, 33);
        g.fillRect(x + 2, y + 2, fill, 30);
        g.setColor(Color.WHITE);
        g.setFont(new Font("SansSerif", Font.BOLD, 13));
        FontMetrics metrics = g.getFontMetrics();
        g.drawString(text, width / 2 - metrics.stringWidth(text) / 2, y + 22);
    }

    public void startUp() {}

    public void processGameLoop() {}

    public void processDrawing() {}

    /** Next typed key from the ring, or -1 when none is left. */
    public int readChar() {
        if (readIndex == writeIndex) {
            Integer typed = typedKeys.poll();
            if (typed == null) return -1;
            charQueue[writeIndex] = typed;
            writeIndex = writeIndex + 1 & 127;
        }
        int key = charQueue[readIndex];
        readIndex = readIndex + 1 & 127;
        return key;
    }

    /** Ends the loop's work: plugins shut down and the JVM exits (FpsTestLoop, by reflection). */
    private void exit() {
        anInt4 = -2;
        if (Client.instance != null) Client.instance.saveSettings();
        try {
            PluginManager.get().shutdownAll();
        } catch (RuntimeException | LinkageError e) {
            e.printStackTrace();
        }
        System.exit(0);
    }

    @Override
    public void update(Graphics g) {
        paint(g);
    }

    @Override
    public void paint(Graphics g) {
    }

    public void mousePressed(MouseEvent e) {
        if (OculusOrb577.mouse(this, e, 0) || FpsOptions.mouse(this, e) || Input437.press(this, e)) return;
        getGameComponent().requestFocus();
        int x = e.getX(), y = e.getY();
        idleTime = 0;
        mouseX = x;
        mouseY = y;
        clickX = x;
        clickY = y;
        clickTime = e.getWhen();
        if (e.getButton() == MouseEvent.BUTTON2) {
            mouseWheelDown = true;
        } else {
            int button = e.getButton() == MouseEvent.BUTTON3 || e.isMetaDown() ? 2 : 1;
            clickMode1 = button;
            clickMode2 = button;
        }
    }

    public void mouseReleased(MouseEvent e) {
        if (OculusOrb577.mouse(this, e, 1)) return;
        Input437.release(this, e);
        idleTime = 0;
        if (e.getButton() == MouseEvent.BUTTON2) mouseWheelDown = false;
        else clickMode2 = 0;
    }

    public void mouseDragged(MouseEvent e) {
        if (OculusOrb577.mouse(this, e, 2)) return;
        mouseMoved(e);
    }

    public void mouseMoved(MouseEvent e) {
        idleTime = 0;
        mouseX = e.getX();
        mouseY = e.getY();
    }

    public void mouseExited(MouseEvent e) {
        idleTime = 0;
        mouseX = -1;
        mouseY = -1;
    }

    public void mouseClicked(MouseEvent e) {}

    public void mouseEntered(MouseEvent e) {}

    /** Default: one notch zooms the camera 25 units (300..1100). */
    public void mouseWheelMoved(MouseWheelEvent e) {
        if (OculusOrb577.wheel(this, e) || NativeWorldMap717.wheel(e)) return;
        if (Client.loggedIn && this instanceof Client client && client.wheelScroll(e.getWheelRotation())) return;
        idleTime = 0;
        Client.cameraZoom = Math.max(300, Math.min(1100, Client.cameraZoom + e.getWheelRotation() * 25));
    }

    public void keyPressed(KeyEvent e) {
        if (OculusOrb577.key(this, e, true) || FpsOptions.key(e) || NativeWorldMap717.key(e) || BankHotkey344.press(e)) return;
        idleTime = 0;
        int key = gameKey(e);
        if (key <= 0) return;
        if (key < 128) keyArray[key] = 1;
        typedKeys.add(key);
        if (key == 9) e.consume();
    }

    public void keyReleased(KeyEvent e) {
        if (OculusOrb577.key(this, e, false)) return;
        BankHotkey344.release(e);
        idleTime = 0;
        int key = gameKey(e);
        if (key > 0 && key < 128) keyArray[key] = 0;
    }

    public void keyTyped(KeyEvent e) {}

    /**
     * Game key code: printable characters as themselves; arrows 1-4 (left, right, up, down),
     * Ctrl 5, Backspace/Delete 8, Tab 9, Enter 10, Escape 27, Home 1000, End 1001, Page Up 1002,
     * Page Down 1003, F1-F12 1008-1019; 0 for anything else.
     */
    static int gameKey(KeyEvent e) {
        int code = e.getKeyCode();
        switch (code) {
            case KeyEvent.VK_LEFT: return 1;
            case KeyEvent.VK_RIGHT: return 2;
            case KeyEvent.VK_UP: return 3;
            case KeyEvent.VK_DOWN: return 4;
            case KeyEvent.VK_CONTROL: return 5;
            case KeyEvent.VK_BACK_SPACE:
            case KeyEvent.VK_DELETE: return 8;
            case KeyEvent.VK_TAB: return 9;
            case KeyEvent.VK_ENTER: return 10;
            case KeyEvent.VK_ESCAPE: return 27;
            case KeyEvent.VK_HOME: return 1000;
            case KeyEvent.VK_END: return 1001;
            case KeyEvent.VK_PAGE_UP: return 1002;
            case KeyEvent.VK_PAGE_DOWN: return 1003;
            default:
                if (code >= KeyEvent.VK_F1 && code <= KeyEvent.VK_F12) return 1008 + code - KeyEvent.VK_F1;
        }
        char c = e.getKeyChar();
        return c >= 32 && c < 127 ? c : 0;
    }

    public void focusGained(FocusEvent e) {}

    public void focusLost(FocusEvent e) {
        OculusOrb577.focusLost();
        BankHotkey344.reset();
        Arrays.fill(keyArray, 0);
        clickMode2 = 0;
        mouseWheelDown = false;
    }

    /** Only for an own GameFrame: asks, then stops the loop, which exits. */
    public void windowClosing(WindowEvent e) {
        if (JOptionPane.showConfirmDialog(gameFrame, "Are you sure you want to exit", "Confirm",
                JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) anInt4 = -1;
    }

    public void windowOpened(WindowEvent e) {}

    public void windowClosed(WindowEvent e) {}

    public void windowIconified(WindowEvent e) {}

    public void windowDeiconified(WindowEvent e) {}

    public void windowActivated(WindowEvent e) {}

    public void windowDeactivated(WindowEvent e) {}
}
