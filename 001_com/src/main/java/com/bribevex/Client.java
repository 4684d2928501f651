/*
 * Runs the game client as one GameApplet. startUp loads fonts, cache stores, models and
 * animations, definitions, interfaces, settings, key bindings and plugins in that order, and each
 * step is isolated so a failure only prints. Every 20 ms, processGameLoop either feeds keys and
 * clicks to the login box or, once login has set loggedIn, applies queued packets and then handles
 * menu input, interfaces, the scene, audio and chat typing in that order, which later steps rely
 * on. processDrawing shows the login box, or composes the frame: the scene and open screen are
 * drawn into the game-view buffer, that buffer is copied into the frame buffer, and tabs, chat,
 * minimap, plugin overlays and the menu are drawn over it. The layout fields set by setBounds, the
 * five parallel menu-row arrays that buildMenu fills and processMenuActions reads, and the
 * chatMessages history are the state these paths share; resetLogout tears a session down and
 * loadSettings and saveSettings keep settings.dat under one lock.
 */
package com.bribevex;

import com.bribevex.cache.ResourceProvider;
import com.bribevex.draw.ProducingGraphicsBuffer;
import com.bribevex.entity.Npc;
import com.bribevex.entity.Player;
import com.bribevex.graphics.GameFont;
import com.bribevex.graphics.RSFont;
import com.bribevex.graphics.sprite.Sprite;
import com.bribevex.graphics.sprite.SpriteCache;
import com.bribevex.io.PacketSender;
import com.bribevex.model.ChatMessage;
import com.bribevex.scene.SceneGraph;
import com.bribevex.soundeffects.MidiPlayer;

import java.awt.Dimension;
import java.awt.image.BufferedImage;

/**
 * The game client. Many content files reach the fields below by name through reflection
 * (Class.getDeclaredField on this class), so they are declared here and keep their names.
 * The class is laid out in parts, one a concern; each part's methods are called from the frame loop.
 */
public class Client extends GameApplet {

    /**
     * Storage for the resizable chat window's place. startUp takes what load returns only when it
     * is a four-element array (x, y, width, height), and processChatDrag calls save with the same
     * four values once, when a drag ends.
     */
    public interface ChatPrefsIO {
        int[] load();

        void save(int x, int y, int width, int height);
    }

    /**
     * Every layout test in this class compares against FIXED only, so FULLSCREEN is laid out
     * exactly like RESIZABLE; the screen-mode button and label only ever switch between or name
     * Fixed and Resizable.
     */
    public enum ScreenMode {
        FIXED, FULLSCREEN, RESIZABLE;
    }

    // ---------------------------------------------------------------------------------------
    // Window, start-up, frame loop and login screen
    // ---------------------------------------------------------------------------------------

    public static Client instance;
    /**
     * Set from outside this class; while it is null, startUp loads no chat place and a finished
     * drag saves none.
     */
    public static ChatPrefsIO chatPrefsIO;
    /**
     * Read by setBounds, processDrawing and processChatDrag, and written only by frameMode; the
     * default FIXED is what startUp lays out first.
     */
    public static ScreenMode frameMode = ScreenMode.FIXED;
    /**
     * Frame size in pixels. FIXED keeps 765x503 with a 512x334 game view, and the other modes make
     * the view as large as the frame (see frameMode and processDrawing).
     */
    public static int frameWidth = 765;
    public static int frameHeight = 503;
    public static int screenAreaWidth = 512;
    public static int screenAreaHeight = 334;
    /**
     * Set only by a login that read LOGIN_OK and cleared by resetLogout; processGameLoop and
     * processDrawing choose between the login and game paths on it.
     */
    public static boolean loggedIn;
    /**
     * Logic-step counter, incremented at the top of every processGameLoop call and never reset
     * here; projectile, graphic, overhead-text, hit-splat and split-chat timings all compare
     * against it.
     */
    public static int tick;
    /**
     * Game-view buffer of screenAreaWidth x screenAreaHeight; setBounds replaces it only when its
     * size no longer matches, and drawGameScreen copies it into the frame.
     */
    public static ProducingGraphicsBuffer gameScreenImageProducer;
    /**
     * The 360x200 login box buffer, created near the end of startUp; drawLoginScreen does nothing
     * while it is still null.
     */
    public static ProducingGraphicsBuffer loginBoxImageProducer;
    public ProducingGraphicsBuffer loginScreenAccessories;
    public ProducingGraphicsBuffer loginMusicImageProducer;
    public BufferedImage loginLeftFlameOverlay;
    public BufferedImage loginRightFlameOverlay;
    /**
     * Created in startUp together with the two 78x145 ARGB flame overlays below.
     */
    public Object loginFlameLock;
    public boolean welcomeScreenRaised;
    public int tickDelta;
    /**
     * 1 while loadRegion or loadInstancedRegion is building the scene and 2 once it is done;
     * drawScene draws nothing unless it is 2.
     */
    public int loadingStage;
    /**
     * Typed into by processLoginInput up to USERNAME_LENGTH and replaced by the trimmed name after
     * a successful login; saveSettings stores the trimmed name and loadSettings restores it when
     * its remember flag was set.
     */
    public String myUsername = "";
    public String myPassword = "";
    /**
     * The two message lines of the login box; login and attemptLogin write them to report progress
     * or the reason a login failed.
     */
    public String loginMessage1 = "";
    public String loginMessage2 = "";
    /**
     * Set from the login response through HiddenAdmin369.permissions; it picks the crown drawn
     * before the local name on the chat input line and the crown prefix of echoed public chat.
     */
    public int myPrivilege;
    /**
     * Third byte of the login response; drawChatArea passes it with myPrivilege to ChatCrown.get
     * for the input line's crowns.
     */
    public int donatorPrivilege;
    /**
     * Fonts created by startUp's first step. Because that step can fail on its own,
     * drawLoginScreen, drawMenu, drawChatArea and the overlays test the fonts they use for null
     * before drawing.
     */
    public RSFont newSmallFont;
    public RSFont newRegularFont;
    public RSFont newBoldFont;
    public GameFont smallText;
    public GameFont regularText;
    public static SpriteCache spriteCache;
    /**
     * Indexed by StackedSelf438.prayerIcon; drawMobOverlays skips indices outside 0..19 and empty
     * slots.
     */
    public Sprite[] headIcons = new Sprite[20];

    /** The whole frame: the game view is copied in at (gameViewX, gameViewY), then tabs, chat and menu draw over it. */
    public static ProducingGraphicsBuffer frameImageProducer;
    /** Layout of the frame (set by setBounds): fixed 765x503 or, resizable, the game view fills the window. */
    public static int gameViewX = 4;
    public static int gameViewY = 4;
    /**
     * Side panel box. FIXED puts it at 519,168, and the other modes anchor it to the frame's
     * bottom-right corner; its width and height are never changed here.
     */
    public static int tabAreaX = 519;
    public static int tabAreaY = 168;
    public static int tabAreaWidth = 246;
    public static int tabAreaHeight = 335;
    /**
     * Chat box. FIXED puts it at 0,338 under the view, and the other modes use the saved chatPrefs
     * place or the frame's bottom-left corner.
     */
    public static int chatAreaX = 0;
    public static int chatAreaY = 338;
    public static int chatAreaWidth = 519;
    public static int chatAreaHeight = 165;
    /** Chat window x, y, width, height saved through chatPrefsIO (resizable modes), or null. */
    static int[] chatPrefs;
    /**
     * True from a press on the chat window's top strip until the button is released; chatDragX/Y
     * keep the press point relative to the window, so the window keeps its grab offset while it
     * follows the mouse.
     */
    private boolean chatDragging;
    private int chatDragX;
    private int chatDragY;
    public GameFont boldText;
    /**
     * Created on the first drawGameScreen call and rebound to the game view's rectangle every
     * frame.
     */
    private com.bribevex.plugin.GameOverlayCanvas overlayCanvas;
    /** Login field with the cursor: 0 username, 1 password. */
    public int loginScreenCursorPos;

    /**
     * Field limits: editField stops adding characters at them, login refuses longer values before
     * connecting, and loadSettings cuts a remembered name to 12 characters.
     */
    static final int USERNAME_LENGTH = 12;
    static final int PASSWORD_LENGTH = 20;

    public Client() {
        // Each new Client becomes the static instance, replacing any earlier one.
        instance = this;
    }

    /**
     * Builds a new Dimension on every call from the current static frame size.
     */
    public static Dimension frameDimension() {
        return new Dimension(frameWidth, frameHeight);
    }

