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
 * The game client. Many first-commit files reach the fields below by name through reflection
 * (Class.getDeclaredField on this class), so they are declared here and keep their names.
 * The class is laid out in parts, one a concern; each part's methods are called from the frame loop.
 */
public class Client extends GameApplet {

    public interface ChatPrefsIO {
        int[] load();

        void save(int x, int y, int width, int height);
    }

    public enum ScreenMode {
        FIXED, FULLSCREEN, RESIZABLE;
    }

    // ---------------------------------------------------------------------------------------
    // Window, start-up, frame loop and login screen
    // ---------------------------------------------------------------------------------------

    public static Client instance;
    public static ChatPrefsIO chatPrefsIO;
    public static ScreenMode frameMode = ScreenMode.FIXED;
    public static int frameWidth = 765;
    public static int frameHeight = 503;
    public static int screenAreaWidth = 512;
    public static int screenAreaHeight = 334;
    public static boolean loggedIn;
    public static int tick;
    public static ProducingGraphicsBuffer gameScreenImageProducer;
    public static ProducingGraphicsBuffer loginBoxImageProducer;
    public ProducingGraphicsBuffer loginScreenAccessories;
    public ProducingGraphicsBuffer loginMusicImageProducer;
    public BufferedImage loginLeftFlameOverlay;
    public BufferedImage loginRightFlameOverlay;
    public Object loginFlameLock;
    public boolean welcomeScreenRaised;
    public int tickDelta;
    public int loadingStage;
    public String myUsername = "";
    public String myPassword = "";
    public String loginMessage1 = "";
    public String loginMessage2 = "";
    public int myPrivilege;
    public int donatorPrivilege;
    public RSFont newSmallFont;
    public RSFont newRegularFont;
    public RSFont newBoldFont;
    public GameFont smallText;
    public GameFont regularText;
    public static SpriteCache spriteCache;
    public Sprite[] headIcons = new Sprite[20];

    public Client() {
    }

    public static Dimension frameDimension() {
        return new Dimension(frameWidth, frameHeight);
    }

    public static String capitalize(String s) {
        return s;
    }

    public static void setBounds() {
    }

    public void frameMode(ScreenMode mode) {
    }

    /** Start-up: loads, in order, loadModelsAndAnimations, loadDefinitions, loadInterfaces. */
    @Override
    public void startUp() {
    }

    /** One 20 ms logic step: the login screen's input, or processNetwork, processMenuInput,
     *  processInterfaceCycle, processSceneCycle and processAudioCycle when logged in. */
    @Override
    public void processGameLoop() {
    }

    /** One frame: drawLoginScreen, or drawGameScreen (drawScene, drawTabArea, drawMainInterface,
     *  drawChatArea, drawMenu) when logged in. */
    @Override
    public void processDrawing() {
    }

    public void drawLoginScreen() {
    }

    public void drawGameScreen() {
    }

    // ---------------------------------------------------------------------------------------
    // Network: login, packets in and out, logout
    // ---------------------------------------------------------------------------------------

    public PacketSender packetSender;
    public ResourceProvider resourceProvider;
    public int[] currentLevels = new int[25];
    public int[] maximumLevels = new int[25];
    public int localPlayerIndex;

    public int getMyPrivilege() {
        return myPrivilege;
    }

    /** Connects and logs in; the login screen shows loginMessage1/2 when it fails. */
    public void login(String username, String password) {
    }

    public void processNetwork() {
    }

    public void resetLogout() {
    }

    // ---------------------------------------------------------------------------------------
    // World scene, entities and camera
    // ---------------------------------------------------------------------------------------

    public static Player localPlayer;
    public static int[][] PLAYER_BODY_RECOLOURS;
    public static int cameraZoom = 600;
    public SceneGraph scene;
    public int regionBaseX;
    public int regionBaseY;
    public int currentRegionX;
    public int currentRegionY;
    public int plane;
    public int[][][] tileHeights;
    public byte[][][] tileFlags;
    public int[] settings = new int[2000];
    public Npc[] npcs = new Npc[16384];
    public int[] npcIndices = new int[16384];
    public int npcCount;
    public Player[] players = new Player[2048];
    public int[] playerList = new int[2048];
    public int playerCount;
    public int xCameraPos;
    public int yCameraPos;
    public int zCameraPos;
    public int xCameraCurve;
    public int yCameraCurve;
    public int anInt1014;
    public int anInt1015;
    public int anInt1184;
    public int cameraHorizontal;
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