    /** First letter upper case ("bob smith" gives "Bob smith"). */
    public static String capitalize(String s) {
        // A null or empty string is returned as it was; only the first character changes, so "bOB"
        // gives "BOB".
        if (s == null || s.isEmpty()) return s;
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /** Lays the frame out for frameMode and the current sizes and (re)builds the game-view buffer. */
    public static void setBounds() {
        // FIXED restores the fixed positions; the sizes of the tab and chat boxes are the same in
        // every mode, so only their positions move.
        if (frameMode == ScreenMode.FIXED) {
            gameViewX = gameViewY = 4;
            tabAreaX = 519;
            tabAreaY = 168;
            chatAreaX = 0;
            chatAreaY = 338;
        } else {
            gameViewX = gameViewY = 0;
            // The side panel sits in the bottom-right corner; for example, a 1000x700 frame gives
            // tabAreaX 1000 - 246 = 754 and tabAreaY 700 - 335 = 365.
            tabAreaX = frameWidth - tabAreaWidth;
            tabAreaY = frameHeight - tabAreaHeight;
            int[] prefs = chatPrefs;
            // A saved place is used only when it was saved for the current chat size, so prefs[2]
            // and prefs[3] must equal chatAreaWidth and chatAreaHeight; otherwise the chat goes to
            // the bottom-left corner.
            boolean saved = prefs != null && prefs[2] == chatAreaWidth && prefs[3] == chatAreaHeight;
            // The saved place is clamped onto the frame; for example, a saved x of 900 in an
            // 800-wide frame becomes 800 - 519 = 281.
            chatAreaX = saved ? clamp(prefs[0], 0, frameWidth - chatAreaWidth) : 0;
            chatAreaY = saved ? clamp(prefs[1], 0, frameHeight - chatAreaHeight) : frameHeight - chatAreaHeight;
        }
        // A new buffer is allocated only when the view size changed, so repeated calls at the same
        // size keep the existing buffer and its pixels.
        if (gameScreenImageProducer == null || gameScreenImageProducer.canvasWidth != screenAreaWidth
                || gameScreenImageProducer.canvasHeight != screenAreaHeight)
            gameScreenImageProducer = new ProducingGraphicsBuffer(screenAreaWidth, screenAreaHeight);
        // The 3D rasterizer is given the view size on every call, even when the buffer was kept.
        com.bribevex.draw.Rasterizer3D.reposition(screenAreaWidth, screenAreaHeight);
    }

    private static int clamp(int value, int min, int max) {
        // The inner Math.max(min, max) keeps the upper bound from falling below min, so when the
        // window is larger than the frame the result is min; for example, clamp(50, 0, -20) gives
        // 0.
        return Math.max(min, Math.min(value, Math.max(min, max)));
    }

    /** Switches fixed (765x503) / resizable and fits the window (DesktopFrameFit454, or an own GameFrame). */
    public void frameMode(ScreenMode mode) {
        // The static mode is set first because setBounds, called below, lays out by it.
        Client.frameMode = mode;
        if (mode == ScreenMode.FIXED) {
            frameWidth = 765;
            frameHeight = 503;
            screenAreaWidth = 512;
            screenAreaHeight = 334;
        } else {
            java.awt.Component component = getGameComponent();
            // Non-fixed modes size the frame from the game component, at least 800x600 here, and
            // the view takes the whole frame; processDrawing later follows the component with a
            // 765x503 floor.
            frameWidth = Math.max(800, component.getWidth());
            frameHeight = Math.max(600, component.getHeight());
            screenAreaWidth = frameWidth;
            screenAreaHeight = frameHeight;
        }
        setBounds();
        com.bribevex.graphics.widget.Widget label = com.bribevex.graphics.widget.Widget.get(com.bribevex.graphics.widget.Widget.SCREEN_MODE);
        // The settings label, when loaded, shows the new mode so the button text matches the
        // layout.
        if (label != null) label.defaultText = "Screen mode: " + (mode == ScreenMode.FIXED ? "Fixed" : "Resizable");
        boolean resizable = mode != ScreenMode.FIXED;
        // With a GameWindow present, DesktopFrameFit454 resizes it. Otherwise a GameFrame is built
        // when the applet has no window ancestor or already had a gameFrame; the old frame is
        // disposed first, so one frame holds the applet.
        if (GameWindow.getInstance() != null) {
            com.bribevex.expansion.DesktopFrameFit454.resize(this, frameWidth, frameHeight, resizable, false);
        } else if (javax.swing.SwingUtilities.getWindowAncestor(this) == null || gameFrame != null) {
            if (gameFrame != null) gameFrame.dispose();
            gameFrame = new GameFrame(this, frameWidth, frameHeight, resizable, false);
            gameFrame.add(this);
            gameFrame.validate();
            gameFrame.addWindowListener(this);
        }
        // Stores the choice; saveSettings writes nothing until loadSettings has run.
        saveSettings();
    }

    /** Applies -lockfps / -fps N to the frame limit (0 = uncapped, see FpsClock). */
    static void applyFrameLimit() {
        // Without unlocked FPS the limit is 50. When unlocked, fpsTarget 0 gives 1000 and a
        // positive target is used as it is; a negative target leaves FpsOptions.limit unchanged.
        if (!Configuration.unlockedFps) FpsOptions.limit = 50;
        else if (Configuration.fpsTarget == 0) FpsOptions.limit = 1000;
        else if (Configuration.fpsTarget > 0) FpsOptions.limit = Configuration.fpsTarget;
    }

    private void loadStep(int percent, String text, Runnable step) {
        // The progress text is drawn before the step runs, so the screen names the step that is
        // working or that hangs.
        drawLoadingText(percent, text);
        try {
            step.run();
        } catch (Throwable e) {
            System.err.println("Start-up step failed: " + text);
            e.printStackTrace();
        }
    }

    /** Start-up: loads, in order, loadModelsAndAnimations, loadDefinitions, loadInterfaces. */
    @Override
    public void startUp() {
        // The frame limit is applied first, before any loading.
        applyFrameLimit();
        if (chatPrefsIO != null) {
            int[] prefs = chatPrefsIO.load();
            // Anything other than a four-element array leaves chatPrefs null, so setBounds uses
            // the default chat place.
            chatPrefs = prefs != null && prefs.length == 4 ? prefs : null;
        }
        // Layout and the game-view buffer exist before any loading step runs.
        setBounds();
        // If this step fails, fonts stay null; Widget.load in loadInterfaces then receives nulls,
        // and the draw methods that check fonts skip their text.
        loadStep(5, "Loading fonts", () -> {
            spriteCache = new SpriteCache();
            newSmallFont = new RSFont("p11_full");
            newRegularFont = new RSFont("p12_full");
            newBoldFont = new RSFont("b12_full");
            smallText = new GameFont("p11_full");
            regularText = new GameFont("p12_full");
            boldText = new GameFont("b12_full");
        });
        // loadModelsAndAnimations creates resourceProvider and the animation, frame and graphic
        // tables, so it runs before the definition and interface steps, which come after it.
        loadStep(15, "Loading models and animations", this::loadModelsAndAnimations);
        loadStep(50, "Loading definitions", this::loadDefinitions);
        loadStep(75, "Unpacking interfaces", this::loadInterfaces);
        // loadSettings sets settingsLoaded, so any saveSettings call before this point writes
        // nothing.
        loadStep(84, "Loading settings", this::loadSettings);
        loadStep(85, "Loading key bindings", PersistentPreferences::loadBindings);
        loadStep(90, "Starting plugins", () -> com.bribevex.plugin.PluginManager.get().startAll());
        // These buffers and images are made outside loadStep, so a failure here is not caught and
        // ends startUp.
        loginBoxImageProducer = new ProducingGraphicsBuffer(360, 200);
        loginFlameLock = new Object();
        loginLeftFlameOverlay = new BufferedImage(78, 145, BufferedImage.TYPE_INT_ARGB);
        loginRightFlameOverlay = new BufferedImage(78, 145, BufferedImage.TYPE_INT_ARGB);
        LoginRenderBridge.mirrorRightFlameFrame(this);
        drawLoadingText(100, "Starting Zenith");
        // FixedStartup455 and the focus request run later on the AWT event thread, after startUp
        // has returned.
        java.awt.EventQueue.invokeLater(() -> {
            if (GameWindow.getInstance() != null) com.bribevex.expansion.FixedStartup455.installed(this);
            getGameComponent().requestFocus();
        });
    }

    /** One 20 ms logic step: the login screen's input, or processNetwork, processMenuInput,
     *  processInterfaceCycle, processSceneCycle and processAudioCycle when logged in. */
    @Override
    public void processGameLoop() {
        // Plugins get a tick event every 30 steps, that is every 600 ms at 20 ms a step, whether
        // or not the client is logged in.
        if (++tick % 30 == 0) com.bribevex.plugin.PluginManager.get().fireTick(tick, loggedIn);
        // Before login only the music library and the login box's input run; none of the game
        // handlers below is reached.
        if (!loggedIn) {
            com.dravatra.audio.MusicLibrary.tick();
            processLoginInput();
            return;
        }
        // A chat-window drag takes the press: clickMode3 is zeroed so the menu, tab and chat-tab
        // handling later in this step see no click.
        if (processChatDrag()) clickMode3 = 0;
        // Packets are applied before the input handlers. A handler or a lost connection may call
        // resetLogout here, after which the rest of this step still runs with loggedIn false.
        processNetwork();
        processMenuInput();
        processInterfaceCycle();
        processSceneCycle();
        processAudioCycle();
        // Last in the step: FpsTestLoop drops the keys still unread after it.
        processChatInput();
    }

    /** Resizable modes: the chat window's top 8 pixels drag it; the new place is saved on release. */
    private boolean processChatDrag() {
        // In FIXED mode any drag is dropped; the assignment both clears the flag and supplies the
        // false returned.
        if (frameMode == ScreenMode.FIXED) return chatDragging = false;
        if (chatDragging) {
            // clickMode2 of 1 means the button is still held. The window follows the mouse minus
            // the grab offset, clamped onto the frame, and chatPrefs records the current size so
            // setBounds accepts the place.
            if (clickMode2 == 1) {
                chatPrefs = new int[] {clamp(mouseX - chatDragX, 0, frameWidth - chatAreaWidth),
                        clamp(mouseY - chatDragY, 0, frameHeight - chatAreaHeight), chatAreaWidth, chatAreaHeight};
                setBounds();
                return true;
            }
            // On release the drag ends and the place is saved once, using the values setBounds
            // last applied.
            chatDragging = false;
            if (chatPrefsIO != null) chatPrefsIO.save(chatAreaX, chatAreaY, chatAreaWidth, chatAreaHeight);
            return true;
        }
        // A new press within the chat's width and its top 8 pixel rows starts a drag; for example,
        // with the chat at 0,535 a press at 100,540 starts one with grab offset 100,5.
        if (clickMode3 == 1 && saveClickX >= chatAreaX && saveClickX < chatAreaX + chatAreaWidth
                && saveClickY >= chatAreaY && saveClickY < chatAreaY + 8) {
            chatDragging = true;
            chatDragX = saveClickX - chatAreaX;
            chatDragY = saveClickY - chatAreaY;
            return true;
        }
        return false;
    }

    private void processLoginInput() {
        if (clickMode3 == 1) {
            // The two regions are tested through LoginRenderBridge.mouseInRegion; the first puts
            // the cursor on the username field and the second on the password field.
            if (LoginRenderBridge.mouseInRegion(this, 222, 542, 266, 288)) loginScreenCursorPos = 0;
            else if (LoginRenderBridge.mouseInRegion(this, 222, 542, 291, 313)) loginScreenCursorPos = 1;
        }
        // Drains every key queued since the last step; readChar gives -1 once the queue is empty.
        for (int key; (key = readChar()) != -1;) {
            if (key == 9) {
                // Tab (9) flips the cursor between fields 0 and 1 by XOR.
                loginScreenCursorPos ^= 1;
            } else if (key == 10) {
                // Enter (10) logs in from this thread, so the step blocks until the connection
                // attempt and the 10 s response read in login finish.
                attemptLogin();
            } else if (loginScreenCursorPos == 0) {
                myUsername = editField(myUsername, key, USERNAME_LENGTH);
            } else {
                myPassword = editField(myPassword, key, PASSWORD_LENGTH);
            }
        }
    }

    /** Backspace (8) removes the last character; printable ASCII is appended up to max. */
    static String editField(String value, int key, int max) {
        // Backspace on an empty value returns it unchanged. Keys outside 32..126, such as control
        // or non-ASCII keys, and characters beyond max leave the value as it was.
        if (key == 8) return value.isEmpty() ? value : value.substring(0, value.length() - 1);
        if (key >= 32 && key < 127 && value.length() < max) return value + (char) key;
        return value;
    }

    private void attemptLogin() {
        // A blank or all-space username stops here and moves the cursor back to the username
        // field.
        if (myUsername.trim().isEmpty()) {
            loginMessage1 = "";
            loginMessage2 = "Please enter your username.";
            loginScreenCursorPos = 0;
            return;
        }
        loginMessage1 = "";
        loginMessage2 = "Connecting to server...";
        // The box is redrawn showing "Connecting to server..." before login is called, because
        // login blocks the thread and no other frame is drawn during the wait.
        refreshGraphics();
        drawLoginScreen();
        // The username is trimmed, while the password is passed exactly as typed.
        login(myUsername.trim(), myPassword);
    }

    /** One frame: drawLoginScreen, or drawGameScreen (drawScene, drawTabArea, drawMainInterface,
     *  drawChatArea, drawMenu) when logged in. */
    @Override
    public void processDrawing() {
        // Non-fixed modes follow the component every frame, with a floor of 765x503. A changed
        // size sets the frame and the view to the same size and lays the frame out again.
        if (frameMode != ScreenMode.FIXED) {
            java.awt.Component component = getGameComponent();
            int width = Math.max(765, component.getWidth()), height = Math.max(503, component.getHeight());
            if (width != frameWidth || height != frameHeight) {
                frameWidth = screenAreaWidth = width;
                frameHeight = screenAreaHeight = height;
                setBounds();
            }
        }
        if (loggedIn) drawGameScreen();
        else drawLoginScreen();
    }

    /** The 360x200 login box, shown centred over login_background.png by LoginRenderBridge. */
    public void drawLoginScreen() {
        // Returns until startUp has made the box and the bold font exists.
        ProducingGraphicsBuffer box = loginBoxImageProducer;
        if (box == null || newBoldFont == null) return;
        box.initDrawingArea();
        com.bribevex.draw.Rasterizer2D.clear(0x1e1a14);
        com.bribevex.draw.Rasterizer2D.drawBoxOutline(0, 0, 360, 200, 0x5a5040);
        newBoldFont.drawCenteredString("Zenith", 180, 30, 0xffff00, 0);
        newRegularFont.drawCenteredString(loginMessage1, 180, 58, 0xffffff, 0);
        newRegularFont.drawCenteredString(loginMessage2, 180, 76, 0xffff00, 0);
        // The cursor bar shows for 20 steps and hides for 20, which is a 0.8 s blink at 20 ms a
        // step.
        boolean blink = tick % 40 < 20;
        String user = "Username: " + myUsername + (loginScreenCursorPos == 0 && blink ? "|" : "");
        // The password is drawn as one '*' per character, and the bar follows only the field that
        // has the cursor.
        String pass = "Password: " + "*".repeat(myPassword.length()) + (loginScreenCursorPos == 1 && blink ? "|" : "");
        newBoldFont.drawBasicString(user, 40, 112, 0xffffff, 0);
        newBoldFont.drawBasicString(pass, 40, 137, 0xffffff, 0);
        newSmallFont.drawCenteredString("Tab: next field    Enter: log in", 180, 185, 0xc0c0c0, 0);
        LoginRenderBridge.discardDraw(box, LoginRenderBridge.seedX(this, box, 202), graphics, LoginRenderBridge.seedY(this, box, 171));
        com.bribevex.gpu.GpuRenderer gpu = com.bribevex.gpu.GpuRenderer.get();
        if (gpu.isActive()) {
            // The GL surface covers the component: the login frame is drawn off screen and presented through it.
            java.awt.Component component = getGameComponent();
            // Math.max(1, ...) keeps the image size valid while the component still has zero width
            // or height.
            int w = Math.max(1, component.getWidth()), h = Math.max(1, component.getHeight());
            // The off-screen image is reused until the component's size changes.
            if (gpuLoginFrame == null || gpuLoginFrame.getWidth() != w || gpuLoginFrame.getHeight() != h)
                gpuLoginFrame = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            // graphics is pointed at the image while LoginRenderBridge.present draws; the finally
            // block puts the screen Graphics back even if present throws.
            java.awt.Graphics screen = graphics;
            graphics = gpuLoginFrame.createGraphics();
            try {
                LoginRenderBridge.present(this);
            } finally {
                graphics.dispose();
                graphics = screen;
            }
            // A TYPE_INT_RGB image is backed by a DataBufferInt, so the cast gives the pixel array
            // handed to the GPU renderer with its size.
            gpu.submitScaledFrame(((java.awt.image.DataBufferInt) gpuLoginFrame.getRaster().getDataBuffer()).getData(), w, h);
        } else {
            LoginRenderBridge.present(this);
        }
        // Plugins are told a frame was drawn, with false marking the login screen (drawGameScreen
        // passes true).
        com.bribevex.plugin.PluginManager.get().fireFrame(fps, false);
    }

    /**
     * The login frame image for the GPU path, kept between frames and rebuilt only on a size
     * change.
     */
    private BufferedImage gpuLoginFrame;

    /** The game frame: game view (drawScene, drawMainInterface), then tabs, chat and menu over the frame. */
    public void drawGameScreen() {
        // setBounds creates the game-view buffer if none exists yet.
        if (gameScreenImageProducer == null) setBounds();
        if (frameImageProducer == null || frameImageProducer.canvasWidth != frameWidth
                || frameImageProducer.canvasHeight != frameHeight)
            frameImageProducer = new ProducingGraphicsBuffer(frameWidth, frameHeight);
        ProducingGraphicsBuffer view = gameScreenImageProducer;
        // The view is cleared to black before the scene is drawn, so areas the scene leaves empty
        // show black.
        view.initDrawingArea();
        com.bribevex.draw.Rasterizer2D.clear(0);
        drawScene();
        // The field is read again after drawScene, so the interface and the copy below use
        // whatever buffer the field holds at that point.
        view = gameScreenImageProducer;
        view.initDrawingArea();
        drawMainInterface();
        // The frame is cleared to black before the view is copied into it and the other parts are
        // drawn.
        frameImageProducer.initDrawingArea();
        com.bribevex.draw.Rasterizer2D.clear(0);
        // With the captured GL scene the view goes to the presenter as its own keyed layer, over the frame.
        boolean hdScene = Configuration.gpuHdScene && com.bribevex.gpu.GpuRenderer.get().isActive();
        // rows and columns clip the copy to the frame; for example, FIXED copies 334 rows of 512
        // pixels to 4,4, ending at 516,338 inside 765x503.
        int rows = Math.min(view.canvasHeight, frameHeight - gameViewY);
        int columns = Math.min(view.canvasWidth, frameWidth - gameViewX);
        // Under the view layer the frame's view area is marked -1 (no colour draws it), so what the frame draws there can be told.
        for (int y = 0; y < rows; y++)
            if (hdScene) java.util.Arrays.fill(frameImageProducer.canvasRaster, (y + gameViewY) * frameWidth + gameViewX,
                    (y + gameViewY) * frameWidth + gameViewX + columns, -1);
            else System.arraycopy(view.canvasRaster, y * view.canvasWidth, frameImageProducer.canvasRaster,
                    (y + gameViewY) * frameWidth + gameViewX, columns);
        drawTabArea();
        // The frame buffer is made the drawing target again before each part, so each part starts
        // drawing into the frame regardless of what target the previous part left.
        frameImageProducer.initDrawingArea();
        drawChatArea();
        frameImageProducer.initDrawingArea();
        Minimap.draw(this);
        EffectTimers.draw(this);
        frameImageProducer.initDrawingArea();
        // The overlay canvas is bound to the game view's rectangle in the frame before the plugins
        // draw on it.
        if (overlayCanvas == null) overlayCanvas = new com.bribevex.plugin.GameOverlayCanvas(this);
        overlayCanvas.bind(gameViewX, gameViewY, screenAreaWidth, screenAreaHeight);
        overlayCanvas.fire(com.bribevex.plugin.PluginManager.get());
        frameImageProducer.initDrawingArea();
        // The menu is drawn last, so an open menu covers the tabs, chat, minimap and overlays.
        drawMenu();
        // The view layer is presented over the frame: what the frame drew over the view (menu, timers, minimap,
        // overlays) goes onto it too, and the marks go back to black.
        for (int y = 0; hdScene && y < rows; y++)
            for (int x = 0, at = (y + gameViewY) * frameWidth + gameViewX; x < columns; x++, at++) {
                int pixel = frameImageProducer.canvasRaster[at];
                if (pixel != -1) view.canvasRaster[y * view.canvasWidth + x] = pixel;
                else frameImageProducer.canvasRaster[at] = 0;
            }
        // The frame goes to the screen at 0,0; with hdScene the view layer is drawn over it at the
        // view's position.
        frameImageProducer.drawGraphics(0, graphics, 0);
        if (hdScene) view.drawGraphics(gameViewX, graphics, gameViewY);
        com.bribevex.plugin.PluginManager.get().fireFrame(fps, true);
    }

    // ---------------------------------------------------------------------------------------
    // Network: login, packets in and out, logout
    // ---------------------------------------------------------------------------------------

    public PacketSender packetSender = new PacketSender();
    /**
     * Created by loadModelsAndAnimations; mapFile and processAudioCycle check it for null, since a
     * failed start-up step leaves it unset.
     */
    public ResourceProvider resourceProvider;
    public int[] currentLevels = new int[25];
    public int[] maximumLevels = new int[25];
    /**
     * Read from the login response as an unsigned short.
     */
    public int localPlayerIndex;
    /**
     * Set only by a successful login and cleared by resetLogout; processNetwork compares it with
     * its local copy to notice a logout or new connection in the middle of its loop.
     */
    public com.bribevex.net.Connection connection;
    /** Login request opcode and the response codes of the login exchange. */
    public static final int LOGIN_REQUEST = 16, LOGIN_OK = 2;

    public int getMyPrivilege() {
        return myPrivilege;
    }

    /** Connects and logs in; the login screen shows loginMessage1/2 when it fails. */
    public void login(String username, String password) {
        // Null inputs become empty strings. The username is trimmed and the password is not, so
        // spaces inside a password are kept.
        username = username == null ? "" : username.trim();
        password = password == null ? "" : password;
        loginMessage2 = "";
        if (username.isEmpty()) {
            loginMessage1 = "Please enter your username.";
            return;
        }
        if (password.isEmpty()) {
            loginMessage1 = "Please enter your password.";
            return;
        }
        // Over-long values are refused before any connection with the same message as bad
        // credentials.
        if (username.length() > USERNAME_LENGTH || password.length() > PASSWORD_LENGTH) {
            loginMessage1 = "Invalid username or password.";
            return;
        }
        com.bribevex.net.Connection c;
        try {
            // A failed connection leaves the client logged out with a two-line message and nothing
            // else changed.
            c = new com.bribevex.net.Connection(Configuration.SERVER_ADDRESS, Configuration.SERVER_PORT);
        } catch (java.io.IOException e) {
            loginMessage1 = "Cannot connect to the server.";
            loginMessage2 = "Please try again later.";
            return;
        }
        try {
            // The block holds the byte 10, the username, the password and ClientReleaseInfo's
            // version data, and is then encrypted with Buffer.RSA_EXPONENT and Buffer.RSA_MODULUS.
            com.bribevex.io.Buffer block = com.bribevex.io.Buffer.create(128);
            block.writeByte(10);
            block.writeString(username);
            block.writeString(password);
            ClientReleaseInfo.appendLoginVersion(block);
            block.encryptRSA(com.bribevex.io.Buffer.RSA_EXPONENT, com.bribevex.io.Buffer.RSA_MODULUS);
            // The request is the opcode byte LOGIN_REQUEST followed by the encrypted block, so its
            // buffer is sized block.currentPosition + 1.
            com.bribevex.io.Buffer request = com.bribevex.io.Buffer.create(block.currentPosition + 1);
            request.writeByte(LOGIN_REQUEST);
            request.writeBytes(block.payload, 0, block.currentPosition);
            // A 10 s read timeout bounds the wait for the response; it is reset to 0 (no timeout)
            // after the response has been read and before the packet reader starts.
            c.setReadTimeout(10_000);
            c.writeRaw(request.payload, request.currentPosition);
            java.io.DataInputStream in = c.input();
            // Any first byte other than LOGIN_OK closes the connection and maps 3 to 7 to
            // messages; for example, 5 gives "Your account is already logged in." and 9 gives
            // "Unexpected server response 9."
            int response = in.readUnsignedByte();
            if (response != LOGIN_OK) {
                c.close();
                loginMessage1 = switch (response) {
                    case 3 -> "Invalid username or password.";
                    case 4 -> "Your account has been disabled.";
                    case 5 -> "Your account is already logged in.";
                    case 6 -> "The game has been updated! Please restart.";
                    case 7 -> "This world is full.";
                    default -> "Unexpected server response " + response + ".";
                };
                return;
            }
            // After LOGIN_OK come a privilege byte, passed through HiddenAdmin369.permissions, a
            // donator byte and the local player's index as an unsigned short, read in this order.
            myPrivilege = HiddenAdmin369.permissions(in.readUnsignedByte());
            // Side-tab slot 14 gets the spawn tab only when StaffItemSpawn424.allowed agrees, and
            // -1 otherwise; the check runs after myPrivilege has been set from this response.
            tabInterfaceIDs[14] = StaffItemSpawn424.allowed(this) ? com.bribevex.graphics.widget.Widget.SPAWN_TAB : -1;
            donatorPrivilege = in.readUnsignedByte();
            localPlayerIndex = in.readUnsignedShort();
            c.setReadTimeout(0);
        } catch (java.io.IOException e) {
            c.close();
            loginMessage1 = "No response from the server.";
            loginMessage2 = "Please try again later.";
            return;
        }
        // Session fields are written only after the whole response was read, so a failed login
        // leaves the previous values in place.
        myUsername = username;
        myPassword = password;
        loginMessage1 = "";
        connection = c;
        // The sender shares the same connection object, so outgoing packets go over the socket
        // that processNetwork reads from.
        packetSender.connection = c;
        loggedIn = true;
        LoginRenderBridge.discardClient(this);
        // Reading starts last, once connection and loggedIn are set for the packets it will queue.
        c.startReading();
    }

    /** Applies the queued server packets (the game tick is counted in processGameLoop). */
    public void processNetwork() {
        // A local copy is taken so the loop can tell when a handler replaced or cleared the field.
        com.bribevex.net.Connection c = connection;
        if (c == null) return;
        // The loop stops as soon as a handler changes connection, for example through resetLogout,
        // so packets queued on the old connection are not applied after it.
        for (com.bribevex.net.Connection.Packet p; connection == c && (p = c.poll()) != null; ) {
            try {
                com.bribevex.net.PacketDecoder.handle(this, p.opcode(), p.body());
            } catch (RuntimeException e) {
                System.err.println("[net] packet " + p.opcode() + " failed: " + e);
            }
        }
        // When a handler changed the connection, its state is left as the handler set it and the
        // closed check is skipped.
        if (connection != c) return;
        // A closed connection ends the session after its queued packets have been applied, and the
        // login box then reads "Connection lost."
        if (c.isClosed()) {
            resetLogout();
            loginMessage1 = "Connection lost.";
            loginMessage2 = "";
            return;
        }
    }

    /** Closes the connection and clears the session (the files' logout hooks of each part). */
    public void resetLogout() {
        // The connection is closed and both references to it are cleared, so packetSender is left
        // with no connection.
        if (connection != null) connection.close();
        connection = null;
        packetSender.connection = null;
        loggedIn = false;
        OculusOrb577.stop(this, false);
        LongChat338.reset(this);
        com.bribevex.graphics.widget.Tutorial310.logout();
        com.bribevex.graphics.widget.Arena417.reset();
        com.bribevex.raids.ContentLimits639.resetNetwork();
        com.bribevex.expansion.RoyalTitansSafeMarker693.clear();
        EffectTimers.clear();
        BankHotkey344.reset();
        com.dravatra.audio.EnhancedAudio.stopPlaying();
        // Entity slots and counts are emptied, so the scene loops find nothing until new entities
        // arrive.
        localPlayer = null;
        java.util.Arrays.fill(players, null);
        java.util.Arrays.fill(npcs, null);
        playerCount = 0;
        npcCount = 0;
        // Every ground-item pile on all 4 planes and 104x104 tiles is set to null.
        for (com.bribevex.collection.Deque[][] level : groundItems) for (com.bribevex.collection.Deque[] column : level) java.util.Arrays.fill(column, null);
        openInterfaceId = -1;
        // All tab slots become -1. DEFAULT_TABS is copied only at start-up, so after a logout the
        // tabs stay empty, apart from slot 14 which login sets, until something sets them again.
        java.util.Arrays.fill(tabInterfaceIDs, -1);
        soundCount = 0;
        inputString = "";
        promptInput = "";
        messagePromptRaised = false;
        inputDialogState = 0;
        searchingSpawnTab = false;
        // The side tab returns to 3, the same value as the field's initial one.
        tabId = 3;
        // Settings, the remembered username included, are stored at every logout.
        saveSettings();
    }

    // ---------------------------------------------------------------------------------------
    // World scene, entities and camera
    // ---------------------------------------------------------------------------------------

    public static Player localPlayer;
    /**
     * Filled by the static block below with blank rows that recolour nothing; row 4 has 8 entries.
     */
    public static int[][] PLAYER_BODY_RECOLOURS;
    /**
     * Camera distance factor. loadSettings accepts 300..1100, saveSettings writes it clamped to
     * that range, and moveCameraWithPlayer scales it by the pitch.
     */
    public static int cameraZoom = 600;
    public SceneGraph scene;
    public int regionBaseX;
    public int regionBaseY;
    public int currentRegionX;
    public int currentRegionY;
    public int plane;
    /**
     * Set to the scene's height map each time a region finishes building.
     */
    public int[][][] tileHeights;
    public byte[][][] tileFlags;
    public int[] settings = new int[2000];
    /**
     * npcs and players are indexed by server index. npcIndices and playerList hold the first
     * npcCount and playerCount indices in use, and every loop here walks those lists rather than
     * the whole arrays.
     */
    public Npc[] npcs = new Npc[16384];
    public int[] npcIndices = new int[16384];
    public int npcCount;
    public Player[] players = new Player[2048];
    public int[] playerList = new int[2048];
    public int playerCount;
    /**
     * Camera position in fine units with its yaw (xCameraCurve) and pitch (yCameraCurve), both in
     * 2048 units a turn; moveCameraWithPlayer writes them each frame and calcEntityScreenPos reads
     * them.
     */
    public int xCameraPos;
    public int yCameraPos;
    public int zCameraPos;
    public int xCameraCurve;
    public int yCameraCurve;
    /**
     * anInt1014 and anInt1015 are the fine point the camera follows, eased toward the local player
     * by processSceneCycle; anInt1184 is the pitch, kept within 128..383.
     */
    public int anInt1014;
    public int anInt1015;
    public int anInt1184;
    /**
     * Yaw in 2048 units a turn; keys 1 and 2 of keyArray turn it 24 units a step.
     */
    public int cameraHorizontal;
    /**
     * Outputs of calcEntityScreenPos, shared by every overlay drawn in drawMobOverlays.
     */
    public int spriteDrawX;
    public int spriteDrawY;

    public int getRegionBaseX() {
        return regionBaseX;
    }

    public int getRegionBaseY() {
        return regionBaseY;
    }

    public int getCurrentPlane() {
        return plane;
    }

    /**
     * Screen position (game view pixels) of a fine point (x, y) at height units above the ground, into
     * spriteDrawX/Y; both -1 when it is behind the camera or off the view.
     */
    public void calcEntityScreenPos(int x, int height, int y) {
        // Both outputs are reset first, so any early return reports the point as not visible.
        spriteDrawX = spriteDrawY = -1;
        // Fine units are 128 a tile over the 104-tile area (13312 units), so 128..13056 leaves out
        // the first and last tile of each axis.
        if (scene == null || x < 128 || y < 128 || x > 13056 || y > 13056) {
            return;
        }
        // dy is the ground height at (x, y), minus height, minus the camera's height; since
        // smaller values are higher, a larger height lifts the point on screen.
        int dx = x - xCameraPos, dz = y - yCameraPos, dy = scene.heightAt(plane, x, y) - height - zCameraPos;
        // The tables are indexed 0..2047, and & 2047 wraps any angle into that range.
        int yawSin = com.bribevex.draw.Rasterizer3D.SINE[xCameraCurve & 2047], yawCos = com.bribevex.draw.Rasterizer3D.COSINE[xCameraCurve & 2047];
        int pitchSin = com.bribevex.draw.Rasterizer3D.SINE[yCameraCurve & 2047], pitchCos = com.bribevex.draw.Rasterizer3D.COSINE[yCameraCurve & 2047];
        // Rotation about the vertical axis by the yaw; the >> 16 removes the fixed-point scale of
        // the table values.
        int rx = dz * yawSin + dx * yawCos >> 16;
        int rz = dz * yawCos - dx * yawSin >> 16;
        // Rotation by the pitch gives ry, the screen-vertical offset, and depth, the distance in
        // front of the camera.
        int ry = dy * pitchCos - rz * pitchSin >> 16;
        int depth = dy * pitchSin + rz * pitchCos >> 16;
        // Only points at least 50 units in front of the camera are projected; nearer points and
        // points behind keep -1.
        if (depth >= 50) {
            // Perspective divide: rx is shifted left by SceneGraph.viewDistance and divided by
            // depth, in long so the shift cannot overflow; for example, with viewDistance 9, rx
            // 100 at depth 512 lands 100 pixels right of originViewX.
            spriteDrawX = com.bribevex.draw.Rasterizer3D.originViewX + (int) (((long) rx << SceneGraph.viewDistance) / depth);
            spriteDrawY = com.bribevex.draw.Rasterizer3D.originViewY + (int) (((long) ry << SceneGraph.viewDistance) / depth);
        }
    }

    /**
     * Places the camera behind the followed point (anInt1014/anInt1015) at yaw cameraHorizontal and
     * pitch anInt1184, cameraZoom away; a server or orb camera then overrides it (Spectator291.frame).
     * Then the frame's entities are added and the scene is drawn with its overlays.
     */
    public void moveCameraWithPlayer() {
        if (scene == null || localPlayer == null) {
            return;
        }
        // The focus is 50 units above the ground at the followed point; while SkatePark554 is
        // active it uses Skateboard529's park camera height instead.
        int focusHeight = scene.heightAt(plane, anInt1014, anInt1015) - 50;
        if (com.bribevex.expansion.SkatePark554.active(localPlayer)) {
            focusHeight = scene.heightAt(plane, anInt1014, anInt1015) + com.bribevex.expansion.Skateboard529.parkCameraHeight(localPlayer);
        }
        // The pitch is clamped to 128..383 here as well as in processSceneCycle, so a pitch set
        // elsewhere cannot leave that range in this frame.
        int pitch = Math.max(128, Math.min(383, anInt1184));
        int yaw = cameraHorizontal & 2047;
        // Distance grows with pitch; at zoom 600, pitch 128 gives 600 x 984 / 1000 = 590.4 and
        // pitch 383 gives 600 x 1749 / 1000 = 1049.4.
        double distance = cameraZoom * (3 * pitch + 600) / 1000.0;
        // Angles in 2048 units a turn become radians at pi/1024 per unit, so 512 is a quarter
        // turn.
        double p = pitch * Math.PI / 1024, w = yaw * Math.PI / 1024;
        // The camera sits on a sphere around the focus, offset against the yaw direction and
        // raised by the pitch; heights grow downward, so zCameraPos is the focus height minus the
        // vertical part.
        xCameraPos = anInt1014 + (int) (distance * Math.sin(w) * Math.cos(p));
        yCameraPos = anInt1015 - (int) (distance * Math.cos(w) * Math.cos(p));
        zCameraPos = focusHeight - (int) (distance * Math.sin(p));
        yCameraCurve = pitch;
        xCameraCurve = yaw;
        Spectator291.frame(this);
        // Last frame's temporary entries are dropped before this frame's entities are added, so
        // each entity is added once per frame.
        scene.clearTemporary();
        addEntities();
        com.bribevex.expansion.PlinkoMotion714.populate(this);
        int viewMouseX = mouseX - gameViewX, viewMouseY = mouseY - gameViewY;
        // Picking is on only while the mouse is inside the game view and no menu is open; the
        // mouse is made view-relative and the hover count is reset before the render fills it.
        com.bribevex.entity.model.Model.pickingEnabled = viewMouseX >= 0 && viewMouseY >= 0
                && viewMouseX < screenAreaWidth && viewMouseY < screenAreaHeight && !menuOpen;
        com.bribevex.entity.model.Model.pickX = viewMouseX;
        com.bribevex.entity.model.Model.pickY = viewMouseY;
        com.bribevex.entity.model.Model.hoveredCount = 0;
        // The scene is rendered from the final camera values, after Spectator291 has had its
        // chance to change them.
        FpsScene.render(scene, xCameraPos, yCameraPos, xCameraCurve, zCameraPos, plane, yCameraCurve);
        com.bribevex.expansion.GroundLoot484.render(this, groundItems, plane);
        com.bribevex.expansion.Novelty469.wave(this);
        Roulette401.world(this);
        com.bribevex.expansion.RoyalTitansSafeMarker693.render(this);
        // Overlays are drawn after the scene and its extra layers, so head icons, text, bars and
        // hit splats sit on top of them.
        drawMobOverlays();
    }

    /** Animated textures: none of the loaded textures is marked as animated, so there is nothing to scroll. */
    public void writeBackgroundTexture(int cycle) {
    }

    public int ppLocalIndex() {
        return localPlayerIndex;
    }

    public int ppPlayerCount() {
        return playerCount;
    }

    /**
     * These accessors return the live arrays and counts, so callers see and change the client's
     * own state.
     */
    public int[] ppPlayerList() {
        return playerList;
    }

    public Player[] ppPlayers() {
        return players;
    }

    /** Adds a player to this frame's scene under the given uid (index << 14); false when it is not drawn. */
    public boolean ppShowPlayer(Player player, int uid, boolean local) {
        // A player is skipped when missing, invisible, hidden by StackedSelf438 or hidden by
        // Tutorial310; each of these returns false without touching the scene.
        if (scene == null || player == null || !player.isVisible() || StackedSelf438.hide(player)
                || com.bribevex.graphics.widget.Tutorial310.hide(player)) {
            return false;
        }
        com.bribevex.entity.model.Model model = player.getRotatedModel();
        if (model == null) {
            return false;
        }
        // The model stands on the ground height under the player, with its orientation and size;
        // the result is whatever addTemporary reports.
        return scene.addTemporary(plane, player.x, player.y, scene.heightAt(plane, player.x, player.y), model,
                player.orientation, uid, player.size);
    }

    /**
     * Ground-item piles by [plane][tile x][tile y]; a null entry means no pile, and resetLogout
     * nulls them all.
     */
    public com.bribevex.collection.Deque[][][] groundItems = new com.bribevex.collection.Deque[4][104][104];
    /**
     * Both lists are emptied whenever a region is built; processSceneCycle advances them and
     * addEntities draws them.
     */
    public final com.bribevex.collection.Deque<com.bribevex.scene.Projectile> projectiles = new com.bribevex.collection.Deque<>();
    public final com.bribevex.collection.Deque<com.bribevex.scene.AnimableObject> incompleteAnimables = new com.bribevex.collection.Deque<>();

    static {
        // Body colour palettes (row 0 is the colour a kit is made in); not in the tree, so blank
        // rows that recolour nothing. Row 4 (skin) has its 8 entries for DonorSkin383.
        PLAYER_BODY_RECOLOURS = new int[][] {new int[1], new int[1], new int[1], new int[1], new int[8]};
    }

    /** A spot graphic at a fine position of a plane after delay cycles (spot-anim-at-tile packet). */
    public com.bribevex.scene.AnimableObject spawnGraphic(int id, int plane, int x, int y, int height, int delay) {
        // The start cycle is tick + delay, so a graphic with delay 0 starts advancing in the next
        // processSceneCycle, where tick >= startCycle already holds.
        com.bribevex.scene.AnimableObject graphic = new com.bribevex.scene.AnimableObject(id, plane, x, y, height, tick + delay);
        // Linking into incompleteAnimables is what makes processSceneCycle advance it and unlink
        // it once it has finished.
        graphic.link(incompleteAnimables);
        com.bribevex.expansion.PoolEffects465.track(graphic, id);
        return graphic;
    }

    /** Builds the scene for the region the server sent (regionBaseX/Y, currentRegionX/Y). */
    public void loadRegion() {
        // Stage 1 stops drawScene from drawing a half-built scene until stage 2 is set at the end.
        loadingStage = 1;
        if (scene == null) {
            scene = new SceneGraph();
        }
        scene.reset();
        scene.clearTemporary();
        // Map squares are 64 tiles, that is 8 chunks, across, and the region covers chunks
        // currentRegionX +-6; for example, currentRegionX 400 loads squares 394/8 = 49 to 406/8 =
        // 50.
        int firstX = (currentRegionX - 6) / 8, lastX = (currentRegionX + 6) / 8;
        int firstY = (currentRegionY - 6) / 8, lastY = (currentRegionY + 6) / 8;
        java.util.List<int[]> squares = new java.util.ArrayList<>();
        for (int rx = firstX; rx <= lastX; rx++) {
            for (int ry = firstY; ry <= lastY; ry++) {
                // Offsets place each square's tiles relative to regionBaseX/Y; squares partly
                // outside the 104-tile area get negative offsets or offsets near its end.
                int offsetX = rx * 64 - regionBaseX, offsetY = ry * 64 - regionBaseY;
                // resolve(0, ...) gives the square's terrain file id and resolve(1, ...) its
                // object file id; mapFile returns null for a negative id.
                byte[] terrain = mapFile(com.bribevex.raids.ChambersMapBridge639.resolve(0, ry, rx));
                if (terrain != null) {
                    try {
                        scene.decodeTerrain(terrain, offsetX, offsetY);
                    } catch (RuntimeException e) {
                        System.err.println("Map square " + rx + "," + ry + " terrain: " + e);
                    }
                }
                // PlinkoPad713 adjusts the heights of every square, including squares with no
                // terrain file.
                com.bribevex.expansion.PlinkoPad713.apply(scene.heightMap, offsetX, offsetY);
                squares.add(new int[] {rx, ry, offsetX, offsetY});
            }
        }
        // Objects are decoded in a second pass, after the terrain of every square, so each object
        // is added against the whole region's terrain.
        for (int[] square : squares) {
            byte[] locations = mapFile(com.bribevex.raids.ChambersMapBridge639.resolve(1, square[1], square[0]));
            if (locations != null) {
                try {
                    scene.decodeObjects(locations, square[2], square[3]);
                } catch (RuntimeException e) {
                    System.err.println("Map square " + square[0] + "," + square[1] + " objects: " + e);
                }
            }
        }
        // Ground is built once, after all terrain and objects, and the HD runtime then gets the
        // finished scene.
        scene.buildGround();
        com.dravatra.hd.HdRuntime.region(scene);
        tileHeights = scene.heightMap;
        // Projectiles and graphics of the previous region are dropped along with the old scene
        // they were placed in.
        projectiles.clear();
        incompleteAnimables.clear();
        loadingStage = 2;
    }

    /**
     * Builds an instanced (constructed) region: chunks[plane][x][y] for the 13x13 chunks of 8 tiles,
     * -1 = empty, else sourcePlane << 24 | sourceChunkX << 14 | sourceChunkY << 3 | rotation << 1
     * (source chunk coordinates in world tiles / 8). Each chunk is copied turned from its map square,
     * then ChambersTerrain645 applies the raid heights and InstanceGeometry639 places its objects.
     */
    public void loadInstancedRegion(int[][][] chunks) {
        loadingStage = 1;
        if (scene == null) {
            scene = new SceneGraph();
        }
        scene.reset();
        // Each source square's terrain is decoded once into its own SceneGraph and reused by every
        // chunk copied from it; ry is at most 0x7ff >> 3 = 255, so the key rx << 8 | ry fits it in
        // the low 8 bits.
        java.util.Map<Integer, SceneGraph> squares = new java.util.HashMap<>();
        for (int plane = 0; plane < 4; plane++) {
            for (int cx = 0; cx < 13; cx++) {
                for (int cy = 0; cy < 13; cy++) {
                    int chunk = chunks[plane][cx][cy];
                    if (chunk == -1) {
                        continue;
                    }
                    // Field masks follow the packing: rotation in bits 1-2, source plane in bits
                    // 24-25, chunk x in bits 14-23 and chunk y in bits 3-13.
                    int rotation = chunk >> 1 & 3, sourcePlane = chunk >> 24 & 3;
                    int sourceX = chunk >> 14 & 0x3ff, sourceY = chunk >> 3 & 0x7ff;
                    // The source chunk is split into its map square and its tile offset inside it;
                    // for example, chunk x 404 and chunk y 410 give square 50,51 with the chunk
                    // starting at tile 32,16.
                    int rx = sourceX >> 3, ry = sourceY >> 3, inX = (sourceX & 7) * 8, inY = (sourceY & 7) * 8;
                    byte[] terrain = mapFile(com.bribevex.raids.ChambersMapBridge639.resolve(0, ry, rx));
                    if (terrain != null) {
                        // When a square has no terrain file, nothing is copied or raised for that
                        // chunk, but its objects are still placed.
                        SceneGraph square = squares.get(rx << 8 | ry);
                        if (square == null) {
                            square = new SceneGraph();
                            square.decodeTerrain(terrain, 0, 0);
                            squares.put(rx << 8 | ry, square);
                        }
                        // The chunk's tiles are copied turned by the rotation, and
                        // ChambersTerrain645 then applies its heights to the copied area.
                        scene.copyChunk(square, sourcePlane, inX, inY, plane, cx * 8, cy * 8, rotation);
                        com.bribevex.raids.ChambersTerrain645.apply(scene.heightMap, sourcePlane, rotation, cx * 8, inX, terrain, inY, plane, cy * 8);
                    }
                    // Object files are read again for every chunk, unlike terrain, which is cached
                    // per square.
                    byte[] locations = mapFile(com.bribevex.raids.ChambersMapBridge639.resolve(1, ry, rx));
                    if (locations != null) {
                        int targetPlane = plane, baseX = cx * 8, baseY = cy * 8;
                        SceneGraph.decodeObjects(locations, (id, p, x, y, type, face) -> {
                            // Only objects on the source plane inside this chunk's 8x8 tiles are
                            // kept; x >> 3 gives the chunk column within the square and y >> 3 the
                            // chunk row.
                            if (p != sourcePlane || x >> 3 != (sourceX & 7) || y >> 3 != (sourceY & 7)) {
                                return;
                            }
                            com.bribevex.cache.def.ObjectDefinition def = com.bribevex.cache.def.ObjectDefinition.lookup(id);
                            // A missing definition or a size under 1 counts as size 1, so the
                            // rotated placement never uses a zero size.
                            int sizeX = def == null ? 1 : Math.max(1, def.objectSizeX), sizeY = def == null ? 1 : Math.max(1, def.objectSizeY);
                            // InstanceGeometry639 turns the object's tile inside the chunk by the
                            // rotation, taking its size and face into account, and the chunk's
                            // target corner is added.
                            int ox = baseX + com.bribevex.raids.InstanceGeometry639.objectX(rotation, sizeY, x & 7, y & 7, sizeX, face);
                            int oy = baseY + com.bribevex.raids.InstanceGeometry639.objectY(y & 7, sizeY, rotation, sizeX, x & 7, face);
                            // Objects that end up outside the 104x104 area after turning are
                            // dropped.
                            if (ox >= 0 && oy >= 0 && ox < 104 && oy < 104) {
                                // The face turns with the chunk as (face + rotation) & 3; for
                                // example, face 3 in a chunk with rotation 2 becomes 1.
                                scene.addObject(id, targetPlane, ox, oy, type, face + rotation & 3);
                            }
                        });
                    }
                }
            }
        }
        scene.buildGround();
        com.dravatra.hd.HdRuntime.region(scene);
        tileHeights = scene.heightMap;
        projectiles.clear();
        incompleteAnimables.clear();
        loadingStage = 2;
    }

    /** A map file's bytes, unzipped: the content's own files first, else the cache's map store; null when absent. */
    private byte[] mapFile(int id) {
        // A negative id means the square has no such file.
        if (id < 0) {
            return null;
        }
        byte[] data;
        // Map files that ChambersMapBridge639 serves come from the content's own packed data
        // instead of the cache.
        if (com.bribevex.raids.ChambersMapBridge639.mapFile(id)) {
            data = com.bribevex.raids.ChambersMapBridge639.packed(id);
        } else {
            // Otherwise the file is fetched from store 3 of the resource provider; with no
            // provider or no resource the data stays null.
            com.bribevex.cache.Resource resource = resourceProvider == null ? null : resourceProvider.fetch(3, id);
            data = resource == null ? null : resource.buffer;
        }
        // Data starting with the gzip magic bytes 0x1f 0x8b is unzipped, anything else is returned
        // as stored, and an unreadable gzip stream is printed and gives null.
        if (data != null && data.length > 1 && (data[0] & 255) == 0x1f && (data[1] & 255) == 0x8b) {
            try (java.util.zip.GZIPInputStream in = new java.util.zip.GZIPInputStream(new java.io.ByteArrayInputStream(data))) {
                data = in.readAllBytes();
            } catch (java.io.IOException e) {
                System.err.println("Map file " + id + ": " + e);
                return null;
            }
        }
        return data;
    }

    /** Adds (id >= 0) or removes (id -1) an object at a local tile of the current plane. */
    public void spawnObject(int id, int x, int y, int type, int face) {
        if (scene == null) {
            return;
        }
        // Whatever occupies that object type's slot on the tile is removed first, so a spawn
        // replaces an existing object and id -1 only removes.
        scene.removeObject(plane, x, y, type);
        if (id >= 0) {
            scene.addObject(id, plane, x, y, type, face);
        }
    }

    /** One logic step: mobs walk and animate, projectiles and graphics advance, the camera follows the local player. */
    public void processSceneCycle() {
        // The local player cycles first, and the player loop skips it, so it advances exactly once
        // a step.
        if (localPlayer != null) {
            localPlayer.cycle();
        }
        for (int i = 0; i < playerCount; i++) {
            Player player = players[playerList[i]];
            if (player != null && player != localPlayer) {
                player.cycle();
            }
        }
        for (int i = 0; i < npcCount; i++) {
            Npc npc = npcs[npcIndices[i]];
            if (npc != null) {
                npc.cycle();
            }
        }
        // Projectiles past their end cycle are removed; the others advance one step each once tick
        // has reached their start cycle.
        for (com.bribevex.scene.Projectile projectile : projectiles.toList()) {
            if (tick > projectile.endCycle) {
                projectiles.remove(projectile);
                continue;
            }
            if (tick >= projectile.startCycle) {
                // target > 0 names NPC index target - 1, target < 0 names player index -target -
                // 1, and 0 or an out-of-range index means none; for example, 5 is npcs[4] and -3
                // is players[2].
                com.bribevex.entity.Mob target = projectile.target > 0 && projectile.target - 1 < npcs.length ? npcs[projectile.target - 1]
                        : projectile.target < 0 && -projectile.target - 1 < players.length ? players[-projectile.target - 1] : null;
                if (target != null) {
                    // A present target re-aims the projectile at its current spot every step, with
                    // height measured from the ground under it; with no target, a projectile that
                    // is not yet moving is aimed once at its end tile.
                    projectile.aim(tick, target.x, target.y, scene == null ? 0 : scene.heightAt(plane, target.x, target.y) - projectile.endHeight);
                } else if (!projectile.moving) {
                    int ground = scene == null ? 0 : scene.heightAt(plane, projectile.endX, projectile.endY);
                    projectile.aim(tick, projectile.endX, projectile.endY, ground - projectile.endHeight);
                }
                projectile.advance(1);
            }
        }
        // Graphics advance only once their start cycle is reached, and any graphic marked finished
        // is unlinked in the same step.
        for (com.bribevex.scene.AnimableObject graphic : incompleteAnimables.toList()) {
            if (tick >= graphic.startCycle) {
                graphic.advance(1);
            }
            if (graphic.finished) {
                graphic.unlink();
            }
        }
        // Keys 1 and 2 turn the yaw 24 units a step, about 4.2 degrees, and & 2047 wraps it; for
        // example, 2040 + 24 gives 16.
        if (keyArray[1] == 1) {
            cameraHorizontal = cameraHorizontal + 24 & 2047;
        } else if (keyArray[2] == 1) {
            cameraHorizontal = cameraHorizontal - 24 & 2047;
        }
        // Keys 3 and 4 change the pitch by 4 a step within 128..383.
        if (keyArray[3] == 1) {
            anInt1184 = Math.min(383, anInt1184 + 4);
        } else if (keyArray[4] == 1) {
            anInt1184 = Math.max(128, anInt1184 - 4);
        }
        // A pitch below 128 from any source is raised here too; for example, the field's initial 0
        // becomes 128 on the first step.
        if (anInt1184 < 128) {
            anInt1184 = 128;
        }
        if (localPlayer != null) {
            // The followed point snaps to the player when more than 500 units away on either axis;
            // otherwise it closes an eighth of the gap plus one unit per axis, so a gap of 100
            // closes by 13 and a gap of 5 by 1.
            int dx = localPlayer.x - anInt1014, dy = localPlayer.y - anInt1015;
            if (Math.abs(dx) > 500 || Math.abs(dy) > 500) {
                anInt1014 = localPlayer.x;
                anInt1015 = localPlayer.y;
            } else {
                anInt1014 += dx / 8 + Integer.signum(dx);
                anInt1015 += dy / 8 + Integer.signum(dy);
            }
        }
    }

    /** The game view's 3D scene: through the Oculus orb when it is active, else from the player's camera. */
    public void drawScene() {
        // Nothing is drawn without a scene, a local player or a finished region, which leaves the
        // view as cleared to black.
        if (scene == null || localPlayer == null || loadingStage != 2) {
            return;
        }
        // When the Oculus orb draws the scene itself, the player's camera path is skipped for this
        // frame.
        if (OculusOrb577.draw(this)) {
            OculusOrb577.finishFrame(this, tick);
            return;
        }
        moveCameraWithPlayer();
    }

    /** This frame's entities: players (CombatRenderPriority order), NPCs, ground item piles, projectiles and graphics. */
    private void addEntities() {
        // Players are added through CombatRenderPriority, first the prioritized ones and then the
        // others, before any NPC.
        CombatRenderPriority.prioritized(this);
        CombatRenderPriority.others(this);
        for (int i = 0; i < npcCount; i++) {
            int index = npcIndices[i];
            Npc npc = npcs[index];
            if (npc == null || !npc.isVisible()) {
                continue;
            }
            com.bribevex.entity.model.Model model = npc.getRotatedModel();
            int ground = scene.heightAt(plane, npc.x, npc.y);
            if (model != null) {
                int height = com.bribevex.expansion.RaceHeight713.adjust(ground, npc, plane, scene);
                // The uid's top bits give the kind that buildSceneMenu reads with tag >>> 29 & 3,
                // so 0x20000000 is kind 1 (NPC), with the index from bit 14 up.
                scene.addTemporary(plane, npc.x, npc.y, height, model, npc.orientation, 0x20000000 | index << 14, npc.size);
            }
            // An NPC's spot graphic is added even when its own model is missing.
            addMobGraphic(npc, ground);
        }
        // Ground items are added only within SceneGraph.renderRadius tiles of the player, clamped
        // to 0..103; >> 7 turns fine units into tiles of 128.
        int cx = localPlayer.x >> 7, cy = localPlayer.y >> 7, r = SceneGraph.renderRadius;
        for (int x = Math.max(0, cx - r); x <= Math.min(103, cx + r); x++) {
            for (int y = Math.max(0, cy - r); y <= Math.min(103, cy + r); y++) {
                com.bribevex.collection.Deque pile = groundItems[plane][x][y];
                // Only the first item of a pile is drawn.
                Object top = pile == null ? null : pile.getFirst();
                if (top instanceof com.bribevex.entity.Item item) {
                    com.bribevex.cache.def.ItemDefinition def = com.bribevex.cache.def.ItemDefinition.lookup(item.ID);
                    com.bribevex.entity.model.Model model = def == null ? null : def.getModel(item.itemCount);
                    if (model != null) {
                        // The item stands at the tile's centre; for example, tile 10 gives fine
                        // position 1344.
                        int fx = x * 128 + 64, fy = y * 128 + 64;
                        // The uid 0x60000000 | y << 7 | x is kind 3 with the tile in its low 14
                        // bits, matching the tileX and tileY decoding in buildSceneMenu.
                        scene.addTemporary(plane, fx, fy, scene.heightAt(plane, fx, fy), model, 0, 0x60000000 | y << 7 | x, 1);
                    }
                }
            }
        }
        for (com.bribevex.scene.Projectile projectile : projectiles.toList()) {
            // Projectiles are drawn only while moving and on the current plane, with their
            // position and height truncated to int.
            if (projectile.moving && projectile.plane == plane) {
                com.bribevex.entity.model.Model model = projectile.getRotatedModel();
                if (model != null) {
                    scene.addTemporary(plane, (int) projectile.x, (int) projectile.y, (int) projectile.height, model, projectile.yaw, -1, 1);
                }
            }
        }
        for (com.bribevex.scene.AnimableObject graphic : incompleteAnimables.toList()) {
            if (graphic.plane == plane && tick >= graphic.startCycle && !graphic.finished) {
                com.bribevex.entity.model.Model model = graphic.getRotatedModel();
                if (model != null) {
                    scene.addTemporary(plane, graphic.x, graphic.y, graphic.height, model, 0, -1, 1);
                }
            }
        }
    }

    /** An NPC's spot graphic, drawn at Novelty469.impactHeight above its feet. */
    private void addMobGraphic(com.bribevex.entity.Mob mob, int ground) {
        // Nothing is added for a negative graphic, one still delayed, an unallocated table or an
        // id past the table's end.
        if (mob.graphic < 0 || tick < mob.graphicDelay || com.bribevex.cache.anim.Graphic.cache == null
                || mob.graphic >= com.bribevex.cache.anim.Graphic.cache.length) {
            return;
        }
        com.bribevex.entity.model.Model model = com.bribevex.scene.AnimableObject.graphicModel(
                com.bribevex.cache.anim.Graphic.cache[mob.graphic], mob.currentAnimation);
        if (model != null) {
            // Subtracting Novelty469.impactHeight raises the graphic above the mob's feet, since
            // smaller heights are higher.
            scene.addTemporary(plane, mob.x, mob.y, ground - com.bribevex.expansion.Novelty469.impactHeight(mob), model, 0, -1, 1);
        }
    }

    /** Head icons, hit splats and health bars over the players and NPCs in view (IceProgress653 may draw the bar). */
    private void drawMobOverlays() {
        // The local player goes first, then the other listed players, then the NPCs; overlays are
        // drawn in that order, so later ones cover earlier ones.
        java.util.List<com.bribevex.entity.Mob> mobs = new java.util.ArrayList<>();
        if (localPlayer != null) {
            mobs.add(localPlayer);
        }
        for (int i = 0; i < playerCount; i++) {
            if (players[playerList[i]] != null && players[playerList[i]] != localPlayer) {
                mobs.add(players[playerList[i]]);
            }
        }
        for (int i = 0; i < npcCount; i++) {
            if (npcs[npcIndices[i]] != null) {
                mobs.add(npcs[npcIndices[i]]);
            }
        }
        for (com.bribevex.entity.Mob mob : mobs) {
            // Invisible mobs and players hidden by StackedSelf438 get no overlay at all.
            if (!mob.isVisible() || mob instanceof Player player && StackedSelf438.hide(player)) {
                continue;
            }
            if (mob instanceof Player player) {
                int icon = StackedSelf438.prayerIcon(player);
                if (icon >= 0 && icon < headIcons.length && headIcons[icon] != null) {
                    // Overlays are placed 15 units above the mob's height; the projection is
                    // recomputed before each overlay because every call overwrites the shared
                    // spriteDrawX/Y.
                    calcEntityScreenPos(mob.x, mob.height + 15, mob.y);
                    if (spriteDrawX > -1) {
                        headIcons[icon].drawSprite(spriteDrawX - 12, spriteDrawY - 30);
                    }
                }
            }
            // Overhead text shows until tick reaches textCycle.
            if (mob.spokenText != null && mob.textCycle > tick && newBoldFont != null) {
                calcEntityScreenPos(mob.x, mob.height + 15, mob.y);
                if (spriteDrawX > -1) newBoldFont.drawCenteredString(mob.spokenText, spriteDrawX, spriteDrawY - 32, 0xffff00, 0);
            }
            if (mob.loopCycleStatus > tick) {
                calcEntityScreenPos(mob.x, mob.height + 15, mob.y);
                // IceProgress653.draw returning true means it drew its own bar, and the default
                // bar is skipped.
                if (spriteDrawX > -1 && !com.bribevex.raids.IceProgress653.draw(mob, spriteDrawX, spriteDrawY - 3)) {
                    // The bar is 30 pixels: green for currentHealth x 30 / maxHealth clamped to
                    // 0..30, red for the rest; for example, 45 of 99 gives 13 green and 17 red,
                    // and a maxHealth of 0 shows a full bar.
                    int width = mob.maxHealth > 0 ? Math.max(0, Math.min(30, mob.currentHealth * 30 / mob.maxHealth)) : 30;
                    com.bribevex.draw.Rasterizer2D.drawBox(spriteDrawX - 15, spriteDrawY - 3, width, 5, 0x00ff00);
                    com.bribevex.draw.Rasterizer2D.drawBox(spriteDrawX - 15 + width, spriteDrawY - 3, 30 - width, 5, 0xff0000);
                }
            }
            // Up to four hit splats are drawn, each while its cycle lies ahead, at half the mob's
            // height and stacked 10 pixels apart upward by slot.
            for (int i = 0; i < 4; i++) {
                if (mob.hitCycles[i] > tick && newSmallFont != null) {
                    calcEntityScreenPos(mob.x, mob.height / 2, mob.y);
                    if (spriteDrawX > -1) {
                        int y = spriteDrawY - 10 * i;
                        // Damage above 0 gets a red box and 0 or less a blue one.
                        com.bribevex.draw.Rasterizer2D.drawBox(spriteDrawX - 8, y - 9, 16, 12, mob.hitDamages[i] > 0 ? 0xaa0000 : 0x0000aa);
                        newSmallFont.drawCenteredString(String.valueOf(mob.hitDamages[i]), spriteDrawX, y, 0xffffff, 0);
                    }
                }
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Models, animations, graphics and definitions
    // ---------------------------------------------------------------------------------------

    /** The cache's stores (main_file_cache.dat with idx0-4) when a cache is present, else empty. */
    public com.bribevex.cache.FileStore[] cacheStores = new com.bribevex.cache.FileStore[0];

    /**
     * Opens the cache stores where present, allocates the model, sequence, frame and graphic
     * tables, then runs the start-up installers in order; each runs
     * on its own, so one that fails is printed and the rest still run.
     */
    public void loadModelsAndAnimations() {
        openCacheStores();
        // Store 1 backs models when a cache opened; the length check holds only when
        // openCacheStores assigned its five-slot array, and slot 1 is still null if idx1 was
        // missing.
        if (cacheStores.length > 1) com.bribevex.entity.model.Model.modelStore = cacheStores[1];
        // The provider is built over whatever stores exist, an empty array included.
        resourceProvider = new ResourceProvider(cacheStores);
        com.bribevex.entity.model.Model.init();
        // Each table is allocated only if it is still null, so one that already exists is kept;
        // the sizes are 21417 sequences, 32768 frame groups and 6045 graphics.
        if (com.bribevex.cache.anim.Animation.animations == null)
            com.bribevex.cache.anim.Animation.animations = new com.bribevex.cache.anim.Animation[21417];
        if (com.bribevex.cache.anim.Frame.animationlist == null)
            com.bribevex.cache.anim.Frame.animationlist = new com.bribevex.cache.anim.Frame[32768][];
        if (com.bribevex.cache.anim.Graphic.cache == null)
            com.bribevex.cache.anim.Graphic.cache = new com.bribevex.cache.anim.Graphic[6045];
        // models
        install("CustomModelLoader.load", com.bribevex.entity.model.CustomModelLoader::load);
        // Installers run in the listed order, models then sequences, frames, graphics and body
        // colours; install isolates each, so one failing leaves the tables as the earlier ones
        // filled them.
        install("Afro391.install", com.bribevex.cache.def.Afro391::install);
        install("DiceBag403.installModels", com.bribevex.cache.def.DiceBag403::installModels);
        install("DizanaClient.installModels", com.bribevex.cache.def.DizanaClient::installModels);
        install("Sunlight442.install", com.bribevex.cache.def.Sunlight442::install);
        install("NpcAssets443.initializeModels", com.bribevex.expansion.NpcAssets443::initializeModels);
        install("ChambersAssets639.models", com.bribevex.raids.ChambersAssets639::models);
        // sequences
        install("CurseAnimations310.install", com.bribevex.cache.anim.CurseAnimations310::install);
        install("SoulreaperAnimations.install", com.bribevex.cache.anim.SoulreaperAnimations::install);
        install("VoidwakerAnimations.install", com.bribevex.cache.anim.VoidwakerAnimations::install);
        install("MaledictusAssets.installSequences", com.bribevex.cache.def.MaledictusAssets::installSequences);
        install("Cosmetics334.animations", com.bribevex.Cosmetics334::animations);
        install("GodwarsAssets348.sequences", com.bribevex.GodwarsAssets348::sequences);
        install("NpcAssets443.installSequences", com.bribevex.expansion.NpcAssets443::installSequences);
        install("ChambersAssets639.sequences", com.bribevex.raids.ChambersAssets639::sequences);
        install("Novelty469.install", com.bribevex.expansion.Novelty469::install);
        install("Joint602.install", com.bribevex.expansion.Joint602::install);
        install("Skateboard529.installSequences", com.bribevex.expansion.Skateboard529::installSequences);
        install("CardSeats618.install", com.bribevex.cards.CardSeats618::install);
        // frames
        install("CurseAnimations310.installFrames", com.bribevex.cache.anim.CurseAnimations310::installFrames);
        install("SoulreaperAnimations.installFrames", com.bribevex.cache.anim.SoulreaperAnimations::installFrames);
        install("VoidwakerAnimations.installFrames", com.bribevex.cache.anim.VoidwakerAnimations::installFrames);
        install("MaledictusAssets.installFrames", com.bribevex.cache.def.MaledictusAssets::installFrames);
        // graphics
        install("CurseGraphics310.install", com.bribevex.cache.anim.CurseGraphics310::install);
        install("Berserker341.graphics", com.bribevex.Berserker341::graphics);
        install("DonorGraphics321.install", com.bribevex.cache.anim.DonorGraphics321::install);
        install("GodKillerGraphicPatch.installGraphics", com.bribevex.cache.anim.GodKillerGraphicPatch::installGraphics);
        install("VoidwakerGraphics.install", com.bribevex.cache.anim.VoidwakerGraphics::install);
        install("ZaryteVisuals.install", com.bribevex.cache.anim.ZaryteVisuals::install);
        install("MaledictusAssets.installGraphics", com.bribevex.cache.def.MaledictusAssets::installGraphics);
        install("ChambersAssets639.graphics", com.bribevex.raids.ChambersAssets639::graphics);
        install("NpcEffects443.install", com.bribevex.expansion.NpcEffects443::install);
        // player body colours
        install("DonorSkin383.install", com.bribevex.cache.anim.DonorSkin383::install);
    }

    private static void install(String name, Runnable installer) {
        try {
            // Unlike loadStep, failures go to standard output, with each cause of the chain on its
            // own line.
            installer.run();
        } catch (Throwable failure) {
            System.out.println("Start-up install " + name + " failed: " + failure);
            for (Throwable cause = failure.getCause(); cause != null; cause = cause.getCause())
                System.out.println("    caused by " + cause);
        }
    }

    private void openCacheStores() {
        // SignLink chooses the cache directory; the data file and its indices are looked up there.
        String dir = com.bribevex.sign.SignLink.findcachedir();
        java.io.File data = new java.io.File(dir, "main_file_cache.dat");
        // Without main_file_cache.dat, cacheStores stays empty and the tables start empty.
        if (!data.isFile()) {
            System.out.println("No cache at " + dir + ": models, sequences and graphics start empty");
            return;
        }
        try {
            // One read-only data file is shared by every store; each index i that exists becomes a
            // FileStore with i + 1 as its third argument, and a missing index leaves its slot
            // null.
            java.io.RandomAccessFile dataFile = new java.io.RandomAccessFile(data, "r");
            com.bribevex.cache.FileStore[] stores = new com.bribevex.cache.FileStore[5];
            for (int i = 0; i < stores.length; i++) {
                java.io.File index = new java.io.File(dir, "main_file_cache.idx" + i);
                if (index.isFile()) stores[i] = new com.bribevex.cache.FileStore(dataFile, new java.io.RandomAccessFile(index, "r"), i + 1);
            }
            // The array is assigned only after every present index opened, so an IOException
            // leaves cacheStores empty.
            cacheStores = stores;
        } catch (java.io.IOException e) {
            System.out.println("Cache at " + dir + " unreadable: " + e);
        }
    }

    /** Definition tables (items, NPCs and objects are built on lookup); floors, then the floor hooks. */
    public void loadDefinitions() {
        // Only the two floor installers run here, each isolated by install.
        install("CardShopAssets613.floors", com.bribevex.cards.CardShopAssets613::floors);
        install("ChambersAssets639.floors", com.bribevex.raids.ChambersAssets639::floors);
    }

    // ---------------------------------------------------------------------------------------
    // Interfaces: side tabs, open interfaces, drawing and clicks
    // ---------------------------------------------------------------------------------------

    public static int openInterfaceId = -1;
    /**
     * Side-tab interface ids by tab slot: slots 0-13 are the button strips and slot 14 the spawn
     * tab, with -1 for an empty slot; slot 15 has no button here.
     */
    public static int[] tabInterfaceIDs = new int[16];
    /**
     * Set when the tab changes and cleared by drawTabArea.
     */
    public static boolean tabAreaAltered;
    /**
     * Set whenever chat rows, typed text, prompts or the spawn list change.
     */
    public static boolean updateChatbox;
    /**
     * The chat-box interface; -1 means none, and clearTopInterfaces resets it.
     */
    public int backDialogueId = -1;
    /**
     * 0 when idle and 2 while an item drag is pending; processItemDrag sets it, and its release
     * handling, processMenuInput and clearTopInterfaces reset it.
     */
    public int activeInterfaceType;
    /**
     * anInt1084 is the container widget the drag started in and anInt1085 its slot.
     */
    public int anInt1084;
    public int anInt1085;
    /**
     * Steps the button has been held during the drag; a swap needs at least 5.
     */
    public int dragItemDelay;
    /**
     * Set once the mouse has moved more than 5 pixels from the press; without it the release runs
     * the item's left-click row instead of swapping.
     */
    public boolean aBoolean1242;
    public int mouseInvInterfaceIndex;
    public int lastActiveInvInterface;
    public int atInventoryInterface;
    public int atInventoryInterfaceType;
    public int atInventoryLoopCycle;
    public int anInt1253;

    /** Current side tab (index into tabInterfaceIDs) and the side panel shown instead of it (-1 none). */
    public int tabId = 3;
    /**
     * When not -1, this side panel replaces the current tab's; clearTopInterfaces clears it.
     */
    public static int invOverlayInterfaceID = -1;
    /**
     * Slot, container and id of the item chosen with Use, sent as the used item with any use-on
     * packet.
     */
    public int selectedItemSlot;
    public int selectedItemInterface;
    public int selectedItemId;
    public String selectedItemName = "";
    /**
     * Set by a spell row and sent with spell-on packets; -1 until a spell is chosen.
     */
    public int selectedSpellId = -1;
    public int dragStartX;
    public int dragStartY;
    /** Tabs set up at start-up until the server sends its own: inventory, equipment and the built panels. */
    public static final int[] DEFAULT_TABS = {-1, -1, 52000, com.bribevex.graphics.widget.Widget.INVENTORY_TAB, com.bribevex.graphics.widget.Widget.EQUIPMENT_TAB, 47000, 1151, 57000, -1, -1, -1, 42500, -1, 962, -1, -1};

    /** Closes the open screen, the side panel that goes with it and the chat-box interface. */
    public void clearTopInterfaces() {
        // Besides closing the screens, this zeroes activeInterfaceType, which also ends any
        // pending item drag.
        openInterfaceId = -1;
        invOverlayInterfaceID = -1;
        backDialogueId = -1;
        activeInterfaceType = 0;
    }

    public void loadInterfaces() {
        // The fourth font, q8_full, is created only here; the other three come from startUp's
        // first step.
        com.bribevex.graphics.widget.Widget.load(new GameFont[] {smallText, regularText, boldText, new GameFont("q8_full")});
        // Default tabs fill all 16 slots; login then sets slot 14 and resetLogout sets them all to
        // -1.
        System.arraycopy(DEFAULT_TABS, 0, tabInterfaceIDs, 0, tabInterfaceIDs.length);
    }

    /** Top left of the open screen (in the game view), the side panel and the chat-box interface. */
    private int mainInterfaceX() {
        // The 512x334 screen is centred in the view; FIXED gives 0,0 and a 1000x700 view gives
        // 244,183.
        return Math.max(0, (screenAreaWidth - 512) / 2);
    }

    private int mainInterfaceY() {
        return Math.max(0, (screenAreaHeight - 334) / 2);
    }

    /** The chat-box interface sits centred over the message rows of the chat area. */
    private int chatInterfaceX(com.bribevex.graphics.widget.Widget chat) {
        // Centred horizontally in the chat area; a missing widget counts as width 0.
        return chatAreaX + Math.max(0, (chatAreaWidth - (chat == null ? 0 : chat.width)) / 2);
    }

    private int chatInterfaceY(com.bribevex.graphics.widget.Widget chat) {
        // Centring leaves out the bottom 45 rows (input line and chat tabs), with at least 2 rows
        // from the top; for example, a 100-high interface in the 165-high chat gives 10.
        return chatAreaY + Math.max(2, (chatAreaHeight - 45 - (chat == null ? 0 : chat.height)) / 2);
    }

    /** The side panel: one set with the open screen, the bank's or shop's inventory, else the current tab. */
    private int sideInterfaceId() {
        // An explicit overlay wins, then the fixed pairs for two screen ids (5292 gives 5063 and
        // 3824 gives 3822), then the current tab; an out-of-range tabId gives -1.
        if (invOverlayInterfaceID != -1) return invOverlayInterfaceID;
        if (openInterfaceId == 5292) return 5063;
        if (openInterfaceId == 3824) return 3822;
        return tabId >= 0 && tabId < tabInterfaceIDs.length ? tabInterfaceIDs[tabId] : -1;
    }

    /** Adds the menu rows for the interface under (x, y) of an open screen, tab or chat box. */
    public void buildInterfaceMenu(int x, int y) {
        // Both inventory markers are reset before the interfaces add their rows.
        mouseInvInterfaceIndex = lastActiveInvInterface = -1;
        // Rows are added for the open screen, then the side panel, the spawn list and the chat
        // box; the last row added is the top of the menu, so chat-box rows rank above side-panel
        // rows, which rank above the open screen's.
        com.bribevex.graphics.widget.Widget.menu(this, com.bribevex.graphics.widget.Widget.get(openInterfaceId),
                gameViewX + mainInterfaceX(), gameViewY + mainInterfaceY(), x, y);
        // The side panel's interface starts 28 pixels in and 37 down, past the spawn tab's column
        // and the top button strip, the same offsets drawTabArea and tabAt use.
        com.bribevex.graphics.widget.Widget.menu(this, com.bribevex.graphics.widget.Widget.get(sideInterfaceId()),
                tabAreaX + 28, tabAreaY + 37, x, y);
        spawnRows(x, y);
        com.bribevex.graphics.widget.Widget chat = com.bribevex.graphics.widget.Widget.get(backDialogueId);
        com.bribevex.graphics.widget.Widget.menu(this, chat, chatInterfaceX(chat), chatInterfaceY(chat), x, y);
    }

    /** The spawn tab's search: the spawn list (every named item, all skill capes added by SkillCapeSpawns339, the
     *  Infinity pieces taken out by Infinity398) narrowed to the names that hold the text, shown in the tab's rows. */
    public void spawnSearch(String text) {
        spawnSearchText = text;
        String query = text.trim().toLowerCase(java.util.Locale.ROOT);
        // Every call walks ids 0 to 65535 and keeps those with a named definition;
        // processChatInput calls it for each typed key, so the whole scan repeats per key.
        int[] named = java.util.stream.IntStream.range(0, 65536)
                .filter(id -> com.bribevex.cache.def.ItemDefinition.lookup(id).name != null).toArray();
        spawnResults = java.util.Arrays.stream(Infinity398.filter(SkillCapeSpawns339.add(named))).filter(id -> {
            String name = com.bribevex.cache.def.ItemDefinition.lookup(id).name;
            // An empty query matches nothing, so opening the search with "" empties the rows;
            // matching is a case-insensitive substring test, so "rune" matches "Rune platebody".
            return !query.isEmpty() && name != null && name.toLowerCase(java.util.Locale.ROOT).contains(query);
        }).limit(com.bribevex.graphics.widget.Widget.SPAWN_ROWS).toArray();
        // Each row widget gets its item's name, and rows past the results get "", which clears
        // leftovers of an earlier search.
        for (int row = 0; row < com.bribevex.graphics.widget.Widget.SPAWN_ROWS; row++)
            com.bribevex.graphics.widget.Widget.get(com.bribevex.graphics.widget.Widget.SPAWN_ROW + row).defaultText =
                    row < spawnResults.length ? com.bribevex.cache.def.ItemDefinition.lookup(spawnResults[row]).name : "";
        com.bribevex.graphics.widget.Widget list = com.bribevex.graphics.widget.Widget.get(com.bribevex.graphics.widget.Widget.SPAWN_LIST);
        // The list scrolls 14 pixels per result and jumps back to the top with each search.
        list.scrollMax = spawnResults.length * 14;
        list.scrollPosition = 0;
        updateChatbox = true;
    }

    /** Over a listed item of the spawn tab: "Spawn item <name>", the row StaffItemSpawn424 adds to item menus and runs. */
    private void spawnRows(int x, int y) {
        // Rows are added only while the spawn tab is the side panel.
        if (sideInterfaceId() != com.bribevex.graphics.widget.Widget.SPAWN_TAB) return;
        // Widget.hoveredId is borrowed for a hover test of the spawn tab at (x, y) and then
        // restored, so this step's hover state is unchanged.
        int hovered = com.bribevex.graphics.widget.Widget.hoveredId;
        com.bribevex.graphics.widget.Widget.hoveredId = -1;
        com.bribevex.graphics.widget.Widget.hover(com.bribevex.graphics.widget.Widget.get(com.bribevex.graphics.widget.Widget.SPAWN_TAB), tabAreaX + 28, tabAreaY + 37, x, y);
        // The hovered row widget's offset from SPAWN_ROW is the row; for example, SPAWN_ROW + 2
        // gives row 2.
        int row = com.bribevex.graphics.widget.Widget.hoveredId - com.bribevex.graphics.widget.Widget.SPAWN_ROW;
        com.bribevex.graphics.widget.Widget.hoveredId = hovered;
        // The row carries the item id, the row index and the list widget in the selected, first
        // and second columns.
        if (row >= 0 && row < spawnResults.length)
            addRow("Spawn item @lre@" + com.bribevex.cache.def.ItemDefinition.lookup(spawnResults[row]).name,
                    StaffItemSpawn424.ACTION, spawnResults[row], row, com.bribevex.graphics.widget.Widget.SPAWN_LIST);
    }

    /** Runs an interface row chosen from the menu; false when the row is not an interface row. */
    public boolean interfaceAction(int row) {
        // Rows outside 0..menuActionRow-1 are not interface rows.
        if (row < 0 || row >= menuActionRow) return false;
        // Types of 2000 and above are the same action ranked low (see rankLowRows), so 2000 is
        // taken off before matching.
        int type = menuActionTypes[row] >= 2000 ? menuActionTypes[row] - 2000 : menuActionTypes[row];
        // For interface rows the three columns hold item id, slot and widget id, unlike scene
        // rows, where first and second are tile or screen coordinates.
        int item = selectedMenuActions[row], slot = firstMenuAction[row], id = secondMenuAction[row];
        com.bribevex.graphics.widget.Widget w = com.bribevex.graphics.widget.Widget.get(id);
        switch (type) {
            case com.bribevex.graphics.widget.Widget.BUTTON:
            case com.bribevex.graphics.widget.Widget.TOGGLE:
            case com.bribevex.graphics.widget.Widget.CONTINUE:
                // The widget's own id is used when it exists; otherwise the raw id stored in the
                // row is sent.
                buttonClick(w == null ? id : w.id);
                return true;
            case com.bribevex.graphics.widget.Widget.SELECT:
                if (w != null) com.bribevex.graphics.widget.Widget.select(w);
                buttonClick(w == null ? id : w.id);
                return true;
            case com.bribevex.graphics.widget.Widget.CLOSE:
                clearTopInterfaces();
                return true;
            case com.bribevex.graphics.widget.Widget.SPELL:
                // Choosing a spell drops any selected item, and choosing an item below drops the
                // spell, so at most one selection holds.
                spellSelected = 1;
                selectedSpellId = w == null ? id : w.id;
                itemSelected = 0;
                return true;
            case com.bribevex.graphics.widget.Widget.USE:
                // The item's slot, container and id are kept for the use-on packet; its name is
                // used in the "Use X -> Y" rows.
                itemSelected = 1;
                spellSelected = 0;
                selectedItemSlot = slot;
                selectedItemInterface = id;
                selectedItemId = item;
                com.bribevex.cache.def.ItemDefinition def = com.bribevex.cache.def.ItemDefinition.lookup(item);
                selectedItemName = def == null || def.name == null ? "" : def.name;
                return true;
            case com.bribevex.graphics.widget.Widget.USE_WITH:
                // Target type 4: an item in a container, its slot and interface in place of the tile.
                itemSelected = 0;
                // Using an item on another item also ends the item selection.
                packetSender.sendUseItemOn(4, item, slot, w == null ? id : w.id, selectedItemId, selectedItemSlot, selectedItemInterface);
                return true;
            case com.bribevex.graphics.widget.Widget.EXAMINE:
                packetSender.sendExamineItem(item, id);
                return true;
            default:
                break;
        }
        // Any other type is looked up among the five ITEM_ACTIONS and WIDGET_ACTIONS entries, and
        // the option sent is 1-based, so entry 0 is sent as option 1.
        for (int option = 0; option < 5; option++)
            if (type == com.bribevex.graphics.widget.Widget.ITEM_ACTIONS[option] || type == com.bribevex.graphics.widget.Widget.WIDGET_ACTIONS[option]) {
                packetSender.sendItemOption(option + 1, slot, w == null ? id : w.id, item);
                return true;
            }
        // False lets processMenuActions try the scene row types.
        return false;
    }

    /** A button click: the files' click hooks, then the id (through MonsterCards613) to the server. */
    public void buttonClick(int id) {
        // A click consumed by StackedSelf438 or the music library goes no further and is not sent
        // to the server.
        if (StackedSelf438.click(id) || com.dravatra.audio.MusicLibrary.button(id)) return;
        if (id == com.bribevex.graphics.widget.Widget.SCREEN_MODE) {
            // The screen-mode button toggles between FIXED and RESIZABLE and is handled only
            // locally.
            frameMode(frameMode == ScreenMode.FIXED ? ScreenMode.RESIZABLE : ScreenMode.FIXED);
            return;
        }
        if (id == com.bribevex.graphics.widget.Widget.SPAWN_SEARCH) {
            // The search starts only if StaffItemSpawn424 allows it; any input dialog or prompt is
            // closed so the keys reach the search, and the list is emptied.
            searchingSpawnTab = StaffItemSpawn424.allowed(this);
            inputDialogState = 0;
            messagePromptRaised = false;
            spawnSearch("");
            return;
        }
        // Account gem buttons switch the panel locally and are still sent below.
        if (id >= com.bribevex.graphics.widget.AccountWidget.GEM_ACCOUNT && id <= com.bribevex.graphics.widget.AccountWidget.GEM_LEAGUES)
            com.bribevex.graphics.widget.AccountWidget.switchPanel(id);
        // MonsterCards613.outgoingButton may change the id, and 0 means nothing is sent.
        int sent = com.bribevex.cards.MonsterCards613.outgoingButton(id);
        if (sent != 0) packetSender.sendButtonClick(sent);
    }

    /** Per logic step: the files' tick hooks, hover, side-tab clicks, scroll bars and item dragging. */
    public void processInterfaceCycle() {
        // Content ticks run first each step, before hover and clicks are processed.
        com.bribevex.graphics.widget.CrystalChestInterfacePatch.tick();
        Spectator291.tick(this);
        Roulette401.tick(this);
        if (openInterfaceId == com.bribevex.expansion.NativeLoot742.ROOT) com.bribevex.expansion.NativeLoot742.sync();
        com.bribevex.graphics.widget.Widget main = com.bribevex.graphics.widget.Widget.get(openInterfaceId);
        com.bribevex.graphics.widget.Widget side = com.bribevex.graphics.widget.Widget.get(sideInterfaceId());
        com.bribevex.graphics.widget.Widget chat = com.bribevex.graphics.widget.Widget.get(backDialogueId);
        // Interface positions are computed once with the same offsets used for drawing and menus,
        // then used for hover, scroll bars and drags.
        int mainX = gameViewX + mainInterfaceX(), mainY = gameViewY + mainInterfaceY();
        int sideX = tabAreaX + 28, sideY = tabAreaY + 37, chatX = chatInterfaceX(chat), chatY = chatInterfaceY(chat);
        // Both hover ids are reset before the three hover tests for the open screen, side panel
        // and chat box.
        com.bribevex.graphics.widget.Widget.hoveredId = com.bribevex.graphics.widget.Widget.hoverTarget = -1;
        com.bribevex.graphics.widget.Widget.hover(main, mainX, mainY, mouseX, mouseY);
        com.bribevex.graphics.widget.Widget.hover(side, sideX, sideY, mouseX, mouseY);
        com.bribevex.graphics.widget.Widget.hover(chat, chatX, chatY, mouseX, mouseY);
        // A press on a tab button selects it only when that tab's interface exists.
        if (clickMode3 == 1) {
            int tab = tabAt(saveClickX, saveClickY);
            if (tab >= 0 && com.bribevex.graphics.widget.Widget.get(tabInterfaceIDs[tab]) != null) {
                tabId = tab;
                tabAreaAltered = true;
            }
        }
        // While the button is held, the first scroll bar found under the mouse, in open-screen,
        // side-panel, chat order, follows the mouse; barTop receives the bar's top from
        // scrollbarAt.
        if (clickMode2 == 1) {
            int[] barTop = new int[1];
            com.bribevex.graphics.widget.Widget bar = com.bribevex.graphics.widget.Widget.scrollbarAt(main, mainX, mainY, mouseX, mouseY, barTop);
            if (bar == null) bar = com.bribevex.graphics.widget.Widget.scrollbarAt(side, sideX, sideY, mouseX, mouseY, barTop);
            if (bar == null) bar = com.bribevex.graphics.widget.Widget.scrollbarAt(chat, chatX, chatY, mouseX, mouseY, barTop);
            if (bar != null) com.bribevex.graphics.widget.Widget.scroll(bar, barTop[0], mouseY);
        }
        // Item dragging runs last, after processMenuInput earlier in the step has seen any
        // release.
        processItemDrag(main, mainX, mainY, side, sideX, sideY);
    }

    /** Mouse wheel over a scrollable part of the open screen, side panel or chat-box interface: scrolls it. */
    public boolean wheelScroll(int rotation) {
        com.bribevex.graphics.widget.Widget chat = com.bribevex.graphics.widget.Widget.get(backDialogueId);
        com.bribevex.graphics.widget.Widget w = com.bribevex.graphics.widget.Widget.scrollableAt(
                com.bribevex.graphics.widget.Widget.get(openInterfaceId), gameViewX + mainInterfaceX(), gameViewY + mainInterfaceY(), mouseX, mouseY);
        if (w == null) w = com.bribevex.graphics.widget.Widget.scrollableAt(
                com.bribevex.graphics.widget.Widget.get(sideInterfaceId()), tabAreaX + 28, tabAreaY + 37, mouseX, mouseY);
        if (w == null) w = com.bribevex.graphics.widget.Widget.scrollableAt(chat, chatInterfaceX(chat), chatInterfaceY(chat), mouseX, mouseY);
        // False tells the caller nothing under the mouse scrolled.
        if (w == null) return false;
        // Scrolling moves 30 pixels per notch within 0..scrollMax - height; for example, scrollMax
        // 500, height 200, position 290 and one notch give 300. When scrollMax is below height the
        // result is 0.
        w.scrollPosition = Math.max(0, Math.min(w.scrollMax - w.height, w.scrollPosition + rotation * 30));
        return true;
    }

    /** Dragging an item inside a container that allows swaps: started by a press, done on release. */
    private void processItemDrag(com.bribevex.graphics.widget.Widget main, int mainX, int mainY,
                                 com.bribevex.graphics.widget.Widget side, int sideX, int sideY) {
        // A press starts a drag only when no drag is pending and no menu is open; the method
        // returns after any such press, even when no item was hit.
        if (activeInterfaceType == 0 && clickMode3 == 1 && !menuOpen) {
            int[] at = com.bribevex.graphics.widget.Widget.itemAt(main, mainX, mainY, saveClickX, saveClickY);
            if (at == null) at = com.bribevex.graphics.widget.Widget.itemAt(side, sideX, sideY, saveClickX, saveClickY);
            com.bribevex.graphics.widget.Widget grid = at == null ? null : com.bribevex.graphics.widget.Widget.get(at[0]);
            // The container must allow swaps and the slot must hold an item, meaning an id above
            // 0.
            if (grid != null && grid.allowSwapItems && grid.inventoryItemId[at[1]] > 0) {
                activeInterfaceType = 2;
                anInt1084 = at[0];
                anInt1085 = at[1];
                dragItemDelay = 0;
                aBoolean1242 = false;
                dragStartX = saveClickX;
                dragStartY = saveClickY;
            }
            return;
        }
        if (activeInterfaceType != 2) return;
        // While held, steps are counted and any movement over 5 pixels on either axis from the
        // press marks a real drag.
        if (clickMode2 == 1) {
            dragItemDelay++;
            if (Math.abs(mouseX - dragStartX) > 5 || Math.abs(mouseY - dragStartY) > 5) aBoolean1242 = true;
            return;
        }
        // Release ends the drag whether or not a swap follows.
        activeInterfaceType = 0;
        int[] at = com.bribevex.graphics.widget.Widget.itemAt(main, mainX, mainY, mouseX, mouseY);
        if (at == null) at = com.bribevex.graphics.widget.Widget.itemAt(side, sideX, sideY, mouseX, mouseY);
        com.bribevex.graphics.widget.Widget grid = com.bribevex.graphics.widget.Widget.get(anInt1084);
        // A swap needs real movement, at least 5 held steps (100 ms), a drop onto a different slot
        // of the same container and that container still existing.
        if (!aBoolean1242 || dragItemDelay < 5 || at == null || at[0] != anInt1084 || at[1] == anInt1085 || grid == null) return;
        int from = anInt1085, to = at[1];
        int item = grid.inventoryItemId[to], amount = grid.inventoryAmounts[to];
        // The two slots are swapped locally before the packet is sent, so the result shows at
        // once.
        grid.inventoryItemId[to] = grid.inventoryItemId[from];
        grid.inventoryAmounts[to] = grid.inventoryAmounts[from];
        grid.inventoryItemId[from] = item;
        grid.inventoryAmounts[from] = amount;
        packetSender.sendSwapItems(grid.id, from, to);
    }

    /** Side-tab button under (x, y): tabs 0-6 along the top of the side panel, 7-13 along the bottom, the staff spawn tab 14 left of the panel. */
    public int tabAt(int x, int y) {
        // The spawn-tab button, left of the side panel between y +37 and +72, is tested before the
        // button strips.
        if (x >= tabAreaX && x < tabAreaX + 28 && y >= tabAreaY + 37 && y < tabAreaY + 73) return 14;
        if (x < tabAreaX || x >= tabAreaX + tabAreaWidth) return -1;
        // Columns split the width into sevenths; with width 246, an x offset of 100 gives 700 /
        // 246 = column 2.
        int column = Math.min(6, (x - tabAreaX) * 7 / tabAreaWidth);
        // The top 36 rows give tabs 0-6 and the bottom 36 rows tabs 7-13; in FIXED the bottom
        // strip covers y 467 to 502.
        if (y >= tabAreaY && y < tabAreaY + 36) return column;
        if (y >= tabAreaY + tabAreaHeight - 36 && y < tabAreaY + tabAreaHeight) return 7 + column;
        return -1;
    }

    /** The side panel: tab buttons, the current tab's interface (or the open screen's side panel). */
    public void drawTabArea() {
        // Panel background and border first; buttons and the current interface draw over them.
        com.bribevex.draw.Rasterizer2D.fillRectangle(tabAreaX, tabAreaY, tabAreaWidth, tabAreaHeight, 0x3E3529, 256);
        com.bribevex.draw.Rasterizer2D.drawBoxOutline(tabAreaX, tabAreaY, tabAreaWidth, tabAreaHeight, 0x1F1A14);
        for (int tab = 0; tab < 14; tab++) {
            int column = tab % 7;
            // Button edges use the same sevenths as tabAt, computed per edge so the widths add up
            // to tabAreaWidth; 246 gives six buttons of 35 and one of 36.
            int x = tabAreaX + column * tabAreaWidth / 7, w = (column + 1) * tabAreaWidth / 7 - column * tabAreaWidth / 7;
            int y = tab < 7 ? tabAreaY : tabAreaY + tabAreaHeight - 36;
            boolean present = com.bribevex.graphics.widget.Widget.get(tabInterfaceIDs[tab]) != null;
            // The selected tab gets the dark red fill, tabs with an interface the lighter brown
            // and empty tabs the darkest; only tabs with an interface are numbered.
            int colour = tab == tabId ? 0x7A2E1E : present ? 0x5A4D3A : 0x2E271F;
            com.bribevex.draw.Rasterizer2D.fillRectangle(x + 1, y + 1, w - 2, 34, colour, 256);
            com.bribevex.draw.Rasterizer2D.drawBoxOutline(x + 1, y + 1, w - 2, 34, 0x1F1A14);
            if (present && smallText != null)
                smallText.drawCenteredText(String.valueOf(tab + 1), x + w / 2, y + 23, tab == tabId ? 0xFFFFFF : 0xFF981F, true);
        }
        // The spawn button is drawn only while slot 14 holds an existing interface.
        if (com.bribevex.graphics.widget.Widget.get(tabInterfaceIDs[14]) != null) {
            com.bribevex.draw.Rasterizer2D.fillRectangle(tabAreaX + 1, tabAreaY + 37, 26, 36, tabId == 14 ? 0x7A2E1E : 0x5A4D3A, 256);
            com.bribevex.draw.Rasterizer2D.drawBoxOutline(tabAreaX + 1, tabAreaY + 37, 26, 36, 0x1F1A14);
            if (smallText != null) smallText.drawCenteredText("S", tabAreaX + 14, tabAreaY + 60, tabId == 14 ? 0xFFFFFF : 0xFF981F, true);
        }
        // The side panel's interface is drawn last, over the panel background.
        com.bribevex.graphics.widget.Widget.draw(this, com.bribevex.graphics.widget.Widget.get(sideInterfaceId()), tabAreaX + 28, tabAreaY + 37);
        // Cleared once the panel is drawn, so it marks changes since the last draw.
        tabAreaAltered = false;
    }

    /** The open screen, centred in the game view (drawn into the game-view buffer). */
    public void drawMainInterface() {
        // Coordinates are relative to the game view, without gameViewX/Y, because this draws into
        // the view buffer that drawGameScreen copies into the frame.
        com.bribevex.graphics.widget.Widget.draw(this, com.bribevex.graphics.widget.Widget.get(openInterfaceId),
                mainInterfaceX(), mainInterfaceY());
    }

    /** The chat-box interface (backDialogueId) over the chat area; false when none is open. */
    public boolean drawChatInterface() {
        com.bribevex.graphics.widget.Widget chat = com.bribevex.graphics.widget.Widget.get(backDialogueId);
        if (chat == null) return false;
        // The history area is covered with the chat background, leaving the bottom 46 rows for the
        // input line and tabs, before the interface is drawn.
        com.bribevex.draw.Rasterizer2D.drawBox(chatAreaX + 1, chatAreaY + 1, chatAreaWidth - 2, chatAreaHeight - 46, 0xd8c9a7);
        com.bribevex.graphics.widget.Widget.draw(this, chat, chatInterfaceX(chat), chatInterfaceY(chat));
        return true;
    }

    // ---------------------------------------------------------------------------------------
    // Right-click menu, mouse and keys, client commands
    // ---------------------------------------------------------------------------------------

    public int menuActionRow;
    /**
     * Five parallel columns per row: text, type and three arguments whose meaning depends on the
     * type. buildMenu adds Cancel as row 0, and drawMenu puts the last row at the top.
     */
    public String[] menuActionText = new String[500];
    public int[] menuActionTypes = new int[500];
    public int[] selectedMenuActions = new int[500];
    public int[] firstMenuAction = new int[500];
    public int[] secondMenuAction = new int[500];
    public boolean menuOpen;
    /**
     * 1 while an item chosen with Use is waiting for a target; targetRows then offers only "Use
     * ... ->" rows.
     */
    public int itemSelected;
    public int spellSelected;
    /**
     * While set, processChatInput sends every key to the spawn search.
     */
    public boolean searchingSpawnTab;
    /** The staff spawn tab: the text typed while searchingSpawnTab and the listed item ids, one a row of Widget.SPAWN_LIST. */
    public String spawnSearchText = "";
    public int[] spawnResults = new int[0];
    /** The open menu's box in frame coordinates. */
    public int menuOffsetX, menuOffsetY, menuWidth, menuHeight;
    /** Options on other players, as the server sets them (null = none). */
    public String[] playerOptions = {"Follow", "Trade with", null, null, null};

    /** Menu action types of the scene rows (row 0 is Cancel 1107; type + 2000 = the same row, ranked low). */
    public static final int ACTION_WALK = 519, ACTION_CANCEL = 1107;
    /**
     * Five types per kind, one per option; addOptions builds rows from them and processMenuActions
     * finds the option to send with indexOf, adding 1.
     */
    public static final int[] NPC_ACTIONS = {20, 412, 225, 965, 478};
    public static final int[] PLAYER_ACTIONS = {561, 779, 27, 577, 729};
    public static final int[] OBJECT_ACTIONS = {502, 900, 113, 872, 1062};
    public static final int[] GROUND_ACTIONS = {652, 567, 234, 244, 213};
    public static final int EXAMINE_NPC = 1025, EXAMINE_OBJECT = 1226, EXAMINE_GROUND_ITEM = 1448;
    public static final int USE_ON_NPC = 582, USE_ON_PLAYER = 491, USE_ON_OBJECT = 62, USE_ON_GROUND_ITEM = 511;
    public static final int SPELL_ON_NPC = 413, SPELL_ON_PLAYER = 365, SPELL_ON_OBJECT = 956, SPELL_ON_GROUND_ITEM = 94;
    /**
     * addRow ignores rows past 400, below the arrays' 500 slots.
     */
    private static final int MAX_ROWS = 400;

    /** Mouse input of this logic step: the open menu, a left click (top row) or a right click (opens the menu). */
    public void processMenuInput() {
        // While NativeWorldMap717 handles the menu, this step runs none of the menu logic, not
        // even the walk below.
        if (com.bribevex.expansion.NativeWorldMap717.menu(this)) {
            return;
        }
        // Open menu: a left press on a row runs it and closes the menu, a press outside the box
        // closes it, a right press inside leaves it open, and without a press the menu closes once
        // the mouse is more than 10 pixels outside the box.
        if (menuOpen) {
            if (clickMode3 != 0) {
                // The row is looked up from the press point, not the current mouse position.
                int row = menuRowAt(saveClickX, saveClickY);
                boolean inside = saveClickX >= menuOffsetX && saveClickX < menuOffsetX + menuWidth
                        && saveClickY >= menuOffsetY && saveClickY < menuOffsetY + menuHeight;
                if (clickMode3 == 1 && row >= 0) {
                    processMenuActions(row);
                    menuOpen = false;
                } else if (!inside) {
                    menuOpen = false;
                }
            } else if (mouseX < menuOffsetX - 10 || mouseX > menuOffsetX + menuWidth + 10
                    || mouseY < menuOffsetY - 10 || mouseY > menuOffsetY + menuHeight + 10) {
                menuOpen = false;
            }
        } else {
            if (clickMode3 == 1) {
                // The press point is picked first, in the frame the player saw, so buildMenu's
                // scene rows match what was clicked.
                pickAt(saveClickX, saveClickY);
                buildMenu(saveClickX, saveClickY);
                int row = defaultRow();
                // The top row runs at once unless it is Cancel (row 0) or it starts an item drag,
                // in which case the release decides.
                if (row > 0 && !startsItemDrag(row)) {
                    processMenuActions(row);
                }
            } else if (clickMode3 == 2) {
                com.dravatra.performance.InputMenu.refresh(this);
            }
            // With no menu open, the menu is rebuilt at the mouse every step; drawMenu shows its
            // top row as hover text.
            if (!menuOpen) {
                buildMenu(mouseX, mouseY);
                Input437.afterMenu(this);
                // This runs before processInterfaceCycle's processItemDrag, so on the release step
                // the drag is still marked 2 here.
                if (activeInterfaceType == 2 && clickMode2 == 0 && !aBoolean1242) {
                    // An item clicked without being dragged: its left-click row runs on release.
                    activeInterfaceType = 0;
                    int row = defaultRow();
                    if (row > 0) {
                        processMenuActions(row);
                    }
                }
            }
        }
        // Runs every step, so a tile found by a scene render for an earlier ground click is walked
        // to once found.
        walkToClickedTile();
    }

    /** Builds the menu at the mouse and opens it there. */
    public void processRightClick() {
        // Nothing opens while NativeWorldMap717 suppresses the menu.
        if (com.bribevex.expansion.NativeWorldMap717.suppressMenu(this)) {
            return;
        }
        buildMenu(mouseX, mouseY);
        openMenu(mouseX, mouseY);
        MenuWalk441.capture(this);
        Input437.afterMenu(this);
    }

    /** Rows for what is under (x, y): Cancel, then the interface rows, or the scene rows over the game view. */
    void buildMenu(int x, int y) {
        // The menu is rebuilt from scratch each time.
        menuActionRow = 0;
        addRow("Cancel", ACTION_CANCEL, 0, 0, 0);
        if (com.bribevex.expansion.NativeWorldMap717.suppressMenu(this)) {
            return;
        }
        buildInterfaceMenu(x, y);
        // Scene rows are added only when no interface row was added, the point lies in the game
        // view and no screen is open.
        if (menuActionRow == 1 && inGameView(x, y) && com.bribevex.graphics.widget.Widget.get(openInterfaceId) == null) {
            buildSceneMenu(x, y);
        }
        // Low rows are ranked first, then the content adjusters run in this fixed order over the
        // finished rows.
        rankLowRows();
        BeginnerMenu288.prioritize(menuActionRow, menuActionText, menuActionTypes, selectedMenuActions, firstMenuAction, secondMenuAction);
        com.bribevex.expansion.BreachRepair468.promoteWield(this);
        ChargeMenu320.add(this);
        com.bribevex.expansion.GroundLoot484.menu(this);
        com.bribevex.expansion.BankMenuGuard705.sanitize(this);
    }

    private void buildSceneMenu(int x, int y) {
        // The Walk here row stores the frame point, not a tile; processMenuActions resolves the
        // tile when it runs.
        addRow("Walk here", ACTION_WALK, 0, x, y);
        // seen removes duplicate picks of the same target, so its rows are added once.
        java.util.HashSet<Long> seen = new java.util.HashSet<>();
        int[] tags = com.bribevex.entity.model.Model.pickedTags;
        int picked = tags == null ? 0 : Math.min(com.bribevex.entity.model.Model.pickedCount, tags.length);
        if (picked > 0) {
            for (int i = 0; i < picked; i++) {
                // The tag's kind is in bits 29-30 and its tile in bits 0-6 (x) and 7-13 (y); the
                // id is in bits 14-28, except for objects, whose id comes from
                // ContentLimits639.objectFromTag.
                int tag = tags[i], kind = tag >>> 29 & 3, tileX = tag & 127, tileY = tag >> 7 & 127;
                int id = kind == 2 ? com.bribevex.raids.ContentLimits639.objectFromTag(tag) : tag >>> 14 & 0x7fff;
                // Picking tags: 0 player, 1 NPC, 2 object, 3 ground items; rows use 0 object, 1 player, 2 NPC, 3 ground.
                addEntityRows(seen, kind == 0 ? 1 : kind == 1 ? 2 : kind == 2 ? 0 : 3, id, tileX, tileY);
            }
        } else {
            long[] uids = com.bribevex.entity.model.Model.hoveredUids;
            for (int i = 0; i < Math.min(com.bribevex.entity.model.Model.hoveredCount, uids.length); i++) {
                long uid = uids[i];
                // Fallback when nothing was picked: the uid's kind is in bits 28-31, the id in the
                // high 32 bits, x in bits 0-13 and y in bits 14-27.
                addEntityRows(seen, (int) (uid >> 28) & 15, (int) (uid >>> 32), (int) uid & 0x3fff, (int) (uid >> 14) & 0x3fff);
            }
        }
    }

    private void addEntityRows(java.util.Set<Long> seen, int kind, int id, int x, int y) {
        // Ground tiles are keyed by tile alone, so one pile's rows are added once however many of
        // its items were picked; other kinds are keyed by kind, id and tile.
        long key = kind == 3 ? (3L << 60) | ((long) x << 14) | y : ((long) kind << 60) | ((long) id << 28) | ((long) x << 14) | y;
        if (!seen.add(key)) {
            return;
        }
        switch (kind) {
            case 0 -> addObjectRows(id, x, y);
            case 1 -> addPlayerRows(id, x, y);
            case 2 -> addNpcRows(id, x, y);
            case 3 -> addGroundItemRows(x, y);
            default -> { }
        }
    }

    private void addNpcRows(int index, int x, int y) {
        Npc npc = index >= 0 && index < npcs.length ? npcs[index] : null;
        com.bribevex.cache.def.NpcDefinition def = npc == null ? null : npc.desc;
        if (def == null || def.name == null) {
            return;
        }
        // The name carries the yellow colour tag and, for combat level above 0, " (level-N)".
        String name = "@yel@" + def.name + (def.combatLevel > 0 ? " (level-" + def.combatLevel + ")" : "");
        int first = menuActionRow;
        // Examine and the options are added only when neither an item nor a spell is selected;
        // options come after Examine, so option 0 ends up on top.
        if (targetRows(name, USE_ON_NPC, SPELL_ON_NPC, 2, index, x, y)) {
            addRow("Examine " + name, EXAMINE_NPC, index, x, y);
            addOptions(def.actions, NPC_ACTIONS, name, index, x, y);
        }
        // CombatDummyMenu619 may remove or change rows and returns the new row count.
        menuActionRow = CombatDummyMenu619.filter(def, index, menuActionRow, menuActionText, menuActionTypes, selectedMenuActions, firstMenuAction, secondMenuAction);
        if (com.bribevex.expansion.PetMenu525.isPet(def)) {
            // Math.min keeps the start of the range valid if the filter left fewer rows than there
            // were before this NPC's rows.
            com.bribevex.expansion.PetMenu525.demote(menuActionTypes, Math.min(first, menuActionRow), menuActionRow);
        }
    }

    private void addPlayerRows(int index, int x, int y) {
        Player player = index >= 0 && index < players.length ? players[index] : null;
        // The local player never gets rows from this method.
        if (player == null || player == localPlayer || player.name == null) {
            return;
        }
        String name = "@whi@" + player.name;
        if (targetRows(name, USE_ON_PLAYER, SPELL_ON_PLAYER, 8, index, x, y)) {
            addOptions(playerOptions, PLAYER_ACTIONS, name, index, x, y);
        }
        // PlayerDice403 may add its rows whatever the selection state.
        PlayerDice403.menu(this, x, index, player, y);
    }

    private void addObjectRows(int id, int x, int y) {
        com.bribevex.cache.def.ObjectDefinition def = com.bribevex.cache.def.ObjectDefinition.lookup(id);
        if (def == null || def.name == null) {
            return;
        }
        String name = "@cya@" + def.name;
        if (targetRows(name, USE_ON_OBJECT, SPELL_ON_OBJECT, 4, id, x, y)) {
            addRow("Examine " + name, EXAMINE_OBJECT, id, x, y);
            addOptions(def.interactions, OBJECT_ACTIONS, name, id, x, y);
        }
    }

    private void addGroundItemRows(int x, int y) {
        if (x < 0 || y < 0 || x >= 104 || y >= 104 || groundItems[plane][x][y] == null) {
            return;
        }
        com.bribevex.collection.Deque pile = groundItems[plane][x][y];
        // Every item of the pile gets its rows in pile order, so later items' rows end up above
        // earlier ones'.
        for (Object node = pile.getFirst(); node instanceof com.bribevex.entity.Item item; node = pile.getNext()) {
            com.bribevex.cache.def.ItemDefinition def = com.bribevex.cache.def.ItemDefinition.lookup(item.ID);
            if (def == null || def.name == null) {
                continue;
            }
            String name = "@lre@" + def.name;
            if (targetRows(name, USE_ON_GROUND_ITEM, SPELL_ON_GROUND_ITEM, 1, item.ID, x, y)) {
                addRow("Examine " + name, EXAMINE_GROUND_ITEM, item.ID, x, y);
                // The actions are cloned before "Take" fills an empty third slot, so the
                // definition's own array is not changed; with no ground actions at all, only Take
                // (option 3, type 234) is offered.
                String[] actions = def.groundActions != null ? def.groundActions.clone() : new String[5];
                if (actions.length > 2 && actions[2] == null) {
                    actions[2] = "Take";
                }
                addOptions(actions, GROUND_ACTIONS, name, item.ID, x, y);
            }
        }
    }

    /** With an item or a spell selected, its row on the target (if the spell may target it); true = neither is selected. */
    private boolean targetRows(String name, int use, int spell, int targets, int id, int x, int y) {
        // With an item selected, every target gets a Use row; callers pass target bits 1 ground
        // item, 2 NPC, 4 object and 8 player, matched against the spell's spellUsableOn.
        if (itemSelected == 1) {
            addRow("Use " + selectedItemName + " -> " + name, use, id, x, y);
            return false;
        }
        if (spellSelected == 1) {
            com.bribevex.graphics.widget.Widget book = com.bribevex.graphics.widget.Widget.get(selectedSpellId);
            String spellName = book == null || book.spellName == null ? "" : book.spellName;
            // A spell gets a row only when its target bit is set, and a combat spell only on NPCs
            // (2) and players (8).
            boolean allowed = book != null && (book.spellUsableOn & targets) != 0 && (targets == 2 || targets == 8 || !combatSpell(spellName));
            if (allowed) {
                addRow((book.selectedActionName == null ? "Cast" : book.selectedActionName) + " @gre@" + spellName + " @whi@-> " + name, spell, id, x, y);
            }
            return false;
        }
        return true;
    }

    /** Strike, bolt, blast, wave and surge spells are cast at NPCs and players only. */
    private static boolean combatSpell(String spellName) {
        String spell = spellName.toLowerCase(java.util.Locale.ROOT);
        for (String suffix : new String[]{"strike", "bolt", "blast", "wave"}) {
            // SurgeMenu368.waveOrSurge decides for each suffix whether the lowercased name counts
            // as that combat spell.
            if (SurgeMenu368.waveOrSurge(spell, suffix)) {
                return true;
            }
        }
        return false;
    }

    /** Options 4..0, so option 0 ends on top. */
    private void addOptions(String[] options, int[] types, String name, int id, int x, int y) {
        if (options == null) {
            return;
        }
        // The walk goes down from the last index both arrays share, skipping nulls and "hidden" in
        // any case; for example, {"Talk-to", null, "Trade", null, null} adds Trade and then
        // Talk-to, leaving Talk-to on top.
        for (int i = Math.min(options.length, types.length) - 1; i >= 0; i--) {
            if (options[i] != null && !options[i].equalsIgnoreCase("hidden")) {
                addRow(options[i] + " " + name, types[i], id, x, y);
            }
        }
    }

    public void addRow(String text, int type, int selected, int first, int second) {
        // Rows past MAX_ROWS are dropped without notice.
        if (menuActionRow >= MAX_ROWS) {
            return;
        }
        menuActionText[menuActionRow] = text;
        menuActionTypes[menuActionRow] = type;
        selectedMenuActions[menuActionRow] = selected;
        firstMenuAction[menuActionRow] = first;
        secondMenuAction[menuActionRow] = second;
        menuActionRow++;
    }

    /** Rows of type 2000 and above go under the others (above Cancel), keeping their order. */
    private void rankLowRows() {
        int count = menuActionRow, low = 0;
        // Low rows are counted from row 1, since Cancel at 0 stays put.
        for (int i = 1; i < count; i++) {
            if (menuActionTypes[i] >= 2000) {
                low++;
            }
        }
        // Nothing moves when there are no low rows or all rows after Cancel are low.
        if (low == 0 || low == count - 1) {
            return;
        }
        // Copies are taken because rows are written back in place. Low rows move to slots 1.. in
        // their order and the others after them; for example, types [1107, 2020, 20, 2412] become
        // [1107, 2020, 2412, 20].
        String[] text = menuActionText.clone();
        int[][] columns = {menuActionTypes.clone(), selectedMenuActions.clone(), firstMenuAction.clone(), secondMenuAction.clone()};
        int lowAt = 1, highAt = 1 + low;
        for (int i = 1; i < count; i++) {
            int to = columns[0][i] >= 2000 ? lowAt++ : highAt++;
            menuActionText[to] = text[i];
            menuActionTypes[to] = columns[0][i];
            selectedMenuActions[to] = columns[1][i];
            firstMenuAction[to] = columns[2][i];
            secondMenuAction[to] = columns[3][i];
        }
    }

    /** The left-click row: the top row, skipping pet options; -1 when there is none. */
    int defaultRow() {
        // The last row is the top; PetMenu525.defaultAction may choose another row, and -1 means
        // the menu is empty.
        int top = menuActionRow - 1;
        return top < 0 ? -1 : com.bribevex.expansion.PetMenu525.defaultAction(top, menuActionTypes, selectedMenuActions, npcs);
    }

    private boolean inGameView(int x, int y) {
        return x >= gameViewX && y >= gameViewY && x < gameViewX + screenAreaWidth && y < gameViewY + screenAreaHeight;
    }

    /** A left click on an item of a container that allows swapping starts a drag; the row runs on release. */
    private boolean startsItemDrag(int row) {
        com.bribevex.graphics.widget.Widget grid = com.bribevex.graphics.widget.Widget.get(secondMenuAction[row]);
        int slot = firstMenuAction[row];
        // A drag starts only for a row naming a type-2 container that allows swaps, with an item
        // in a valid slot, and with no drag already pending.
        return activeInterfaceType == 0 && grid != null && grid.type == 2 && grid.allowSwapItems && grid.inventoryItemId != null
                && slot >= 0 && slot < grid.inventoryItemId.length && grid.inventoryItemId[slot] > 0;
    }

    /** Picks the scene at a click point in the frame the player saw when clicking. */
    private void pickAt(int x, int y) {
        // Pinned picking runs only when a render has produced picking tags; Input437.frame
        // supplies the frame to pick in.
        if (com.bribevex.entity.model.Model.pickedTags != null) {
            com.bribevex.entity.model.ClickAccuracy414.selectPinned(Input437.frame(this), x, y);
        }
    }

    private void openMenu(int x, int y) {
        // The width fits the heading and the widest row, plus 8 pixels of padding.
        int width = textWidth("Choose Option");
        for (int i = 0; i < menuActionRow; i++) {
            width = Math.max(width, textWidth(menuActionText[i]));
        }
        width += 8;
        // Each row is 15 pixels plus 21 for the heading, so 4 rows give 81.
        int height = 15 * menuActionRow + 21;
        // The box is centred on x and starts at y, shifted back so it stays on the frame.
        menuOffsetX = Math.max(0, Math.min(frameWidth - width, x - width / 2));
        menuOffsetY = Math.max(0, Math.min(frameHeight - height, y));
        menuWidth = width;
        menuHeight = height;
        menuOpen = true;
    }

    private int textWidth(String text) {
        return newBoldFont == null || text == null ? 0 : newBoldFont.getTextWidth(text);
    }

    /** The row under (x, y) of the open menu, or -1. */
    int menuRowAt(int x, int y) {
        // x must lie strictly inside the box's edges.
        if (x <= menuOffsetX || x >= menuOffsetX + menuWidth) {
            return -1;
        }
        for (int i = 0; i < menuActionRow; i++) {
            // The same layout as drawMenu: row i's baseline is 31 + (rows - 1 - i) x 15 below the
            // top, and a row answers from 12 above to 2 below its baseline; with 3 rows at
            // menuOffsetY 100, y 120 is row 2 (119..133).
            int rowY = menuOffsetY + 31 + (menuActionRow - 1 - i) * 15;
            if (y > rowY - 13 && y < rowY + 3) {
                return i;
            }
        }
        return -1;
    }

    /** Runs a menu row: the content handlers first, then interface rows, then scene rows. */
    public void processMenuActions(int row) {
        if (row < 0 || row >= menuActionRow) {
            return;
        }
        // BankMenuGuard705 can veto the row before any handler sees it.
        if (!com.bribevex.expansion.BankMenuGuard705.allowAction(this, row)) {
            return;
        }
        // A row taken by MenuWalk441 also walks to any chosen tile at once.
        if (MenuWalk441.choose(this, row)) {
            walkToClickedTile();
            return;
        }
        // Content handlers get the row before the interface and scene handlers; the first to take
        // it ends the search.
        if (ChargeMenu320.click(this, row) || PlayerDice403.action(this, row)
                || com.dravatra.audio.MusicLibrary.click(this, row)) {
            return;
        }
        if (interfaceAction(row)) {
            return;
        }
        // The low-rank offset is taken off before the type is matched, as in interfaceAction.
        int type = menuActionTypes[row] >= 2000 ? menuActionTypes[row] - 2000 : menuActionTypes[row];
        // For scene rows the columns are the id or index and the local tile, or for Walk here the
        // frame point.
        int id = selectedMenuActions[row], x = firstMenuAction[row], y = secondMenuAction[row];
        int option = indexOf(NPC_ACTIONS, type);
        if (option >= 0) {
            packetSender.sendNpcOption(option + 1, id);
            return;
        }
        if ((option = indexOf(PLAYER_ACTIONS, type)) >= 0) {
            packetSender.sendPlayerOption(option + 1, id);
            return;
        }
        if ((option = indexOf(OBJECT_ACTIONS, type)) >= 0) {
            // Objects and ground items send world coordinates, the region base plus the local
            // tile.
            packetSender.sendObjectOption(option + 1, id, regionBaseX + x, regionBaseY + y);
            return;
        }
        if ((option = indexOf(GROUND_ACTIONS, type)) >= 0) {
            packetSender.sendGroundItemOption(option + 1, id, regionBaseX + x, regionBaseY + y);
            return;
        }
        switch (type) {
            case ACTION_WALK -> {
                // The frame point is resolved to a ground tile in the frame the player saw when
                // clicking.
                int[] tile = com.bribevex.entity.model.ClickAccuracy414.groundAt(Input437.frame(this), x, y);
                if (tile != null) {
                    SceneGraph.clickedTileX = tile[0];
                    SceneGraph.clickedTileY = tile[1];
                    walkToClickedTile();
                } else {
                    // Not in the shown frame: the next scene render finds the tile, walked to next step.
                    SceneGraph.clickTile(x - gameViewX, y - gameViewY);
                }
            }
            case USE_ON_NPC, USE_ON_PLAYER, USE_ON_OBJECT, USE_ON_GROUND_ITEM -> {
                // Using an item on a scene target ends the item selection, and the used item's
                // slot, container and id go with the packet.
                itemSelected = 0;
                packetSender.sendUseItemOn(targetType(type), id, regionBaseX + x, regionBaseY + y, selectedItemId,
                        selectedItemSlot, selectedItemInterface);
            }
            case SPELL_ON_NPC, SPELL_ON_PLAYER, SPELL_ON_OBJECT, SPELL_ON_GROUND_ITEM -> {
                spellSelected = 0;
                packetSender.sendSpellOn(targetType(type), id, regionBaseX + x, regionBaseY + y, selectedSpellId);
            }
            case EXAMINE_NPC -> {
                // The NPC's definition id is sent, not its index, and only when the NPC still
                // exists.
                Npc npc = id >= 0 && id < npcs.length ? npcs[id] : null;
                if (npc != null && npc.desc != null) {
                    packetSender.sendExamineNpc(npc.desc.id);
                }
            }
            case EXAMINE_OBJECT -> {
                packetSender.sendExamineObject(id);
            }
            case EXAMINE_GROUND_ITEM -> {
                // Ground-item examine is answered locally with a game message, for example "It's
                // an Apple.", instead of a packet.
                com.bribevex.cache.def.ItemDefinition def = com.bribevex.cache.def.ItemDefinition.lookup(id);
                if (def != null) {
                    sendMessage("It's " + article(def.name) + ".", 0, "");
                }
            }
            default -> { }
        }
    }

    /** Target types of the use and spell packets: 0 object, 1 player, 2 NPC, 3 ground item. */
    private static int targetType(int type) {
        // Anything that is not an object, player or NPC type maps to 3, the ground-item target.
        return type == USE_ON_OBJECT || type == SPELL_ON_OBJECT ? 0 : type == USE_ON_PLAYER || type == SPELL_ON_PLAYER ? 1
                : type == USE_ON_NPC || type == SPELL_ON_NPC ? 2 : 3;
    }

    private static String article(String name) {
        String n = name == null ? "thing" : name;
        // "an" goes before a name starting with a vowel and "a" before anything else; a null name
        // becomes "thing" and an empty one gets "a ".
        return ("AEIOUaeiou".indexOf(n.isEmpty() ? 'x' : n.charAt(0)) >= 0 ? "an " : "a ") + n;
    }

    private static int indexOf(int[] values, int value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /** A tile chosen (Walk here, or found by the scene render for a ground click): walk there. */
    private void walkToClickedTile() {
        // A negative coordinate means no tile is waiting.
        int x = SceneGraph.clickedTileX, y = SceneGraph.clickedTileY;
        if (x < 0 || y < 0) {
            return;
        }
        // The tile is consumed before sending, so each chosen tile is walked to once.
        SceneGraph.clickedTileX = SceneGraph.clickedTileY = -1;
        // Only tiles inside the 104x104 area are sent, as world coordinates.
        if (packetSender != null && x < 104 && y < 104) {
            packetSender.sendWalk(regionBaseX + x, regionBaseY + y, false);
        }
    }

    /** A game key (GameApplet.gameKey) bound to a side tab opens that tab; true when it was such a key. */
    public boolean bindingKey(int key) {
        // Game keys 1008 to 1019 map to F1 to F12 and 27 to Escape; for example, 1010 becomes
        // VK_F3, and other keys are no binding.
        int code = key >= 1008 && key <= 1019 ? java.awt.event.KeyEvent.VK_F1 + key - 1008 : key == 27 ? java.awt.event.KeyEvent.VK_ESCAPE : -1;
        int tab = code == -1 ? -1 : com.bribevex.model.content.Keybinding.tabFor(code);
        // The bound tab must be in range and hold an interface id, not -1.
        if (tab < 0 || tab >= tabInterfaceIDs.length || tabInterfaceIDs[tab] == -1) {
            return false;
        }
        tabId = tab;
        tabAreaAltered = true;
        return true;
    }

    /** Draws the open menu, or the left-click row as hover text on the game view. */
    public void drawMenu() {
        if (newBoldFont == null) {
            return;
        }
        if (menuOpen) {
            // Outer box, then the black heading strip and the border around the rows.
            int x = menuOffsetX, y = menuOffsetY, w = menuWidth, h = menuHeight;
            com.bribevex.draw.Rasterizer2D.drawBox(x, y, w, h, 0x5d5447);
            com.bribevex.draw.Rasterizer2D.drawBox(x + 1, y + 1, w - 2, 16, 0);
            com.bribevex.draw.Rasterizer2D.drawBoxOutline(x + 1, y + 18, w - 2, h - 19, 0);
            newBoldFont.drawBasicString("Choose Option", x + 3, y + 14, 0x5d5447, -1);
            for (int i = 0; i < menuActionRow; i++) {
                int rowY = y + 31 + (menuActionRow - 1 - i) * 15;
                // Hover uses the same band as menuRowAt, so the highlighted row is the one a click
                // would run.
                boolean hover = mouseX > x && mouseX < x + w && mouseY > rowY - 13 && mouseY < rowY + 3;
                newBoldFont.drawBasicString(menuActionText[i], x + 3, rowY, hover ? 0xffff00 : 0xffffff, 0);
            }
        } else if (menuActionRow > 1) {
            // Hover text shows only when a row other than Cancel exists, and uses the same row a
            // left click would run.
            int row = defaultRow();
            if (row > 0) {
                String text = menuActionText[row];
                // Cancel and the top row are not counted, so 4 rows read "<top row> / 2 more
                // options".
                if (menuActionRow > 2) {
                    text += "@whi@ / " + (menuActionRow - 2) + " more options";
                }
                // The text sits at the top left of the game view, in frame coordinates.
                newBoldFont.drawBasicString(text, gameViewX + 4, gameViewY + 15, 0xffffff, 0);
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Chat box, private messages and input prompts
    // ---------------------------------------------------------------------------------------

    public ChatMessage[] chatMessages = new ChatMessage[500];
    /**
     * The chat line being typed; its length limit comes from LongChat338.inputLimit.
     */
    public String inputString = "";
    public String promptInput = "";
    public boolean messagePromptRaised;
    /** What the raised prompt is for: 3 = private message to privateMessageTarget (others go to the server). */
    public int friendsListAction;
    public String privateMessageTarget = "";
    public String promptLabel = "";
    /** 0 none, 1 enter an amount, 2 enter a name (amountOrNameInput; sent with PacketSender.sendInputDialog). */
    public int inputDialogState;
    public String amountOrNameInput = "";
    /** Chat view: 0 all, 1 game, 2 public, 3 private, 4 clan, 12 yell (see chatView). */
    public int chatTypeView;
    /** Public chat filter: 0 on, 1 friends, 2 off (yell rows count as public rows while on). */
    public int publicChatMode;
    /** Private messages drawn over the game view (SplitChat368) instead of in the chat box. */
    public boolean splitPrivateChat = true;
    public static final String[] CHAT_TABS = {"All", "Game", "Public", "Private", "Clan", "Yell"};
    static final String[] PUBLIC_FILTERS = {"On", "Friends", "Off"};
    private static final java.util.regex.Pattern CROWN = java.util.regex.Pattern.compile("^@cr(\\d+)@");

    /** "@cr<rank>@" in front of a chat name carries the sender's staff rank (none for rank 0). */
    public static String crownPrefix(int rights) {
        return rights > 0 ? "@cr" + rights + "@" : "";
    }

    /** Stores a chat row at chatMessages[0] (name may carry a crownPrefix) and posts it to plugins. */
    public void sendMessage(String message, int type, String name) {
        if (message == null) return;
        // A null name is treated as empty, so it carries no crown and no name.
        if (name == null) name = "";
        int rights = 0;
        java.util.regex.Matcher crown = CROWN.matcher(name);
        if (crown.find()) {
            // The crown is stripped from the stored name and kept as the row's rank instead.
            rights = Integer.parseInt(crown.group(1));
            name = name.substring(crown.end());
        }
        // ChatChannels491 may reclassify the row's type before ChatWrap337 sanitizes the text for
        // that type.
        type = com.bribevex.expansion.ChatChannels491.classify(message, type);
        message = ChatWrap337.sanitize(message, type);
        synchronized (chatMessages) {
            // Rows shift down by one, dropping the oldest at index 499, so index 0 is the newest;
            // the chat drawers read the array under the same lock.
            System.arraycopy(chatMessages, 0, chatMessages, 1, chatMessages.length - 1);
            chatMessages[0] = new ChatMessage(message, name, type, rights, com.bribevex.model.ChatCrown.get(rights, 0));
            ChatWrap337.afterInsert(this);
        }
        updateChatbox = true;
        // Plugins receive the message with the type and name as stored, after the insert.
        com.bribevex.plugin.PluginManager.get().fireChatMessage(message, type, name);
    }

    /** Raises the private-message prompt for a player. */
    public void openPrivateMessage(String name) {
        privateMessageTarget = name;
        promptLabel = "Enter message to send to " + name;
        promptInput = "";
        // Action 3 makes Enter send the text as a private message to privateMessageTarget instead
        // of a prompt packet.
        friendsListAction = 3;
        messagePromptRaised = true;
    }

    static boolean privateType(int type) {
        // Private rows are types 3, 5, 6 and 7; drawChatRow labels 3 and 7 "From" and 6 "To".
        return type == 3 || type == 5 || type == 6 || type == 7;
    }

    /** The chat view a chat button picks: its index, the Yell button's through ChatChannels491.yellView (12). */
    static int chatView(int button) {
        return button == 5 ? com.bribevex.expansion.ChatChannels491.yellView(1) : button;
    }

    /** Whether the chat view shows a row of this type from this name; yell rows count as public rows only while the public
     *  filter is on, players' public rows too, or under Friends the local player's own (the client holds no friends list). */
    boolean chatTabShows(int type, String name) {
        // Yell rows count as public only when ChatChannels491.publicRows reports them for the
        // current filter.
        boolean yell = com.bribevex.expansion.ChatChannels491.publicRows(type, publicChatMode, 0) > 0;
        String self = localPlayer != null && localPlayer.name != null ? localPlayer.name : com.bribevex.util.StringUtils.formatText(capitalize(myUsername));
        // Public rows (types 1 and 2) show with the filter On, or under Friends only when the
        // sender is the local player; Off hides them.
        boolean spoken = (type == 1 || type == 2) && (publicChatMode == 0 || publicChatMode == 1 && self.equals(name));
        return switch (chatTypeView) {
            case 1 -> type == 0;
            case 2 -> spoken || yell;
            case 3 -> privateType(type);
            case 4 -> type == 16;
            case 12 -> type == 21;
            // The All view shows yell and public rows by the same rules and everything else,
            // except private rows while split private chat draws them over the game view.
            default -> type == 21 ? yell : type == 1 || type == 2 ? spoken : !(splitPrivateChat && privateType(type));
        };
    }

    /** Typed keys for the chat line, a raised prompt or an input dialog; clicks on the chat tabs. */
    void processChatInput() {
        // The chat tabs are the bottom 23 rows of the chat area.
        int tabY = chatAreaY + chatAreaHeight - 23;
        if (clickMode3 == 1 && saveClickX >= chatAreaX && saveClickX < chatAreaX + chatAreaWidth
                && saveClickY >= tabY && saveClickY < chatAreaY + chatAreaHeight) {
            // The button comes from x in sixths of the width; with width 519, x 200 gives 200 x 6
            // / 519 = 2, the Public button.
            int view = chatView((saveClickX - chatAreaX) * CHAT_TABS.length / chatAreaWidth);
            // A click on the Public button while its view is shown steps the public filter: on, friends, off.
            if (view == 2 && chatTypeView == 2) publicChatMode = (publicChatMode + 1) % PUBLIC_FILTERS.length;
            chatTypeView = view;
            // The click is consumed, so the later handlers of this step do not see it.
            clickMode3 = 0;
        }
        for (int key; (key = readChar()) != -1; ) {
            // Side-tab bindings get each key first, but only while no dialog, prompt or search is
            // taking text.
            if (inputDialogState == 0 && !messagePromptRaised && !searchingSpawnTab && bindingKey(key)) continue;
            if (searchingSpawnTab) {
                // Enter (10 or 13) or Escape ends the search and keeps its results; any other key
                // edits the text, up to 20 characters, and runs the search again.
                if (key == 10 || key == 13 || key == 27) searchingSpawnTab = false;
                else spawnSearch(chatEdit(spawnSearchText, key, 20));
            } else if (inputDialogState != 0) {
                if (key == 10 || key == 13) {
                    String value = amountOrNameInput;
                    int state = inputDialogState;
                    // State and text are cleared before sending, and empty text sends nothing.
                    inputDialogState = 0;
                    amountOrNameInput = "";
                    if (!value.isEmpty()) packetSender.sendInputDialog(state, value);
                } else if (key == 27) {
                    inputDialogState = 0;
                } else {
                    // Amount dialogs (state 1) accept only digits, "k", "m" and backspace, up to
                    // 12 characters; name dialogs take any printable key.
                    boolean digit = key >= '0' && key <= '9' || key == 'k' || key == 'm' || key == 8;
                    if (inputDialogState != 1 || digit) amountOrNameInput = chatEdit(amountOrNameInput, key, 12);
                }
            } else if (messagePromptRaised) {
                if (key == 10 || key == 13) {
                    String text = promptInput;
                    messagePromptRaised = false;
                    promptInput = "";
                    // An empty prompt is closed without sending anything.
                    if (text.isEmpty()) continue;
                    if (friendsListAction == 3) {
                        packetSender.sendPrivateMessage(privateMessageTarget, text);
                        // The private message is echoed locally as a type 6 row, which drawChatRow
                        // labels "To <name>:".
                        sendMessage(text, 6, privateMessageTarget);
                    } else {
                        // Any other prompt action goes to the server with the typed text.
                        packetSender.sendPromptInput(friendsListAction, text);
                    }
                } else if (key == 27) {
                    messagePromptRaised = false;
                } else {
                    promptInput = chatEdit(promptInput, key, LongChat338.privateLimit(this));
                }
            } else if (key == 10 || key == 13) {
                submitChat();
            } else {
                inputString = chatEdit(inputString, key, LongChat338.inputLimit(this));
            }
            updateChatbox = true;
        }
    }

    static String chatEdit(String value, int key, int max) {
        // Same rules as editField: backspace trims, and printable ASCII is appended below max.
        if (key == 8) return value.isEmpty() ? value : value.substring(0, value.length() - 1);
        if (key >= 32 && key < 127 && value.length() < max) return value + (char) key;
        return value;
    }

    /** Enter on the chat line: "::x" is a client command (FpsOptions) or goes to the server; else public chat. */
    void submitChat() {
        String text = inputString;
        // The line is cleared before anything is sent.
        inputString = "";
        if (text.isEmpty()) return;
        if (text.startsWith("::")) {
            // Commands FpsOptions handles stay local; the others go to the server without "::", so
            // "::home" sends "home".
            if (!FpsOptions.command(text)) packetSender.sendCommand(text.substring(2));
            return;
        }
        packetSender.sendPublicChat(0, 0, text);
        // Every other line is sent as public chat, but lines starting with "/" are not echoed
        // locally.
        if (text.startsWith("/")) return;
        String name = localPlayer != null && localPlayer.name != null ? SpectatorChat346.localName(localPlayer)
                : com.bribevex.util.StringUtils.formatText(capitalize(myUsername));
        // The echo goes through SpectatorChat346 as a type 2 row named with the local crown
        // prefix.
        SpectatorChat346.watchedChat(this, text, 2, crownPrefix(myPrivilege) + name, localPlayer);
    }

    private int drawCrowns(java.util.List<com.bribevex.model.ChatCrown> crowns, int x, int y) {
        // Without crowns or a sprite cache the text starts at the given x.
        if (crowns == null || spriteCache == null) return x;
        for (com.bribevex.model.ChatCrown crown : crowns) {
            Sprite sprite = spriteCache.lookup(crown.getSpriteId());
            if (sprite == null) continue;
            // Each crown is bottom-aligned 2 pixels below the baseline and followed by a 2-pixel
            // gap; the returned x is where the name starts.
            sprite.drawAdvancedSprite(x, y - sprite.myHeight + 2);
            x += sprite.myWidth + 2;
        }
        return x;
    }

    /** Chat text through ChatWrap337.draw, or SplitChat368 over the game view; returns the x after it and a space. */
    private int chatText(String text, int x, int y, int colour, boolean split) {
        if (split) {
            // Split rows use the regular GameFont through SplitChat368, while the box uses the
            // RSFont through ChatWrap337.
            SplitChat368.draw(regularText, colour, text, x, y);
            return x + SplitChat368.width(regularText, text + " ");
        }
        ChatWrap337.draw(newRegularFont, text, x, y, colour, -1);
        return x + newRegularFont.getTextWidth(text + " ");
    }

    /** Draws one history row at baseline y; names and text go through ChatWrap337.draw (continuation rows). */
    private void drawChatRow(ChatMessage m, int x, int y, boolean split) {
        String name = ChatWrap337.displayName(m);
        int type = m.getType();
        // Split rows are cyan; in the box, public text is blue, private maroon, clan (16) brown
        // and the rest black.
        int text = split ? 0x00ffff : type == 1 || type == 2 ? 0x0000ff : privateType(type) ? 0x800000 : type == 16 ? 0x7e3200 : 0;
        int label = split ? 0x00ffff : 0;
        // Received private rows (3 and 7) start with "From" and sent ones (6) with "To <name>:".
        if (type == 3 || type == 7) x = chatText("From", x, y, label, split);
        else if (type == 6) x = chatText("To " + name + ":", x, y, label, split);
        if (type == 1 || type == 2 || type == 3 || type == 7) {
            // Public and received private rows put the sender's crowns before the name.
            x = chatText(name + ":", drawCrowns(m.getCrowns(), x, y), y, label, split);
        } else if ((type == 0 || type == 16 || type == 21) && name != null && !name.isEmpty()) {
            x = chatText(name + ":", x, y, label, split);
        }
        chatText(m.getMessage(), x, y, text, split);
    }

    /** The chat box at chatAreaX/Y: history rows of the selected tab, the input line and the tabs; then split private chat. */
    public void drawChatArea() {
        if (newRegularFont == null || regularText == null) return;
        int x0 = chatAreaX, y0 = chatAreaY, w = chatAreaWidth, h = chatAreaHeight;
        com.bribevex.draw.Rasterizer2D.drawBox(x0, y0, w, h - 23, 0xd8c9a7);
        com.bribevex.draw.Rasterizer2D.drawBoxOutline(x0, y0, w, h - 23, 0x5a5040);
        com.bribevex.draw.Rasterizer2D.drawHorizontalLine(x0 + 4, y0 + h - 44, w - 8, 0x807660);
        // Drawing is clipped to the history area above the input line until defaultDrawingAreaSize
        // restores the full area.
        com.bribevex.draw.Rasterizer2D.setDrawingArea(y0 + h - 45, x0 + 2, x0 + w - 2, y0 + 2);
        // The newest shown row sits at the bottom, 50 pixels above the chat area's bottom, with
        // rows 14 apart and at most 8 rows passing the view's filter.
        int row = 0, y = y0 + h - 50;
        synchronized (chatMessages) {
            for (int i = 0; i < chatMessages.length && row < 8; i++) {
                ChatMessage m = chatMessages[i];
                if (m == null || !chatTabShows(m.getType(), m.getName())) continue;
                drawChatRow(m, x0 + 4, y - row * 14, false);
                row++;
            }
            ChatWrap337.reset();
        }
        com.bribevex.draw.Rasterizer2D.defaultDrawingAreaSize();
        // A chat-box interface, when open, covers the history just drawn.
        drawChatInterface();
        int inputY = y0 + h - 29;
        // The input line shows, in priority order, an input dialog, the spawn search, a raised
        // prompt, or the normal chat line.
        if (inputDialogState != 0) {
            newRegularFont.drawCenteredString(inputDialogState == 1 ? "Enter amount:" : "Enter name:", x0 + w / 2, inputY - 14, 0, -1);
            newRegularFont.drawCenteredString(ChatWrap337.literal(amountOrNameInput) + "*", x0 + w / 2, inputY, 0x000080, -1);
        } else if (searchingSpawnTab) {
            newRegularFont.drawCenteredString("Search for an item to spawn:", x0 + w / 2, inputY - 14, 0, -1);
            newRegularFont.drawCenteredString(ChatWrap337.literal(spawnSearchText) + "*", x0 + w / 2, inputY, 0x000080, -1);
        } else if (messagePromptRaised) {
            newRegularFont.drawCenteredString(promptLabel, x0 + w / 2, inputY - 14, 0, -1);
            newRegularFont.drawCenteredString(LongChat338.promptText(this) + "*", x0 + w / 2, inputY, 0x000080, -1);
        } else {
            String name = localPlayer != null && localPlayer.name != null ? localPlayer.name
                    : com.bribevex.util.StringUtils.formatText(capitalize(myUsername));
            String label = ChatWrap337.retainInput(name + ": ", name, ": ");
            int x = drawCrowns(com.bribevex.model.ChatCrown.get(myPrivilege, donatorPrivilege), x0 + 10, inputY);
            regularText.render(0, label, x, inputY);
            x += regularText.getTextWidth(label);
            newRegularFont.drawBasicString(LongChat338.inputText(this) + "*", x, inputY, 0x0000ff, -1);
        }
        // Tabs are w / 6 wide; for 519 that is 86 each, leaving 3 pixels at the right.
        int tabW = w / CHAT_TABS.length, tabY = y0 + h - 23;
        for (int t = 0; t < CHAT_TABS.length; t++) {
            int tx = x0 + t * tabW;
            // A button is highlighted when its view, through chatView, is the current one.
            boolean shown = chatView(t) == chatTypeView;
            com.bribevex.draw.Rasterizer2D.drawBox(tx, tabY, tabW - 1, 23, shown ? 0x6e6150 : 0x3e3529);
            com.bribevex.draw.Rasterizer2D.drawBoxOutline(tx, tabY, tabW - 1, 23, 0x1e1a14);
            // The Public button shows its filter under its name.
            newRegularFont.drawCenteredString(CHAT_TABS[t], tx + tabW / 2, tabY + (t == 2 ? 11 : 16), shown ? 0xffffff : 0xff981f, 0);
            // The Public button shows its filter, On, Friends or Off, under its name.
            if (t == 2 && smallText != null) smallText.drawCenteredText(PUBLIC_FILTERS[publicChatMode], tx + tabW / 2, tabY + 21, shown ? 0xffffff : 0xff981f, true);
        }
        // Split private rows are drawn after the chat box, over the game view.
        if (splitPrivateChat) drawSplitPrivateChat();
    }

    /** Up to 5 private rows of the last 30 s (1500 cycles), bottom-up over the game view. */
    private void drawSplitPrivateChat() {
        // Rows rise from the bottom of the view or from above the chat top, whichever is higher,
        // minus 8; for FIXED, min(334, 338 - 4) = 334 gives 4 + 334 - 8 = 330.
        int row = 0, baseY = gameViewY + Math.min(screenAreaHeight, chatAreaY - gameViewY) - 8;
        synchronized (chatMessages) {
            for (int i = 0; i < chatMessages.length && row < 5; i++) {
                ChatMessage m = chatMessages[i];
                // The walk stops at the first null, since sendMessage fills the array from index
                // 0.
                if (m == null) break;
                // Only private rows less than 1500 steps old are shown.
                if (!privateType(m.getType()) || tick - m.tick > 1500) continue;
                drawChatRow(m, gameViewX + 4, baseY - row * 13, true);
                row++;
            }
            ChatWrap337.reset();
        }
    }

    // ---------------------------------------------------------------------------------------
    // Sound effects and music
    // ---------------------------------------------------------------------------------------

    public static MidiPlayer midi_player = new MidiPlayer();
    public static int musicVolume = 255;
    /**
     * The effect queue is the first soundCount entries of these four parallel arrays: effect id,
     * loops, volume and delay.
     */
    public int soundCount;
    public int[] sounds = new int[50];
    public int[] soundLoops = new int[50];
    public int[] soundVolume = new int[50];
    public int[] soundDelay = new int[50];

    /** Once a cycle: the music tab, then the queued effects (the new engine drains them itself). */
    public void processAudioCycle() {
        com.dravatra.audio.MusicLibrary.tick();
        // Every resource the provider hands back is taken; type 2 ones are unzipped and passed to
        // midi_player.play, and other types are skipped.
        for (com.bribevex.cache.Resource song; resourceProvider != null && (song = resourceProvider.next()) != null; ) {
            if (song.dataType != 2) continue;
            try (java.util.zip.GZIPInputStream in = new java.util.zip.GZIPInputStream(new java.io.ByteArrayInputStream(song.buffer))) {
                midi_player.play(in.readAllBytes(), true);
            } catch (java.io.IOException e) {
                System.out.println("[music] track " + song.ID + " unreadable: " + e);
            }
        }
        // With the new audio engine, EnhancedAudio drains the effects and the queue below is left
        // as it is.
        if (Configuration.newAudioEngine) {
            com.dravatra.audio.EnhancedAudio.drain(this);
            return;
        }
        for (int i = 0; i < soundCount; i++) {
            // Each step takes 20 off an effect's delay, and one at 0 or below plays and is removed
            // by shifting the later entries down; i-- rechecks the slot that moved in. A delay of
            // 50 plays on the third step (30, 10, -10).
            if ((soundDelay[i] -= 20) > 0) continue;
            com.bribevex.io.Buffer effect = com.bribevex.soundeffects.SoundEffects.data(soundLoops[i], sounds[i]);
            // Only the written part of the effect buffer, up to currentPosition, is played.
            if (effect != null) com.bribevex.soundeffects.SoundPlayer.play(java.util.Arrays.copyOf(effect.payload, effect.currentPosition));
            soundCount--;
            for (int j = i; j < soundCount; j++) {
                sounds[j] = sounds[j + 1];
                soundLoops[j] = soundLoops[j + 1];
                soundVolume[j] = soundVolume[j + 1];
                soundDelay[j] = soundDelay[j + 1];
            }
            i--;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Settings
    // ---------------------------------------------------------------------------------------

    private static final Object SETTINGS_LOCK = new Object();
    /** settings.dat slots with no client setting behind them (second flag and text, options 1-5, the 16
     *  toggles, last flag and text): kept as read, so a save writes them back unchanged. */
    private static boolean keptFlag, keptLastFlag;
    /**
     * Kept values start empty and false, so a save before any file was read writes those defaults.
     */
    private static String keptText = "", keptLastText = "";
    private static final boolean[] keptOptions = new boolean[6];
    private static final boolean[] keptToggles = new boolean[16];
    /** Set once loadSettings ran: an exit or logout before that must not overwrite the stored settings with defaults. */
    private static boolean settingsLoaded;

    /** Start-up: PersistentPreferences.directory()/settings.dat (migrated from the cache folder first), in the
     *  layout finishSave checks: remember-username flag and name, flag and text, 6 options (0 = split private
     *  chat), chat tab and public chat filter bytes, 16 toggles, camera zoom, flag and text. An unreadable
     *  file is kept as settings.dat.unreadable and the defaults stay. */
    public void loadSettings() {
        // Loading and saving share SETTINGS_LOCK, so a save never interleaves with a load on
        // another thread.
        synchronized (SETTINGS_LOCK) {
            PersistentPreferences.prepareLoad();
            java.io.File file = new java.io.File(PersistentPreferences.directory(), "settings.dat");
            // The flag is set before reading, so even a missing or rejected file lets later saves
            // write the defaults and the current state.
            settingsLoaded = true;
            if (!file.isFile()) return;
            try (java.io.DataInputStream in = new java.io.DataInputStream(new java.io.BufferedInputStream(new java.io.FileInputStream(file)))) {
                // Fields are read in the fixed order that saveSettings writes them.
                boolean remember = in.readBoolean();
                String name = in.readUTF();
                boolean flag = in.readBoolean();
                String text = in.readUTF();
                boolean[] options = new boolean[6], toggles = new boolean[16];
                for (int i = 0; i < options.length; i++) options[i] = in.readBoolean();
                int view = in.readByte(), filter = in.readByte();
                for (int i = 0; i < toggles.length; i++) toggles[i] = in.readBoolean();
                double zoom = in.readDouble();
                boolean lastFlag = in.readBoolean();
                String lastText = in.readUTF();
                // Trailing bytes, a view that is neither 0..4 nor the yell view, a filter outside
                // 0..2, or a zoom outside 300..1100 (NaN included) reject the whole file.
                if (in.read() != -1 || view < 0 || view >= CHAT_TABS.length - 1 && view != chatView(CHAT_TABS.length - 1)
                        || filter < 0 || filter > 2 || !(zoom >= 300 && zoom <= 1100))
                    throw new java.io.IOException("Invalid settings");
                // The username is taken only when its remember flag is set, cut to 12 characters.
                if (remember) myUsername = name.length() > USERNAME_LENGTH ? name.substring(0, USERNAME_LENGTH) : name;
                splitPrivateChat = options[0];
                chatTypeView = view;
                publicChatMode = filter;
                cameraZoom = (int) zoom;
                // All assignments come after the checks, so a rejected or short file leaves every
                // field at its default.
                keptFlag = flag;
                keptText = text;
                System.arraycopy(options, 0, keptOptions, 0, options.length);
                System.arraycopy(toggles, 0, keptToggles, 0, toggles.length);
                keptLastFlag = lastFlag;
                keptLastText = lastText;
            } catch (java.io.IOException e) {
                System.err.println("Could not load settings: " + e.getClass().getSimpleName());
                // The rejected file is handed to PersistentPreferences.preserveUnreadable, and the
                // defaults stay.
                PersistentPreferences.preserveUnreadable(file);
            }
        }
    }

    /** Writes settings.dat.pending in that layout; PersistentPreferences.finishSave then promotes it and saves
     *  the display mode and key bindings. Called on a screen-mode switch, at logout and at exit, once loaded. */
    public void saveSettings() {
        synchronized (SETTINGS_LOCK) {
            // Before loadSettings has run, nothing is written.
            if (!settingsLoaded) return;
            try {
                // The data goes to settings.dat.pending, not to settings.dat directly; finishSave
                // does the rest.
                java.io.File pending = new java.io.File(PersistentPreferences.directory(), "settings.dat.pending");
                try (java.io.DataOutputStream out = new java.io.DataOutputStream(new java.io.BufferedOutputStream(new java.io.FileOutputStream(pending)))) {
                    String name = myUsername.trim();
                    // The remember flag is true whenever the trimmed username is non-empty.
                    out.writeBoolean(!name.isEmpty());
                    out.writeUTF(name);
                    out.writeBoolean(keptFlag);
                    out.writeUTF(keptText);
                    // Option 0 is the current split-private-chat choice; options 1 to 5 are
                    // written back as they were read.
                    for (int i = 0; i < keptOptions.length; i++) out.writeBoolean(i == 0 ? splitPrivateChat : keptOptions[i]);
                    out.writeByte(chatTypeView);
                    out.writeByte(publicChatMode);
                    for (boolean toggle : keptToggles) out.writeBoolean(toggle);
                    // Zoom is clamped to 300..1100 on write, the range loadSettings accepts, so a
                    // saved file passes its check.
                    out.writeDouble(Math.max(300, Math.min(1100, cameraZoom)));
                    out.writeBoolean(keptLastFlag);
                    out.writeUTF(keptLastText);
                }
            } catch (java.io.IOException | RuntimeException e) {
                System.err.println("Could not save settings: " + e.getClass().getSimpleName());
            }
            // finishSave runs even when writing the pending file failed, and its own failure is
            // printed separately.
            try {
                PersistentPreferences.finishSave();
            } catch (RuntimeException e) {
                System.err.println("Could not save preferences: " + e.getClass().getSimpleName());
            }
        }
    }
}