    public void calcEntityScreenPos(int x, int height, int y) {
    }

    public void moveCameraWithPlayer() {
    }

    public void writeBackgroundTexture(int cycle) {
    }

    public int ppLocalIndex() {
        return localPlayerIndex;
    }

    public int ppPlayerCount() {
        return playerCount;
    }

    public int[] ppPlayerList() {
        return playerList;
    }

    public Player[] ppPlayers() {
        return players;
    }

    public boolean ppShowPlayer(Player player, int index, boolean local) {
        return true;
    }

    public com.bribevex.collection.Deque[][][] groundItems = new com.bribevex.collection.Deque[4][104][104];

    /** Builds the scene for the region the server sent (regionBaseX/Y, currentRegionX/Y). */
    public void loadRegion() {
    }

    /** Adds (id >= 0) or removes (id -1) an object at a local tile of the current plane. */
    public void spawnObject(int id, int x, int y, int type, int face) {
    }

    public void processSceneCycle() {
    }

    public void drawScene() {
    }

    // ---------------------------------------------------------------------------------------
    // Models, animations, graphics and definitions
    // ---------------------------------------------------------------------------------------

    public void loadModelsAndAnimations() {
    }

    public void loadDefinitions() {
    }

    // ---------------------------------------------------------------------------------------
    // Interfaces: side tabs, open interfaces, drawing and clicks
    // ---------------------------------------------------------------------------------------

    public static int openInterfaceId = -1;
    public static int[] tabInterfaceIDs = new int[16];
    public static boolean tabAreaAltered;
    public static boolean updateChatbox;
    public int backDialogueId = -1;
    public int activeInterfaceType;
    public int anInt1084;
    public int anInt1085;
    public int dragItemDelay;
    public boolean aBoolean1242;
    public int mouseInvInterfaceIndex;
    public int lastActiveInvInterface;
    public int atInventoryInterface;
    public int atInventoryInterfaceType;
    public int atInventoryLoopCycle;
    public int anInt1253;

    public void clearTopInterfaces() {
    }

    public void loadInterfaces() {
    }

    /** Adds the menu rows for the interface under (x, y) of an open screen, tab or chat box. */
    public void buildInterfaceMenu(int x, int y) {
    }

    /** Runs an interface row chosen from the menu; false when the row is not an interface row. */
    public boolean interfaceAction(int row) {
        return false;
    }

    public void processInterfaceCycle() {
    }

    public void drawTabArea() {
    }

    public void drawMainInterface() {
    }

    // ---------------------------------------------------------------------------------------
    // Right-click menu, mouse and keys, client commands
    // ---------------------------------------------------------------------------------------

    public int menuActionRow;
    public String[] menuActionText = new String[500];
    public int[] menuActionTypes = new int[500];
    public int[] selectedMenuActions = new int[500];
    public int[] firstMenuAction = new int[500];
    public int[] secondMenuAction = new int[500];
    public boolean menuOpen;
    public int itemSelected;
    public int spellSelected;
    public boolean searchingSpawnTab;

    public void processRightClick() {
    }

    public void processMenuActions(int row) {
    }

    public void processMenuInput() {
    }

    public void drawMenu() {
    }

    // ---------------------------------------------------------------------------------------
    // Chat box, private messages and input prompts
    // ---------------------------------------------------------------------------------------

    public ChatMessage[] chatMessages = new ChatMessage[500];
    public String inputString = "";
    public String promptInput = "";
    public boolean messagePromptRaised;
    public int friendsListAction;
    public int inputDialogState;

    public void sendMessage(String message, int type, String name) {
    }

    public void drawChatArea() {
    }

    // ---------------------------------------------------------------------------------------
    // Sound effects and music
    // ---------------------------------------------------------------------------------------

    public static MidiPlayer midi_player;
    public static int musicVolume = 255;
    public int soundCount;
    public int[] sounds = new int[50];
    public int[] soundLoops = new int[50];
    public int[] soundVolume = new int[50];
    public int[] soundDelay = new int[50];

    public void processAudioCycle() {
    }
}
